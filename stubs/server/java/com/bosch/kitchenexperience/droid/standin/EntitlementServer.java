package com.bosch.kitchenexperience.droid.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the stand-in server (see StandInServer): stands in for the vendor's entitlement server,
 * a publisher's direct-entitlement integrator (auth v2) and its web sign-in page (auth v3).
 *
 * State lives in memory per server run: registered devices (id, ticket, analytics client id,
 * signed-in user, purchases, consumed previews) and integrator auth tokens. Everything else comes
 * from the data folder: entitlement/project.json (integrator, metering, durations),
 * entitlement/users.json (accounts and the product ids each one is entitled to),
 * entitlement/products.json (offers; free products), and two HMAC-SHA256 keys:
 * entitlement/ticket-signing-key.txt signs the access tickets this server hands out (project info
 * and entitlement replies, checked again by EdgeService), entitlement/receipt-signing-key.txt is
 * the key a purchase receipt's signature must check against:
 * signature = Base64(HMAC-SHA256(key, signedData)).
 *
 * Entitlement paths (E = /ent, D = device id, P = project id), all but registration with
 * "Authorization: Bearer deviceTicket":
 * POST E/devices; GET E/devices/D/applications/P?authVersion=..; POST .../entitlements,
 * .../offers/products, .../receipts, .../visibility, .../previews,
 * .../integrators/I/authTokens, .../integrators/I/errors; DELETE .../integrators/I/associations;
 * GET .../offers/subscriptions.
 * Integrator: POST /integrator/SignInWithCredentials?appId&appVersion&uuid (XML credentials).
 * Web sign-in: GET/POST /webauth/signin?uuid&bundleId&bundleVersion&redirectUrl, ending in a
 * redirect to the expanded aemm://auth{?errorCode,errorMessage,requestId} template; GET/POST
 * /webauth/createAccount and /webauth/forgotPassword, the pages the native dialog links to.
 */
class EntitlementServer {

    static final String SIGNATURE_HEADER = "x-es-signature";
    static final String SIGNING_KEY_ID_HEADER = "x-es-signing-key-id";
    static final String TICKET_HEADER = "x-es-ticket";

    /** One registered device. */
    static class Device {
        final String id;
        volatile String ticket;
        volatile String userClientId;
        volatile String segment;
        /** E-mail address of the signed-in user, or null. */
        volatile String user;
        volatile String associatedToken;
        final Set<String> purchases = ConcurrentHashMap.newKeySet();
        final Set<String> consumedPreviews = ConcurrentHashMap.newKeySet();
        /** When the current metering period ends (s); previews consumed before it are forgotten then. */
        volatile long meteringPeriodEnd;

        Device(String id) {
            this.id = id;
        }
    }

    /** What a checked access ticket grants. */
    static class Grant {
        final String deviceId;
        final Set<String> productIds;

        Grant(String deviceId, Set<String> productIds) {
            this.deviceId = deviceId;
            this.productIds = productIds;
        }
    }

    private final StandInServer _server;
    private final Map<String, Device> _devices = new ConcurrentHashMap<String, Device>();
    /** Integrator auth tokens handed out by SignInWithCredentials, to the user's e-mail address. */
    private final Map<String, String> _integratorTokens = new ConcurrentHashMap<String, String>();
    private final byte[] _ticketKey;
    private final byte[] _receiptKey;
    private final String _ticketKeyId;

    EntitlementServer(StandInServer server) throws IOException {
        _server = server;
        _ticketKey = StandInServer.readText(dataFile("entitlement/ticket-signing-key.txt")).trim().getBytes(StandardCharsets.UTF_8);
        _receiptKey = StandInServer.readText(dataFile("entitlement/receipt-signing-key.txt")).trim().getBytes(StandardCharsets.UTF_8);
        _ticketKeyId = (String) project().get("ticketSigningKeyId");
    }

    private File dataFile(String path) {
        return new File(_server.getDataFolder(), path);
    }

    /** entitlement/project.json with ${base} replaced by this server's base URL. */
    private Map<String, Object> project() throws IOException {
        String text = StandInServer.readText(dataFile("entitlement/project.json"));
        return Json.parseObject(text.replace("${base}", _server.getBaseUrl()));
    }

    /** Accounts made on the create-account page during this run, besides those of users.json. */
    private final List<Object> _createdUsers = new java.util.concurrent.CopyOnWriteArrayList<Object>();

    @SuppressWarnings("unchecked")
    private Map<String, Object> findUser(String emailAddress) throws IOException {
        if (emailAddress == null) {
            return null;
        }
        Map<String, Object> users = Json.parseObject(StandInServer.readText(dataFile("entitlement/users.json")));
        List<Object> all = new ArrayList<Object>((List<Object>) users.get("users"));
        all.addAll(_createdUsers);
        for (Object user : all) {
            if (emailAddress.equalsIgnoreCase((String) ((Map<String, Object>) user).get("emailAddress"))) {
                return (Map<String, Object>) user;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> products() throws IOException {
        Map<String, Object> data = Json.parseObject(StandInServer.readText(dataFile("entitlement/products.json")));
        Map<String, Map<String, Object>> result = new LinkedHashMap<String, Map<String, Object>>();
        for (Object product : (List<Object>) data.get("products")) {
            result.put((String) ((Map<String, Object>) product).get("productId"), (Map<String, Object>) product);
        }
        return result;
    }

    /**
     * Whether an IMS access token is the one the Creative SDK sign-in stand-in hands out: the
     * system property "csdk.accessToken", or "local-ims-access-token" when it is unset (the rule
     * written at the top of its AdobeAuthIdentityManagementService).
     */
    static boolean isAcceptedAccessToken(String token) {
        return StandInServer.secretsEqual(System.getProperty("csdk.accessToken", "local-ims-access-token"), token);
    }

    static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void handle(HttpExchange exchange, String path) throws IOException {
        if (path.equals("/integrator/SignInWithCredentials")) {
            signInWithCredentials(exchange);
            return;
        }
        if (path.equals("/webauth/signin")) {
            webSignIn(exchange);
            return;
        }
        if (path.equals("/webauth/createAccount") || path.equals("/webauth/forgotPassword")) {
            accountPage(exchange, path.endsWith("createAccount"));
            return;
        }
        if (path.equals("/ent/devices")) {
            registerDevice(exchange);
            return;
        }
        // /ent/devices/{D}/applications/{P}[/rest]
        String[] parts = path.split("/");
        if (parts.length < 6 || !"devices".equals(parts[2]) || !"applications".equals(parts[4])) {
            StandInServer.replyText(exchange, 404, "text/plain", "Not found: " + path);
            return;
        }
        Device device = _devices.get(parts[3]);
        if (device == null || !StandInServer.secretsEqual(device.ticket, StandInServer.bearer(exchange))) {
            StandInServer.replyText(exchange, 401, "text/plain", "Unknown device or device ticket");
            return;
        }
        if (!_server.getProjectId().equals(parts[5])) {
            StandInServer.replyText(exchange, 404, "text/plain", "Unknown project " + parts[5]);
            return;
        }
        StringBuilder restBuilder = new StringBuilder();
        for (int i = 6; i < parts.length; i++) {
            restBuilder.append('/').append(parts[i]);
        }
        String rest = restBuilder.toString();
        String method = exchange.getRequestMethod();
        if (rest.isEmpty() && "GET".equals(method)) {
            projectInfo(exchange, device);
        } else if (rest.equals("/entitlements") && "POST".equals(method)) {
            entitlements(exchange, device);
        } else if (rest.equals("/offers/products") && "POST".equals(method)) {
            offers(exchange, device);
        } else if (rest.equals("/offers/subscriptions") && "GET".equals(method)) {
            subscriptions(exchange, device);
        } else if (rest.equals("/receipts") && "POST".equals(method)) {
            receipt(exchange, device);
        } else if (rest.equals("/visibility") && "POST".equals(method)) {
            visibility(exchange, device);
        } else if (rest.equals("/previews") && "POST".equals(method)) {
            previews(exchange, device);
        } else if (rest.startsWith("/integrators/") && parts.length == 9) {
            integratorCall(exchange, device, parts[7], parts[8], method);
        } else {
            StandInServer.replyText(exchange, 404, "text/plain", "Not found: " + method + " " + path);
        }
    }

    // Devices

    private void registerDevice(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInServer.replyText(exchange, 405, "text/plain", "POST only");
            return;
        }
        Map<String, String> form = StandInServer.formParameters(exchange);
        if (!"android".equals(form.get("store")) || StandInServer.isEmpty(form.get("deviceSegment"))
                || StandInServer.isEmpty(form.get("userClientId"))) {
            StandInServer.replyText(exchange, 400, "text/plain", "store=android, deviceSegment and userClientId are required");
            return;
        }
        // A known ticket re-registers its device; an unknown or missing one registers a new device.
        Device device = deviceForTicket(StandInServer.bearer(exchange));
        if (device == null) {
            device = new Device(UUID.randomUUID().toString());
            _devices.put(device.id, device);
        }
        device.ticket = UUID.randomUUID().toString();
        device.userClientId = form.get("userClientId");
        device.segment = form.get("deviceSegment");
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("deviceId", device.id);
        body.put("deviceTicket", device.ticket);
        StandInServer.replyText(exchange, 200, "application/json", Json.write(body));
    }

    private Device deviceForTicket(String ticket) {
        if (ticket == null) {
            return null;
        }
        for (Device device : _devices.values()) {
            if (StandInServer.secretsEqual(device.ticket, ticket)) {
                return device;
            }
        }
        return null;
    }

    /** deviceTicket and associatedDevices, the part every entitlement reply carries. */
    private Map<String, Object> entitlementResponse(Device device) throws IOException {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("deviceTicket", device.ticket);
        List<Object> associated = new ArrayList<Object>();
        if (device.user != null) {
            Map<String, Object> association = new LinkedHashMap<String, Object>();
            association.put("id", integratorId());
            association.put("authToken", device.associatedToken);
            associated.add(association);
        }
        body.put("associatedDevices", associated);
        return body;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> recommendedIntegrator(Map<String, Object> project) {
        Map<String, Object> integrators = (Map<String, Object>) project.get("integrators");
        return (Map<String, Object>) integrators.get(project.get("recommendedIntegrator"));
    }

    private String integratorId() throws IOException {
        return (String) recommendedIntegrator(project()).get("id");
    }

    // Project info and tickets

    @SuppressWarnings("unchecked")
    private void projectInfo(HttpExchange exchange, Device device) throws IOException {
        Map<String, Object> project = project();
        Map<String, Object> body = entitlementResponse(device);
        List<String> authVersions = StandInServer.values(exchange.getRequestURI().getRawQuery(), "authVersion");
        Map<String, Object> integrator = recommendedIntegrator(project);
        Map<String, Object> authentication = new LinkedHashMap<String, Object>();
        // An integrator is offered only in an auth version the client says it speaks.
        if (integrator != null && authVersions.contains(integrator.get("recommendedVersion"))) {
            authentication.put("recommendedIntegrator", project.get("recommendedIntegrator"));
            Map<String, Object> integrators = new LinkedHashMap<String, Object>();
            integrators.put((String) project.get("recommendedIntegrator"), integrator);
            authentication.put("integrators", integrators);
        }
        body.put("authentication", authentication);
        body.put("previewInfo", previewInfo(project, device));
        body.put("secureContentLevel", project.get("secureContentLevel"));
        Map<String, Object> authorization = new LinkedHashMap<String, Object>();
        authorization.put("duration", project.get("projectTicketDuration"));
        body.put("projectLevelAuthorization", authorization);
        body.put("projectId", _server.getProjectId());
        body.put("deviceId", device.id);
        body.put("issued", System.currentTimeMillis());
        replySigned(exchange, body);
    }

    private void replySigned(HttpExchange exchange, Map<String, Object> body) throws IOException {
        String text = Json.write(body);
        exchange.getResponseHeaders().set(SIGNATURE_HEADER, StandInServer.hmacBase64(_ticketKey, text));
        exchange.getResponseHeaders().set(SIGNING_KEY_ID_HEADER, _ticketKeyId);
        StandInServer.replyText(exchange, 200, "application/json", text);
    }

    /**
     * Checks the x-es-* headers of a delivery request: the ticket must be one this server signed,
     * for this project, and not past its duration. Returns what it grants, or null.
     */
    @SuppressWarnings("unchecked")
    Grant checkTicket(HttpExchange exchange) {
        String ticketHeader = exchange.getRequestHeaders().getFirst(TICKET_HEADER);
        String signature = exchange.getRequestHeaders().getFirst(SIGNATURE_HEADER);
        if (ticketHeader == null || signature == null
                || !_ticketKeyId.equals(exchange.getRequestHeaders().getFirst(SIGNING_KEY_ID_HEADER))) {
            return null;
        }
        String ticket;
        Map<String, Object> body;
        try {
            ticket = new String(Base64.getDecoder().decode(ticketHeader), StandardCharsets.UTF_8);
            if (!StandInServer.secretsEqual(StandInServer.hmacBase64(_ticketKey, ticket), signature)) {
                return null;
            }
            body = Json.parseObject(ticket);
        } catch (IllegalArgumentException e) {
            return null;
        }
        long issued = ((Number) body.get("issued")).longValue();
        Object duration = body.containsKey("duration") ? body.get("duration")
                : ((Map<String, Object>) body.get("projectLevelAuthorization")).get("duration");
        if (System.currentTimeMillis() > issued + ((Number) duration).longValue()
                || !_server.getProjectId().equals(body.get("projectId"))) {
            return null;
        }
        Set<String> productIds = new LinkedHashSet<String>();
        if (body.get("entitlements") instanceof List) {
            for (Object entitlement : (List<Object>) body.get("entitlements")) {
                productIds.add((String) ((Map<String, Object>) entitlement).get("productId"));
            }
        }
        return new Grant((String) body.get("deviceId"), productIds);
    }

    Device getDevice(String deviceId) {
        return deviceId == null ? null : _devices.get(deviceId);
    }

    // Entitlements, offers, receipts

    /** Product id to the sources that entitle the device to it. */
    @SuppressWarnings("unchecked")
    Map<String, List<String>> entitledProducts(Device device) throws IOException {
        Map<String, List<String>> result = new TreeMap<String, List<String>>();
        for (Map<String, Object> product : products().values()) {
            if (Boolean.TRUE.equals(product.get("isFree"))) {
                addSource(result, (String) product.get("productId"), "free");
            }
        }
        Map<String, Object> user = findUser(device.user);
        if (user != null) {
            for (Object productId : (List<Object>) user.get("productIds")) {
                addSource(result, (String) productId, "integrator");
            }
        }
        for (String productId : device.purchases) {
            addSource(result, productId, "receipt");
        }
        return result;
    }

    private static void addSource(Map<String, List<String>> map, String productId, String source) {
        List<String> sources = map.get(productId);
        if (sources == null) {
            sources = new ArrayList<String>();
            map.put(productId, sources);
        }
        sources.add(source);
    }

    private void entitlements(HttpExchange exchange, Device device) throws IOException {
        List<String> requested = StandInServer.values(new String(StandInServer.readBody(exchange), StandardCharsets.UTF_8), "productId");
        Map<String, List<String>> entitled = entitledProducts(device);
        Map<String, Object> body = entitlementResponse(device);
        List<Object> entitlements = new ArrayList<Object>();
        for (String productId : new LinkedHashSet<String>(requested)) {
            List<String> sources = entitled.get(productId);
            if (sources != null) {
                Map<String, Object> entitlement = new LinkedHashMap<String, Object>();
                entitlement.put("productId", productId);
                entitlement.put("sources", sources);
                if (sources.contains("integrator")) {
                    Map<String, Object> subscriber = new LinkedHashMap<String, Object>();
                    subscriber.put("id", device.user);
                    subscriber.put("type", "integrator");
                    entitlement.put("subscriberInfo", subscriber);
                }
                entitlements.add(entitlement);
            }
        }
        body.put("entitlements", entitlements);
        body.put("duration", project().get("entitlementDuration"));
        body.put("projectId", _server.getProjectId());
        body.put("deviceId", device.id);
        body.put("issued", System.currentTimeMillis());
        replySigned(exchange, body);
    }

    private void offers(HttpExchange exchange, Device device) throws IOException {
        List<String> requested = StandInServer.values(new String(StandInServer.readBody(exchange), StandardCharsets.UTF_8), "productId");
        Map<String, Map<String, Object>> products = products();
        Map<String, Object> body = entitlementResponse(device);
        Map<String, Object> metadata = new LinkedHashMap<String, Object>();
        List<Object> offers = new ArrayList<Object>();
        for (String productId : new LinkedHashSet<String>(requested)) {
            Map<String, Object> product = products.get(productId);
            if (product == null) {
                continue;
            }
            Map<String, Object> meta = new LinkedHashMap<String, Object>();
            meta.put("isAvailable", !Boolean.FALSE.equals(product.get("isAvailable")));
            meta.put("isFree", Boolean.TRUE.equals(product.get("isFree")));
            metadata.put(productId, meta);
            Map<String, Object> offer = new LinkedHashMap<String, Object>();
            offer.put("id", productId);
            offer.put("type", "product");
            offer.put("label", product.get("label"));
            offer.put("description", product.get("description"));
            offers.add(offer);
        }
        body.put("metadata", metadata);
        body.put("offers", offers);
        StandInServer.replyText(exchange, 200, "application/json", Json.write(body));
    }

    @SuppressWarnings("unchecked")
    private void subscriptions(HttpExchange exchange, Device device) throws IOException {
        Map<String, Object> body = entitlementResponse(device);
        Map<String, Object> user = findUser(device.user);
        Object state = user == null ? null : user.get("subscriptionState");
        if (state == null) {
            Map<String, Object> none = new LinkedHashMap<String, Object>();
            none.put("isActive", Boolean.FALSE);
            state = none;
        }
        body.put("subscriptionState", state);
        StandInServer.replyText(exchange, 200, "application/json", Json.write(body));
    }

    /**
     * Accepts a receipt only when its signature is the receipt key's HMAC of its signed data, the
     * purchase is of the product named, in state purchased, for this app, and the product is on
     * sale here. Anything else is a 400 INVALID_PURCHASE, so nothing is granted unpaid.
     */
    private void receipt(HttpExchange exchange, Device device) throws IOException {
        Map<String, String> form = StandInServer.formParameters(exchange);
        String productId = form.get("productId");
        String problem = null;
        try {
            Map<String, Object> receipt = Json.parseObject(form.get("receipt"));
            String signedData = (String) receipt.get("signedData");
            String signature = (String) receipt.get("signature");
            if (signedData == null || !StandInServer.secretsEqual(StandInServer.hmacBase64(_receiptKey, signedData), signature)) {
                problem = "Receipt signature does not check";
            } else {
                Map<String, Object> purchase = Json.parseObject(signedData);
                if (productId == null || !productId.equals(purchase.get("productId"))) {
                    problem = "Receipt is for another product";
                } else if (!Long.valueOf(0).equals(purchase.get("purchaseState"))) {
                    problem = "Purchase is not in the purchased state";
                } else if (!_server.getSetting("applicationId").equals(purchase.get("packageName"))) {
                    problem = "Receipt is for another application";
                } else if (!products().containsKey(productId)) {
                    problem = "Unknown product " + productId;
                }
            }
        } catch (RuntimeException e) {
            problem = "Malformed receipt";
        }
        if (problem != null) {
            Map<String, Object> error = new LinkedHashMap<String, Object>();
            error.put("httpStatus", 400);
            error.put("errorCode", "INVALID_PURCHASE");
            error.put("errorMessage", problem);
            StandInServer.replyText(exchange, 400, "application/json", Json.write(error));
            return;
        }
        device.purchases.add(productId);
        StandInServer.replyText(exchange, 200, "application/json", Json.write(entitlementResponse(device)));
    }

    // Visibility and metering

    /**
     * Each content id carries a rule in its metadata: "signedIn", "signedOut" or
     * "entitled:productId" (several joined by "," must all hold). Unknown rules hide the content.
     */
    @SuppressWarnings("unchecked")
    private void visibility(HttpExchange exchange, Device device) throws IOException {
        Map<String, Object> request = Json.parseObject(new String(StandInServer.readBody(exchange), StandardCharsets.UTF_8));
        Map<String, Object> content = (Map<String, Object>) request.get("content");
        if (content == null) {
            StandInServer.replyText(exchange, 400, "text/plain", "content is required");
            return;
        }
        Map<String, List<String>> entitled = entitledProducts(device);
        Map<String, Object> result = new TreeMap<String, Object>();
        StringBuilder visibleIds = new StringBuilder();
        for (Map.Entry<String, Object> entry : content.entrySet()) {
            String rules = (String) ((Map<String, Object>) entry.getValue()).get("metadata");
            boolean visible = rules != null;
            if (rules != null) {
                for (String rule : rules.split(",")) {
                    rule = rule.trim();
                    if (rule.equals("signedIn")) {
                        visible &= device.user != null;
                    } else if (rule.equals("signedOut")) {
                        visible &= device.user == null;
                    } else if (rule.startsWith("entitled:")) {
                        visible &= entitled.containsKey(rule.substring("entitled:".length()));
                    } else {
                        visible = false;
                    }
                }
            }
            Map<String, Object> state = new LinkedHashMap<String, Object>();
            state.put("isVisible", visible);
            result.put(entry.getKey(), state);
        }
        for (Map.Entry<String, Object> entry : result.entrySet()) {
            visibleIds.append(entry.getKey()).append('=').append(((Map<String, Object>) entry.getValue()).get("isVisible")).append(';');
        }
        Map<String, Object> body = entitlementResponse(device);
        body.put("duration", project().get("visibilityDuration"));
        body.put("hash", sha256Hex(visibleIds.toString()).substring(0, 16));
        body.put("content", result);
        StandInServer.replyText(exchange, 200, "application/json", Json.write(body));
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> previewInfo(Map<String, Object> project, Device device) {
        Map<String, Object> settings = (Map<String, Object>) project.get("previewInfo");
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        boolean enabled = Boolean.TRUE.equals(settings.get("enabled"));
        info.put("enabled", enabled);
        if (enabled) {
            rollMeteringPeriod(device, (String) settings.get("period"));
            int threshold = ((Number) settings.get("threshold")).intValue();
            info.put("period", settings.get("period"));
            info.put("threshold", threshold);
            info.put("nextPeriodStart", device.meteringPeriodEnd);
            info.put("remainingPreviews", Math.max(0, threshold - device.consumedPreviews.size()));
            info.put("consumedPreviews", new ArrayList<String>(device.consumedPreviews));
        }
        return info;
    }

    private static void rollMeteringPeriod(Device device, String period) {
        synchronized (device) {
            if (System.currentTimeMillis() / 1000 >= device.meteringPeriodEnd) {
                device.consumedPreviews.clear();
                device.meteringPeriodEnd = nextPeriodStart(period);
            }
        }
    }

    /** Start of the next calendar day, week or month (UTC), in seconds. */
    private static long nextPeriodStart(String period) {
        java.time.ZonedDateTime now = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).truncatedTo(java.time.temporal.ChronoUnit.DAYS);
        java.time.ZonedDateTime next;
        if ("day".equals(period)) {
            next = now.plusDays(1);
        } else if ("week".equals(period)) {
            next = now.plusDays(8 - now.getDayOfWeek().getValue());
        } else {
            next = now.withDayOfMonth(1).plusMonths(1);
        }
        return next.toEpochSecond();
    }

    /** Whether the device may still read a metered article: it read it already, or has previews left. */
    @SuppressWarnings("unchecked")
    boolean canPreview(Device device, String articleEntityId) throws IOException {
        Map<String, Object> settings = (Map<String, Object>) project().get("previewInfo");
        if (!Boolean.TRUE.equals(settings.get("enabled")) || device == null) {
            return false;
        }
        rollMeteringPeriod(device, (String) settings.get("period"));
        return device.consumedPreviews.contains(articleEntityId)
                || device.consumedPreviews.size() < ((Number) settings.get("threshold")).intValue();
    }

    Set<String> getConsumedPreviews() {
        Set<String> all = new LinkedHashSet<String>();
        for (Device device : _devices.values()) {
            all.addAll(device.consumedPreviews);
        }
        return all;
    }

    private void previews(HttpExchange exchange, Device device) throws IOException {
        Map<String, Object> project = project();
        List<String> contentIds = StandInServer.values(new String(StandInServer.readBody(exchange), StandardCharsets.UTF_8), "contentId");
        for (String contentId : contentIds) {
            if (canPreview(device, contentId)) {
                device.consumedPreviews.add(contentId);
            }
        }
        Map<String, Object> body = entitlementResponse(device);
        body.put("previewInfo", previewInfo(project, device));
        StandInServer.replyText(exchange, 200, "application/json", Json.write(body));
    }

    // Sign-in

    private void integratorCall(HttpExchange exchange, Device device, String integrator, String action, String method) throws IOException {
        if (!integrator.equals(integratorId())) {
            StandInServer.replyText(exchange, 404, "text/plain", "Unknown integrator " + integrator);
            return;
        }
        if (action.equals("authTokens") && "POST".equals(method)) {
            Map<String, String> form = StandInServer.formParameters(exchange);
            String user = _integratorTokens.get(String.valueOf(form.get("authToken")));
            if (user == null) {
                StandInServer.replyText(exchange, 401, "text/plain", "Unknown auth token");
                return;
            }
            if (!String.valueOf(recommendedIntegrator(project()).get("bundleId")).equals(form.get("bundleId"))) {
                StandInServer.replyText(exchange, 400, "text/plain", "Unknown bundleId " + form.get("bundleId"));
                return;
            }
            device.user = user;
            device.associatedToken = form.get("authToken");
        } else if (action.equals("associations") && "DELETE".equals(method)) {
            if (device.associatedToken != null) {
                _integratorTokens.remove(device.associatedToken);
            }
            device.user = null;
            device.associatedToken = null;
        } else if (action.equals("errors") && "POST".equals(method)) {
            // A refresh hands out a new token for the same user, if one is still signed in.
            if (device.user != null) {
                _integratorTokens.remove(device.associatedToken);
                device.associatedToken = issueIntegratorToken(device.user);
            }
        } else {
            StandInServer.replyText(exchange, 404, "text/plain", "Not found: " + method + " " + action);
            return;
        }
        StandInServer.replyText(exchange, 200, "application/json", Json.write(entitlementResponse(device)));
    }

    private String issueIntegratorToken(String user) {
        String token = UUID.randomUUID().toString();
        _integratorTokens.put(token, user);
        return token;
    }

    /** The user whose password matches, or null. */
    private String checkCredentials(String emailAddress, String password) throws IOException {
        Map<String, Object> user = findUser(emailAddress);
        if (user == null || !StandInServer.secretsEqual((String) user.get("password"), password)) {
            return null;
        }
        return (String) user.get("emailAddress");
    }

    /** POST /integrator/SignInWithCredentials?appId&appVersion&uuid with XML credentials. */
    private void signInWithCredentials(HttpExchange exchange) throws IOException {
        String accept = exchange.getRequestHeaders().getFirst("Accept");
        if (!"POST".equals(exchange.getRequestMethod()) || accept == null || !accept.startsWith("application/xml")) {
            StandInServer.replyText(exchange, 400, "text/plain", "POST with Accept: application/xml only");
            return;
        }
        Map<String, String> query = StandInServer.queryParameters(exchange);
        String xml = new String(StandInServer.readBody(exchange), StandardCharsets.UTF_8);
        String user = checkCredentials(xmlText(xml, "emailAddress"), xmlText(xml, "password"));
        String body;
        if (StandInServer.isEmpty(query.get("appId")) || StandInServer.isEmpty(query.get("uuid"))) {
            body = "<result httpResponseCode=\"400\" errorCode=\"MissingParameter\"/>";
        } else if (user == null) {
            body = "<result httpResponseCode=\"401\" errorCode=\"InvalidCredentials\"/>";
        } else {
            body = "<result httpResponseCode=\"200\" errorCode=\"\"><authToken>" + issueIntegratorToken(user) + "</authToken></result>";
        }
        StandInServer.replyText(exchange, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body);
    }

    /** Text of the first element with that name, XML entities decoded. */
    private static String xmlText(String xml, String element) {
        int start = xml.indexOf("<" + element + ">");
        int end = xml.indexOf("</" + element + ">");
        if (start < 0 || end < start) {
            return null;
        }
        return xml.substring(start + element.length() + 2, end).replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    /**
     * The web sign-in page. GET shows the form; POST checks the credentials, signs in every device
     * registered with that analytics id (uuid) and redirects to the app's aemm://auth URL; a
     * cancel ends there with errorCode=user_cancelled.
     */
    private void webSignIn(HttpExchange exchange) throws IOException {
        Map<String, String> query = StandInServer.queryParameters(exchange);
        String redirect = query.get("redirectUrl");
        if (redirect == null || !redirect.startsWith("aemm://auth") || StandInServer.isEmpty(query.get("uuid"))) {
            StandInServer.replyText(exchange, 400, "text/plain", "uuid and an aemm://auth redirectUrl are required");
            return;
        }
        String requestId = UUID.randomUUID().toString();
        if ("GET".equals(exchange.getRequestMethod())) {
            if ("true".equals(query.get("cancel"))) {
                redirect(exchange, expandRedirect(redirect, "user_cancelled", "", requestId));
                return;
            }
            String action = "/webauth/signin?" + exchange.getRequestURI().getRawQuery();
            String page = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>Sign in</title></head><body>"
                    + "<form method=\"post\" action=\"" + action.replace("&", "&amp;") + "\">"
                    + "<label>E-mail <input type=\"email\" name=\"emailAddress\"></label><br>"
                    + "<label>Password <input type=\"password\" name=\"password\"></label><br>"
                    + "<button type=\"submit\">Sign in</button> "
                    + "<a href=\"" + (action + "&cancel=true").replace("&", "&amp;") + "\">Cancel</a>"
                    + "</form></body></html>";
            StandInServer.replyText(exchange, 200, "text/html; charset=utf-8", page);
            return;
        }
        Map<String, String> form = StandInServer.formParameters(exchange);
        String user = checkCredentials(form.get("emailAddress"), form.get("password"));
        if (user == null) {
            redirect(exchange, expandRedirect(redirect, "invalid_credentials", "Wrong e-mail address or password", requestId));
            return;
        }
        String token = issueIntegratorToken(user);
        for (Device device : devicesOfClient(query.get("uuid"))) {
            device.user = user;
            device.associatedToken = token;
        }
        redirect(exchange, expandRedirect(redirect, "", "", requestId));
    }

    /**
     * The integrator's create-account and forgot-password pages (opened in a browser from the
     * native sign-in dialog). Creating adds an account without products for this run; the
     * forgot-password page tells whether an account exists for the address.
     */
    private void accountPage(HttpExchange exchange, boolean create) throws IOException {
        String message = "";
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = StandInServer.formParameters(exchange);
            String emailAddress = form.get("emailAddress");
            if (StandInServer.isEmpty(emailAddress) || !emailAddress.contains("@")) {
                message = "Enter an e-mail address.";
            } else if (create) {
                if (findUser(emailAddress) != null) {
                    message = "An account for " + emailAddress + " exists already.";
                } else if (StandInServer.isEmpty(form.get("password"))) {
                    message = "Enter a password.";
                } else {
                    Map<String, Object> user = new LinkedHashMap<String, Object>();
                    user.put("emailAddress", emailAddress);
                    user.put("password", form.get("password"));
                    user.put("productIds", new ArrayList<Object>());
                    _createdUsers.add(user);
                    message = "Account created for " + emailAddress + ". Sign in from the app.";
                }
            } else {
                message = findUser(emailAddress) != null ? "Password help was sent to " + emailAddress + "."
                        : "There is no account for " + emailAddress + ".";
            }
        }
        String page = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + (create ? "Create account" : "Forgot password") + "</title></head><body>"
                + "<p>" + message.replace("&", "&amp;").replace("<", "&lt;") + "</p>"
                + "<form method=\"post\"><label>E-mail <input type=\"email\" name=\"emailAddress\"></label><br>"
                + (create ? "<label>Password <input type=\"password\" name=\"password\"></label><br>" : "")
                + "<button type=\"submit\">" + (create ? "Create account" : "Send help") + "</button></form></body></html>";
        StandInServer.replyText(exchange, 200, "text/html; charset=utf-8", page);
    }

    private Collection<Device> devicesOfClient(String userClientId) {
        List<Device> result = new ArrayList<Device>();
        for (Device device : _devices.values()) {
            if (userClientId.equals(device.userClientId)) {
                result.add(device);
            }
        }
        return result;
    }

    /** Expands the RFC 6570 form-style query template "{?a,b,c}" of the redirect URL. */
    static String expandRedirect(String template, String errorCode, String errorMessage, String requestId) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        values.put("errorCode", errorCode);
        values.put("errorMessage", errorMessage);
        values.put("requestId", requestId);
        int open = template.indexOf("{?");
        int close = template.indexOf('}', open);
        if (open < 0 || close < 0) {
            return template;
        }
        StringBuilder query = new StringBuilder();
        for (String name : template.substring(open + 2, close).split(",")) {
            if (values.containsKey(name)) {
                query.append(query.length() == 0 ? '?' : '&').append(name).append('=')
                        .append(StandInServer.encode(values.get(name)).replace("+", "%20"));
            }
        }
        return template.substring(0, open) + query + template.substring(close + 1);
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        StandInServer.replyText(exchange, 302, "text/plain", location);
    }
}
