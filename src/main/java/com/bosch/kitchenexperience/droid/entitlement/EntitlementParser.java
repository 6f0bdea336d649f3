/*
 * Turns JSON bodies from entitlement service calls into response objects, in one of two ways. The
 * entitlement, device registration and details responses are read token by token with the injected
 * JsonFactory. The rest are read as a whole tree with a private ObjectMapper. In the streaming
 * methods, private helpers share one JsonParser, and each helper consumes exactly one object up to
 * its END_OBJECT so the caller's loop resumes at the next field. Tree methods read through path(),
 * so absent fields come back as null, false or 0 rather than failing. Most public methods end with
 * a shared required-field check that throws IOException.
 */
package com.bosch.kitchenexperience.droid.entitlement;

import static com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory.ENTITLEMENT;
import static com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory.PARSING;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementResponse.AssociatedDevice;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class EntitlementParser {

    /**
     * Built here rather than injected, and used only by the tree-reading methods.
     */
    private ObjectMapper _objectMapper = new ObjectMapper();
    /**
     * Set by injection after the constructor runs, so it is null until then; only the streaming
     * methods read it.
     */
    @Inject JsonFactory _jsonFactory;

    @Inject
    public EntitlementParser() {
    }

    /**
     * Expects one JSON object. Reads deviceTicket and the associatedDevices array, logs and skips
     * any other field, then throws IOException if deviceTicket is null or empty.
     */
    public EntitlementResponse parseEntitlementResponse(InputStream in) throws IOException {

        JsonParser responseParser = null;
        EntitlementResponse entitlementResponse = new EntitlementResponse();

        try {
            responseParser = _jsonFactory.createParser(in);
            // Consumes the root START_OBJECT, so the loop below begins on the first FIELD_NAME.
            responseParser.nextToken();
            // Stops at the root END_OBJECT. Nested objects are fully consumed by helpers or
            // skipChildren, so their END_OBJECT never reaches this test. The null check ends the
            // loop when input runs out: an empty body yields null tokens, and the check below then
            // throws "No deviceTicket".
            while (responseParser.nextToken() != JsonToken.END_OBJECT && responseParser.getCurrentToken() != null) {
                String fieldName = responseParser.getCurrentName();
                // Moves from the field name to its value, so getText below returns the value, not
                // the name.
                responseParser.nextToken();
                if ("deviceTicket".equals(fieldName)) {
                    entitlementResponse.deviceTicket = responseParser.getText();
                }
                else if ("associatedDevices".equals(fieldName)) {
                    // The current token is the array's START_ARRAY. Each nextToken lands on an
                    // element's START_OBJECT, and the loop ends at END_ARRAY.
                    while (responseParser.nextToken() == JsonToken.START_OBJECT) {
                        entitlementResponse.associatedDevices.add(parseAssociatedDevice(responseParser));
                    }
                }
                else {
                    DpsLog.w(PARSING, "Unrecognized entitlement response field '%s'.", fieldName);
                    // Does nothing for a scalar value. For an object or array it skips to the
                    // matching end token, which keeps the outer loop aligned on field names.
                    responseParser.skipChildren();
                }
            }

            // For a body of {} this throws "No deviceTicket".
            throwIfMissingFields(entitlementResponse);
        }
        finally {
            // Close failures are swallowed, so they neither hide a parse exception nor replace a
            // good result.
            if (responseParser != null) {
                try {
                    responseParser.close();
                }
                catch (IOException ex) {
                }
            }
        }

        return entitlementResponse;
    }

    /**
     * Same streaming pattern as parseEntitlementResponse, reading deviceTicket and deviceId. The
     * shared check then rejects a missing or empty deviceId first, then deviceTicket.
     */
    public RegisterDeviceResponse parseRegisterDeviceResponse(InputStream in) throws IOException {

        JsonParser responseParser = null;
        RegisterDeviceResponse deviceResponse = new RegisterDeviceResponse();

        try {
            responseParser = _jsonFactory.createParser(in);
            responseParser.nextToken();
            while (responseParser.nextToken() != JsonToken.END_OBJECT && responseParser.getCurrentToken() != null) {
                String fieldName = responseParser.getCurrentName();
                responseParser.nextToken();
                if ("deviceTicket".equals(fieldName)) {
                    deviceResponse.deviceTicket = responseParser.getText();
                }
                else if ("deviceId".equals(fieldName)) {
                    deviceResponse.deviceId = responseParser.getText();
                }
                else {
                    DpsLog.w(PARSING, "Unrecognized register device response field '%s'.", fieldName);
                    responseParser.skipChildren();
                }
            }

            throwIfMissingFields(deviceResponse);
        }
        finally {
            if (responseParser != null) {
                try {
                    responseParser.close();
                }
                catch (Exception ex) {
                }
            }
        }

        return deviceResponse;
    }

    /**
     * Streams responseBody and collects the ticket, associated devices, entitlement descriptors
     * and duration. It then requires a non-empty signature, a non-empty signingKeyId and a
     * duration of zero or more. Finally it stamps every descriptor with the whole body, that
     * duration, one timestamp and the signature data.
     */
    public EntitlementDetailsResponse parseEntitlementDetailsResponse(String responseBody, String signature,
            String signingKeyId) throws IOException {
        JsonParser parser = null;
        // -1 means "not seen". Any duration value of 0 or more replaces it, so only an absent or
        // negative duration fails the check below.
        long duration = -1;
        EntitlementDetailsResponse detailsResponse = new EntitlementDetailsResponse();
        // Taken once before parsing, so all descriptors from one response carry the same
        // timestamp.
        long timeStamp = System.currentTimeMillis();
        try {
            parser = _jsonFactory.createParser(responseBody);
            parser.nextToken();
            while (parser.nextToken() != JsonToken.END_OBJECT && parser.getCurrentToken() != null) {
                String fieldName = parser.getCurrentName();
                parser.nextToken();
                if ("deviceTicket".equals(fieldName)) {
                    detailsResponse.deviceTicket = parser.getText();
                }
                else if ("associatedDevices".equals(fieldName)) {
                    while (parser.nextToken() == JsonToken.START_OBJECT) {
                        detailsResponse.associatedDevices.add(parseAssociatedDevice(parser));
                    }
                }
                else if ("entitlements".equals(fieldName)) {
                    // Each array element is an object handed to parseEntitlement, which stops on
                    // that element's END_OBJECT.
                    while (parser.nextToken() == JsonToken.START_OBJECT) {
                        detailsResponse.entitlements.add(parseEntitlement(parser));
                    }
                }
                else if ("duration".equals(fieldName)) {
                    // Throws a parse exception, which is an IOException, if the value is not
                    // numeric.
                    duration = parser.getLongValue();
                }
                else if ("expires".equals(fieldName)) {
                    // field ignored. We use "duration" instead.
                    parser.skipChildren();
                }
                else {
                    DpsLog.w(PARSING, "Unrecognized entitlement details response field '%s'.", fieldName);
                    parser.skipChildren();
                }
            }
        }
        finally {
            if (null != parser) {
                try {
                    parser.close();
                }
                catch (IOException ex) {
                    // eat exception
                }
            }
        }
        // Signature, signing key id and duration are required.
        // Note: timestamp validation is not performed on the entitlement details response.
        if (Strings.isNullOrEmpty(signature)) {
            throw new IOException("No signature");
        }
        if (Strings.isNullOrEmpty(signingKeyId)) {
            throw new IOException("No signingKeyId");
        }
        // Example: a body without "duration" keeps -1 and throws "No duration" here. If the
        // signature or key id is also empty, their message is thrown first.
        if (duration < 0) {
            throw new IOException("No duration");
        }

        // Runs after the argument checks, so a missing signature is reported before any field
        // check.
        throwIfMissingFields(detailsResponse);
        for (EntitlementDescriptor descriptor : detailsResponse.entitlements) {
            // Every descriptor gets the full response body, not only its own entry, along with the
            // signature and key id passed in.
            descriptor.accessTicket = responseBody;
            descriptor.duration = duration;
            descriptor.timeStamp = timeStamp;
            descriptor.signature = signature;
            descriptor.signingKeyId = signingKeyId;
        }
        return detailsResponse;
    }

    /**
     * Reads the body as a tree. The remaining preview fields are read only when
     * previewInfo.enabled is a JSON boolean true. A missing or disabled previewInfo therefore
     * leaves those fields at their defaults.
     */
    public ArticlePreviewResponse parseArticlePreviewResponse(InputStream in) throws IOException {

        ArticlePreviewResponse previewResponse = new ArticlePreviewResponse();
        JsonNode root = _objectMapper.readTree(in);

        // path never returns null, so a missing deviceTicket gives null here instead of an
        // exception.
        previewResponse.deviceTicket = root.path("deviceTicket").textValue();
        previewResponse.associatedDevices = parseAssociatedDevices(root.path("associatedDevices"));

        JsonNode previewNode = root.path("previewInfo");
        // booleanValue is false unless the node is a JSON boolean, so the string "true" counts as
        // disabled.
        previewResponse.enabled = previewNode.path("enabled").booleanValue();
        if (previewResponse.enabled) {
            previewResponse.period = previewNode.path("period").textValue();
            // A missing or non-numeric threshold reads as 0, and the same holds for the numeric
            // reads that follow.
            previewResponse.threshold = previewNode.path("threshold").intValue();
            previewResponse.nextPeriodStart = previewNode.path("nextPeriodStart").longValue();
            previewResponse.remainingPreviews = previewNode.path("remainingPreviews").intValue();
            JsonNode consumedPreviewsNode = previewNode.path("consumedPreviews");
            // A missing node iterates as empty. An element that is not a string adds null, because
            // textValue returns null for it.
            for (JsonNode consumedPreviewNode : consumedPreviewsNode) {
                previewResponse.consumedPreviews.add(consumedPreviewNode.textValue());
            }
        }

        throwIfMissingFields(previewResponse);

        return previewResponse;
    }

    /**
     * Builds the offers in two passes. First, metadata creates one Offer per key with its
     * isAvailable and isFree flags. Then the offers array adds label and description to the Offer
     * with a matching id, or appends a new one. No required-field check runs here.
     */
    public OffersResponse parseOffersResponse(InputStream in) throws IOException {

        OffersResponse offersResponse = new OffersResponse();
        JsonNode root = _objectMapper.readTree(in);

        offersResponse.deviceTicket = root.path("deviceTicket").textValue();
        offersResponse.associatedDevices = parseAssociatedDevices(root.path("associatedDevices"));

        // Example: metadata {"a":{"isFree":true}} and offers
        // [{"id":"a","type":"product","label":"L"}] give a single Offer "a" with isFree true and
        // label "L".
        offersResponse.offers = parseMetaData(root.path("metadata"));
        JsonNode offersNode = root.path("offers");
        parseOffers(offersResponse.offers, offersNode);

        return offersResponse;
    }

    /**
     * Reads duration with asLong, which gives 0 for a missing field, so only an explicitly
     * negative duration fails. The timestamp is the local time of parsing.
     */
    public ContentVisibilityResponse parseContentVisibility(InputStream in) throws IOException {

        ContentVisibilityResponse contentVisibilityResponse = new ContentVisibilityResponse();
        JsonNode root = _objectMapper.readTree(in);

        contentVisibilityResponse.deviceTicket = root.path("deviceTicket").textValue();
        contentVisibilityResponse.associatedDevices = parseAssociatedDevices(root.path("associatedDevices"));
        contentVisibilityResponse.duration = root.path("duration").asLong();
        contentVisibilityResponse.timestamp = System.currentTimeMillis();

        contentVisibilityResponse.hash = root.path("hash").textValue();

        contentVisibilityResponse.contentVisibilityMap = parseContent(root.path("content"));

        // textValue is null both when hash is absent and when it is not a string, such as a
        // number, so both cases throw here.
        if (null == contentVisibilityResponse.hash) {
            throw new IOException("No hash");
        }
        if (contentVisibilityResponse.duration < 0) {
            throw new IOException("Invalid duration");
        }

        throwIfMissingFields(contentVisibilityResponse);

        return contentVisibilityResponse;
    }

    /**
     * No field checks are run. subscriptionState keeps the raw JSON text of that node instead of
     * being split into fields.
     */
    public SubscriptionsResponse parseSubscriptionsResponse(InputStream in) throws IOException {

        SubscriptionsResponse subsResponse = new SubscriptionsResponse();
        JsonNode root = _objectMapper.readTree(in);

        subsResponse.deviceTicket = root.path("deviceTicket").textValue();
        subsResponse.associatedDevices = parseAssociatedDevices(root.path("associatedDevices"));

        JsonNode subsStateNode = root.path("subscriptionState");
        subsResponse.subscriptionState = subsStateNode.toString();

        return subsResponse;
    }

    /**
     * A missing httpStatus reads as 0 here, which replaces the -1 default of ErrorResponse.
     */
    public ErrorResponse parseErrorResponse(InputStream in) throws IOException {

        ErrorResponse errorResponse = new ErrorResponse();
        JsonNode root = _objectMapper.readTree(in);

        errorResponse.httpStatus = root.path("httpStatus").intValue();
        errorResponse.errorCode = root.path("errorCode").textValue();
        errorResponse.errorMessage = root.path("errorMessage").textValue();

        return errorResponse;
    }

    /**
     * Reads responseBody as a tree. Integrators come from authentication.integrators, and metering
     * comes from previewInfo behind the same enabled gate as parseArticlePreviewResponse. The
     * method keeps the body, projectLevelAuthorization.duration (0 when absent), the local receipt
     * time and the given signature data, and throws if signature or signingKeyId is null or empty.
     */
    public ProjectInfoResponse parseProjectInfoResponse(String responseBody, String signature, String signingKeyId)
            throws IOException {

        ProjectInfoResponse projectInfoResponse = new ProjectInfoResponse();
        JsonNode root = _objectMapper.readTree(responseBody);

        projectInfoResponse.deviceTicket = root.path("deviceTicket").textValue();
        projectInfoResponse.associatedDevices = parseAssociatedDevices(root.path("associatedDevices"));

        // path chains through missing parents, so a missing authentication object yields null here
        // rather than throwing.
        projectInfoResponse.recommendedIntegrator = root.path("authentication").path("recommendedIntegrator")
                .textValue();
        projectInfoResponse.integrators = parseIntegrators(root.path("authentication").path("integrators"));

        JsonNode previewNode = root.path("previewInfo");
        projectInfoResponse.metering.enabled = previewNode.path("enabled").booleanValue();
        if (projectInfoResponse.metering.enabled) {
            projectInfoResponse.metering.period = previewNode.path("period").textValue();
            projectInfoResponse.metering.threshold = previewNode.path("threshold").intValue();
            projectInfoResponse.metering.nextPeriodStart = previewNode.path("nextPeriodStart").longValue();
            projectInfoResponse.metering.remainingPreviews = previewNode.path("remainingPreviews").intValue();
            JsonNode consumedPreviewsNode = previewNode.path("consumedPreviews");
            for (JsonNode consumedPreviewNode : consumedPreviewsNode) {
                projectInfoResponse.metering.consumedPreviews.add(consumedPreviewNode.textValue());
            }
        }

        projectInfoResponse.secureContentLevel = root.path("secureContentLevel").textValue();

        // The whole body is stored as the access ticket, paired with the signature passed in.
        projectInfoResponse.accessTicket = responseBody;
        projectInfoResponse.duration = root.path("projectLevelAuthorization").path("duration").longValue();
        projectInfoResponse.timeStamp = System.currentTimeMillis();
        projectInfoResponse.signature = signature;
        projectInfoResponse.signingKeyId = signingKeyId;

        // Checked after the fields are filled. Throwing here means the caller never receives the
        // partly filled object.
        if (Strings.isNullOrEmpty(signature)) {
            throw new IOException("No signature in project info response");
        }
        if (Strings.isNullOrEmpty(signingKeyId)) {
            throw new IOException("No signingKeyId in project info response");
        }
        throwIfMissingFields(projectInfoResponse);

        return projectInfoResponse;
    }

    /**
     * Called with the parser on an entitlement's START_OBJECT. Reads fields until that object's
     * END_OBJECT and leaves the parser there, so the caller's array loop can move on.
     */
    private EntitlementDescriptor parseEntitlement(JsonParser parser) throws IOException {

        EntitlementDescriptor descriptor = new EntitlementDescriptor();

        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();
            if ("productId".equals(fieldName)) {
                descriptor.productId = parser.getText();
            }
            else if ("sources".equals(fieldName)) {
                // A repeated "sources" field replaces the earlier list. Each array token up to
                // END_ARRAY is added as text.
                descriptor.sources = new ArrayList<>();
                while (parser.nextToken() != JsonToken.END_ARRAY) {
                    descriptor.sources.add(parser.getText());
                }
            }
            else if ("subscriberInfo".equals(fieldName)) {
                // The parser now sits on subscriberInfo's START_OBJECT, which parseSubscriberInfo
                // consumes through its END_OBJECT.
                parseSubscriberInfo(parser, descriptor);
            }
            else {
                DpsLog.w(PARSING, "Unrecognized entitlement field '%s'.", fieldName);
                parser.skipChildren();
            }
        }

        return descriptor;
    }

    /**
     * Copies subscriberInfo's id and type onto the descriptor itself, and logs and skips any other
     * key.
     */
    private void parseSubscriberInfo(JsonParser parser, EntitlementDescriptor descriptor) throws IOException {

        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();
            if ("id".equals(fieldName)) {
                descriptor.subscriberId = parser.getText();
            }
            else if ("type".equals(fieldName)) {
                descriptor.subscriberType = parser.getText();
            }
            else {
                DpsLog.w(PARSING, "Unrecognized entitlement field '%s'.", fieldName);
                parser.skipChildren();
            }
        }
    }

    /**
     * Streaming version of parseAssociatedDevices with the same id and authToken fields. It
     * consumes tokens up to the device object's END_OBJECT.
     */
    private AssociatedDevice parseAssociatedDevice(JsonParser parser) throws IOException {

        AssociatedDevice associatedDevice = new AssociatedDevice();

        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();
            if ("id".equals(fieldName)) {
                associatedDevice.id = parser.getText();
            }
            else if ("authToken".equals(fieldName)) {
                associatedDevice.authToken = parser.getText();
            }
            else {
                DpsLog.w(PARSING, "Unrecognized associatedDevice field '%s'.", fieldName);
                parser.skipChildren();
            }

        }

        return associatedDevice;
    }

    /**
     * Keeps only the integrators that parseIntegrator accepts, keyed by their field name under
     * integrators. A missing node gives an empty map.
     */
    private Map<String, Integrator> parseIntegrators(JsonNode integratorsNode) {

        Map<String, Integrator> integrators = new HashMap<>();
        Iterator<Map.Entry<String, JsonNode>> it = integratorsNode.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> entry = it.next();
            Integrator integrator = parseIntegrator(entry.getValue());
            if (null != integrator) {
                integrators.put(entry.getKey(), integrator);
            }
        }
        return integrators;
    }

    /**
     * One device per array element. A missing node gives an empty list, and an element without id
     * or authToken leaves that field null.
     */
    private List<AssociatedDevice> parseAssociatedDevices(JsonNode associatedDevicesNode) {

        List<AssociatedDevice> associatedDevices = new ArrayList<>();

        for (JsonNode associatedDeviceNode : associatedDevicesNode) {
            AssociatedDevice device = new AssociatedDevice();
            device.id = associatedDeviceNode.path("id").textValue();
            device.authToken = associatedDeviceNode.path("authToken").textValue();
            associatedDevices.add(device);
        }

        return associatedDevices;
    }

    /**
     * Adds to the given list in place. A null list is logged and nothing is parsed.
     */
    private void parseOffers(List<Offer> offers, JsonNode offersNode) {

        if (null == offers) {
            DpsLog.e(PARSING, "offers is not initialized.");
            return;
        }

        for (JsonNode offerNode : offersNode) {
            parseOffer(offers, offerNode);
        }
    }

    /**
     * Creates one Offer per metadata key, in the node's field order, taking the id from the key.
     */
    private List<Offer> parseMetaData(JsonNode metaDataNode) {

        List<Offer> offers = new ArrayList<>();

        Iterator<Map.Entry<String, JsonNode>> it = metaDataNode.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> entry = it.next();
            Offer offer = new Offer();
            offer.id = entry.getKey();
            parseMetadata(offer, entry.getValue());
            offers.add(offer);
        }

        return offers;
    }

    private void parseMetadata(Offer offer, JsonNode metaDataNode) {

        // A missing or non-boolean flag reads as false.
        offer.isAvailable = metaDataNode.path("isAvailable").booleanValue();
        offer.isFree = metaDataNode.path("isFree").booleanValue();
    }

    /**
     * Example: recommendedVersion "3" with versions {"3":{"authentication":{"baseUrl":"b"}}}
     * yields version "3" and baseUrl "b". A version listed as "4" passes both checks but reaches
     * the last branch and returns null without a log entry.
     */
    private Integrator parseIntegrator(JsonNode integratorNode) {

        // uses the recommended version if it is listed under "versions";
        // otherwise no integrator is returned.
        Integrator integrator;
        String version = integratorNode.path("recommendedVersion").textValue();
        
        if (Strings.isNullOrEmpty(version)) {
            integrator = null;
            DpsLog.e(ENTITLEMENT, "No recommended integrator specified");
        }
        else if (!integratorNode.path("versions").hasNonNull(version)) {
            integrator = null;
            DpsLog.e(ENTITLEMENT, "Recommended integrator version not found");
        }
        else {

            integrator = new Integrator();
            integrator.id = integratorNode.path("id").textValue();
            integrator.bundleId = integratorNode.path("bundleId").textValue();
            integrator.version = version;
            JsonNode versionNode = integratorNode.path("versions").path(version);
            // For version 2, the account URLs come from the integrator node itself and only
            // serviceAuthURL comes from the version entry.
            if ("2".equals(version)) {
                integrator.createAccountUrl = integratorNode.path("createAccountUrl").textValue();
                integrator.forgotPasswordUrl = integratorNode.path("forgotPasswordUrl").textValue();
                integrator.serviceAuthUrl = versionNode.path("serviceAuthURL").textValue();
            }
            else if ("3".equals(version)) {
                integrator.baseUrl = versionNode.path("authentication").path("baseUrl").textValue();
            }
            else {
                // only versions 2 and 3 supported
                integrator = null;
            }
        }
        
        return integrator;
    }

    /**
     * Maps each content key to its isVisible flag, and anything other than a JSON true becomes
     * false. The result is a HashMap, so the keys' input order is not kept.
     */
    private HashMap<String, Boolean> parseContent(JsonNode contentNode) {

        HashMap<String, Boolean> contentVisibilityMap = new HashMap<>();

        Iterator<Map.Entry<String, JsonNode>> it = contentNode.fields();

        while (it.hasNext()) {
            Map.Entry<String, JsonNode> entry = it.next();
            String entityId = entry.getKey();
            Boolean isVisible = entry.getValue().path("isVisible").booleanValue();
            contentVisibilityMap.put(entityId, isVisible);
        }

        return contentVisibilityMap;
    }

    /**
     * Only entries whose type is "product" are applied; all others are ignored.
     */
    private void parseOffer(List<Offer> offers, JsonNode offerNode) {
        if (offerNode.path("type").textValue().equals("product")) {

            Offer offer = getOffer(offers, offerNode.path("id").textValue());
            if (offer == null) {
                offer = new Offer();
                offer.id = offerNode.path("id").textValue();
                offers.add(offer);
            }
            // This also applies to an offer found by id, so label and description from the array
            // overwrite, while isAvailable and isFree from metadata stay as they were.
            offer.label = offerNode.path("label").textValue();
            offer.type = "product";
            offer.description = offerNode.path("description").textValue();
        }
    }

    /**
     * Linear scan that returns the first offer with an equal id, or null if none matches.
     */
    private Offer getOffer(List<Offer> offers, String id) {
        for (Offer offer : offers) {
            if (offer.id.equals(id)) {
                return offer;
            }
        }
        return null;
    }

    /**
     * Only RegisterDeviceResponse and EntitlementResponse instances, including subclasses, are
     * checked, and any other object passes unchanged. For RegisterDeviceResponse, deviceId is
     * checked before deviceTicket.
     */
    private void throwIfMissingFields(Object response) throws IOException {
        if (response instanceof RegisterDeviceResponse) {
            if (Strings.isNullOrEmpty(((RegisterDeviceResponse) response).deviceId)) {
                throw new IOException("No deviceId");
            }
            if (Strings.isNullOrEmpty(((RegisterDeviceResponse) response).deviceTicket)) {
                throw new IOException("No deviceTicket");
            }
        }
        if (response instanceof EntitlementResponse) {
            if (Strings.isNullOrEmpty(((EntitlementResponse) response).deviceTicket)) {
                throw new IOException("No deviceTicket");
            }
        }
    }
}
