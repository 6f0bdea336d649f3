/*
 * Turns delivery-service JSON into descriptor objects with a streaming Jackson parser. Each public
 * parse method hands parseDocument a reader, which walks the fields of the opening object. Every
 * object reader loops on nextToken until END_OBJECT: it takes the field name, advances to the
 * value, and offers it to readEntityField, then readContentField, then a type-specific reader, and
 * skips what none of them claims. Nested objects recurse, and each reader returns with the parser
 * on its own closing token, so the caller's loop resumes there. finishEntity runs last on every
 * entity, and only list elements are buffered as a tree so that their type can be found first.
 */
package com.bosch.kitchenexperience.droid.utils;

import static com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory.PARSING;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.model.CardTemplate;
import com.bosch.kitchenexperience.droid.model.enums.EntityType;
import com.bosch.kitchenexperience.droid.model.vo.ArticleDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.BannerDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.CardTemplateDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.CollectionDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.ContentDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.DownSamplesLinkDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.DynamicBannerDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.DynamicContentDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.ElementsDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.EntityDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.IslandDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.LayoutDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.LinkDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.PublicationDescriptor;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads the delivery service's JSON documents into descriptors.
 *
 * <p>The JSON this parser reads. Every document is one object; keys not listed are skipped, and
 * a key may be left out unless it says "required". Keys are the descriptor field names.
 *
 * <p><b>Values.</b> Strings, numbers and booleans are JSON scalars. A date is an ISO-8601 string
 * yyyy-MM-dd'T'HH:mm:ssZ, e.g. "2016-03-01T12:00:00+0000" (the offsets "Z" and "+01:00" are read
 * too). A dimension is a string such as "12dip", "8px" or "5%". A color is either a string
 * "#RRGGBB" (opaque) or an object {"color": "#RRGGBB", "opacity": 0.5} with the opacity from 0 to
 * 1. Malformed JSON, a badly formed date or number, or a value of the wrong JSON type gives an
 * EntityDeliveryServiceParserException (an IOException for product ids).
 *
 * <p><b>Links.</b> "_links" is a HAL object: {"linkName": {"href": "/path", ...}, ...}. A link's
 * other scalar keys go into LinkDescriptor.otherData as strings (numbers as their text, e.g.
 * "width": 640 gives "640"). An image link ("thumbnail", "socialSharing", "background") may
 * carry "width" and "height" and "downSamples": {"&lt;longest side in px&gt;": "href", ...}. The
 * "self" link (required) gives the descriptor's selfHref. Hrefs start with "/" or are absolute.
 *
 * <p><b>Every entity:</b> "entityName" (the descriptor's name), "entityId"
 * ("urn:{publicationId}:{type}:{entityName}", for the publication "urn:{publicationId}"),
 * "version" (integer, as a string or a number), "published", "created", "modified" (dates),
 * "publicationId" (the bare project id; when absent it is taken from "entityId"), "url".
 * Links: "self", "latestVersion". A parsed document always has isShell false.
 *
 * <p><b>Content</b> (article, collection, banner, dynamicBanner): "title", "shortTitle",
 * "abstract" (the descriptor's longAbstract), "shortAbstract", "keywords" and "productIds"
 * (arrays of strings), "department", "category", "author", "authorUrl", "isAd" (boolean),
 * "adType", "adCategory", "advertiser", "importance", "socialShareUrl", "availabilityDate"
 * (date), "sortValue" (string, in element lists; elements are ordered by comparing these
 * strings, e.g. "0001", "0002"). Links: "thumbnail", "socialSharing".
 *
 * <p><b>Publication</b> (parsePublication): the entity and the keys "title", "productIds",
 * "socialSharingEnabled", "searchEnabled", "searchPreflightEnabled", "searchProductionEnabled"
 * (booleans); an embedded collection object (see Collection) under "topLevelContent",
 * "topLevelTabletContent" or "topLevelPhoneContent". Links: "getEntity", "logo", "search",
 * "registerDeviceForPushNotifications", "getArticleProductIds" (templates with {entityType},
 * {entityName}, {deviceSegment}, {query}, {embed}), and "topLevelContentBrowsePage",
 * "topLevelTabletContentBrowsePage", "topLevelPhoneContentBrowsePage", each with "entityId"
 * and "entityName" beside its href.
 *
 * <p><b>Collection</b> (parseCollection; also search results): the content keys and "openTo"
 * ("contentView" or "browsePage"), "readingPosition" ("reset" or "retain"), "allowDownload",
 * "horizontalNavigation", "isIssue" (booleans), "maxSize" (integer), "restrictedCollectionMap"
 * (object of string values). It may embed "elements" (an elements page, below), "layout" (a
 * layout object, below) and "cardTemplates" (an array of card template objects). Links:
 * "elements", "layout" (with "entityId" and "entityName"), "findElement" (template with
 * {entityType}, {entityName}), "background", "browsePage", "browsePageLatestVersion".
 *
 * <p><b>Elements page</b> (parseElements): {"totalNumberOfItems": integer, "elements": [element,
 * ...], "_links": {"self", "next", "prev"}}. Each element is a content object of its type, with
 * "entityType" one of "article", "collection" (or "view"), "banner", "dynamicBanner"; without
 * "entityType" the type is the path segment after the publication id in the self href
 * (/publication/{publicationId}/{type}/{entityName}...). Each element needs "sortValue",
 * "_links.self" and "_links.cardTemplate" ({"href", "entityName", "entityId"}, the entityName
 * naming a card template of the collection's layout). An element that has no keys besides
 * "entityType", "entityId", "entityName", "publicationId", "version", "sortValue" and "_links"
 * is a shell (isShell true) that is fetched from its self href later; any other key makes it a
 * full entity. An article element's self href and version must be those of its document.
 *
 * <p><b>Layout</b> (parseLayout): the entity and "layoutType", "cellsPerLine" (integer, cards
 * per row), "cellAspectRatio" (number), "lateralMargin", "topMargin", "gutter" (dimensions),
 * "backgroundColor" (color), "useBackgroundImage" (boolean), "islands" ([{"top": integer,
 * "left": integer, "cardType": string}]), and either "cardTemplates" (an array of card template
 * objects) or the link array "_links": {"cardTemplates": [{"href", "entityName", "entityId"},
 * ...]} whose entries become shell card templates.
 *
 * <p><b>Card template</b> (parseCardTemplate): the entity and "width", "height" (in cells; -1
 * is a full row), "backgroundColor" (color), "blueprint" ("no-image", "full-image",
 * "image-top", "image-left", "image-right"), "borders" ({"left"|"right"|"top"|"bottom":
 * {"stroke": dimension, "color": color}}), "margins" and "padding" ({"left"|"right"|"top"|
 * "bottom": dimension}), "image" ({"margins", "aspectRatio" (number), "backgroundColor",
 * "overlayColor", "source"}), "metadataGroup" ({"align": "top"|"middle"|"bottom",
 * "backgroundColor", "margins", "padding", "field1", "field2", "field3"}), where each field is
 * {"text" (with tokens such as "{{title}}"), "align": "left"|"center"|"right", "fontFace",
 * "fontSize", "fontColor" (color), "backgroundColor" (color), "leading", "letterSpacing",
 * "margins", "padding"}. Its entityName is the name elements use in "_links.cardTemplate".
 *
 * <p><b>Article</b> (parseArticle): the content keys and "accessState" ("free", "metered" or
 * "protected"), "hideFromBrowsePage", "isTrustedContent", "isFitToScreen" (booleans),
 * "articleText". Links: "contentUrl" (the folder holding manifest.json and Article.xml),
 * "articleFolio" (the manifest.xml), "productIds" (the article's product ids document).
 *
 * <p><b>Dynamic banner</b> (parseDynamicBanner): the content keys and "isTrustedContent". Links:
 * "contentUrl", "folio".
 *
 * <p><b>Banner</b> (parseBanner): the content keys and "tapAction" ("webLink" for a link that
 * opens a web page, or "none"). Links: "webLink" (the page that webLink opens).
 *
 * <p><b>Product ids</b> (parseProductIds): an array of strings ["id1", "id2"] or the object
 * {"productIds": ["id1", "id2"]}.
 */
@Singleton
public class EntityDeliveryServiceParser {

    /**
     * The first is the delivery service's form; the second reads the offsets "Z" and "+01:00".
     */
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ssXXX"};

    /**
     * The keys an element may carry and still be a shell.
     */
    private static final Set<String> SHELL_ELEMENT_KEYS = new HashSet<String>(Arrays.asList(
            "entityType", "entityId", "entityName", "publicationId", "version", "sortValue", "_links"));

    /**
     * Used only to buffer an element, whose type may come after its other keys.
     */
    private final ObjectMapper _objectMapper = new ObjectMapper();

    /**
     * Every parse call creates its own JsonParser from this shared factory and closes it, so no
     * parser state is kept between documents.
     */
    @Inject JsonFactory _jsonFactory;

    @Inject
    public EntityDeliveryServiceParser() {
    }

    /**
     * Reads one document with the given reader; IO and JSON errors become
     * EntityDeliveryServiceParserException.
     */
    private interface DocumentReader<T> {
        /**
         * Called with the parser on the document's opening brace. It returns once that object's
         * closing brace has been read.
         */
        T read(JsonParser parser) throws IOException;
    }

    /**
     * Any IOException or RuntimeException from the reader, such as a JsonParseException from
     * expect or a failed cast, is rethrown as EntityDeliveryServiceParserException. The parser is
     * closed on every path.
     */
    private <T> T parseDocument(InputStream in, DocumentReader<T> reader) throws EntityDeliveryServiceParserException {
        JsonParser parser = null;
        try {
            parser = _jsonFactory.createParser(in);
            // A top-level array or scalar fails here. Every reader then begins with nextToken to
            // get its first field name, so this check must come first.
            expect(parser, parser.nextToken(), JsonToken.START_OBJECT);
            return reader.read(parser);
        }
        catch (IOException | RuntimeException e) {
            throw new EntityDeliveryServiceParserException(e);
        }
        finally {
            if (parser != null) {
                try {
                    // A failure to close is swallowed, so it cannot replace the parsed result or
                    // the first error.
                    parser.close();
                }
                catch (IOException ex) {
                }
            }
        }
    }

    public PublicationDescriptor parsePublication(InputStream in) throws EntityDeliveryServiceParserException {
        return parseDocument(in, this::readPublication);
    }

    public CollectionDescriptor parseCollection(InputStream in) throws EntityDeliveryServiceParserException {
        // The four content parses share readContent. The descriptor passed in decides which
        // type-specific fields are read, and false marks the result as a full entity, not a shell.
        return parseDocument(in, parser -> readContent(parser, new CollectionDescriptor(), false));
    }

    public ArticleDescriptor parseArticle(InputStream in) throws EntityDeliveryServiceParserException {
        return parseDocument(in, parser -> readContent(parser, new ArticleDescriptor(), false));
    }

    public DynamicBannerDescriptor parseDynamicBanner(InputStream in) throws EntityDeliveryServiceParserException {
        return parseDocument(in, parser -> readContent(parser, new DynamicBannerDescriptor(), false));
    }

    public BannerDescriptor parseBanner(InputStream in) throws EntityDeliveryServiceParserException {
        return parseDocument(in, parser -> readContent(parser, new BannerDescriptor(), false));
    }

    public LayoutDescriptor parseLayout(InputStream in) throws EntityDeliveryServiceParserException {
        // Layout, card template and elements documents use the same readers that handle those
        // objects when they are embedded in a collection, so a standalone object and an embedded
        // one parse alike.
        return parseDocument(in, this::readLayout);
    }

    public CardTemplateDescriptor parseCardTemplate(InputStream in) throws EntityDeliveryServiceParserException {
        return parseDocument(in, this::readCardTemplate);
    }

    public ElementsDescriptor parseElements(InputStream in) throws EntityDeliveryServiceParserException {
        return parseDocument(in, this::readElements);
    }

    /**
     * Product ids, as an array of strings or an object holding one under "productIds".
     */
    public List<String> parseProductIds(InputStream in) throws IOException {
        // Manages its own parser instead of going through parseDocument, so a top-level array is
        // accepted and errors reach the caller as IOExceptions. The JsonParseException from expect
        // is itself an IOException.
        JsonParser parser = null;
        try {
            parser = _jsonFactory.createParser(in);
            JsonToken token = parser.nextToken();
            if (token == JsonToken.START_ARRAY) {
                return readStringArray(parser);
            }
            expect(parser, token, JsonToken.START_OBJECT);
            // An object without a "productIds" array gives an empty list. A "productIds" value
            // that is not an array is skipped like any other key, and a repeated key keeps the
            // last array.
            List<String> productIds = new ArrayList<String>();
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = parser.getCurrentName();
                token = parser.nextToken();
                if ("productIds".equals(fieldName) && token == JsonToken.START_ARRAY) {
                    productIds = readStringArray(parser);
                }
                else {
                    parser.skipChildren();
                }
            }
            return productIds;
        }
        finally {
            if (parser != null) {
                try {
                    parser.close();
                }
                catch (IOException ex) {
                }
            }
        }
    }

    /**
     * A shell layout from a collection's "layout" link; it is fetched from the link's href later.
     */
    public LayoutDescriptor linkToLayoutDescriptor(LinkDescriptor layoutLink) {
        // The entityId and name come from the link's otherData, so a link without those keys gives
        // a shell with both null.
        return linkToShell(layoutLink, new LayoutDescriptor());
    }

    /**
     * Sets the token's timestamp (the request time) and duration (expiration less the server's
     * time, or the request time when the response had no Date header, given as -1), both in
     * seconds. Without an expiration only the timestamp is set.
     */
    public void convertEdgeAuthTokenExpirationToTimestampAndDuration(EntityDescriptor desc, long requestMillis,
            long serverDateMillis) {
        // With requestMillis 10500, serverDateMillis -1 and an expiration of 100, the timestamp is
        // 10 and the duration is 100 - 10 = 90. With serverDateMillis 20000 the duration is 100 -
        // 20 = 80. Both divisions drop the milliseconds.
        long serverNowMillis = (serverDateMillis == -1) ? requestMillis : serverDateMillis;
        desc.edgeAuthTokenTimestamp = requestMillis / 1000;
        if (desc.edgeAuthTokenExpiration != null) {
            desc.edgeAuthTokenDuration = desc.edgeAuthTokenExpiration - serverNowMillis / 1000;
        }
    }

    /**
     * Each pass stands on a field name and advances to its value. It must leave the parser on that
     * value's last token, so that the next nextToken finds the next name or the closing brace.
     * Every branch below either reads a scalar or consumes the whole nested value.
     */
    private PublicationDescriptor readPublication(JsonParser parser) throws IOException {
        PublicationDescriptor desc = new PublicationDescriptor();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            JsonToken token = parser.nextToken();
            // Entity keys such as "entityName" and "_links" are claimed before the switch, so the
            // switch never sees them.
            if (readEntityField(parser, desc, fieldName)) {
                continue;
            }
            switch (fieldName) {
                case "title":
                    desc.title = readString(parser);
                    break;
                case "productIds":
                    desc.productIds = readStringArray(parser);
                    break;
                case "socialSharingEnabled":
                    desc.socialSharingEnabled = readBoolean(parser);
                    break;
                case "searchEnabled":
                    desc.searchEnabled = readBoolean(parser);
                    break;
                case "searchPreflightEnabled":
                    desc.searchPreflightEnabled = readBoolean(parser);
                    break;
                case "searchProductionEnabled":
                    desc.searchProductionEnabled = readBoolean(parser);
                    break;
                case "topLevelContent":
                case "topLevelTabletContent":
                case "topLevelPhoneContent":
                    // The content map is keyed by the JSON key itself. The three forms therefore
                    // sit side by side, and a repeated key replaces the earlier collection.
                    expect(parser, token, JsonToken.START_OBJECT);
                    desc.topLevelContent.put(fieldName, readContent(parser, new CollectionDescriptor(), false));
                    break;
                default:
                    skipUnknown(parser, "publication", fieldName);
                    break;
            }
        }
        // Runs after the closing brace, because "_links" and "entityId" may have arrived in any
        // order.
        finishEntity(desc, false);
        return desc;
    }

    /**
     * Reads the fields of an article, collection, banner or dynamic banner object, the parser
     * standing on its START_OBJECT.
     */
    private <T extends ContentDescriptor> T readContent(JsonParser parser, T desc, boolean isShell) throws IOException {
        // Fields are offered in a fixed order: entity, then content, then one type-specific reader
        // chosen by the descriptor's class. The first reader that claims a key consumes its value.
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            JsonToken token = parser.nextToken();
            if (readEntityField(parser, desc, fieldName) || readContentField(parser, desc, fieldName)) {
                continue;
            }
            boolean known = false;
            // isTrustedContent is checked before the type branches and only on
            // DynamicContentDescriptor instances. For any other descriptor the key goes on to the
            // type branches, and it is skipped if none claims it.
            if (desc instanceof DynamicContentDescriptor && "isTrustedContent".equals(fieldName)) {
                ((DynamicContentDescriptor) desc).isTrustedContent = readBoolean(parser);
                known = true;
            }
            else if (desc instanceof ArticleDescriptor) {
                known = readArticleField(parser, (ArticleDescriptor) desc, fieldName);
            }
            else if (desc instanceof CollectionDescriptor) {
                // Collections also get the value token, so they can check that nested "elements",
                // "layout" and "cardTemplates" values open the expected container.
                known = readCollectionField(parser, (CollectionDescriptor) desc, fieldName, token);
            }
            else if (desc instanceof BannerDescriptor && "tapAction".equals(fieldName)) {
                ((BannerDescriptor) desc).tapAction = readString(parser);
                known = true;
            }
            // A key nobody claimed is logged with the descriptor's class name and its whole value
            // is skipped, so an unknown nested object does not derail the loop.
            if (!known) {
                skipUnknown(parser, desc.getClass().getSimpleName(), fieldName);
            }
        }
        // isShell comes from the caller: it is false for documents and embedded collections, and
        // it comes from readElement's key check for list elements.
        finishEntity(desc, isShell);
        return desc;
    }

    /**
     * Returns true only when it consumed the value. A false return leaves the value unread for
     * readContent to skip.
     */
    private boolean readArticleField(JsonParser parser, ArticleDescriptor desc, String fieldName) throws IOException {
        switch (fieldName) {
            case "accessState":
                desc.accessState = readString(parser);
                return true;
            case "hideFromBrowsePage":
                desc.hideFromBrowsePage = readBoolean(parser);
                return true;
            case "isFitToScreen":
                desc.isFitToScreen = readBoolean(parser);
                return true;
            case "articleText":
                desc.articleText = readString(parser);
                return true;
            default:
                return false;
        }
    }

    /**
     * Same contract as readArticleField. The nested readers below each stop on the closing token
     * of their value.
     */
    private boolean readCollectionField(JsonParser parser, CollectionDescriptor desc, String fieldName, JsonToken token)
            throws IOException {
        switch (fieldName) {
            case "openTo":
                desc.openTo = readString(parser);
                return true;
            case "readingPosition":
                desc.readingPosition = readString(parser);
                return true;
            case "allowDownload":
                desc.allowDownload = readBoolean(parser);
                return true;
            case "horizontalNavigation":
                desc.horizontalNavigation = readBoolean(parser);
                return true;
            case "isIssue":
                desc.isIssue = readBoolean(parser);
                return true;
            case "maxSize":
                desc.maxSize = readInteger(parser);
                return true;
            case "restrictedCollectionMap":
                expect(parser, token, JsonToken.START_OBJECT);
                // A new map replaces any earlier one, so a repeated key keeps only the last
                // object's entries. A value that is an object or array fails in readString.
                desc.restrictedCollectionMap = new HashMap<String, String>();
                while (parser.nextToken() != JsonToken.END_OBJECT) {
                    String key = parser.getCurrentName();
                    parser.nextToken();
                    desc.restrictedCollectionMap.put(key, readString(parser));
                }
                return true;
            case "elements":
                expect(parser, token, JsonToken.START_OBJECT);
                desc.elements = readElements(parser);
                return true;
            case "layout":
                expect(parser, token, JsonToken.START_OBJECT);
                desc.layout = readLayout(parser);
                return true;
            case "cardTemplates":
                desc.cardTemplates = readCardTemplateArray(parser, token);
                return true;
            default:
                return false;
        }
    }

    /**
     * Reads an elements page. readEntityField claims "_links" here, so the page's self, next and
     * prev links land in desc.links.
     */
    private ElementsDescriptor readElements(JsonParser parser) throws IOException {
        ElementsDescriptor desc = new ElementsDescriptor();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            JsonToken token = parser.nextToken();
            if (readEntityField(parser, desc, fieldName)) {
                continue;
            }
            if ("totalNumberOfItems".equals(fieldName)) {
                // Stored as given and never compared with the number of elements read, which can
                // be smaller when elements of an unknown type are dropped.
                desc.totalNumberOfItems = readInteger(parser);
            }
            else if ("elements".equals(fieldName)) {
                expect(parser, token, JsonToken.START_ARRAY);
                desc.elements = new ArrayList<ContentDescriptor>();
                while (parser.nextToken() != JsonToken.END_ARRAY) {
                    // Every array entry must be an object; a string or number in the list fails
                    // the whole document.
                    expect(parser, parser.getCurrentToken(), JsonToken.START_OBJECT);
                    ContentDescriptor element = readElement(parser);
                    // A null result marks an element of unknown type; it is dropped and the rest
                    // of the page still parses.
                    if (element != null) {
                        desc.elements.add(element);
                    }
                }
            }
            else {
                skipUnknown(parser, "elements", fieldName);
            }
        }
        finishEntity(desc, false);
        return desc;
    }

    /**
     * An element's type may follow its other keys, so the element is buffered as a tree first.
     * An element of an unknown type is logged and left out.
     */
    private ContentDescriptor readElement(JsonParser parser) throws IOException {
        // readTree consumes the whole element and leaves the stream parser on its closing brace,
        // so the caller's array loop goes on with the next entry.
        JsonNode node = _objectMapper.readTree(parser);
        // An explicit entityType wins, and otherwise the type comes from the self href. When
        // neither gives a name, EntityType.parse receives null.
        String typeName = node.hasNonNull("entityType") ? node.get("entityType").asText() : typeFromSelfHref(node);
        EntityType type = EntityType.parse(typeName);
        ContentDescriptor desc;
        if (type == EntityType.ARTICLE) {
            desc = new ArticleDescriptor();
        }
        else if (type == EntityType.VIEW || type == EntityType.FILTERED_COLLECTION) {
            desc = new CollectionDescriptor();
        }
        else if (type == EntityType.BANNER) {
            desc = new BannerDescriptor();
        }
        else if (type == EntityType.DYNAMIC_BANNER) {
            desc = new DynamicBannerDescriptor();
        }
        else {
            DpsLog.w(PARSING, "Skipping an element of unknown type '%s'.", typeName);
            return null;
        }

        // An element is a shell only when every key is in SHELL_ELEMENT_KEYS. For example,
        // {"entityName", "sortValue", "_links"} is a shell, while adding "title" makes it a full
        // entity.
        boolean isShell = true;
        Iterator<String> keys = node.fieldNames();
        while (keys.hasNext()) {
            if (!SHELL_ELEMENT_KEYS.contains(keys.next())) {
                isShell = false;
            }
        }

        // The buffered tree is replayed through a new parser. Its first nextToken moves onto the
        // element's START_OBJECT, the position readContent expects. Closing it in finally closes
        // only this tree parser, not the document's stream parser.
        JsonParser elementParser = node.traverse(parser.getCodec());
        try {
            elementParser.nextToken();
            return readContent(elementParser, desc, isShell);
        }
        finally {
            elementParser.close();
        }
    }

    /**
     * The type segment of a self href "/publication/{publicationId}/{type}/{entityName}...".
     */
    private static String typeFromSelfHref(JsonNode element) {
        // path() gives a missing node instead of null at each step, so an element without "_links"
        // or "self" falls through to null.
        JsonNode self = element.path("_links").path("self").path("href");
        if (self.isTextual()) {
            // Splitting "/publication/abc/article/name;version=3" on "/", ";" and "?" gives "",
            // "publication", "abc", "article", "name", "version=3". "publication" is at index 1,
            // so index 3, "article", is returned. The i + 2 bound keeps that index inside the
            // array.
            String[] segments = self.asText().split("[/;?]");
            for (int i = 0; i + 2 < segments.length; i++) {
                if ("publication".equals(segments[i])) {
                    return segments[i + 2];
                }
            }
        }
        return null;
    }

    /**
     * Reads a layout object, standalone or embedded in a collection. "cardTemplates" here holds
     * full objects, while the link-array form is claimed earlier by readEntityField through
     * readLinks.
     */
    private LayoutDescriptor readLayout(JsonParser parser) throws IOException {
        LayoutDescriptor desc = new LayoutDescriptor();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            JsonToken token = parser.nextToken();
            if (readEntityField(parser, desc, fieldName)) {
                continue;
            }
            switch (fieldName) {
                case "layoutType":
                    desc.layoutType = readString(parser);
                    break;
                case "cellsPerLine":
                    desc.cellsPerLine = readInteger(parser);
                    break;
                case "cellAspectRatio":
                    // Read as a double and narrowed to float, so an integer such as 1 is accepted
                    // too.
                    desc.cellAspectRatio = (float) readDouble(parser);
                    break;
                case "lateralMargin":
                    desc.lateralMargin = readString(parser);
                    break;
                case "topMargin":
                    desc.topMargin = readString(parser);
                    break;
                case "gutter":
                    desc.gutter = readString(parser);
                    break;
                case "backgroundColor":
                    // A layout's color starts from the fixed base 0xFF000000 rather than from a
                    // field of the descriptor. An object form without "color" therefore keeps that
                    // base with the given opacity.
                    desc.backgroundColor = readColor(parser, 0xFF000000);
                    break;
                case "useBackgroundImage":
                    desc.useBackgroundImage = readBoolean(parser);
                    break;
                case "islands":
                    expect(parser, token, JsonToken.START_ARRAY);
                    desc.islands = new ArrayList<IslandDescriptor>();
                    // Each entry is checked in readIsland, which requires the entry to be an
                    // object.
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        desc.islands.add(readIsland(parser));
                    }
                    break;
                case "cardTemplates":
                    desc.cardTemplates = readCardTemplateArray(parser, token);
                    break;
                default:
                    skipUnknown(parser, "layout", fieldName);
                    break;
            }
        }
        finishEntity(desc, false);
        return desc;
    }

    private IslandDescriptor readIsland(JsonParser parser) throws IOException {
        // Called with the parser already on the entry's first token, which must open an object.
        // Keys other than top, left and cardType are skipped.
        expect(parser, parser.getCurrentToken(), JsonToken.START_OBJECT);
        IslandDescriptor island = new IslandDescriptor();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();
            if ("top".equals(fieldName)) {
                island.top = readInteger(parser);
            }
            else if ("left".equals(fieldName)) {
                island.left = readInteger(parser);
            }
            else if ("cardType".equals(fieldName)) {
                island.cardType = readString(parser);
            }
            else {
                skipUnknown(parser, "island", fieldName);
            }
        }
        return island;
    }

    /**
     * The token is the value's first token, passed in because the caller has already advanced to
     * it. Each entry must be a full card template object, and an empty array gives an empty list,
     * not null.
     */
    private List<CardTemplateDescriptor> readCardTemplateArray(JsonParser parser, JsonToken token) throws IOException {
        expect(parser, token, JsonToken.START_ARRAY);
        List<CardTemplateDescriptor> templates = new ArrayList<CardTemplateDescriptor>();
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            expect(parser, parser.getCurrentToken(), JsonToken.START_OBJECT);
            templates.add(readCardTemplate(parser));
        }
        return templates;
    }

    /**
     * Reads a full card template object. Borders, margins, padding and metadataGroup are written
     * into containers the new descriptor already holds, while "image" replaces desc.image with a
     * new object.
     */
    private CardTemplateDescriptor readCardTemplate(JsonParser parser) throws IOException {
        CardTemplateDescriptor desc = new CardTemplateDescriptor();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            JsonToken token = parser.nextToken();
            if (readEntityField(parser, desc, fieldName)) {
                continue;
            }
            switch (fieldName) {
                case "width":
                    desc.width = readInteger(parser);
                    break;
                case "height":
                    desc.height = readInteger(parser);
                    break;
                case "backgroundColor":
                    // The descriptor's current color is passed as the base, so an object form
                    // without "color" applies its opacity to that color.
                    desc.backgroundColor = readColor(parser, desc.backgroundColor);
                    break;
                case "blueprint":
                    // The blueprint text goes to CardTemplate.CardBlueprint.parse as read; a JSON
                    // null reaches parse as null.
                    desc.blueprint = CardTemplate.CardBlueprint.parse(readString(parser));
                    break;
                case "borders":
                    expect(parser, token, JsonToken.START_OBJECT);
                    while (parser.nextToken() != JsonToken.END_OBJECT) {
                        // The key is mapped to a side before the value is entered, so an unknown
                        // side name fails the document. The Border held for that side is filled in
                        // place and put back.
                        CardTemplate.Layout side = readSide(parser);
                        parser.nextToken();
                        desc.borders.put(side, readBorder(parser, desc.borders.get(side)));
                    }
                    break;
                case "margins":
                    // Merged into the descriptor's own map, so sides absent from the JSON keep
                    // their earlier values.
                    readSides(parser, token, desc.margins);
                    break;
                case "padding":
                    readSides(parser, token, desc.padding);
                    break;
                case "image":
                    expect(parser, token, JsonToken.START_OBJECT);
                    desc.image = readTemplateImage(parser);
                    break;
                case "metadataGroup":
                    expect(parser, token, JsonToken.START_OBJECT);
                    readMetadataGroup(parser, desc.metadataGroup);
                    break;
                default:
                    skipUnknown(parser, "cardTemplate", fieldName);
                    break;
            }
        }
        finishEntity(desc, false);
        return desc;
    }

    /**
     * Updates the Border it is given instead of building a new one, so a key that is left out
     * keeps its earlier value. The parser must stand on the border's opening brace.
     */
    private CardTemplateDescriptor.Border readBorder(JsonParser parser, CardTemplateDescriptor.Border border) throws IOException {
        expect(parser, parser.getCurrentToken(), JsonToken.START_OBJECT);
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();
            if ("stroke".equals(fieldName)) {
                border.stroke = readString(parser);
            }
            else if ("color".equals(fieldName)) {
                border.color = readColor(parser, border.color);
            }
            else {
                skipUnknown(parser, "border", fieldName);
            }
        }
        return border;
    }

    /**
     * Builds a new TemplateImage, so its colors start from that object's own values. The caller
     * has already checked the opening brace.
     */
    private CardTemplateDescriptor.TemplateImage readTemplateImage(JsonParser parser) throws IOException {
        CardTemplateDescriptor.TemplateImage image = new CardTemplateDescriptor.TemplateImage();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            JsonToken token = parser.nextToken();
            switch (fieldName) {
                case "margins":
                    readSides(parser, token, image.margins);
                    break;
                case "aspectRatio":
                    // readDouble has no null case, so "aspectRatio": null fails the document.
                    image.aspectRatio = readDouble(parser);
                    break;
                case "backgroundColor":
                    image.backgroundColor = readColor(parser, image.backgroundColor);
                    break;
                case "overlayColor":
                    image.overlayColor = readColor(parser, image.overlayColor);
                    break;
                case "source":
                    image.source = readString(parser);
                    break;
                default:
                    skipUnknown(parser, "image", fieldName);
                    break;
            }
        }
        return image;
    }

    /**
     * Fills the card template's group in place. The caller has already checked that the value is
     * an object.
     */
    private void readMetadataGroup(JsonParser parser, CardTemplateDescriptor.MetadataGroup group) throws IOException {
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            JsonToken token = parser.nextToken();
            switch (fieldName) {
                case "align":
                    // The alignment text goes through CardTemplate.GroupAlignment.parse as read.
                    group.align = CardTemplate.GroupAlignment.parse(readString(parser));
                    break;
                case "backgroundColor":
                    group.backgroundColor = readColor(parser, group.backgroundColor);
                    break;
                case "margins":
                    readSides(parser, token, group.margins);
                    break;
                case "padding":
                    readSides(parser, token, group.padding);
                    break;
                case "field1":
                    // Each slot gets a new TextField, so a repeated "field1" replaces the earlier
                    // one entirely.
                    group.field1 = readTextField(parser, token);
                    break;
                case "field2":
                    group.field2 = readTextField(parser, token);
                    break;
                case "field3":
                    group.field3 = readTextField(parser, token);
                    break;
                default:
                    skipUnknown(parser, "metadataGroup", fieldName);
                    break;
            }
        }
    }

    /**
     * Builds a new TextField. The inner value is held in valueToken because token is the field
     * object's own opening token.
     */
    private CardTemplateDescriptor.TextField readTextField(JsonParser parser, JsonToken token) throws IOException {
        expect(parser, token, JsonToken.START_OBJECT);
        CardTemplateDescriptor.TextField field = new CardTemplateDescriptor.TextField();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            JsonToken valueToken = parser.nextToken();
            switch (fieldName) {
                case "text":
                    field.text = readString(parser);
                    break;
                case "align":
                    field.align = CardTemplate.TextAlignment.parse(readString(parser));
                    break;
                case "fontFace":
                    field.fontFace = readString(parser);
                    break;
                case "fontSize":
                    // Font size, leading and letter spacing are kept as dimension strings, not
                    // converted.
                    field.fontSize = readString(parser);
                    break;
                case "fontColor":
                    field.fontColor = readColor(parser, field.fontColor);
                    break;
                case "backgroundColor":
                    field.backgroundColor = readColor(parser, field.backgroundColor);
                    break;
                case "leading":
                    field.leading = readString(parser);
                    break;
                case "letterSpacing":
                    field.letterSpacing = readString(parser);
                    break;
                case "margins":
                    readSides(parser, valueToken, field.margins);
                    break;
                case "padding":
                    readSides(parser, valueToken, field.padding);
                    break;
                default:
                    skipUnknown(parser, "text field", fieldName);
                    break;
            }
        }
        return field;
    }

    /**
     * Reads {"left"|"right"|"top"|"bottom": dimension} into the given map.
     */
    private void readSides(JsonParser parser, JsonToken token, Map<CardTemplate.Layout, String> sides) throws IOException {
        // Writes into the map passed in, so each key overwrites only its own side. "Left" and
        // "left" name the same side, because readSide ignores case.
        expect(parser, token, JsonToken.START_OBJECT);
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            CardTemplate.Layout side = readSide(parser);
            parser.nextToken();
            sides.put(side, readString(parser));
        }
    }

    /**
     * Called with the parser on a field name, which it reads without moving the parser. The name
     * is matched against the CardTemplate.Layout constant names ignoring case, and a name with no
     * match throws.
     */
    private static CardTemplate.Layout readSide(JsonParser parser) throws IOException {
        String name = parser.getCurrentName();
        for (CardTemplate.Layout side : CardTemplate.Layout.values()) {
            if (side.name().equalsIgnoreCase(name)) {
                return side;
            }
        }
        throw new JsonParseException(parser, "Unknown side '" + name + "'");
    }

    /**
     * A string "#RRGGBB" is an opaque color; {"color": "#RRGGBB", "opacity": 0 to 1} sets the
     * opacity too (opaque when left out).
     */
    private static int readColor(JsonParser parser, int currentColor) throws IOException {
        // The current token decides the form. A string is parsed as a whole color with alpha 255,
        // and currentColor is not used. An object starts from currentColor made opaque and applies
        // its keys in the order they appear. Any other token, JSON null included, fails in expect.
        JsonToken token = parser.getCurrentToken();
        if (token == JsonToken.VALUE_STRING) {
            return ColorUtils.parseColor(parser.getText(), 255);
        }
        expect(parser, token, JsonToken.START_OBJECT);
        int color = ColorUtils.setAlpha(currentColor, 1.0);
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();
            if ("color".equals(fieldName)) {
                color = ColorUtils.setColor(color, readString(parser));
            }
            else if ("opacity".equals(fieldName)) {
                color = ColorUtils.setAlpha(color, readDouble(parser));
            }
            else {
                skipUnknown(parser, "color", fieldName);
            }
        }
        return color;
    }

    /**
     * Reads a field every entity has; false when the field is not one of them.
     */
    private boolean readEntityField(JsonParser parser, EntityDescriptor desc, String fieldName) throws IOException {
        // Shared by every object reader and tried first in each. "version" is read with
        // readString, so both "3" and 3 give the string "3".
        switch (fieldName) {
            case "entityName":
                desc.name = readString(parser);
                return true;
            case "entityId":
                desc.entityId = readString(parser);
                return true;
            case "version":
                desc.version = readString(parser);
                return true;
            case "published":
                desc.published = readDate(parser);
                return true;
            case "created":
                desc.created = readDate(parser);
                return true;
            case "modified":
                desc.modified = readDate(parser);
                return true;
            case "publicationId":
                desc.publicationId = readString(parser);
                return true;
            case "url":
                desc.url = readString(parser);
                return true;
            case "_links":
                // The value must be an object. The link-array "cardTemplates" form is an entry
                // inside this object, handled by readLinks, not a different shape for "_links".
                expect(parser, parser.getCurrentToken(), JsonToken.START_OBJECT);
                desc.links = readLinks(parser);
                return true;
            default:
                return false;
        }
    }

    /**
     * Shared by all four content types. "keywords" and "productIds" must be arrays whose entries
     * are scalars.
     */
    private boolean readContentField(JsonParser parser, ContentDescriptor desc, String fieldName) throws IOException {
        switch (fieldName) {
            case "title":
                desc.title = readString(parser);
                return true;
            case "shortTitle":
                desc.shortTitle = readString(parser);
                return true;
            case "abstract":
                desc.longAbstract = readString(parser);
                return true;
            case "shortAbstract":
                desc.shortAbstract = readString(parser);
                return true;
            case "keywords":
                desc.keywords = readStringArray(parser);
                return true;
            case "productIds":
                desc.productIds = readStringArray(parser);
                return true;
            case "department":
                desc.department = readString(parser);
                return true;
            case "category":
                desc.category = readString(parser);
                return true;
            case "author":
                desc.author = readString(parser);
                return true;
            case "authorUrl":
                desc.authorUrl = readString(parser);
                return true;
            case "isAd":
                desc.isAd = readBoolean(parser);
                return true;
            case "adType":
                desc.adType = readString(parser);
                return true;
            case "adCategory":
                desc.adCategory = readString(parser);
                return true;
            case "advertiser":
                desc.advertiser = readString(parser);
                return true;
            case "importance":
                desc.importance = readString(parser);
                return true;
            case "socialShareUrl":
                desc.socialShareUrl = readString(parser);
                return true;
            case "sortValue":
                desc.sortValue = readString(parser);
                return true;
            case "availabilityDate":
                desc.availabilityDate = readDate(parser);
                return true;
            default:
                return false;
        }
    }

    /**
     * Reads the HAL "_links" object. The one array link, "cardTemplates", becomes a link whose
     * otherData "cardTemplates" holds the shell card templates.
     */
    private Map<String, LinkDescriptor> readLinks(JsonParser parser) throws IOException {
        // Object values become links by name. An array under any other name, or a scalar, is
        // logged and skipped, so link arrays other than cardTemplates are dropped.
        Map<String, LinkDescriptor> links = new HashMap<String, LinkDescriptor>();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String name = parser.getCurrentName();
            JsonToken token = parser.nextToken();
            if (token == JsonToken.START_OBJECT) {
                links.put(name, readLink(parser, name));
            }
            else if (token == JsonToken.START_ARRAY && "cardTemplates".equals(name)) {
                List<CardTemplateDescriptor> templates = new ArrayList<CardTemplateDescriptor>();
                while (parser.nextToken() != JsonToken.END_ARRAY) {
                    expect(parser, parser.getCurrentToken(), JsonToken.START_OBJECT);
                    // Each entry is read as a plain link and turned into a shell card template by
                    // linkToShell, so its entityId and entityName come from the entry's own keys.
                    templates.add(linkToShell(readLink(parser, name), new CardTemplateDescriptor()));
                }
                // This link has no href; it only carries the template list under otherData.
                LinkDescriptor link = new LinkDescriptor();
                link.name = name;
                link.otherData = new HashMap<String, Object>();
                link.otherData.put("cardTemplates", templates);
                links.put(name, link);
            }
            else {
                skipUnknown(parser, "_links", name);
            }
        }
        return links;
    }

    /**
     * Called with the parser on the link's opening brace. href, downSamples and each other scalar
     * are handled separately, and any other nested object or array is skipped.
     */
    private LinkDescriptor readLink(JsonParser parser, String name) throws IOException {
        LinkDescriptor link = new LinkDescriptor();
        link.name = name;
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            JsonToken token = parser.nextToken();
            if ("href".equals(fieldName)) {
                link.href = readString(parser);
            }
            else if ("downSamples".equals(fieldName)) {
                expect(parser, token, JsonToken.START_OBJECT);
                link.downSamplesDescriptor = new DownSamplesLinkDescriptor();
                link.downSamplesDescriptor.downSamples = new HashMap<Integer, String>();
                while (parser.nextToken() != JsonToken.END_OBJECT) {
                    Integer longestSide;
                    try {
                        // Keys must be decimal integers: "640" gives 640, while "640px" throws.
                        longestSide = Integer.valueOf(parser.getCurrentName());
                    }
                    catch (NumberFormatException e) {
                        throw new JsonParseException(parser, "Bad down sample size '" + parser.getCurrentName() + "'");
                    }
                    parser.nextToken();
                    link.downSamplesDescriptor.downSamples.put(longestSide, readString(parser));
                }
            }
            else if (token.isScalarValue() && token != JsonToken.VALUE_NULL) {
                // otherData is created only for the first extra scalar, so a link with nothing but
                // href keeps it null.
                if (link.otherData == null) {
                    link.otherData = new HashMap<String, Object>();
                }
                link.otherData.put(fieldName, parser.getText());
            }
            else {
                parser.skipChildren();
            }
        }
        return link;
    }

    /**
     * A shell descriptor for an entity known only by a link: selfHref is the href, the entityId
     * and name come from the link's "entityId" and "entityName", and both "self" and
     * "latestVersion" are the link, so the entity is fetched from there later.
     */
    private static <T extends EntityDescriptor> T linkToShell(LinkDescriptor link, T desc) {
        // The String casts below hold because readLink stores every extra scalar as text. A link
        // without otherData gives a shell whose entityId, name and publication id are null.
        desc.selfHref = link.href;
        if (link.otherData != null) {
            desc.entityId = (String) link.otherData.get("entityId");
            desc.name = (String) link.otherData.get("entityName");
        }
        Map<String, LinkDescriptor> links = new HashMap<String, LinkDescriptor>();
        links.put("self", link);
        links.put("latestVersion", link);
        desc.links = links;
        desc.isShell = true;
        // Derived only from the entityId, so "urn:abc:cardTemplate:x" gives "abc". A
        // "publicationId" key in otherData is not consulted.
        desc.publicationId = publicationIdFromEntityId(desc.entityId);
        // A versioned href (".../name;version=3?...") names the version of the document it links to,
        // so the shell compares as the same entity as that document once refreshed.
        java.util.regex.Matcher version = java.util.regex.Pattern.compile(";version=([^?/;]+)").matcher(link.href);
        // For the href "/publication/abc/layout/grid;version=7?x=1" the group is "7". Without
        // ";version=" the shell's version is left unset.
        if (version.find()) {
            desc.version = version.group(1);
        }
        return desc;
    }

    /**
     * Sets what every parsed descriptor carries: non-null links, selfHref from "self", isShell,
     * and the publication id from the entity id when the document had none.
     */
    private static void finishEntity(EntityDescriptor desc, boolean isShell) {
        // Runs after the closing brace, when every key has been seen, so "self" and "entityId" are
        // used wherever they appeared in the object.
        if (desc.links == null) {
            desc.links = new HashMap<String, LinkDescriptor>();
        }
        LinkDescriptor self = desc.links.get("self");
        if (self != null) {
            desc.selfHref = self.href;
        }
        // isShell is always overwritten here, so readers pass the value they mean instead of
        // setting the field earlier.
        desc.isShell = isShell;
        if (desc.publicationId == null) {
            desc.publicationId = publicationIdFromEntityId(desc.entityId);
        }
    }

    /**
     * "urn:{publicationId}" or "urn:{publicationId}:{type}:{name}" gives the publication id.
     */
    private static String publicationIdFromEntityId(String entityId) {
        // Splitting on ":" gives "urn", the id, and then the type and name. "urn:abc" and
        // "urn:abc:article:x" both give "abc". "urn:" splits to a single token and gives null, as
        // does any id that does not start with "urn:".
        if (entityId != null && entityId.startsWith("urn:")) {
            String[] tokens = entityId.split(":");
            if (tokens.length >= 2) {
                return tokens[1];
            }
        }
        return null;
    }

    /**
     * Throws a JsonParseException that carries the parser's location, and parseDocument wraps it
     * as EntityDeliveryServiceParserException.
     */
    private static void expect(JsonParser parser, JsonToken actual, JsonToken expected) throws JsonParseException {
        if (actual != expected) {
            throw new JsonParseException(parser, "Expected " + expected + " but found " + actual);
        }
    }

    /**
     * skipChildren moves past a whole object or array and does nothing on a scalar, so it leaves
     * the parser on the last token of any value.
     */
    private static void skipUnknown(JsonParser parser, String objectName, String fieldName) throws IOException {
        DpsLog.d(PARSING, "Unrecognized %s field '%s'.", objectName, fieldName);
        parser.skipChildren();
    }

    /**
     * A scalar as text; null for JSON null.
     */
    private static String readString(JsonParser parser) throws IOException {
        // Any scalar is accepted and returned as its text, so 3, true and "3" give "3", "true" and
        // "3". An object or array fails.
        JsonToken token = parser.getCurrentToken();
        if (token == JsonToken.VALUE_NULL) {
            return null;
        }
        if (!token.isScalarValue()) {
            throw new JsonParseException(parser, "Expected a scalar but found " + token);
        }
        return parser.getText();
    }

    /**
     * Only JSON true and false are accepted, so the string "true" fails. A null gives a null
     * Boolean, which leaves the field null.
     */
    private static Boolean readBoolean(JsonParser parser) throws IOException {
        JsonToken token = parser.getCurrentToken();
        if (token == JsonToken.VALUE_NULL) {
            return null;
        }
        if (token != JsonToken.VALUE_TRUE && token != JsonToken.VALUE_FALSE) {
            throw new JsonParseException(parser, "Expected a boolean but found " + token);
        }
        return parser.getBooleanValue();
    }

    /**
     * Only an integer token is accepted, so 3 is read, while 3.0 and "3" fail. getIntValue fails
     * for values outside the int range.
     */
    private static Integer readInteger(JsonParser parser) throws IOException {
        JsonToken token = parser.getCurrentToken();
        if (token == JsonToken.VALUE_NULL) {
            return null;
        }
        if (token != JsonToken.VALUE_NUMBER_INT) {
            throw new JsonParseException(parser, "Expected an integer but found " + token);
        }
        return parser.getIntValue();
    }

    /**
     * Integers and floats are both accepted, so 1 and 1.5 give 1.0 and 1.5. There is no null case,
     * so a JSON null fails here.
     */
    private static double readDouble(JsonParser parser) throws IOException {
        JsonToken token = parser.getCurrentToken();
        if (token != JsonToken.VALUE_NUMBER_INT && token != JsonToken.VALUE_NUMBER_FLOAT) {
            throw new JsonParseException(parser, "Expected a number but found " + token);
        }
        return parser.getDoubleValue();
    }

    /**
     * Each entry goes through readString, so [1, "a", null] gives "1", "a" and a null entry. A
     * nested array or object fails.
     */
    private static ArrayList<String> readStringArray(JsonParser parser) throws IOException {
        expect(parser, parser.getCurrentToken(), JsonToken.START_ARRAY);
        ArrayList<String> values = new ArrayList<String>();
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            values.add(readString(parser));
        }
        return values;
    }

    /**
     * A new SimpleDateFormat is made on each call because that class is not thread-safe and this
     * parser is a singleton. Locale.US keeps parsing independent of the device locale. The formats
     * are tried in order, and the first that parses wins.
     */
    private static Date readDate(JsonParser parser) throws IOException {
        String text = readString(parser);
        if (text == null) {
            return null;
        }
        for (String format : DATE_FORMATS) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(text);
            }
            catch (ParseException e) {
                // The next form is tried.
            }
        }
        // Reached only when every format has failed; the message names the text.
        throw new JsonParseException(parser, "Bad date '" + text + "'");
    }
}
