/*
 * Feeds EntityDeliveryServiceParser small JSON documents and checks the descriptors it builds. The
 * documents are a publication, a collection with embedded elements and a layout, a layout that
 * only links its card templates, and a truncated document. Each test gets a fresh parser from
 * setUp, and the json helper turns the single-quoted text into the stream the parse methods read.
 */
package com.bosch.kitchenexperience.droid.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.bosch.kitchenexperience.droid.model.vo.ArticleDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.BannerDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.CardTemplateDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.CollectionDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.ElementsDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.LayoutDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.PublicationDescriptor;
import com.fasterxml.jackson.core.JsonFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Documents in the shape the parser's class comment describes, as the delivery stand-in serves
 * them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EntityDeliveryServiceParserTest {

    private EntityDeliveryServiceParser _parser;

    @Before
    public void setUp() {
        _parser = new EntityDeliveryServiceParser();
        // The parser is made outside any object graph, so its factory field, reachable from this
        // package, is set by hand before any parse call.
        _parser._jsonFactory = new JsonFactory();
    }

    private static InputStream json(String text) {
        // Every single quote becomes a double quote, so the documents need no escaping; in turn,
        // no value in them may contain an apostrophe. The bytes are UTF-8.
        return new ByteArrayInputStream(text.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void publicationKeepsItsLinksAndTopLevelBrowsePage() throws Exception {
        PublicationDescriptor publication = _parser.parsePublication(json("{"
                + "'entityName': 'P', 'entityId': 'urn:P', 'version': 1, 'title': 'Recipes',"
                + "'published': '2016-03-01T12:00:00+0000', 'searchEnabled': true,"
                + "'_links': {"
                + "  'self': {'href': '/publication/P?deviceSegment=phone_android'},"
                + "  'getEntity': {'href': '/publication/P/{entityType}/{entityName}?deviceSegment={deviceSegment}'},"
                + "  'topLevelContentBrowsePage': {'href': '/publication/P/collection/home;version=1',"
                + "      'entityId': 'urn:P:collection:home', 'entityName': 'home'}}}"));

        // selfHref is the href of the self link, kept with its query string.
        assertEquals("/publication/P?deviceSegment=phone_android", publication.selfHref);
        assertEquals("P", publication.publicationId);
        // The numeric version 1 comes back as the string "1".
        assertEquals("1", publication.version);
        // A document that carries a title and other fields of its own is a full entity, not a
        // shell.
        assertFalse(publication.isShell);
        assertTrue(publication.searchEnabled);
        // The published text with its +0000 offset is read as that instant in UTC, in epoch
        // milliseconds.
        assertEquals(1456833600000L, publication.published.getTime());
        // Templated hrefs are kept verbatim, placeholders included.
        assertEquals("/publication/P/{entityType}/{entityName}?deviceSegment={deviceSegment}",
                publication.links.get("getEntity").href);
        // Link fields other than href land in otherData under their own names.
        assertEquals("home", publication.links.get("topLevelContentBrowsePage").otherData.get("entityName"));
        // The top-level browse page is only linked, so no content is embedded for it.
        assertTrue(publication.topLevelContent.isEmpty());
    }

    @Test
    public void collectionEmbedsTypedElementsAndALayout() throws Exception {
        CollectionDescriptor collection = _parser.parseCollection(json("{"
                + "'entityName': 'home', 'entityId': 'urn:P:collection:home', 'version': '3', 'title': 'Home',"
                + "'_links': {'self': {'href': '/publication/P/collection/home;version=3'}},"
                + "'elements': {'totalNumberOfItems': 2,"
                + "  '_links': {'next': {'href': '/publication/P/collection/home/contentElements?page=2'}},"
                + "  'elements': ["
                + "    {'sortValue': '0001', 'version': '2', '_links': {"
                + "        'self': {'href': '/publication/P/article/a1;version=2'},"
                + "        'cardTemplate': {'href': '/publication/P/cardTemplate/big', 'entityName': 'big'}}},"
                + "    {'entityType': 'banner', 'sortValue': '0002', 'title': 'Offer', 'tapAction': 'webLink',"
                + "     '_links': {'self': {'href': '/publication/P/banner/b1;version=1'},"
                + "        'webLink': {'href': 'http://127.0.0.1/offer'},"
                + "        'thumbnail': {'href': '/img/b1.png', 'width': 640, 'height': 480, 'downSamples': {'320': '/img/b1-320.png'}},"
                + "        'cardTemplate': {'href': '/publication/P/cardTemplate/small', 'entityName': 'small'}}}]},"
                + "'layout': {'entityName': 'grid', 'cellsPerLine': 4, 'backgroundColor': {'color': '#FF0000', 'opacity': 0.5},"
                + "  '_links': {'self': {'href': '/publication/P/layout/grid;version=1'}}}}"));

        // The publication id is P although the entity is named home, so it is taken from the id or
        // hrefs, not the entity name.
        assertEquals("P", collection.publicationId);
        assertFalse(collection.isShell);
        ElementsDescriptor elements = collection.elements;
        assertEquals(Integer.valueOf(2), elements.totalNumberOfItems);
        // The paging link of the elements block is kept in the block's own links, apart from the
        // collection's.
        assertEquals("/publication/P/collection/home/contentElements?page=2", elements.links.get("next").href);

        // This element names no entityType yet must come back as an ArticleDescriptor, or the cast
        // fails with ClassCastException.
        ArticleDescriptor article = (ArticleDescriptor) elements.elements.get(0);
        assertTrue("an element of links and sort value only is a shell", article.isShell);
        assertEquals("/publication/P/article/a1;version=2", article.selfHref);
        assertEquals("2", article.version);
        assertEquals("0001", article.sortValue);
        assertEquals("big", article.links.get("cardTemplate").otherData.get("entityName"));

        // entityType banner selects BannerDescriptor; its title and tapAction are data of its own,
        // so it is not a shell.
        BannerDescriptor banner = (BannerDescriptor) elements.elements.get(1);
        assertFalse(banner.isShell);
        assertEquals("webLink", banner.tapAction);
        assertEquals("http://127.0.0.1/offer", banner.links.get("webLink").href);
        // The numeric width 640 is kept in otherData as the string "640".
        assertEquals("640", banner.links.get("thumbnail").otherData.get("width"));
        // downSamples keys are read as numbers: the JSON key '320' becomes the Integer 320 in the
        // map.
        assertEquals("/img/b1-320.png", banner.links.get("thumbnail").downSamplesDescriptor.downSamples.get(320));

        LayoutDescriptor layout = collection.layout;
        assertFalse(layout.isShell);
        assertEquals(Integer.valueOf(4), layout.cellsPerLine);
        // Colour #FF0000 with opacity 0.5 packs into one ARGB int. 0.5 of 255 is 127.5, which the
        // expected top byte 0x7F shows is cut to 127, giving 0x7FFF0000.
        assertEquals(0x7FFF0000, layout.backgroundColor.intValue());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void layoutLinksItsCardTemplatesAsShells() throws Exception {
        LayoutDescriptor layout = _parser.parseLayout(json("{"
                + "'entityName': 'grid', 'entityId': 'urn:P:layout:grid', 'version': '1', 'cellsPerLine': 3,"
                + "'gutter': '8px', 'islands': [{'top': 0, 'left': 1, 'cardType': 'big'}],"
                + "'_links': {'self': {'href': '/publication/P/layout/grid;version=1'},"
                + "  'cardTemplates': [{'href': '/publication/P/cardTemplate/big;version=1',"
                + "      'entityName': 'big', 'entityId': 'urn:P:cardTemplate:big'}]}}"));

        // gutter stays the string 8px, unit included.
        assertEquals("8px", layout.gutter);
        assertEquals("big", layout.islands.get(0).cardType);
        assertNull("templates linked, not embedded", layout.cardTemplates);
        // An array link is stored as a list of descriptors in the link's otherData, under the
        // link's own name, cardTemplates; hence the unchecked cast.
        List<CardTemplateDescriptor> templates =
                (List<CardTemplateDescriptor>) layout.links.get("cardTemplates").otherData.get("cardTemplates");
        CardTemplateDescriptor template = templates.get(0);
        // Each array entry becomes a shell template. Its name comes from entityName, its self and
        // latestVersion links both take the entry's href, and it still carries publication id P.
        assertTrue(template.isShell);
        assertEquals("big", template.name);
        assertEquals("/publication/P/cardTemplate/big;version=1", template.selfHref);
        assertEquals("/publication/P/cardTemplate/big;version=1", template.links.get("latestVersion").href);
        assertEquals("P", template.publicationId);
    }

    @Test
    public void malformedJsonIsAParserException() {
        try {
            // The document stops inside the self link. The parser must report this as its own
            // exception, with the underlying parse error as the cause.
            _parser.parseCollection(json("{'entityName': 'home', '_links': {'self': "));
            fail("expected EntityDeliveryServiceParserException");
        } catch (EntityDeliveryServiceParserException expected) {
            assertNotNull(expected.getCause());
        }
    }
}
