package com.bosch.kitchenexperience.droid.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the publishing vendor's back-end servers that the app talks to: the configuration
 * service, the delivery edge (EdgeService), the entitlement server with its direct-entitlement
 * integrator and web sign-in page (EntitlementServer), the preflight permission service (AMAS),
 * the client-event logging service and the push registration service. One JDK HttpServer on the
 * loopback address serves them all from the data folder stubs/server/data (see its README.md).
 *
 * Tests call {@link #start(int)} and {@link #stop()} ({@link #restart()} brings the stopped server
 * back with its state); {@link #getLoggedEvents()}, {@link #getRegisteredPushDevices()},
 * {@link #getConsumedPreviews()} and {@link #getRequests()} give what the server recorded,
 * {@link #publishCollectionVersion(String)} publishes a new version of a collection,
 * {@link #publishArticleVersion(String, String, Object)} a changed article, and
 * {@link #withdrawPublication(String)} takes a publication out of the AMAS answer. main() starts
 * it alone: {@code java -cp target/test-classes com.bosch.kitchenexperience.droid.standin.StandInServer [port] [dataFolder]}.
 *
 * Paths (base = http://127.0.0.1:port):
 * - GET /config/1?role=viewer: configuration XML whose endpoints point back at this server.
 * - /publication/...: delivery, see EdgeService.
 * - /ent/...: entitlement server; /integrator/SignInWithCredentials; /webauth/signin: see
 *   EntitlementServer.
 * - GET /amas/permissions: preflight master accounts (data amas/accounts.json).
 * - GET /{page}: the pages in the data folder's pages/ (the privacy policy the settings link to;
 *   the preflight build's Learn More and legal pages under /preflight/).
 * - GET /articles.json and /{name}/{file}: the development server the app loads articles from when
 *   started with a "phonegapServer" extra (host:port), see EdgeService; any other path is 404.
 * - GET /log/logClientEvent?...: records one client event.
 * - POST /push/devices: records one push registration.
 */
public class StandInServer {

    public static final int DEFAULT_PORT = 18080;

    private static StandInServer _running;

    private static StandInServer _stopped;

    private HttpServer _httpServer;
    private ExecutorService _executor;
    private int _port;
    private final File _dataFolder;
    private final String _baseUrl;
    private final Map<String, Object> _settings;
    private final EdgeService _edge;
    private final EntitlementServer _entitlement;
    private final List<Map<String, String>> _loggedEvents = new CopyOnWriteArrayList<Map<String, String>>();
    private final List<Map<String, String>> _pushDevices = new CopyOnWriteArrayList<Map<String, String>>();
    private final List<String> _requests = new CopyOnWriteArrayList<String>();
    private final java.util.Set<String> _withdrawnPublications = new java.util.concurrent.CopyOnWriteArraySet<String>();

    private StandInServer(int port, File dataFolder) throws IOException {
        _dataFolder = dataFolder;
        _settings = Json.parseObject(readText(new File(dataFolder, "server.json")));
        listen(port);
        _baseUrl = "http://127.0.0.1:" + _port;
        _entitlement = new EntitlementServer(this);
        _edge = new EdgeService(this);
    }

    private void listen(int port) throws IOException {
        _httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port), 0);
        _port = _httpServer.getAddress().getPort();
        _httpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
        _executor = Executors.newFixedThreadPool(8);
        _httpServer.setExecutor(_executor);
    }

    /** Starts the server on the default port with the default data folder. */
    public static synchronized StandInServer start() throws IOException {
        return start(DEFAULT_PORT);
    }

    /** Starts the server on the loopback address (port 0 picks a free port) with the default data folder. */
    public static synchronized StandInServer start(int port) throws IOException {
        return start(port, findDataFolder());
    }

    public static synchronized StandInServer start(int port, File dataFolder) throws IOException {
        stop();
        StandInServer server = new StandInServer(port, dataFolder);
        server._httpServer.start();
        _running = server;
        return server;
    }

    public static synchronized void stop() {
        if (_running != null) {
            _running._httpServer.stop(0);
            _running._executor.shutdownNow();
            _stopped = _running;
            _running = null;
        }
    }

    /**
     * Starts the last stopped server again on its port with what it held (registered devices,
     * tickets, previews read), as a server back after an outage.
     */
    public static synchronized StandInServer restart() throws IOException {
        stop();
        _stopped.listen(_stopped._port);
        _stopped._httpServer.start();
        _running = _stopped;
        return _running;
    }

    /** The running server, or null. */
    public static synchronized StandInServer get() {
        return _running;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File data = args.length > 1 ? new File(args[1]) : findDataFolder();
        StandInServer server = start(port, data);
        System.out.println("Stand-in server at " + server.getBaseUrl() + " serving " + data.getAbsolutePath());
    }

    public String getBaseUrl() {
        return _baseUrl;
    }

    public int getPort() {
        return _port;
    }

    /** Every client event received, as its query parameters, in arrival order. */
    public List<Map<String, String>> getLoggedEvents() {
        return Collections.unmodifiableList(_loggedEvents);
    }

    /** Every push registration received, as its form fields plus the tenant header, in arrival order. */
    public List<Map<String, String>> getRegisteredPushDevices() {
        return Collections.unmodifiableList(_pushDevices);
    }

    /** Every request received, as its method and raw path with query, in arrival order. */
    public List<String> getRequests() {
        return Collections.unmodifiableList(_requests);
    }

    /** The content ids of the previews the entitlement server counted for any device. */
    public java.util.Set<String> getConsumedPreviews() {
        return _entitlement.getConsumedPreviews();
    }

    /** Publishes the next version of a collection and returns its number. */
    public int publishCollectionVersion(String collectionName) {
        return _edge.publishCollectionVersion(collectionName);
    }

    /**
     * Sets a field of an article (e.g. its title), publishes the article's next version and a new
     * version of each collection holding it; returns the article's new version.
     */
    public int publishArticleVersion(String articleName, String field, Object value) {
        return _edge.publishArticleVersion(articleName, field, value);
    }

    /** Withdraws the user's access to a publication: AMAS no longer lists it in any master account. */
    public void withdrawPublication(String publicationId) {
        _withdrawnPublications.add(publicationId);
    }

    String getProjectId() {
        return (String) _settings.get("projectId");
    }

    Object getSetting(String name) {
        return _settings.get(name);
    }

    long getLongSetting(String name) {
        return ((Number) _settings.get(name)).longValue();
    }

    File getDataFolder() {
        return _dataFolder;
    }

    EntitlementServer getEntitlement() {
        return _entitlement;
    }

    private static File findDataFolder() {
        String property = System.getProperty("standin.data");
        if (property != null) {
            return new File(property);
        }
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (dir != null) {
            File candidate = new File(dir, "stubs/server/data");
            if (candidate.isDirectory()) {
                return candidate;
            }
            dir = dir.getParentFile();
        }
        throw new IllegalStateException("stubs/server/data not found; set -Dstandin.data");
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            // Failed downloads log this header; it names the client's request.
            String requestId = exchange.getRequestHeaders().getFirst("x-dps-client-request-id");
            if (requestId != null) {
                exchange.getResponseHeaders().set("x-dps-request-id", requestId);
            }
            String path = exchange.getRequestURI().getRawPath();
            _requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            if (path.equals("/config/1")) {
                serveConfiguration(exchange);
            } else if (path.startsWith("/publication/")) {
                _edge.handle(exchange, path.substring("/publication/".length()));
            } else if (path.startsWith("/ent/") || path.startsWith("/integrator/") || path.startsWith("/webauth/")) {
                _entitlement.handle(exchange, path);
            } else if (path.equals("/amas/permissions")) {
                servePermissions(exchange);
            } else if (path.equals("/log/logClientEvent")) {
                _loggedEvents.add(queryParameters(exchange));
                reply(exchange, 200, null, new byte[0]);
            } else if (path.equals("/push/devices")) {
                registerPushDevice(exchange);
            } else if (!path.contains("..") && new File(_dataFolder, "pages" + path).isFile()) {
                reply(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(new File(_dataFolder, "pages" + path).toPath()));
            } else {
                _edge.handleDevServer(exchange, path);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                replyText(exchange, 500, "text/plain", String.valueOf(t));
            } catch (IOException ignored) {
                // the reply had already begun
            }
        } finally {
            exchange.close();
        }
    }

    /** GET /config/1?role=viewer. */
    private void serveConfiguration(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod()) || !"viewer".equals(queryParameters(exchange).get("role"))) {
            replyText(exchange, 400, "text/plain", "Only GET with role=viewer is served");
            return;
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result><apis/><endpoints>"
                + "<edge>" + _baseUrl + "</edge>"
                + "<preview_edge>" + _baseUrl + "</preview_edge>"
                + "<entitlement>" + _baseUrl + "/ent</entitlement>"
                + "<logging>" + _baseUrl + "/log</logging>"
                + "<amas>" + _baseUrl + "/amas</amas>"
                + "</endpoints></result>";
        replyText(exchange, 200, "application/xml", xml);
    }

    /**
     * GET /amas/permissions. The bearer token must be the one the Creative SDK sign-in stand-in
     * hands out (EntitlementServer.isAcceptedAccessToken); the reply lists the master accounts of
     * amas/accounts.json, "masters" first, without the withdrawn publications.
     */
    private void servePermissions(HttpExchange exchange) throws IOException {
        if (!"dps-int-Android-previewer".equals(exchange.getRequestHeaders().getFirst("x-dps-api-key"))) {
            replyText(exchange, 403, "text/plain", "Unknown api key");
            return;
        }
        if (!EntitlementServer.isAcceptedAccessToken(bearer(exchange))) {
            replyText(exchange, 401, "text/plain", "Invalid access token");
            return;
        }
        Map<String, Object> accounts = Json.parseObject(readText(new File(_dataFolder, "amas/accounts.json")));
        for (Object master : (List<?>) accounts.get("masters")) {
            List<?> publications = (List<?>) ((Map<?, ?>) master).get("publications");
            publications.removeIf(publication -> _withdrawnPublications.contains(((Map<?, ?>) publication).get("id")));
        }
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("masters", accounts.get("masters"));
        replyText(exchange, 200, "application/json", Json.write(body));
    }

    /** POST /push/devices with the form fields of the RPS registration. */
    private void registerPushDevice(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            replyText(exchange, 405, "text/plain", "POST only");
            return;
        }
        String tenant = exchange.getRequestHeaders().getFirst("x-tenant-id");
        if (!getProjectId().equals(tenant) || !"pb".equals(exchange.getRequestHeaders().getFirst("x-notification-client-id"))) {
            replyText(exchange, 400, "text/plain", "Unknown tenant or client");
            return;
        }
        Map<String, String> form = formParameters(exchange);
        if (isEmpty(form.get("deviceToken")) || isEmpty(form.get("deviceSegment"))) {
            replyText(exchange, 400, "text/plain", "deviceToken and deviceSegment are required");
            return;
        }
        form.put("tenant", tenant);
        _pushDevices.add(form);
        replyText(exchange, 201, "application/json", "{\"deviceToken\":" + Json.write(form.get("deviceToken")) + "}");
    }

    // Helpers shared by the services

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    static String bearer(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
    }

    static String readText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /** Query parameters; a repeated name keeps its last value. */
    static Map<String, String> queryParameters(HttpExchange exchange) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (String[] pair : pairs(exchange.getRequestURI().getRawQuery())) {
            result.put(pair[0], pair[1]);
        }
        return result;
    }

    /** Values of one repeated query or form parameter, in order. */
    static List<String> values(String encoded, String name) {
        List<String> result = new ArrayList<String>();
        for (String[] pair : pairs(encoded)) {
            if (pair[0].equals(name)) {
                result.add(pair[1]);
            }
        }
        return result;
    }

    static Map<String, String> formParameters(HttpExchange exchange) throws IOException {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (String[] pair : pairs(new String(readBody(exchange), StandardCharsets.UTF_8))) {
            result.put(pair[0], pair[1]);
        }
        return result;
    }

    static List<String[]> pairs(String encoded) {
        List<String[]> result = new ArrayList<String[]>();
        if (encoded == null || encoded.isEmpty()) {
            return result;
        }
        for (String part : encoded.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String name = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            result.add(new String[] {decode(name), decode(value)});
        }
        return result;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hmacBase64(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Compares two secrets in constant time; null never matches. */
    static boolean secretsEqual(String expected, String actual) {
        return expected != null && actual != null
                && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), actual.getBytes(StandardCharsets.UTF_8));
    }

    static void replyText(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        reply(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean noBody = "HEAD".equals(exchange.getRequestMethod()) || status == 304 || status == 204;
        exchange.sendResponseHeaders(status, noBody ? -1 : body.length);
        if (!noBody) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
