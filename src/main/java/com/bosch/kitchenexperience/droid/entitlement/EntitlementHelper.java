package com.bosch.kitchenexperience.droid.entitlement;

import android.util.Base64;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.ViewerExceptionCode;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.Banner;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.DynamicBanner;
import com.bosch.kitchenexperience.droid.model.Entity;
import com.bosch.kitchenexperience.droid.model.Publication;
import com.bosch.kitchenexperience.droid.model.SharedResource;
import com.bosch.kitchenexperience.droid.model.enums.AccessState;
import com.bosch.kitchenexperience.droid.operation.VersionedEntityMimeTypes;
import com.bosch.kitchenexperience.droid.operation.exceptions.DistributionException;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParser;
import com.bosch.kitchenexperience.droid.utils.HttpUtils;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.bosch.kitchenexperience.droid.utils.PreferencesService;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import static com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory.DELIVERY;
import static com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory.ENTITLEMENT;

/*
 * There are several ways to do HTTP requests after this class and its methods are called:
 * 1. performBasicHttpRequest
 * 2. performMetadataHttpRequest
 * 3. performHttpRequest for all other needs
 * 4. addGetEntityHeaders, if using GlideService
 * 5. getArticleProductIds
 * All of these generate the authentication headers for the caller -- the caller should not need
 * another place to get auth headers from.
 *
 * No requests are made when this class is instantiated.
 */
@Singleton
public class EntitlementHelper {

    /**
     * Locks are keyed weakly by entity, so an entity's lock can be collected with it. Callers
     * holding the same Entity instance share one lock, but equal entities that are distinct
     * objects may get different locks, depending on Entity's equals and hashCode.
     */
    private final Map<Entity, Object> _entityLocks = new WeakHashMap<Entity, Object>();

    @Inject EntitlementService _entitlementService;
    @Inject NetworkUtils _networkUtils;
    @Inject HttpUtils _httpUtils;
    @Inject SettingsService _settingsService;
    @Inject EntityDeliveryServiceParser _entityParser;
    @Inject PreferencesService _preferencesService;
    @Inject VersionedEntityMimeTypes _versionedMimeTypes;

    @Inject
    public EntitlementHelper() { }

    /**
     * Convenience method that gets a Thumbnail EdgeAuthToken from the Entity.
     * If there is no valid token on the Entity, this method tries to get a new one:
     * o If the Entity is a Banner, DynamicBanner or SharedResource, the token is taken from its current Publication.
     * o For other entities, we attempt to retrieve the token from Delivery Service.
     *
     * This method is synchronized on a lock for the Entity.
     *
     * @param entity
     * @return an EdgeAuthToken if one is available, otherwise null.
     */
    public EdgeAuthToken fetchThumbnailEdgeAuthToken(Entity entity) {
        return fetchEdgeAuthToken(entity, null, true, false);
    }

    /**
     * Convenience method that gets a Content EdgeAuthToken from the Entity.
     * If there is no valid token on the Entity, this method tries to get a new one:
     * o If the Entity is a Banner, DynamicBanner or SharedResource, the token is taken from its current Publication.
     * o For other entities, we attempt to retrieve the token from Delivery Service.
     *
     * This method is synchronized on a lock for the Entity.
     *
     * @param entity
     * @param parentCollection This can be null if entity is not a collection.
     * @return an EdgeAuthToken if one is available, otherwise null.
     */
    public EdgeAuthToken fetchContentEdgeAuthToken(Entity entity, Collection parentCollection) {
        return fetchEdgeAuthToken(entity, parentCollection, false, false);
    }

    /**
     * Convenience method that retrieves a Thumbnail EdgeAuthToken from a given Entity,
     * fetching one if none already exists and the device is online.
     *
     * This method is synchronized on a lock for the Entity.
     *
     * @param entity
     * @return an EdgeAuthToken, or null if unable to retrieve.
     */
    public EdgeAuthToken fetchGlideThumbnailEdgeAuthToken(Entity entity) {
        return fetchEdgeAuthToken(entity, null, true, true);
    }

    /**
     * Adds the proper authorization headers for a GetEntity request and adds it to requestBuilder.
     *
     * @param requestBuilder an HTTP request builder
     * @param productIds an entity's product ids
     * @throws IOException If there is no network to refresh an entitlement
     * @throws DistributionException If there isn't an entitlement or project access ticket
     */
    public void addGetEntityHeaders(Request.Builder requestBuilder, List<String> productIds)
            throws IOException, DistributionException {
        // Authenticated projects are rejected before any header is built.
        if (_entitlementService.isAuthenticationRequired()) {
            throw new DistributionException(ViewerExceptionCode.ENTITLEMENT_ERROR, "Authentication required project but code path unimplemented", null, null, -1);
        }
        String signature;
        String signingKeyId;
        String accessTicket;
        Entitlement entitlement = _entitlementService.getExistingEntitlement(productIds);
        // At most one refresh is attempted. If there is still no entitlement, the project access
        // ticket is used instead.
        if (entitlement == null || !entitlement.isEntitlement()) {
            _entitlementService.refreshEntitlements(productIds);
            entitlement = _entitlementService.getExistingEntitlement(productIds);
        }
        if (entitlement != null && entitlement.isEntitlement()) {
            signature = entitlement.getSignature();
            signingKeyId = entitlement.getSigningKeyId();
            accessTicket = entitlement.getAccessTicket();
        } else {
            ensureProjectAccessTicket();
            ProjectAccessTicket projectAccessTicket = _entitlementService.getProjectAccessTicket();
            signature = projectAccessTicket.signature;
            signingKeyId = projectAccessTicket.signingKeyId;
            accessTicket = projectAccessTicket.ticket;
        }

        requestBuilder.addHeader(EntitlementService.SIGNATURE_HEADER, signature);
        requestBuilder.addHeader(EntitlementService.SIGNING_KEY_ID_HEADER, signingKeyId);
        // The ticket header carries the access ticket as UTF-8 bytes in Base64 with no line
        // breaks. The signature and key id headers are sent as they are.
        requestBuilder.addHeader(EntitlementService.TICKET_HEADER, Base64.encodeToString(accessTicket.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    /**
     * Gets the article's product ids; parses the DPS response for the ids and returns them.
     * May make a network request to fetch the ids.
     *
     * @param articlePublicId
     * @return product ids
     * @throws IOException if the app is unable to connect to the network
     * @throws DistributionException if the request fails or no authentication headers can be created
     */
    public List<String> getArticleProductIds(String articlePublicId) throws IOException, DistributionException {
        DpsLog.d(DELIVERY, "Fetching article product ids for %s", articlePublicId);
        String articleProductIdsHref = _httpUtils.createGetArticleProductIdsHref(articlePublicId);
        // A null href yields an empty list with no network call.
        if (articleProductIdsHref == null) {
            return new ArrayList<String>();
        }
        String url = _settingsService.createDeliveryUrl(articleProductIdsHref);
        Request.Builder requestBuilder = _httpUtils.createRequestBuilder();
        requestBuilder.url(url);
        _httpUtils.addMimeType(requestBuilder, VersionedEntityMimeTypes.PRODUCT_IDS);

        Publication publication = (Publication) MainApplication.getPublication().getCurrent();
        EdgeAuthToken edgeAuthToken = fetchMetadataEdgeAuthToken(requestBuilder, publication, null, false);

        Request request = requestBuilder.build();
        Response response = _httpUtils.getHttpClient().newCall(request).execute();
        ResponseBody responseBody = response.body();

        // On a 401 or 403 with a valid token, that token is invalidated and the request is rebuilt
        // once with freshly fetched headers.
        if (shouldRetryWithNewAuthToken(url, response, edgeAuthToken, publication)) {
            requestBuilder = _httpUtils.createRequestBuilder();
            requestBuilder.url(url);
            _httpUtils.addMimeType(requestBuilder, VersionedEntityMimeTypes.PRODUCT_IDS);
            fetchMetadataEdgeAuthToken(requestBuilder, publication, null, false);
            request = requestBuilder.build();
            response = _httpUtils.getHttpClient().newCall(request).execute();
            responseBody = response.body();

            // This checks the first token object, which was just invalidated, so the check is
            // false and the warning is not reached.
            if (isResponseEdgeAuthTokenFailure(response, edgeAuthToken)) {
                DpsLog.w(ENTITLEMENT, "Failed getArticleProductIds twice due to authentication. Response code %d. " +
                        "url=\"%s\", publication=\"%s\", scope=%s",
                        response.code(), url, publication.getId(), edgeAuthToken.scope);
            }
        }

        try {
            if (response.isSuccessful()) {
                return _entityParser.parseProductIds(responseBody.byteStream());
            } else if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new DistributionException(ViewerExceptionCode.NOT_FOUND, "Article product ids request failed", new IOException(responseBody.string()),
                        request == null ? null : request.url().toString(), response.code());
            } else {
                throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Article product ids request failed", new IOException(responseBody.string()),
                        request == null ? null : request.url().toString(), response.code());
            }
        } finally {
            // The body is closed after parsing or after reading the error text, whichever path
            // runs.
            if (responseBody != null) {
                responseBody.close();
            }
        }
    }

    /**
     * Pairs a response with the URL actually requested and the token used, so callers can tell
     * which token to invalidate.
     */
    public static class TokenResponse {
        public final String requestUrl;
        public final Response response;
        public final EdgeAuthToken token;

        public TokenResponse(String requestUrl, Response response, EdgeAuthToken token) {
            this.requestUrl = requestUrl;
            this.response = response;
            this.token = token;
        }
    }

    /**
     * Performs an HTTP request that has no mime type headers.
     *
     * @param url
     * @param entity
     * @param parentCollection
     * @return a response from the HTTP request
     * @throws IOException
     * @throws DistributionException From performHttpRequest
     */
    public TokenResponse performBasicHttpRequest(String url, Entity entity, Collection parentCollection) throws IOException, DistributionException {
        return performHttpRequest(url, entity, parentCollection, true, false, false, null, false, null, false);
    }

    /**
     * Performs an HTTP request that has no mime type headers.
     *
     * @param url
     * @param entity
     * @param parentCollection
     * @param headers
     * @return a response from the HTTP request
     * @throws IOException
     * @throws DistributionException From performHttpRequest
     */
    public TokenResponse performBasicHttpRequest(String url, Entity entity, Collection parentCollection, Map<String, String> headers) throws IOException, DistributionException {
        return performHttpRequest(url, entity, parentCollection, true, false, false, null, false, headers, false);
    }

    /**
     * Retrieve the response for a Thumbnail request.
     *
     * @param url
     * @param entity
     * @param headers
     * @return the response from the Thumbnail request
     * @throws IOException
     * @throws DistributionException From performHttpRequest
     */
    public TokenResponse performGlideHttpRequest(String url, Entity entity, Map<String, String> headers) throws IOException, DistributionException {
        return performHttpRequest(url, entity, null, true, false, false, null, false, headers, true);
    }

    /**
     * Performs an HTTP request for a metadata request such as a GetEntity request.
     *
     * @param url
     * @param entity
     * @param mimeType used for the mime type header
     * @return a response from the HTTP request
     * @throws IOException
     * @throws DistributionException From performHttpRequest
     */
    public TokenResponse performMetadataHttpRequest(String url, Entity entity, String mimeType)
            throws IOException, DistributionException {
        return performHttpRequest(url, entity, null, true, true, false, mimeType, false, null, false);
    }

    /**
     * This is the method that all entity-based HTTP requests go through.
     *
     * @param url
     * @param entity
     * @param parentCollection
     * @param shouldRetryOnFailure
     * @param isMetadataRequest
     * @param requireContentsScope Asserts the Edge Auth Token's scope must be "contents".
     * @param mimeType used for metadata requests to add the mime type header
     * @param isHeadRequest whether this is a head request
     * @param requestHeaders Optional map of additional headers to add to the request
     * @param isGlideRequest whether we are loading a thumbnail via Glide
     * @return a response from the HTTP request
     * @throws IOException
     * @throws DistributionException from the ensureProjectAccessTicket method and if the response has an issue
     */
    public TokenResponse performHttpRequest(String url, Entity entity, Collection parentCollection,
            boolean shouldRetryOnFailure, boolean isMetadataRequest, boolean requireContentsScope, String mimeType,
            boolean isHeadRequest, Map<String, String> requestHeaders, boolean isGlideRequest)
            throws IOException, DistributionException {
        Request.Builder requestBuilder = _httpUtils.createRequestBuilder();
        if (isHeadRequest) {
            requestBuilder.head();
        }

        EdgeAuthToken usedToken;
        if (isMetadataRequest) {
            usedToken = fetchMetadataEdgeAuthToken(requestBuilder, entity, parentCollection, requireContentsScope);
            _httpUtils.addMimeType(requestBuilder, mimeType);
        } else {
            if (isGlideRequest) {
                usedToken = fetchGlideThumbnailEdgeAuthToken(entity);
            } else {
                usedToken = fetchContentEdgeAuthToken(entity, parentCollection);
            }
            // A content request with no token is still sent, with no auth headers.
            if (usedToken != null) {
                _httpUtils.setHeaders(requestBuilder, usedToken.getHeaders());
            }
        }

        // Extra headers are added, not set, so they can duplicate auth headers that were already
        // present.
        if (requestHeaders != null) {
            for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                requestBuilder.addHeader(header.getKey(), header.getValue());
            }
        }
        Request request = requestBuilder.url(url).build();
        Response response = _httpUtils.getHttpClient().newCall(request).execute();
        // The retry passes false for shouldRetryOnFailure, so there is at most one retry. The
        // first response body was already closed by shouldRetryWithNewAuthToken.
        if (shouldRetryOnFailure && shouldRetryWithNewAuthToken(url, response, usedToken, entity)) {
            TokenResponse tokenResponse = performHttpRequest(url, entity, parentCollection, false, isMetadataRequest, requireContentsScope, mimeType, isHeadRequest, requestHeaders, isGlideRequest);
            if (isResponseEdgeAuthTokenFailure(tokenResponse.response, tokenResponse.token)) {
                DpsLog.w(ENTITLEMENT, "Failed twice due to authentication. Response code %d. url=\"%s\", entity=\"%s\", scope=%s",
                        tokenResponse.response.code(), url, entity.getId(), tokenResponse.token.scope);
            }
            return tokenResponse;
        } else {
            return new TokenResponse(request.url().toString(), response, usedToken);
        }
    }

    private boolean shouldRetryWithNewAuthToken(String url, Response response, EdgeAuthToken token, Entity entity) {
        // Only 401 or 403 with a still-valid token counts. Invalidating the token makes the next
        // lookup fetch a new one.
        if (isResponseEdgeAuthTokenFailure(response, token)) {
            // assume the edge auth token was invalid
            token.invalidate();
            DpsLog.w(DpsLogCategory.ENTITLEMENT, "Response code was %d. Invalidated the authentication token and retrying. url=\"%s\" entity=\"%s\", scope=%s",
                    response.code(), url, entity.getId(), token.scope);
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                responseBody.close();
            }
            return true;
        } else {
            return false;
        }
    }

    private boolean isResponseEdgeAuthTokenFailure(Response response, EdgeAuthToken token) {
        // Without a usable token there is nothing to renew, so a failure is not treated as a token
        // problem.
        if (response.isSuccessful() || token == null || !token.isValid()) {
            return false;
        } else {
            int status = response.code();
            return status == HttpURLConnection.HTTP_UNAUTHORIZED ||
                    status == HttpURLConnection.HTTP_FORBIDDEN;
        }
    }

    private EdgeAuthToken fetchMetadataEdgeAuthToken(Request.Builder requestBuilder, Entity entity, Collection parentCollection,
                                                     boolean requireContentsScope)
            throws IOException, DistributionException {
        String entitlementSignature = null;
        String entitlementSigningKeyId = null;
        String entitlementAccessTicket = null;
        EdgeAuthToken token = null;

        if (_entitlementService.isAuthenticationRequired()) {
            throw new DistributionException(ViewerExceptionCode.ENTITLEMENT_ERROR, "Authentication required project but code path unimplemented", null, null, -1);
        }

        /*
         * Publications and articles may use an existing edge auth token; entitled collections and
         * protected articles use their entitlement. Everything else falls back to the project access ticket.
         */
        if (entity instanceof Publication) {
            // Publications send only an existing edge token. No refresh happens here.
            token = getValidEdgeAuthToken(entity);
        } else if (entity instanceof Collection) {
            if (((Collection)entity).isEntitled()) {
                entitlementSignature = ((Collection)entity).getEntitlement().getSignature();
                entitlementSigningKeyId = ((Collection)entity).getEntitlement().getSigningKeyId();
                entitlementAccessTicket = ((Collection)entity).getEntitlement().getAccessTicket();
            }
        } else if (entity instanceof Article) {
            Article entityInstance = (Article)entity;

            token = getValidEdgeAuthToken(entity, requireContentsScope);
            // Protected articles, and metered ones when metering is off, use the entitlement for
            // the combined collection and article product ids. This applies only when no
            // contents-scoped token exists.
            if (token == null && requireContentsScope && parentCollection != null &&
                    (entityInstance.getAccessState() == AccessState.PROTECTED ||
                            (!_entitlementService.isMeteringEnabled() && entityInstance.getAccessState() == AccessState.METERED))) {
                List<String> productIds = Lists.newArrayList(Iterables.concat(parentCollection.getProductIds(), entityInstance.getProductIds()));
                Entitlement entitlement = _entitlementService.getExistingEntitlement(productIds);
                if (entitlement != null && entitlement.isEntitlement()) {
                    entitlementSignature = entitlement.getSignature();
                    entitlementSigningKeyId = entitlement.getSigningKeyId();
                    entitlementAccessTicket = entitlement.getAccessTicket();
                } else {
                    DpsLog.e(ENTITLEMENT, "Couldn't get required headers for article: %s", entity.getName());
                }
            }
        }

        // When no entitlement was found, the project access ticket is loaded; it may throw if no
        // ticket can be fetched. It is loaded even when an edge token will be sent instead.
        if (entitlementSignature == null) {
            ensureProjectAccessTicket();
            ProjectAccessTicket ticket = _entitlementService.getProjectAccessTicket();
            entitlementSignature = ticket.signature;
            entitlementSigningKeyId = ticket.signingKeyId;
            entitlementAccessTicket = ticket.ticket;
        }

        // An edge token takes priority over signature headers. The two sets are never sent
        // together.
        if (token != null) {
            requestBuilder.addHeader("x-dps-edgeauth-token", token.token);
        } else {
            requestBuilder.addHeader(EntitlementService.SIGNATURE_HEADER, entitlementSignature);
            requestBuilder.addHeader(EntitlementService.SIGNING_KEY_ID_HEADER, entitlementSigningKeyId);
            requestBuilder.addHeader(EntitlementService.TICKET_HEADER, Base64.encodeToString(entitlementAccessTicket.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        }

        return token;
    }

    private void ensureProjectAccessTicket() throws IOException, DistributionException {
        // One refresh is attempted before failing.
        if(_entitlementService.getProjectAccessTicket() == null) {
            _entitlementService.refreshProjectInfo();
            if(_entitlementService.getProjectAccessTicket() == null) {
                throw new DistributionException(ViewerExceptionCode.ENTITLEMENT_ERROR, "Couldn't fetch project access ticket", null, null, -1);
            }
        }
    }

    private EdgeAuthToken fetchEdgeAuthToken(Entity entity, Collection parentCollection,
                                           boolean isThumbnailRequest, boolean isForGlideRequest) {
        EdgeAuthToken token = null;
        // Stays true only when an Article is asked for content. Banners, collections, publications
        // and thumbnails accept a token of any scope.
        boolean requireContentsScope = true;
        if (entity != null) {
            Object lock = getEntityLock(entity);
            synchronized (lock) {
                // Only article content requests need a token with the contents scope.
                if (!(entity instanceof Article) || isThumbnailRequest) {
                    requireContentsScope = false;
                }

                token = getValidEdgeAuthToken(entity, requireContentsScope);

                if (token == null) {
                    if (entity instanceof Banner || entity instanceof DynamicBanner || entity instanceof SharedResource) {
                        // These entities use the token of their current publication.
                        Publication publication = (Publication) entity.getPublication().getCurrent();
                        // The return skips the rest of this method under the entity's lock. The
                        // publication's own lock is then taken while this one is still held.
                        return fetchEdgeAuthToken(publication, null, isThumbnailRequest, isForGlideRequest);
                    } else if (!isForGlideRequest || _networkUtils.isOnline()) {
                        try {
                            // The nested ternary reduces to requireContentsScope, because that
                            // flag is already false for thumbnails and non-articles.
                            refreshEdgeAuthToken(entity, parentCollection, isThumbnailRequest
                                    ? false
                                    : entity instanceof Article ? requireContentsScope : false);
                            // Reread without a scope check. A refresh that returned a non-contents
                            // token still yields that token here.
                            token = getValidEdgeAuthToken(entity);
                        } catch (Exception e) {
                            DpsLog.e(DELIVERY, e, "Failed to refresh edgeAuthToken");
                        }
                    }
                }
            }
        }
        return token;
    }

    /**
     * Returns the entity's token if it has not expired and has not been invalidated.
     * The token's scope is not checked.
     *
     * @param entity local entity
     * @return an edge auth token, or null if there is no usable edge auth token.
     */
    private EdgeAuthToken getValidEdgeAuthToken(Entity entity) {
        return getValidEdgeAuthToken(entity, false);
    }

    /**
     * Returns the entity's token if it has not expired and has not been invalidated.
     *
     * @param entity local entity
     * @param requireContentsScope Asserts the Edge Auth Token's scope must be "contents".
     * @return an edge auth token, or null if there is no usable edge auth token.
     */
    private EdgeAuthToken getValidEdgeAuthToken(Entity entity, boolean requireContentsScope) {
        EdgeAuthToken existingToken = entity.getEdgeAuthToken();
        EdgeAuthToken validToken = null;

        if (existingToken != null) {
            // System.currentTimeMillis() returns milliseconds so divide by 1000 for seconds
            long nowMillis = System.currentTimeMillis() / 1000L;

            // The expiry test runs in seconds. For example, a token stamped at 1000 with duration
            // 300 is expired from second 1300 on.
            if (nowMillis >= existingToken.timestamp + existingToken.duration) {
                DpsLog.v(ENTITLEMENT, "Edge auth token expired (%d >= %d + %d) for entity: \"%s\"",
                        nowMillis, existingToken.timestamp, existingToken.duration, entity.getName());
                // keep validToken as null
            } // current system time is less than the timestamp when the Edge Auth Token was created.
            else if (existingToken.timestamp > nowMillis) {
                DpsLog.w(ENTITLEMENT, "Edge auth token is not valid because the current system time (%d) is less than the system time when the token was generated (%d). \"%s\"",
                        nowMillis, existingToken.timestamp, entity.getName());
                // keep validToken as null
            } else if (requireContentsScope && !"contents".equals(existingToken.scope)) {
                DpsLog.v(ENTITLEMENT, "Edge auth token's scope (%s) is not CONTENT. \"%s\"", existingToken.scope, entity.getName());
                // keep validToken as null
            } else if (!existingToken.isValid()) {
                DpsLog.v(ENTITLEMENT, "Edge auth token is not valid. We invalidated it somewhere. \"%s\"", entity.getName());
                // keep validToken as null
            }
            // It's a Token!
            else {
                validToken = existingToken;
            }
        }

        return validToken;
    }

    /**
     * Synchronized on the entity.
     */
    private void refreshEdgeAuthToken(Entity entity, Collection parentCollection, boolean requireContentsScope)
            throws IOException, DistributionException {
        // The refresh is a HEAD request to the entity's own href, so only the response headers
        // matter.
        final String edgeAuthUrl = _settingsService.createDeliveryUrl(entity.getSelfHref());
        String mimeType = _versionedMimeTypes.getMimeType(entity);
        // shouldRetryOnFailure is false because a 401 or 403 here must not trigger a second
        // refresh. The metadata path may also send an existing edge token for publications and
        // articles.
        TokenResponse tokenResponse = performHttpRequest(edgeAuthUrl, entity, parentCollection, false, true, requireContentsScope, mimeType, true, null, false);
        ResponseBody responseBody = tokenResponse.response.body();

        try {
            if (tokenResponse.response.isSuccessful() && _httpUtils.isContentTypeValid(tokenResponse.response, mimeType)) {
                String token = tokenResponse.response.header("x-dps-edgeauth-token");
                String tokenExpirationValue = tokenResponse.response.header("x-dps-edgeauth-expires-at");
                String tokenScope = tokenResponse.response.header("x-dps-edgeauth-scope");

                if (token == null || tokenExpirationValue == null) {
                    DpsLog.w(ENTITLEMENT, "Failed to set edgeAuthToken. Token and expiration must not be null. \"%s\"", entity.getName());
                    return;
                }

                // A non-numeric expiry header throws NumberFormatException. That exception is not
                // declared here, and it reaches fetchEdgeAuthToken's catch.
                long tokenExpiration = Long.parseLong(tokenExpirationValue);
                long dateHeader = _httpUtils.getMillisecondsFromDateHeader(tokenResponse.response);

                if (dateHeader <= 0) {
                    DpsLog.w(ENTITLEMENT, "Failed to process valid Date (%d) from response. \"%s\"", dateHeader, entity.getName());
                    return;
                }

                // The token's duration is its expiration relative to the server's Date header, in seconds
                EdgeAuthToken edgeAuthToken = new EdgeAuthToken(
                        token,
                        // System.currentTimeMillis() returns milliseconds so divide by 1000 for seconds
                        System.currentTimeMillis() / 1000L,
                        tokenExpiration - (dateHeader / 1000L),
                        tokenScope);
                entity.setEdgeAuthToken(edgeAuthToken);
                // The token is persisted with the entity so a later session can reuse it until it
                // expires.
                entity.backgroundPersist();

                DpsLog.v(ENTITLEMENT, "Set new edgeAuthToken to entity: %s", entity.getName());
            } else {
                DpsLog.w(ENTITLEMENT, "Failed to set new edgeAuthToken to entity: %s. Response code: %d",
                        entity.getName(), tokenResponse.response.code());
            }
        } finally {
            if (responseBody != null) {
                responseBody.close();
            }
        }
    }

    private Object getEntityLock(Entity entity) {
        // The check and insert run under the map's monitor, so two threads cannot create different
        // locks for the same entity.
        synchronized (_entityLocks) {
            if (_entityLocks.containsKey(entity)) {
                return _entityLocks.get(entity);
            } else {
                Object lock = new Object();
                _entityLocks.put(entity, lock);
                return lock;
            }
        }
    }
}
