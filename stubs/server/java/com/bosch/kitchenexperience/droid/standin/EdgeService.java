package com.bosch.kitchenexperience.droid.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in server (see StandInServer): stands in for the vendor's delivery edge. It
 * serves the sample publication in stubs/server/data/content (see the data README) under
 * /publication/{projectId}:
 * - "" (publication), /{type}/{name}[;version=v] for collection (also "view"), article, banner,
 *   dynamicBanner, layout and cardTemplate: entity JSON, GET or HEAD (HEAD hands out an edge
 *   token);
 * - /collection/{name};version=v/elements?page=n and /findElement?entityType&entityName: element
 *   pages, next/prev paging;
 * - /search?q&embed and /search/elements?q&page: titles and keywords matched against the query;
 * - /article/{name}/productIds; /images/{file}; /logo (a redirect carrying ?edgeAuthToken=);
 * - /{article|dynamicBanner}/{name};version=v/contents/{file}: article and banner files;
 * - /sharedResource/{name} and /sharedResource/{name}/contents/{file}: shared resources with
 *   Last-Modified, If-Modified-Since and the Link header.
 * In manifest.xml and manifest.json files, "${md5:path}" and "${length:path}" are replaced by the
 * Base64 MD5 and the length of the file at that path beside them.
 *
 * Every request needs an edge token this server handed out or an access ticket the entitlement
 * stand-in signed (401 otherwise). An article's files also need its content to be granted: free,
 * metered with previews left, or entitled to a product id of the article or of a collection
 * holding it (403 otherwise). Replies carry Content-Type equal to the request's Accept (406 when
 * the Accept names another kind), x-dps-edgeauth-expires-at and Date.
 */
class EdgeService {

    private static final String MIME_PREFIX = "application/vnd.adobe.";
    private static final Pattern TOKEN_PATTERN = Pattern.compile("\\$\\{(md5|length):([^}]+)\\}");

    /** An edge token handed out: for which entity, its scope, expiry (s) and device. */
    private static class EdgeToken {
        final String entityKey;
        final String scope;
        final long expiresAt;
        final String deviceId;

        EdgeToken(String entityKey, String scope, long expiresAt, String deviceId) {
            this.entityKey = entityKey;
            this.scope = scope;
            this.expiresAt = expiresAt;
            this.deviceId = deviceId;
        }
    }

    /** Who is asking: a device and what its credential grants. */
    private static class Caller {
        final String deviceId;
        final java.util.Set<String> productIds;
        final EdgeToken token;

        Caller(String deviceId, java.util.Set<String> productIds, EdgeToken token) {
            this.deviceId = deviceId;
            this.productIds = productIds;
            this.token = token;
        }
    }

    private final StandInServer _server;
    private final File _content;
    private final String _pid;
    /** Data folder name for each entity type. */
    private final Map<String, String> _folders = new LinkedHashMap<String, String>();
    /** Entity data keyed "type:name". */
    private final Map<String, Map<String, Object>> _entities = new ConcurrentHashMap<String, Map<String, Object>>();
    /** Modified date of each published version of a collection, by name. */
    private final Map<String, List<String>> _collectionVersions = new ConcurrentHashMap<String, List<String>>();
    private final Map<String, EdgeToken> _tokens = new ConcurrentHashMap<String, EdgeToken>();
    private final Map<String, Object> _publication;

    EdgeService(StandInServer server) throws IOException {
        _server = server;
        _content = new File(server.getDataFolder(), "content");
        _pid = server.getProjectId();
        _folders.put("collection", "collections");
        _folders.put("article", "articles");
        _folders.put("banner", "banners");
        _folders.put("dynamicBanner", "dynamicBanners");
        _folders.put("layout", "layouts");
        _folders.put("cardTemplate", "cardTemplates");
        for (Map.Entry<String, String> folder : _folders.entrySet()) {
            File[] files = new File(_content, folder.getValue()).listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".json")) {
                    String name = file.getName().substring(0, file.getName().length() - 5);
                    _entities.put(folder.getKey() + ":" + name, Json.parseObject(StandInServer.readText(file)));
                }
            }
        }
        for (Map.Entry<String, Map<String, Object>> entity : _entities.entrySet()) {
            if (entity.getKey().startsWith("collection:")) {
                List<String> versions = new java.util.concurrent.CopyOnWriteArrayList<String>();
                versions.add((String) entity.getValue().get("modified"));
                _collectionVersions.put(entity.getKey().substring("collection:".length()), versions);
            }
        }
        _publication = Json.parseObject(StandInServer.readText(new File(_content, "publication.json")));
    }

    synchronized int publishCollectionVersion(String name) {
        List<String> versions = _collectionVersions.get(name);
        if (versions == null) {
            throw new IllegalArgumentException("No collection " + name);
        }
        versions.add(isoDate(System.currentTimeMillis()));
        return versions.size();
    }

    /**
     * Sets a field of an article and publishes its next version, and a new version of each
     * collection holding it (their elements name the article's version); returns the article's
     * new version.
     */
    synchronized int publishArticleVersion(String name, String field, Object value) {
        Map<String, Object> article = _entities.get("article:" + name);
        if (article == null) {
            throw new IllegalArgumentException("No article " + name);
        }
        int version = currentVersion("article", name) + 1;
        article.put(field, value);
        article.put("version", String.valueOf(version));
        for (Map.Entry<String, Map<String, Object>> entity : _entities.entrySet()) {
            if (entity.getKey().startsWith("collection:") && holds(entity.getValue(), name)) {
                publishCollectionVersion(entity.getKey().substring("collection:".length()));
            }
        }
        return version;
    }

    private static String isoDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private int currentVersion(String type, String name) {
        if (type.equals("collection")) {
            return _collectionVersions.get(name).size();
        }
        Object version = _entities.get(type + ":" + name).get("version");
        return version == null ? 1 : Integer.parseInt(String.valueOf(version));
    }

    /** Canonical type name for a path segment (the client lower-cases types in templates). */
    private static String canonicalType(String segment) {
        String lower = segment.toLowerCase(Locale.US);
        if (lower.equals("view") || lower.equals("collection")) {
            return "collection";
        } else if (lower.equals("dynamicbanner")) {
            return "dynamicBanner";
        } else if (lower.equals("cardtemplate")) {
            return "cardTemplate";
        } else if (lower.equals("article") || lower.equals("banner") || lower.equals("layout")) {
            return lower;
        }
        return null;
    }

    private String entityPath(String type, String name) {
        return "/publication/" + _pid + "/" + type + "/" + name;
    }

    private String selfHref(String type, String name, int version) {
        return entityPath(type, name) + ";version=" + version;
    }

    private String entityId(String type, String name) {
        return "urn:" + _pid + ":" + type + ":" + name;
    }

    // Request handling

    void handle(HttpExchange exchange, String rest) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String[] segments = rest.split("/");
        // logo first: the preflight client asks for it before it holds any credential.
        if (segments.length == 2 && segments[1].equals("logo")) {
            logo(exchange, segments[0]);
            return;
        }
        // A publication href may name its version, as its self link does: /publication/{pid};version={v}
        if (!segments[0].split(";")[0].equals(_pid)) {
            replyError(exchange, 404, "Unknown publication " + segments[0]);
            return;
        }
        // Images (thumbnails, backgrounds) are public: the client's image loader sends no credential.
        if (segments.length >= 3 && segments[1].equals("images")) {
            serveFile(exchange, new File(_content, "images"), join(segments, 2), null);
            return;
        }
        Caller caller = authenticate(exchange, false);
        if (caller == null) {
            replyError(exchange, 401, "A valid edge token or access ticket is required");
            return;
        }
        if (segments.length == 1) {
            replyEntity(exchange, caller, "publication", "publication", publicationDocument(StandInServer.queryParameters(exchange).get("deviceSegment")));
        } else if (segments[1].equals("search")) {
            search(exchange, caller, segments.length == 3 && segments[2].equals("elements"));
        } else if (segments[1].equals("sharedResource") && segments.length >= 3) {
            sharedResource(exchange, segments);
        } else if (segments.length >= 3) {
            String type = canonicalType(segments[1]);
            String[] nameAndVersion = segments[2].split(";version=");
            String name = StandInServer.decode(nameAndVersion[0]);
            if (type == null || !_entities.containsKey(type + ":" + name)) {
                replyError(exchange, 404, "Unknown entity " + segments[1] + "/" + name);
                return;
            }
            int current = currentVersion(type, name);
            int version = nameAndVersion.length > 1 ? parseVersion(nameAndVersion[1]) : current;
            if (version < 1 || version > current) {
                replyError(exchange, 404, "Unknown version " + version + " of " + type + "/" + name);
                return;
            }
            if (segments.length == 3) {
                Map<String, Object> document = entityDocument(type, name, version);
                if (type.equals("collection") && query != null && query.contains("embed=all")) {
                    embed(document, name, version);
                }
                replyEntity(exchange, caller, type.equals("collection") ? "view" : type.toLowerCase(Locale.US), type + ":" + name, document);
            } else if (type.equals("collection") && segments[3].equals("elements")) {
                elementsPage(exchange, name, version, pageParameter(exchange));
            } else if (type.equals("collection") && segments[3].equals("findElement")) {
                findElement(exchange, name, version);
            } else if (type.equals("article") && segments[3].equals("productIds")) {
                Map<String, Object> body = new LinkedHashMap<String, Object>();
                body.put("productIds", productIds(_entities.get("article:" + name)));
                replyJson(exchange, "productids", body, null);
            } else if ((type.equals("article") || type.equals("dynamicBanner")) && segments[3].equals("contents")) {
                if (type.equals("article") && !contentsGranted(caller, name, version)) {
                    replyError(exchange, 403, "The content of " + name + " is not granted");
                    return;
                }
                // The folder itself (the contentUrl link) answers with its manifest.json.
                String file = segments.length > 4 ? join(segments, 4) : "manifest.json";
                serveFile(exchange, new File(new File(_content, _folders.get(type)), name), file, null);
            } else {
                replyError(exchange, 404, "Not found: " + rest);
            }
        } else {
            replyError(exchange, 404, "Not found: " + rest);
        }
    }

    private static int parseVersion(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String join(String[] segments, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < segments.length; i++) {
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(StandInServer.decode(segments[i]));
        }
        return sb.toString();
    }

    private static int pageParameter(HttpExchange exchange) {
        String page = StandInServer.queryParameters(exchange).get("page");
        return page == null ? 0 : Math.max(0, parseVersion(page));
    }

    // Credentials and edge tokens

    private Caller authenticate(HttpExchange exchange, boolean allowQueryToken) {
        String tokenValue = exchange.getRequestHeaders().getFirst("x-dps-edgeauth-token");
        if (tokenValue == null && allowQueryToken) {
            tokenValue = StandInServer.queryParameters(exchange).get("edgeAuthToken");
        }
        if (tokenValue != null) {
            EdgeToken token = _tokens.get(tokenValue);
            if (token == null || token.expiresAt <= System.currentTimeMillis() / 1000) {
                return null;
            }
            return new Caller(token.deviceId, new java.util.HashSet<String>(), token);
        }
        EntitlementServer.Grant grant = _server.getEntitlement().checkTicket(exchange);
        return grant == null ? null : new Caller(grant.deviceId, grant.productIds, null);
    }

    private EdgeToken issueToken(HttpExchange exchange, String entityKey, String scope, String deviceId) {
        String value = UUID.randomUUID().toString();
        EdgeToken token = new EdgeToken(entityKey, scope, System.currentTimeMillis() / 1000 + _server.getLongSetting("edgeTokenSeconds"), deviceId);
        _tokens.put(value, token);
        exchange.getResponseHeaders().set("x-dps-edgeauth-token", value);
        exchange.getResponseHeaders().set("x-dps-edgeauth-scope", scope);
        exchange.getResponseHeaders().set("x-dps-edgeauth-expires-at", String.valueOf(token.expiresAt));
        return token;
    }

    /** Whether the caller may have the article's files: free, metered with previews left, or entitled. */
    @SuppressWarnings("unchecked")
    private boolean contentsGranted(Caller caller, String articleName, int version) throws IOException {
        if (caller.token != null) {
            return caller.token.entityKey.equals("article:" + articleName) && "contents".equals(caller.token.scope);
        }
        Map<String, Object> article = _entities.get("article:" + articleName);
        String accessState = String.valueOf(article.get("accessState"));
        if (accessState.equals("free")) {
            return true;
        }
        List<String> granting = new ArrayList<String>(productIds(article));
        for (Map.Entry<String, Map<String, Object>> entity : _entities.entrySet()) {
            if (entity.getKey().startsWith("collection:") && holds(entity.getValue(), articleName)) {
                granting.addAll(productIds(entity.getValue()));
            }
        }
        for (String productId : granting) {
            if (caller.productIds.contains(productId)) {
                return true;
            }
        }
        EntitlementServer.Device device = _server.getEntitlement().getDevice(caller.deviceId);
        if (device != null && _server.getEntitlement().entitledProducts(device).keySet().removeAll(granting)) {
            return true;
        }
        // A preview is counted under the id the client sends: its article entity's own id.
        return accessState.equals("metered") && _server.getEntitlement().canPreview(device, "Article::::" + selfHref("article", articleName, version));
    }

    @SuppressWarnings("unchecked")
    private static boolean holds(Map<String, Object> collection, String articleName) {
        for (Object element : (List<Object>) collection.get("elements")) {
            Map<String, Object> reference = (Map<String, Object>) element;
            if ("article".equals(reference.get("type")) && articleName.equals(reference.get("name"))) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static List<String> productIds(Map<String, Object> entity) {
        Object ids = entity.get("productIds");
        return ids == null ? new ArrayList<String>() : (List<String>) ids;
    }

    // Documents

    private Map<String, Object> link(String href) {
        Map<String, Object> link = new LinkedHashMap<String, Object>();
        link.put("href", href);
        return link;
    }

    private Map<String, Object> entityLink(String type, String name) {
        Map<String, Object> link = link(selfHref(type, name, currentVersion(type, name)));
        link.put("entityId", entityId(type, name));
        link.put("entityName", name);
        return link;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> publicationDocument(String deviceSegment) {
        Map<String, Object> document = new LinkedHashMap<String, Object>();
        document.put("entityId", "urn:" + _pid);
        document.put("entityName", _pid);
        String topLevel = (String) _publication.get("topLevelContent");
        document.put("version", String.valueOf(currentVersion("collection", topLevel)));
        document.put("publicationId", _pid);
        for (Map.Entry<String, Object> field : _publication.entrySet()) {
            // These name other data (collection, layout, card template, image), not publication fields.
            if (!java.util.Arrays.asList("topLevelContent", "searchLayout", "searchCardTemplate", "logo").contains(field.getKey())) {
                document.put(field.getKey(), Json.copy(field.getValue()));
            }
        }
        Map<String, Object> links = new LinkedHashMap<String, Object>();
        String base = "/publication/" + _pid;
        // The self href names the version, like every versioned href, so that a new version of the
        // publication is a new entity for the client; the device segment asked for is kept.
        String self = base + ";version=" + document.get("version")
                + (deviceSegment == null ? "" : "?deviceSegment=" + StandInServer.encode(deviceSegment));
        links.put("self", link(self));
        links.put("latestVersion", link(deviceSegment == null ? base : base + "?deviceSegment=" + StandInServer.encode(deviceSegment)));
        links.put("getEntity", link(base + "/{entityType}/{entityName}?deviceSegment={deviceSegment}"));
        links.put("logo", link(base + "/logo"));
        links.put("search", link(base + "/search?q={query}&embed={embed}"));
        links.put("registerDeviceForPushNotifications", link(_server.getBaseUrl() + "/push/devices"));
        links.put("getArticleProductIds", link(base + "/article/{entityName}/productIds"));
        // The browse page link names no version: the client's shell of it stays apart from the
        // versioned collection it refreshes to, which becomes the shell's latest version.
        Map<String, Object> topLevelLink = entityLink("collection", topLevel);
        topLevelLink.put("href", entityPath("collection", topLevel));
        links.put("topLevelContentBrowsePage", topLevelLink);
        document.put("_links", links);
        return document;
    }

    /** The JSON document of an entity at a version, in the shape the client's parser reads. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> entityDocument(String type, String name, int version) throws IOException {
        Map<String, Object> data = _entities.get(type + ":" + name);
        Map<String, Object> document = new LinkedHashMap<String, Object>();
        document.put("entityId", entityId(type, name));
        document.put("entityName", name);
        document.put("version", String.valueOf(version));
        document.put("publicationId", _pid);
        Map<String, Object> links = new LinkedHashMap<String, Object>();
        links.put("self", link(selfHref(type, name, version)));
        links.put("latestVersion", link(entityPath(type, name)));
        for (Map.Entry<String, Object> field : data.entrySet()) {
            String key = field.getKey();
            Object value = Json.copy(field.getValue());
            if (type.equals("collection") && key.equals("elements")) {
                links.put("elements", link(selfHref(type, name, version) + "/elements?page=0"));
            } else if (type.equals("collection") && key.equals("layout")) {
                links.put("layout", entityLink("layout", (String) value));
            } else if (type.equals("layout") && key.equals("cardTemplates")) {
                List<Object> templates = new ArrayList<Object>();
                for (Object template : (List<Object>) value) {
                    templates.add(entityLink("cardTemplate", (String) template));
                }
                links.put("cardTemplates", templates);
            } else if (key.equals("thumbnail") || key.equals("background") || key.equals("socialSharing")) {
                links.put(key, imageLink((String) value));
            } else if (type.equals("banner") && key.equals("webLink")) {
                links.put("webLink", link((String) value));
            } else {
                document.put(key, value);
            }
        }
        if (type.equals("collection")) {
            document.put("modified", _collectionVersions.get(name).get(version - 1));
            links.put("findElement", link(selfHref(type, name, version) + "/findElement?entityType={entityType}&entityName={entityName}"));
        }
        if (type.equals("article") || type.equals("dynamicBanner")) {
            String contents = selfHref(type, name, version) + "/contents/";
            links.put("contentUrl", link(contents));
            if (new File(new File(new File(_content, _folders.get(type)), name), "manifest.xml").isFile()) {
                links.put(type.equals("article") ? "articleFolio" : "folio", link(contents + "manifest.xml"));
            }
            if (type.equals("article")) {
                links.put("productIds", link(entityPath(type, name) + "/productIds"));
            }
        }
        document.put("_links", links);
        return document;
    }

    /** A link to an image in content/images, with its pixel size from the PNG header. */
    private Map<String, Object> imageLink(String file) throws IOException {
        Map<String, Object> link = link("/publication/" + _pid + "/images/" + file);
        byte[] bytes = Files.readAllBytes(new File(new File(_content, "images"), file).toPath());
        if (bytes.length > 24 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
            link.put("width", String.valueOf(readInt(bytes, 16)));
            link.put("height", String.valueOf(readInt(bytes, 20)));
        }
        return link;
    }

    private static int readInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16) | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
    }

    /** An element of a page: the entity's document plus its sort value and card template. */
    private Map<String, Object> elementDocument(String type, String name, String cardTemplate, int index) throws IOException {
        Map<String, Object> element = new LinkedHashMap<String, Object>();
        element.put("entityType", type);
        element.putAll(entityDocument(type, name, currentVersion(type, name)));
        @SuppressWarnings("unchecked")
        Map<String, Object> links = (Map<String, Object>) element.get("_links");
        if (type.equals("collection")) {
            // A collection element is a shell (the entity keys and links alone) whose self href
            // names the collection, not a version: the client fetches the collection's current
            // version, with its elements and layout, and that version replaces the shell.
            element.keySet().retainAll(java.util.Arrays.asList("entityType", "entityId", "entityName", "publicationId", "version", "_links"));
            links.put("self", link(entityPath(type, name)));
        }
        element.put("sortValue", String.format("%04d", index + 1));
        links.put("cardTemplate", entityLink("cardTemplate", cardTemplate));
        return element;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> collectionElements(String name) throws IOException {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        List<Object> references = (List<Object>) _entities.get("collection:" + name).get("elements");
        for (int i = 0; i < references.size(); i++) {
            Map<String, Object> reference = (Map<String, Object>) references.get(i);
            result.add(elementDocument((String) reference.get("type"), (String) reference.get("name"), (String) reference.get("cardTemplate"), i));
        }
        return result;
    }

    /** One page of elements with next/prev links; pageHref gives the href of another page. */
    private Map<String, Object> page(List<Map<String, Object>> all, int page, PageHref pageHref) {
        int size = (int) _server.getLongSetting("elementsPageSize");
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("totalNumberOfItems", all.size());
        int from = Math.min(all.size(), page * size);
        body.put("elements", new ArrayList<Map<String, Object>>(all.subList(from, Math.min(all.size(), from + size))));
        Map<String, Object> links = new LinkedHashMap<String, Object>();
        links.put("self", link(pageHref.href(page)));
        if (from + size < all.size()) {
            links.put("next", link(pageHref.href(page + 1)));
        }
        if (page > 0) {
            links.put("prev", link(pageHref.href(page - 1)));
        }
        body.put("_links", links);
        return body;
    }

    private interface PageHref {
        String href(int page);
    }

    private void elementsPage(HttpExchange exchange, final String name, final int version, int page) throws IOException {
        List<Map<String, Object>> all = collectionElements(name);
        int size = (int) _server.getLongSetting("elementsPageSize");
        if (page * size >= Math.max(1, all.size())) {
            replyError(exchange, 404, "No page " + page);
            return;
        }
        replyJson(exchange, "viewelements", page(all, page, new PageHref() {
            @Override
            public String href(int other) {
                return selfHref("collection", name, version) + "/elements?page=" + other;
            }
        }), null);
    }

    @SuppressWarnings("unchecked")
    private void findElement(HttpExchange exchange, String name, int version) throws IOException {
        Map<String, String> query = StandInServer.queryParameters(exchange);
        String type = query.get("entityType") == null ? null : canonicalType(query.get("entityType"));
        List<Object> references = (List<Object>) _entities.get("collection:" + name).get("elements");
        for (int i = 0; i < references.size(); i++) {
            Map<String, Object> reference = (Map<String, Object>) references.get(i);
            if (reference.get("type").equals(type) && reference.get("name").equals(query.get("entityName"))) {
                elementsPage(exchange, name, version, i / (int) _server.getLongSetting("elementsPageSize"));
                return;
            }
        }
        replyError(exchange, 404, "No " + query.get("entityType") + " " + query.get("entityName") + " in " + name);
    }

    /** Embeds the first elements page, the layout and its card templates (embed=all). */
    @SuppressWarnings("unchecked")
    private void embed(Map<String, Object> document, final String name, final int version) throws IOException {
        document.put("elements", page(collectionElements(name), 0, new PageHref() {
            @Override
            public String href(int other) {
                return selfHref("collection", name, version) + "/elements?page=" + other;
            }
        }));
        embedLayout(document, (String) _entities.get("collection:" + name).get("layout"));
    }

    @SuppressWarnings("unchecked")
    private void embedLayout(Map<String, Object> document, String layout) throws IOException {
        document.put("layout", entityDocument("layout", layout, currentVersion("layout", layout)));
        List<Object> templates = new ArrayList<Object>();
        for (Object template : (List<Object>) _entities.get("layout:" + layout).get("cardTemplates")) {
            templates.add(entityDocument("cardTemplate", (String) template, currentVersion("cardTemplate", (String) template)));
        }
        document.put("cardTemplates", templates);
    }

    // Search

    /**
     * Every word of the query must occur in the entity's title, short title or one of its
     * keywords (case-insensitive). Articles and collections are searched, in name order.
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> searchResults(String query) throws IOException {
        List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
        String[] words = query.toLowerCase(Locale.US).trim().split("\\s+");
        List<String> keys = new ArrayList<String>(_entities.keySet());
        java.util.Collections.sort(keys);
        for (String key : keys) {
            if (!key.startsWith("article:") && !key.startsWith("collection:")) {
                continue;
            }
            Map<String, Object> data = _entities.get(key);
            StringBuilder text = new StringBuilder();
            text.append(data.get("title")).append(' ').append(data.get("shortTitle"));
            if (data.get("keywords") instanceof List) {
                for (Object keyword : (List<Object>) data.get("keywords")) {
                    text.append(' ').append(keyword);
                }
            }
            String haystack = text.toString().toLowerCase(Locale.US);
            boolean matches = !query.trim().isEmpty();
            for (String word : words) {
                matches &= haystack.contains(word);
            }
            if (matches) {
                String[] typeAndName = key.split(":", 2);
                results.add(elementDocument(typeAndName[0], typeAndName[1], (String) _publication.get("searchCardTemplate"), results.size()));
            }
        }
        return results;
    }

    private void search(HttpExchange exchange, Caller caller, boolean elementsOnly) throws IOException {
        Map<String, String> parameters = StandInServer.queryParameters(exchange);
        final String query = parameters.get("q") == null ? "" : parameters.get("q");
        List<Map<String, Object>> results = searchResults(query);
        final String base = "/publication/" + _pid + "/search";
        PageHref pageHref = new PageHref() {
            @Override
            public String href(int other) {
                return base + "/elements?q=" + StandInServer.encode(query) + "&page=" + other;
            }
        };
        if (elementsOnly) {
            replyJson(exchange, "searchelements", page(results, pageParameter(exchange), pageHref), null);
            return;
        }
        Map<String, Object> document = new LinkedHashMap<String, Object>();
        document.put("entityId", "urn:" + _pid + ":search:" + query);
        document.put("entityName", "search");
        document.put("version", "1");
        document.put("publicationId", _pid);
        document.put("title", query);
        Map<String, Object> links = new LinkedHashMap<String, Object>();
        links.put("self", link(base + "?q=" + StandInServer.encode(query) + "&embed=all"));
        links.put("elements", link(pageHref.href(0)));
        String layout = (String) _publication.get("searchLayout");
        links.put("layout", entityLink("layout", layout));
        document.put("_links", links);
        if ("all".equals(parameters.get("embed"))) {
            document.put("elements", page(results, 0, pageHref));
            embedLayout(document, layout);
        }
        replyEntity(exchange, caller, "search", "search", document);
    }

    // Files

    private void sharedResource(HttpExchange exchange, String[] segments) throws IOException {
        String name = StandInServer.decode(segments[2]);
        File folder = new File(new File(_content, "sharedResources"), name);
        if (!folder.isDirectory() || name.contains("..")) {
            replyError(exchange, 404, "Unknown shared resource " + name);
            return;
        }
        String base = "/publication/" + _pid + "/sharedResource/" + name;
        if (segments.length == 3) {
            Map<String, Object> body = new LinkedHashMap<String, Object>();
            body.put("href", base);
            body.put("latest", base + "/contents/manifest.json");
            replyJson(exchange, null, body, "application/json");
            return;
        }
        if (segments.length < 4 || !segments[3].equals("contents")) {
            replyError(exchange, 404, "Not found");
            return;
        }
        long lastModified = 0;
        for (File file : folder.listFiles()) {
            lastModified = Math.max(lastModified, file.lastModified() / 1000 * 1000);
        }
        String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        exchange.getResponseHeaders().set("Last-Modified", httpDate(lastModified));
        exchange.getResponseHeaders().set("Link", "<" + base + "/contents/manifest.json>; rel=\"self\"");
        if (ifModifiedSince != null) {
            try {
                // Only this one date form is read: an If-Modified-Since in either older form that
                // HTTP also defines falls to the catch and gets the whole resource instead of 304.
                if (httpDateFormat().parse(ifModifiedSince).getTime() >= lastModified) {
                    expiresHeader(exchange);
                    StandInServer.reply(exchange, 304, null, new byte[0]);
                    return;
                }
            } catch (java.text.ParseException e) {
                // an unreadable date asks for the whole resource
            }
        }
        // The contents folder itself (the self href the client takes from the Link header) answers
        // with its manifest.json, as an article's folder does.
        serveFile(exchange, folder, segments.length > 4 ? join(segments, 4) : "manifest.json", null);
    }

    private static SimpleDateFormat httpDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private static String httpDate(long millis) {
        return httpDateFormat().format(new Date(millis));
    }

    /** Serves a file below a folder; manifest.xml and manifest.json get their md5/length fields filled. */
    private void serveFile(HttpExchange exchange, File folder, String relative, String contentType) throws IOException {
        File file = new File(folder, relative);
        if (relative.contains("..") || !file.isFile()) {
            replyError(exchange, 404, "No file " + relative);
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (file.getName().equals("manifest.xml") || file.getName().equals("manifest.json")) {
            bytes = fillManifest(new String(bytes, StandardCharsets.UTF_8), file.getParentFile()).getBytes(StandardCharsets.UTF_8);
        }
        String type = contentType != null ? contentType : contentType(file.getName());
        // A range request for the rest of a file gets 206, as the download runnable expects.
        String range = exchange.getRequestHeaders().getFirst("Range");
        expiresHeader(exchange);
        // Only the open-ended form bytes=N- is honoured: other Range forms, and a start at or past
        // the end, get the whole file with 200, where HTTP calls for 416 when no range can be
        // satisfied.
        if (range != null && range.matches("bytes=\\d+-")) {
            int start = Integer.parseInt(range.substring(6, range.length() - 1));
            if (start < bytes.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (bytes.length - 1) + "/" + bytes.length);
                StandInServer.reply(exchange, 206, type, java.util.Arrays.copyOfRange(bytes, start, bytes.length));
                return;
            }
        }
        StandInServer.reply(exchange, 200, type, bytes);
    }

    private static String fillManifest(String text, File folder) throws IOException {
        Matcher matcher = TOKEN_PATTERN.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            File target = new File(folder, matcher.group(2));
            byte[] bytes = Files.readAllBytes(target.toPath());
            String value;
            if (matcher.group(1).equals("length")) {
                value = String.valueOf(bytes.length);
            } else {
                try {
                    value = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(bytes));
                } catch (java.security.NoSuchAlgorithmException e) {
                    throw new IllegalStateException(e);
                }
            }
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private static String contentType(String fileName) {
        String lower = fileName.toLowerCase(Locale.US);
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".pdf")) return "application/pdf";
        if (lower.endsWith(".xml")) return "application/xml";
        if (lower.endsWith(".json")) return "application/json";
        if (lower.endsWith(".html")) return "text/html";
        if (lower.endsWith(".css")) return "text/css";
        if (lower.endsWith(".js")) return "application/javascript";
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    // Development server

    /**
     * GET /articles.json lists every article as {id, type, rootPath, metadata}, rootPath being the
     * article's folder on this machine (the app reads it as a local folder), with dates in the
     * form new Date(String) reads; GET /{name}/{file} serves its files, where the app loads them
     * (CollectionViewUtils), and /{name}/ its index.html. No credentials, like a development
     * server on the author's machine.
     */
    @SuppressWarnings("unchecked")
    void handleDevServer(HttpExchange exchange, String path) throws IOException {
        if (!path.equals("/articles.json")) {
            String[] segments = (path.endsWith("/") ? path + "index.html" : path).substring(1).split("/");
            String name = StandInServer.decode(segments[0]);
            if (segments.length < 2 || !_entities.containsKey("article:" + name)) {
                replyError(exchange, 404, "Not found: " + path);
                return;
            }
            serveFile(exchange, new File(new File(_content, "articles"), name), join(segments, 1), null);
            return;
        }
        List<String> keys = new ArrayList<String>(_entities.keySet());
        java.util.Collections.sort(keys);
        List<Object> articles = new ArrayList<Object>();
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (String key : keys) {
            if (!key.startsWith("article:")) {
                continue;
            }
            String name = key.substring("article:".length());
            Map<String, Object> metadata = new LinkedHashMap<String, Object>();
            metadata.put("entityName", name);
            metadata.put("version", String.valueOf(currentVersion("article", name)));
            for (Map.Entry<String, Object> field : _entities.get(key).entrySet()) {
                Object value = field.getValue();
                if (java.util.Arrays.asList("created", "modified", "published", "availabilityDate").contains(field.getKey())) {
                    try {
                        value = httpDate(iso.parse((String) value).getTime());
                    } catch (java.text.ParseException e) {
                        throw new IOException("Bad date in " + key + ": " + value, e);
                    }
                }
                if (!field.getKey().equals("thumbnail") && !field.getKey().equals("productIds") && !field.getKey().equals("version")) {
                    metadata.put(field.getKey(), value);
                }
            }
            Map<String, Object> article = new LinkedHashMap<String, Object>();
            article.put("id", entityId("article", name));
            article.put("type", "article");
            article.put("rootPath", new File(new File(_content, "articles"), name).getAbsolutePath());
            article.put("metadata", metadata);
            articles.add(article);
        }
        StandInServer.replyText(exchange, 200, "application/json", Json.write(articles));
    }

    // Logo

    private void logo(HttpExchange exchange, String publicationId) throws IOException {
        if (!publicationId.equals(_pid)) {
            replyError(exchange, 404, "No logo for " + publicationId);
            return;
        }
        String token = UUID.randomUUID().toString();
        _tokens.put(token, new EdgeToken("publication", "thumbnail", System.currentTimeMillis() / 1000 + _server.getLongSetting("edgeTokenSeconds"), null));
        exchange.getResponseHeaders().set("Location", _server.getBaseUrl() + "/publication/" + _pid + "/images/"
                + _publication.get("logo") + "?edgeAuthToken=" + token);
        expiresHeader(exchange);
        StandInServer.reply(exchange, 302, null, new byte[0]);
    }

    // Replies

    /**
     * Replies with an entity document (GET) or only its headers (HEAD), handing out an edge token
     * for it. An article's token has scope "contents" only when its files are granted.
     */
    private void replyEntity(HttpExchange exchange, Caller caller, String kind, String entityKey, Map<String, Object> document) throws IOException {
        String scope = "contents";
        if (entityKey.startsWith("article:") && !contentsGranted(caller, entityKey.substring("article:".length()), Integer.parseInt((String) document.get("version")))) {
            scope = "thumbnail";
        }
        issueToken(exchange, entityKey, scope, caller.deviceId);
        replyJson(exchange, kind, document, null);
    }

    /** Content-Type is the request's Accept when it names this kind; 406 when it names another. */
    private void replyJson(HttpExchange exchange, String kind, Object body, String fixedType) throws IOException {
        String contentType = fixedType;
        if (contentType == null) {
            String accept = exchange.getRequestHeaders().getFirst("Accept");
            if (accept == null || accept.equals("*/*")) {
                contentType = MIME_PREFIX + kind + "+json; version=" + (kind.equals("view") || kind.contains("elements") || kind.equals("search") || kind.equals("article") ? 2 : 1);
            } else if (accept.toLowerCase(Locale.US).startsWith(MIME_PREFIX + kind + "+json")) {
                contentType = accept;
            } else {
                replyError(exchange, 406, "This is a " + kind + ", not " + accept);
                return;
            }
        }
        expiresHeader(exchange);
        StandInServer.replyText(exchange, 200, contentType, Json.write(body));
    }

    private void expiresHeader(HttpExchange exchange) {
        if (!exchange.getResponseHeaders().containsKey("x-dps-edgeauth-expires-at")) {
            exchange.getResponseHeaders().set("x-dps-edgeauth-expires-at",
                    String.valueOf(System.currentTimeMillis() / 1000 + _server.getLongSetting("edgeTokenSeconds")));
        }
    }

    private void replyError(HttpExchange exchange, int status, String message) throws IOException {
        expiresHeader(exchange);
        StandInServer.replyText(exchange, status, "text/plain", message);
    }
}
