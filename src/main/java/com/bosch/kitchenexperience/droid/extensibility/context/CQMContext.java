/*
 * Serves the JavaScript "context" API to web content shown in article, overlay and card web views.
 * execute picks a branch by action name. getInfo and getContentLocation answer at once from
 * _dpsWebViewContext. Every other action runs on _executor, where it may block on database,
 * network or image operations, and answers later through the CallbackContext. Entities become JSON
 * through entityToJSON, which uses the metadata helpers and parse. Failures reach the caller only
 * as the numeric codes below. saveEntity is the one action that keeps its callback open, streaming
 * progress until the pin operation ends. The injected services and the entitlement rate limiter
 * are shared by all calls on the instance.
 */
package com.bosch.kitchenexperience.droid.extensibility.context;

import android.net.Uri;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.articlemodel.Overlay;
import com.bosch.kitchenexperience.droid.collectionview.DynamicContentContext;
import com.bosch.kitchenexperience.droid.collectionview.pinning.PinManager;
import com.bosch.kitchenexperience.droid.collectionview.pinning.PinProgressState;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.entitlement.Entitlement;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.extensibility.CQMCordovaPlugin;
import com.bosch.kitchenexperience.droid.extensibility.RateLimiter;
import com.bosch.kitchenexperience.droid.glide.DpsGlideUrl;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.Banner;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.CollectionScrollPosition;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.DynamicBanner;
import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.model.DynamicSizedImageHref;
import com.bosch.kitchenexperience.droid.model.FilteredCollection;
import com.bosch.kitchenexperience.droid.model.IChunkList;
import com.bosch.kitchenexperience.droid.model.Tile;
import com.bosch.kitchenexperience.droid.model.enums.EntityType;
import com.bosch.kitchenexperience.droid.model.factory.EntityFactory;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;
import com.bosch.kitchenexperience.droid.operation.OperationProgressHandler;
import com.bosch.kitchenexperience.droid.operation.OperationState;
import com.bosch.kitchenexperience.droid.operation.collection.CollectionLoadMoreElementsOperation;
import com.bosch.kitchenexperience.droid.operation.exceptions.DistributionException;
import com.bosch.kitchenexperience.droid.operation.exceptions.OperationException;
import com.bosch.kitchenexperience.droid.operation.pinning.PinCollectionOperationList;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.collection.ISignalingPagedChunk;
import com.bosch.kitchenexperience.droid.utils.DatabaseUtils;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.webview.IDpsWebViewSetting;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CQMContext extends CQMCordovaPlugin {
    /**
     * These integers are the only error payload the web side receives through
     * callbackContext.error. Renumbering one changes what every caller sees.
     */
    private static final int WRONG_ENTITY_TYPE_ERROR = 71;
    private static final int INVALID_ARGUMENT_ERROR = 10;
    private static final int UNKNOWN_ERROR = 0;
    private static final int ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR = 40;
    private static final int ENTITY_IMAGE_NETWORK_ERROR = 41;
    private static final int ENTITY_IMAGE_NOT_FOUND_ERROR = 50;
    private static final int ENTITY_OUT_OF_DATE_ERROR = 74;
    private static final int ENTITY_IMAGE_TYPE_NOT_SUPPORTED_FOR_ENTITY_ERROR = 11;
    private static final int NETWORK_ERROR = 20;
    private static final int NETWORK_RATE_LIMIT_EXCEEDED = 21;
    private static final int ENTITY_NOT_FOUND_ERROR = 61;
    private static final int NO_MORE_ENTITY_PAGES_ERROR = 72;
    private static final int ENTITY_PAGE_OUT_OF_DATE_ERROR = 73;
    private static final int ENTITY_SAVE_FAILURE = 80;
    private static final int ENTITY_SAVE_CANCELLED = 81;

    /**
     * Action names that execute compares with the incoming action string. Matching is exact and
     * case-sensitive.
     */
    static final String GET_INFO = "getInfo";
    static final String GET_ENTITY = "getEntity";
    static final String GET_CHILDREN = "getChildren";
    static final String GET_THUMBNAIL_IMAGE = "getThumbnailImage";
    static final String GET_BACKGROUND_IMAGE = "getBackgroundImage";
    static final String GET_SOCIAL_SHARING_IMAGE = "getSocialSharingImage";
    static final String GET_CONTENT_LOCATION = "getContentLocation";
    static final String GET_NEXT_PAGE = "getNextPage";
    static final String GET_ENTITLEMENT_INFO = "getEntitlementInfo";
    static final String SAVE_ENTITY = "saveEntity";
    static final String ARCHIVE_ENTITY = "archiveEntity";
    static final String GET_SAVED_ENTITIES = "getSavedEntities";
    static final String GET_ENTITY_STATUS = "getEntityStatus";
    static final String IS_SAVABLE = "isSavable";
    /**
     * Keys in the JSON objects built by getEntityStatus and saveEntity. The web side reads its
     * results under these names.
     */
    static final String DOWNLOAD_PERCENT = "downloadPercent";
    static final String DOWNLOAD_STATE = "downloadState";
    static final String RAW_ENTITY = "rawEntity";

    /**
     * Set by the graph injection in the constructor. They are package-visible so the generated
     * adapter can assign them directly.
     */
    @Inject SettingsService _settingsService;
    @Inject NetworkUtils _networkUtils;
    @Inject DeviceUtils _deviceUtils;
    @Inject EntityFactory _entityFactory;
    @Inject DatabaseUtils _databaseUtils;
    @Inject BackgroundExecutor _executor;
    @Inject EntitlementService _entitlementService;
    @Inject PinManager _pinManager;


    /**
     * One limiter per plugin instance, shared by every getEntitlementInfo call. It is consulted
     * only when a network entitlement refresh would be made. If it reports isLimited(), the
     * request fails with NETWORK_RATE_LIMIT_EXCEEDED.
     */
    private RateLimiter _getEntitlementInfoLimiter = new RateLimiter(25, 60);

    public CQMContext() {
        // Injecting here means the services are present as soon as the object exists, before
        // initialize or execute can run.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        boolean result;
        if (GET_INFO.equals(action)) {
            JSONObject tmpResult = new JSONObject();
            // The web view type selects the reported context type. Any type other than article,
            // overlay or card is still answered with success, with type "unknown".
            IDpsWebViewSetting.WebViewType type = _dpsWebViewContext.getWebViewType();
            String contextType;
            if (type == IDpsWebViewSetting.WebViewType.ARTICLE) {
                contextType = "article";
            } else if (type == IDpsWebViewSetting.WebViewType.OVERLAY) {
                contextType = "overlay";
            } else if (type == IDpsWebViewSetting.WebViewType.CARD) {
                contextType = "card";
            } else {
                contextType = "unknown";
                DpsLog.d(DpsLogCategory.WEBVIEW, "Unknown context type");
            }
            tmpResult.put("type", contextType);
            // entityToJSON(null) returns null. The org.json put of null removes the key, so a
            // missing entity simply leaves "entity" out of the reply.
            tmpResult.put("entity", entityToJSON(_dpsWebViewContext.getContentElement()));
            tmpResult.put("collection", entityToJSON(_dpsWebViewContext.getContentContext().getCollectionElement().getCollection()));
            // The neighbours come from the collection's current scroll position. The focus index
            // is read as a position within the viewable elements list.
            CollectionScrollPosition scrollPosition =  (CollectionScrollPosition)_dpsWebViewContext.getCollectionContext().getCollectionElement().getScrollPosition();
            int index = scrollPosition.getFocusIndex();
            List<CollectionElement>viewableElements = scrollPosition.getViewableElements();

            ContentElement<?> nextEntity = null;
            ContentElement<?> previousEntity = null;
            if(viewableElements!=null){
                // Example: focus index 2 with 5 viewable elements gives next = element 3 and
                // previous = element 1. At index 4 there is no next, and at index 0 there is no
                // previous. A null list leaves both neighbours null.
                if (viewableElements.size() > (index + 1)) {
                    nextEntity = viewableElements.get(index + 1).getContentElement();
                }

                if (index > 0) {
                    previousEntity = viewableElements.get(index - 1).getContentElement();
                }
            }
            tmpResult.put("nextEntity", entityToJSON(nextEntity));
            tmpResult.put("previousEntity", entityToJSON(previousEntity));

            callbackContext.success(tmpResult);
            result = true;
        } else if (GET_THUMBNAIL_IMAGE.equals(action)) {
            // The three image actions take their arguments as [width, height, entityId]. They run
            // on the executor because getImage blocks until the image download finishes.
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String entityId = args.getString(2);
                        final int width = args.getInt(0);
                        final int height = args.getInt(1);

                        // The entity is found by its entity id, not by its name, through the
                        // database search in getEntity(String).
                        ContentElement<?> element = getEntity(entityId);
                        if (element != null) {
                            File image = getImage(element.getDynamicThumbnailHref(), element, width, height);
                            if (image != null) {
                                callbackContext.success(Uri.fromFile(image).toString());
                            } else if (!_networkUtils.isOnline()) {
                                callbackContext.error(ENTITY_IMAGE_NETWORK_ERROR);
                            } else {
                                callbackContext.error(ENTITY_IMAGE_NOT_FOUND_ERROR);
                            }
                        } else {
                            callbackContext.error(ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR);
                        }
                    } catch (JSONException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });
            result = true;
        } else if (GET_BACKGROUND_IMAGE.equals(action)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String entityId = args.getString(2);
                        final int width = args.getInt(0);
                        final int height = args.getInt(1);

                        ContentElement<?> element = getEntity(entityId);
                        // Only collections have a background image. A null element also fails
                        // instanceof, so an unknown id is answered with 11 here rather than 40.
                        if (!(element instanceof Collection)) {
                            callbackContext.error(ENTITY_IMAGE_TYPE_NOT_SUPPORTED_FOR_ENTITY_ERROR);
                        } else {
                            if (element != null) {
                                File image = getImage(((Collection) element).getDynamicBackgroundHref(), element, width, height);
                                if (image != null) {
                                    callbackContext.success(Uri.fromFile(image).toString());
                                } else if (!_networkUtils.isOnline()) {
                                    callbackContext.error(ENTITY_IMAGE_NETWORK_ERROR);
                                } else {
                                    callbackContext.error(ENTITY_IMAGE_NOT_FOUND_ERROR);
                                }
                            } else {
                                callbackContext.error(ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR);
                            }
                        }
                    } catch (JSONException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });
            result = true;
        } else if (GET_SOCIAL_SHARING_IMAGE.equals(action)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String entityId = args.getString(2);
                        final int width = args.getInt(0);
                        final int height = args.getInt(1);

                        ContentElement<?> element = getEntity(entityId);
                        if (element != null) {
                            // Same flow as the thumbnail branch, using the social sharing image
                            // href.
                            File image = getImage(element.getDynamicSocialSharingImageHref(), element, width, height);
                            if (image != null) {
                                callbackContext.success(Uri.fromFile(image).toString());
                            } else if (!_networkUtils.isOnline()) {
                                callbackContext.error(ENTITY_IMAGE_NETWORK_ERROR);
                            } else {
                                callbackContext.error(ENTITY_IMAGE_NOT_FOUND_ERROR);
                            }
                        } else {
                            callbackContext.error(ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR);
                        }
                    } catch (JSONException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });
            result = true;
        } else if (GET_ENTITY.equals(action)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Arguments are [name, type, checkForUpdate]. The type is lower-cased
                        // before parsing, so "Article" and "article" are equivalent.
                        final String entityName = args.getString(0);
                        final EntityType entityType = EntityType.parse(args.getString(1).toLowerCase());
                        final boolean checkForUpdate = args.getBoolean(2);
                        // The type is checked before the name. An unsupported type with an empty
                        // name therefore gets 71, not 10.
                        if (entityType != EntityType.ARTICLE && entityType != EntityType.BANNER && entityType != EntityType.DYNAMIC_BANNER && entityType != EntityType.VIEW) {
                            callbackContext.error(WRONG_ENTITY_TYPE_ERROR);
                        } else if (Strings.isNullOrEmpty(entityName)) {
                            callbackContext.error(INVALID_ARGUMENT_ERROR);
                        } else {
                            // This can block for a long time: getEntity may wait for update checks
                            // and refreshes over the network.
                            ContentElement<?> element = getEntity(entityType, entityName, checkForUpdate);
                            if (element != null) {
                                callbackContext.success(entityToJSON(element));
                            } else {
                                callbackContext.error(ENTITY_NOT_FOUND_ERROR);
                            }
                        }
                    } catch (JSONException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });
            result = true;
        } else if (GET_CHILDREN.equals(action)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Arguments are [id, version, visibilityHash]. A JSON null hash is first
                        // read as a string and then replaced with "NO_HASH". That marker then
                        // becomes part of the key built by getFilteredCollection. A missing third
                        // element throws instead, and the reply is UNKNOWN_ERROR.
                        String tmpId = args.getString(0);
                        String tmpVersion = args.getString(1);
                        String tmpHash = args.getString(2);
                        if (args.isNull(2)) {
                            tmpHash = "NO_HASH";
                        }
                        // Looks up the stored filtered collection for exactly this id, version and
                        // hash. It is null if none is stored under that key.
                        FilteredCollection collection = getFilteredCollection(tmpId, tmpVersion, tmpHash);
                        final UnversionedReference<FilteredCollection> unversionedCollectionReference = _databaseUtils.getUnversionedReference(tmpId);
                        // Compared by identity: if the reference's current object differs from the
                        // one cached under this id, version and hash, the caller's page is stale.
                        // A missing collection also lands here whenever the reference holds a
                        // non-null current value; an id with no reference is not found below.
                        if (unversionedCollectionReference != null && unversionedCollectionReference.getCurrent() != collection) {
                            // The reference has been updated meaning the collection is out of date.
                            callbackContext.error(ENTITY_PAGE_OUT_OF_DATE_ERROR);
                        } else {
                            if (collection != null) {
                                IChunkList chunks = collection.getChunks();
                                if (chunks != null) {
                                    JSONObject childEntities = collectionChunksToJSON(chunks);
                                    // The parent triple is echoed back unchanged, including a
                                    // substituted NO_HASH. The caller can pass the same values to
                                    // getNextPage.
                                    childEntities.put("parentId", tmpId);
                                    childEntities.put("parentVersion", tmpVersion);
                                    childEntities.put("parentVisibilityHash", tmpHash);
                                    callbackContext.success(childEntities);
                                } else {
                                    // A collection that exists but has no chunk list is reported
                                    // as UNKNOWN_ERROR, not as not found.
                                    callbackContext.error(UNKNOWN_ERROR);
                                }
                            } else {
                                callbackContext.error(ENTITY_NOT_FOUND_ERROR);
                            }
                        }
                    } catch (JSONException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });
            result = true;
        } else if (GET_NEXT_PAGE.equals(action)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String tmpId = args.getString(0);
                        String tmpVersion = args.getString(1);
                        String tmpHash = args.getString(2);
                        if (args.isNull(2)) {
                            tmpHash = "NO_HASH";
                        }
                        FilteredCollection collection = getFilteredCollection(tmpId, tmpVersion, tmpHash);
                        final UnversionedReference<FilteredCollection> unversionedCollectionReference = _databaseUtils.getUnversionedReference(tmpId);
                        // Unlike getChildren, an id with no unversioned reference is rejected
                        // first, with ENTITY_NOT_FOUND_ERROR.
                        if (unversionedCollectionReference == null) {
                            callbackContext.error(ENTITY_NOT_FOUND_ERROR);
                        } else if (unversionedCollectionReference.getCurrent() != collection) {
                            // The reference has been updated meaning the collection is out of date.
                            callbackContext.error(ENTITY_PAGE_OUT_OF_DATE_ERROR);
                        } else {
                            IChunkList chunks = collection.getChunks();
                            if (chunks != null) {
                                ISignalingPagedChunk leadingChunk = chunks.getLeadingChunk();
                                if (leadingChunk != null) {
                                    // Another page is loaded only while the leading chunk is
                                    // incomplete. The executor thread blocks until that load
                                    // finishes. A complete chunk is serialized as it is.
                                    if (!leadingChunk.isComplete()) {
                                        CollectionLoadMoreElementsOperation op = collection.loadMoreElements(leadingChunk, ISignalingPagedChunk.LoadMoreOption.NEXT);
                                        op.waitForCompletion();
                                    }
                                    // The reply is built from the leading chunk's elements as they
                                    // stand after any load, and its hasNextPage flag is set from
                                    // that same chunk.
                                    JSONObject nextPageEntities = collectionChunksToJSON(chunks);
                                    callbackContext.success(nextPageEntities);
                                } else {
                                    callbackContext.error(UNKNOWN_ERROR);
                                    DpsLog.wtf(DpsLogCategory.PLUGIN_CONTEXT, "Should never happen as collection at this point should never be a shell");
                                }
                            } else {
                                callbackContext.error(ENTITY_NOT_FOUND_ERROR);
                            }
                        }
                    } catch (JSONException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                    } catch (InterruptedException e) {
                        // Interrupted or failed loads are logged and reported as an unknown
                        // error.
                        DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e);
                        callbackContext.error(UNKNOWN_ERROR);
                    } catch (OperationException e) {
                        DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e);
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });
            result = true;
        } else if (GET_ENTITLEMENT_INFO.equals(action)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Argument 0 is an array of [type, name] pairs. Only "collection" entries
                        // whose latest collection is stored locally get a map entry. Any other
                        // pair is left out of the reply.
                        Map<String, List<String>> tmpCollectionToProductIds = new HashMap<>();
                        // A LinkedHashSet removes product ids shared by several collections while
                        // keeping them in first-seen order for the refresh request.
                        Set<String> tmpProductIds = new LinkedHashSet<>();
                        {
                            JSONArray tmpEntityList = args.getJSONArray(0);
                            for (int i = 0; i < tmpEntityList.length(); ++i) {
                                JSONArray tmpEntity = tmpEntityList.getJSONArray(i);
                                String entityType = tmpEntity.getString(0);
                                String entityName = tmpEntity.getString(1);
                                if (entityType.toLowerCase().equals("collection")) {
                                    Collection latestCollection = _databaseUtils.getLatestCollectionByName(entityName);
                                    if (latestCollection != null) {
                                        tmpCollectionToProductIds.put(entityName, latestCollection.getProductIds());
                                    }
                                }
                            }
                        }

                        Map<String, Boolean> entityToEntitlement;
                        // Online, the first pass answers the collections with a cached entitlement
                        // and gathers the product ids of the rest. If any ids were gathered, they
                        // are refreshed in one request. A second pass with a null set then answers
                        // every collection, and any still without an entitlement becomes false.
                        // Offline, a single pass turns every uncached collection into false.
                        if (_networkUtils.isOnline()) {
                            entityToEntitlement = checkForExistingEntitlements(tmpCollectionToProductIds, tmpProductIds);
                            if (!tmpProductIds.isEmpty()) {
                                if (_getEntitlementInfoLimiter.isLimited()) {
                                    callbackContext.error(NETWORK_RATE_LIMIT_EXCEEDED);
                                    // This returns from run() only. The error has already been
                                    // sent, so no success follows.
                                    return;
                                } else {
                                    _entitlementService.refreshEntitlements(new ArrayList<>(tmpProductIds));
                                    entityToEntitlement = checkForExistingEntitlements(tmpCollectionToProductIds, null);
                                }
                            }
                        } else {
                            entityToEntitlement = checkForExistingEntitlements(tmpCollectionToProductIds, null);
                        }
                        JSONArray entitlementInfoMapJson = entitlementInfoMapToJson(entityToEntitlement);
                        callbackContext.success(entitlementInfoMapJson);
                    } catch (JSONException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                    } catch (IOException e) {
                        // An IOException inside this block is reported as NETWORK_ERROR (20) and
                        // logged.
                        callbackContext.error(NETWORK_ERROR);
                        DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e);
                    }
                }
            });
            result = true;
        } else if (GET_CONTENT_LOCATION.equals(action)) {
            JSONObject pageNumberJson = new JSONObject();
            int pageNumber = 0;
            int totalPageCount = 0;
            IDpsWebViewSetting.WebViewType type = _dpsWebViewContext.getWebViewType();
            // For an overlay, totalPageCount is the number of tiles in the enclosing article.
            // pageNumber is the smallest tile index in the overlay. Example: overlay tiles with
            // indices 5 and 3 give pageNumber 3. An overlay with no tiles leaves pageNumber at
            // Integer.MAX_VALUE.
            if (type == IDpsWebViewSetting.WebViewType.OVERLAY) {
                DynamicContentContext ctx = _dpsWebViewContext.getContentContext();
                Overlay overlay = _dpsWebViewContext.getData();
                if (ctx != null && overlay != null) {
                    totalPageCount = ((Article) ctx.getDynamicContent()).getTiles().size();
                    List<Tile> tiles = overlay.tiles;
                    pageNumber = Integer.MAX_VALUE;
                    for (Tile tile : tiles) {
                        if (tile.index < pageNumber) {
                            pageNumber = tile.index;
                        }
                    }
                } else {
                    // When the context or overlay data is missing, this is only logged. The reply
                    // still succeeds, with pageNumber 0 and totalPageCount 0.
                    DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "IOverlayView is not implemented on DpsWebViewContext(WebViewType.OVERLAY)");
                }
            } else if (type == IDpsWebViewSetting.WebViewType.ARTICLE || type == IDpsWebViewSetting.WebViewType.CARD) {
                // Articles and cards always count as a single page at index 0.
                pageNumber = 0;
                totalPageCount = 1;
            } else {
                callbackContext.error(WRONG_ENTITY_TYPE_ERROR);
                // Other web view types are handled by sending error 71. true is still returned so
                // the action is not treated as unknown.
                return true;
            }
            pageNumberJson.put("pageNumber", pageNumber);
            pageNumberJson.put("totalPageCount", totalPageCount);
            callbackContext.success(pageNumberJson);
            result = true;
        } else if (GET_ENTITY_STATUS.equals(action)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Arguments are [name, type]. In this branch and the save and archive
                        // branches, only the type "collection" gets past getCollectionReference.
                        String entityName = args.getString(0);
                        String entityType = args.getString(1);
                        getEntityStatus(entityName, entityType, callbackContext);
                    } catch (JSONException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });
            result = true;
        } else if (SAVE_ENTITY.equals(action)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String entityName = args.getString(0);
                        String entityType = args.getString(1);
                        // The third argument decides whether the pin runs silently. It is passed
                        // straight through to the PinManager.
                        boolean isSilent = args.getBoolean(2);
                        saveEntity(entityName, entityType, isSilent, callbackContext);
                    } catch (JSONException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });
            result = true;
        } else if (ARCHIVE_ENTITY.equals(action)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String entityName = args.getString(0);
                        String entityType = args.getString(1);
                        archiveEntity(entityName, entityType, callbackContext);
                    } catch (JSONException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });
            result = true;
        } else if (GET_SAVED_ENTITIES.equals(action)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Takes no arguments and lists every collection that PinManager reports as
                    // unpinnable.
                    getSavedEntities(callbackContext);
                }
            });
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Maps a (name, "collection") pair, compared case-insensitively, to the collection's
     * unversioned reference. The id is built as an EntityType.VIEW id. A wrong type is reported to
     * the callback with 71, and null is returned. Null arguments are only logged before null is
     * returned.
     */
    private UnversionedReference<FilteredCollection> getCollectionReference(String entityName, String entityType, CallbackContext callbackContext) {
        if (entityType != null && entityName != null) {
            if (entityType.toLowerCase().equals("collection")) {
                EntityType type = EntityType.VIEW;
                String id = _entityFactory.generateEntityId(type, entityName);
                return getUnversionedReferenceForCollection(entityName, id);
            } else {
                callbackContext.error(WRONG_ENTITY_TYPE_ERROR);
                DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Unsupported entity type %s", entityType);
            }
        } else {
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Missing parameter entityType=%s, entityName=%s", entityType, entityName);
        }
        return null;
    }

    /**
     * Reports whether the collection can be saved and how far its download has got. If the latest
     * version is still a shell, the reply is 74 (ENTITY_OUT_OF_DATE_ERROR), and the caller must
     * first load it through getEntity. A null reference sends nothing from here.
     */
    private void getEntityStatus(String entityName, String entityType, CallbackContext callbackContext) throws JSONException {
        UnversionedReference<FilteredCollection> unversionedReference = getCollectionReference(entityName, entityType, callbackContext);
        if (unversionedReference == null) {
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Missing unversionedReference");
        } else {
            FilteredCollection collection = unversionedReference.getLatest();
            if (collection.isShell()) {
                callbackContext.error(ENTITY_OUT_OF_DATE_ERROR);
                DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Entity out of date. Call getEntity() to fetch the latest version.");
            } else {
                // Savable requires the collection to be pinnable and entitled. The entitlement
                // check receives true as its argument when the device is offline.
                boolean isSavable = collection.isPinnable() ? collection.isEntitled(!_networkUtils.isOnline()) : false;
                double downloadPercent = _pinManager.getDownloadPercent(collection);
                // Converts the download fraction to a percentage with two decimals. Example:
                // 0.12345 × 10000 = 1234.5, which rounds to 1235, and 1235 / 100 gives 12.35.
                downloadPercent = Math.round(downloadPercent * 100 * 100) / 100.0;
                int downloadState;
                PinProgressState currentState = _pinManager.getProgressState(collection);
                // This explicit table fixes the numbers 0 to 3. saveEntity sends ordinal()
                // instead, so reordering PinProgressState would change saveEntity's values but not
                // these.
                switch (currentState) {
                    case NONE:
                        downloadState = 0;
                        break;
                    case DOWNLOAD_PAUSED:
                        downloadState = 1;
                        break;
                    case DOWNLOAD_ACTIVE:
                        downloadState = 2;
                        break;
                    case DOWNLOAD_COMPLETE:
                        downloadState = 3;
                        break;
                    default:
                        callbackContext.error(UNKNOWN_ERROR);
                        DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Unhandled download state %s", currentState);
                        return;
                }
                JSONObject returnJsonObj = new JSONObject();
                returnJsonObj.put(IS_SAVABLE, isSavable);
                returnJsonObj.put(DOWNLOAD_PERCENT, downloadPercent);
                returnJsonObj.put(DOWNLOAD_STATE, downloadState);
                callbackContext.success(returnJsonObj);
            }
        }
    }

    /**
     * Starts pinning the collection and streams its progress over one callback. Each intermediate
     * result is sent with keepCallback, so the web side receives several OK messages. A final
     * success on COMPLETED, or an error on FAILED or CANCELLED, ends the exchange. The executor
     * thread stays blocked here until the operation finishes.
     */
    private void saveEntity(String entityName, String entityType, boolean isSilent, final CallbackContext callbackContext) throws JSONException {
        final UnversionedReference<FilteredCollection> unversionedReference = getCollectionReference(entityName, entityType, callbackContext);
        if (unversionedReference == null) {
            callbackContext.error(UNKNOWN_ERROR);
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Missing unversionedReference");
        } else {
            final PinCollectionOperationList op = _pinManager.checkForUpdateAndPinCollection(null, unversionedReference, isSilent);
            if (op == null) {
                callbackContext.error(ENTITY_SAVE_FAILURE);
                DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Operation not created for pinning.");
            } else {
                // The latest version is captured once. It provides the rawEntity payload and every
                // progress-state lookup during the save.
                final FilteredCollection filteredCollection = unversionedReference.getLatest();
                // A single JSON object is shared by the initial message and both handlers. Each
                // send carries rawEntity plus whatever percent and state were last written into
                // it.
                final JSONObject returnJson = new JSONObject();
                returnJson.put(RAW_ENTITY, entityToJSON(filteredCollection));

                // Progress updates are posted to the background executor. setProgress converts the
                // fraction to a percentage with two decimals: 0.5 becomes 50.0, and 0.3333 becomes
                // 33.33.
                final OperationProgressHandler progressHandler = new OperationProgressHandler() {
                    @Override
                    protected Operation<OperationProgress> getOperation() {
                        return op;
                    }

                    @Override
                    protected void setProgress(float progress) {
                        try {
                            returnJson.put(DOWNLOAD_PERCENT, Math.round(progress * 100.0 * 100.0) / 100.0);
                            returnJson.put(DOWNLOAD_STATE, _pinManager.getProgressState(filteredCollection).ordinal());
                            PluginResult result = new PluginResult(PluginResult.Status.OK, returnJson);
                            result.setKeepCallback(true);
                            callbackContext.sendPluginResult(result);
                        } catch (JSONException e1) {
                            callbackContext.error(UNKNOWN_ERROR);
                            DpsLog.wtf(DpsLogCategory.PLUGIN_CONTEXT, "Error creating a return json object for saveEntity() progress callback");
                        }
                    }

                    @Override
                    protected void postRunnable(Runnable updateProgressRunnable) {
                        _executor.execute(updateProgressRunnable);
                    }
                };

                // Reacts to operation state changes. It unsubscribes itself once the operation is
                // done, so the terminal state is not handled by this handler again. States other
                // than the four listed send nothing.
                final Signal.Handler<Operation<OperationProgress>> operationStateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
                    @Override
                    public void onDispatch(Operation<OperationProgress> operation) {
                        if (op.isDone()) {
                            op.getStateChangeSignal().remove(this);
                        }
                        OperationState currentState = op.getState();
                        DpsLog.v(DpsLogCategory.PLUGIN_CONTEXT, "Pin Operation state changed to %s", currentState);

                        switch (currentState) {
                            case PAUSED:
                                try {
                                    returnJson.put(DOWNLOAD_STATE, _pinManager.getProgressState(filteredCollection).ordinal());
                                    PluginResult result = new PluginResult(PluginResult.Status.OK, returnJson);
                                    result.setKeepCallback(true);
                                    callbackContext.sendPluginResult(result);
                                } catch (JSONException e) {
                                    callbackContext.error(UNKNOWN_ERROR);
                                    DpsLog.wtf(DpsLogCategory.PLUGIN_CONTEXT, "Error creating a return json object for saveEntity() success callback");
                                }
                                break;
                            case FAILED:
                                if (op.getThrowable() instanceof DistributionException) {
                                    // A DistributionException cause is reported as a network error
                                    // (20). Any other failure is reported as 80
                                    // (ENTITY_SAVE_FAILURE).
                                    callbackContext.error(NETWORK_ERROR);
                                } else {
                                    callbackContext.error(ENTITY_SAVE_FAILURE);
                                }
                                break;
                            case COMPLETED:
                                try {
                                    // Percent is forced to 100 in the final result, whatever the
                                    // last progress update said.
                                    returnJson.put(DOWNLOAD_PERCENT, 100);
                                    returnJson.put(DOWNLOAD_STATE, _pinManager.getProgressState(filteredCollection).ordinal());
                                    callbackContext.success(returnJson);
                                } catch (JSONException e) {
                                    callbackContext.error(UNKNOWN_ERROR);
                                    DpsLog.wtf(DpsLogCategory.PLUGIN_CONTEXT, "Error creating a return json object for saveEntity() success callback");
                                }
                                break;
                            case CANCELLED:
                                callbackContext.error(ENTITY_SAVE_CANCELLED);
                                break;
                        }
                    }
                };

                // The 0% message goes out before any handler is subscribed, so the web side sees
                // an initial status first.
                returnJson.put(DOWNLOAD_PERCENT, 0);
                returnJson.put(DOWNLOAD_STATE, _pinManager.getProgressState(filteredCollection).ordinal());
                PluginResult result = new PluginResult(PluginResult.Status.OK, returnJson);
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
                op.getStateChangeSignal().add(operationStateChangeHandler);
                // After subscribing, one manual dispatch reports a state the operation reached
                // before the handler was added, such as already paused or finished.
                operationStateChangeHandler.onDispatch(op);
                op.getProgressSignal().add(progressHandler);
                progressHandler.setNeedsProgressUpdate();
                try {
                    // Waiting keeps this executor task alive until the pin ends. Exceptions are
                    // ignored because the state handler reports FAILED and CANCELLED itself.
                    op.waitForCompletion();
                } catch (Exception e) {
                    // do nothing, we already handled possible completion states
                }
            }
        }
    }

    /**
     * Unpins every version of the collection and waits for that to finish. On COMPLETED it replies
     * with the latest entity's JSON; any other final state gets UNKNOWN_ERROR.
     */
    private void archiveEntity(String entityName, String entityType, CallbackContext callbackContext) throws JSONException {
        UnversionedReference<FilteredCollection> unversionedReference = getCollectionReference(entityName, entityType, callbackContext);
        if (unversionedReference == null) {
            callbackContext.error(UNKNOWN_ERROR);
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Missing unversionedReference");
        } else {
            // Unpinning starts from the reference's current version, while the success reply
            // describes its latest version.
            Operation op = _pinManager.unpinAllCollectionVersions(unversionedReference.getCurrent(), false);
            try {
                op.waitForCompletion();
            } catch (Exception e) {
                // If the unpinning failed, we already receive the failure state in the following code.
            }
            OperationState currentState = op.getState();

            DpsLog.v(DpsLogCategory.PLUGIN_CONTEXT, "Unpin operation state %s", currentState);
            switch (currentState) {
                case COMPLETED:
                    try {
                        JSONObject rawEntityJson = entityToJSON(unversionedReference.getLatest());
                        callbackContext.success(rawEntityJson);
                    } catch (JSONException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                        DpsLog.wtf(DpsLogCategory.PLUGIN_CONTEXT, "Error creating a return json object for unsaveEntity() success callback");
                    }
                    break;
                default:
                    callbackContext.error(UNKNOWN_ERROR);
                    break;
            }
        }
    }

    private void getSavedEntities(CallbackContext callbackContext) {
        // A null set from PinManager is answered with an empty array rather than an error.
        Set<FilteredCollection> filteredCollections = _pinManager.getCollectionsThatCanBeUnpinned();
        JSONArray returnJsonArray = new JSONArray();
        try {
            if (filteredCollections != null) {
                for (FilteredCollection collection : filteredCollections) {
                    returnJsonArray.put(entityToJSON(collection));
                }
            }
            callbackContext.success(returnJsonArray);
        } catch (JSONException e) {
            callbackContext.error(UNKNOWN_ERROR);
        }
    }

    /**
     * For each collection, a cached entitlement gives true or false. With no cached entitlement
     * and a non-null set, the collection's product ids are added to that set and the collection is
     * left out of the result. With a null set, the collection becomes false. Example: A is cached
     * as entitled, and B has no cache with products p1 and p2. The first pass returns {A: true}
     * and the set becomes {p1, p2}.
     */
    private Map<String, Boolean> checkForExistingEntitlements(Map<String, List<String>> collectionToProductIds, Set<String> retrieveEntitlement) {
        HashMap<String, Boolean> results = new HashMap<>();
        for (Map.Entry<String, List<String>> entity : collectionToProductIds.entrySet()) {
            String collectionName = entity.getKey();
            List<String> productIds = entity.getValue();
            Entitlement entitlement = _entitlementService.getExistingEntitlement(productIds);
            if (entitlement != null && entitlement.isEntitlement()) {
                results.put(collectionName, true);
            } else if (entitlement != null && !entitlement.isEntitlement()) {
                results.put(collectionName, false);
            } else {
                if (retrieveEntitlement != null) {
                    for (String productId : productIds) {
                        retrieveEntitlement.add(productId);
                    }
                } else {
                    results.put(collectionName, false);
                }
            }
        }
        return results;
    }

    /**
     * The database key has the form "FilteredCollection::::" + versioned href + "::::" + hash.
     * Passing "NO_HASH" as the hash forms a different key than an actual hash.
     */
    private FilteredCollection getFilteredCollection(String id, String version, String visibilityHash) {
        String href = _entityFactory.generateVersionedHref(id, version);
        String uniqueId = "FilteredCollection::::" + href + "::::" + visibilityHash;
        return _databaseUtils.getFilteredCollection(uniqueId);
    }

    /**
     * Resolves an entity by type and name, blocking on update checks and refreshes. It returns
     * null when the entity is still a shell (or, for banners, not functional) afterwards, when the
     * type is unsupported, or when a wait is interrupted or fails.
     */
    private ContentElement<?> getEntity(final EntityType entityType, final String entityName, final boolean checkForUpdate) {
        try {
            String id = _entityFactory.generateEntityId(entityType, entityName);
            if (entityType == EntityType.ARTICLE) {
                // The latest stored article is preferred. Otherwise the factory's get-or-create
                // supplies one, which may be a shell that the refresh below fills in.
                Article article = _databaseUtils.getLatestArticleByName(entityName, false);
                ContentElement result = article;
                if (result == null) {
                    article = _entityFactory.getOrCreateArticle(entityName);
                    result = article;
                }

                // When an update check is asked for, the reference is checked, its latest version
                // becomes the candidate, and update(false) is called on the reference.
                if (checkForUpdate) {
                    UnversionedReference<Article> articleReference = _entityFactory.getOrCreateUnversionedReference(id, article);
                    articleReference.checkForUpdate().waitForCompletion();
                    article = articleReference.getLatest();
                    result = article;
                    articleReference.update(false);
                }
                if (article.isShell()) {
                    article.refresh().waitForCompletion();
                }
                return article.isShell() ? null : result;
            } else if (entityType == EntityType.VIEW) {
                UnversionedReference<FilteredCollection> reference = getUnversionedReferenceForCollection(entityName, id);
                if (reference == null) {
                    DpsLog.wtf(DpsLogCategory.PLUGIN_CONTEXT, "Missing unversionedReference");
                    return null;
                } else {
                    // A collection is checked for updates when asked, and also whenever its latest
                    // version is only a shell. Otherwise there would be nothing to return.
                    if (checkForUpdate || reference.getLatest().isShell()) {
                        reference.checkForUpdate().waitForCompletion();
                        reference.update(false);
                    }
                    return reference.getLatest().isShell() ? null : reference.getLatest();
                }
            } else if (entityType == EntityType.BANNER) {
                Banner banner = _databaseUtils.getLatestBannerByName(entityName);
                if (banner == null) {
                    banner = _entityFactory.getOrCreateBanner(entityName);
                }
                if (checkForUpdate) {
                    UnversionedReference<Banner> reference = _entityFactory.getOrCreateUnversionedReference(id, banner);
                    reference.checkForUpdate().waitForCompletion();
                    banner = reference.getLatest();
                    reference.update(false);
                }

                // Banners are judged by isFunctional() rather than isShell(). A non-functional
                // banner gets one refresh before that test is repeated.
                if (!banner.isFunctional()) {
                    banner.refresh().waitForCompletion();
                }

                return banner.isFunctional() ? banner : null;
            } else if (entityType == EntityType.DYNAMIC_BANNER) {
                DynamicBanner banner = _databaseUtils.getLatestDynamicBannerByName(entityName);
                if (banner == null) {
                    banner = _entityFactory.getOrCreateDynamicBanner(entityName);
                }
                if (checkForUpdate) {
                    UnversionedReference<DynamicBanner> reference = _entityFactory.getOrCreateUnversionedReference(id, banner);
                    reference.checkForUpdate().waitForCompletion();
                    banner = reference.getLatest();
                    reference.update(false);
                }

                if (banner.isShell()) {
                    // As with the other types, the refresh is waited on before the shell check.
                    banner.refresh().waitForCompletion();
                }
                return banner.isShell() ? null : banner;
            }
            // Reached only for entity types without a branch above. The method then returns null.
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Failed to get Entity: %s of Entity type: %s", entityName, entityType);
        } catch (InterruptedException e) {
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e);
        } catch (OperationException e) {
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e);
        }

        return null;
    }

    /**
     * With no stored collection by that name, the reference is seeded with a get-or-create
     * filtered collection. Otherwise the factory is given null as the initial value.
     */
    private UnversionedReference<FilteredCollection> getUnversionedReferenceForCollection(String entityName, String id) {
        Collection latestCollectionReference = _databaseUtils.getLatestCollectionByName(entityName);
        UnversionedReference<FilteredCollection> reference;
        if (latestCollectionReference == null) {
            FilteredCollection filteredCollection = _entityFactory.getOrCreateFilteredCollection(entityName);
            reference = _entityFactory.getOrCreateUnversionedReference(id, filteredCollection);
        } else {
            reference = _entityFactory.getOrCreateUnversionedReference(id, null);
        }
        return reference;
    }

    /**
     * Looks up an entity id in articles, then collections, then dynamic banners. Each query takes
     * the newest row by published date. A collection match is resolved again by name through the
     * VIEW path, which may block on an update check. Plain banners are not searched. An
     * SQLException is logged and gives null.
     */
    private ContentElement<?> getEntity(final String id) {
        try {
            Article article = Article.getDao().queryBuilder().orderBy("published", false).where().eq("entityId", id).queryForFirst();
            if (article != null) {
                return article;
            }
            Collection collection = Collection.getDao().queryBuilder().orderBy("published", false).where().eq("entityId", id).queryForFirst();
            if (collection != null) {
                return this.getEntity(EntityType.VIEW, collection.getName(), false);
            }
            DynamicBanner banner = DynamicBanner.getDao().queryBuilder().orderBy("published", false).where().eq("entityId", id).queryForFirst();
            if (banner != null) {
                return banner;
            }
        }
        catch (SQLException e) {
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e, "Failed to get Entity: %s", id);
        }
        return null;
    }

    /**
     * Returns null when there is no href of this kind, and on any of the caught failures. Two
     * delivery URLs are built: one sized to width × height scaled by the device image percent, and
     * the default one as a fallback. The Glide future is waited on, so callers must stay off the
     * main thread.
     */
    private File getImage(DynamicSizedImageHref dynamicImageHref, ContentElement<?> element, int width, int height) {
        File imageFile;
        if (dynamicImageHref == null) {
            imageFile = null;
        } else {
            try {
                String downsampledImageUrl = this._settingsService.createDeliveryUrl(element.getSelfHref(), dynamicImageHref.getHrefForSize(width, height, this._deviceUtils.getImageSizePercent()));
                String originalImageUrl = this._settingsService.createDeliveryUrl(element.getSelfHref(), dynamicImageHref.getDefaultHref());
                FutureTarget<File> future = Glide.with(MainApplication.getAppContext()).load(new DpsGlideUrl(element, null, downsampledImageUrl, originalImageUrl)).downloadOnly(width, height);
                imageFile = future.get();
            }
            catch (ExecutionException e) {
                imageFile = null;
            }
            catch (InterruptedException e) {
                imageFile = null;
            }
            catch (IOException e) {
                imageFile = null;
            }
        }
        return imageFile;
    }

    /**
     * A null entity maps to null. Every entity gets "id", and the four known types add "type" and
     * "metadata". Articles and dynamic banners also get "rootPath" as a file URI. Any other type
     * gets only "id".
     */
    private JSONObject entityToJSON(ContentElement<?> entity) throws JSONException {
        JSONObject tmpResult;
        if (entity == null) {
            tmpResult = null;
        } else {
            tmpResult = new JSONObject();
            tmpResult.put("id", entity.getEntityId());

            if (entity instanceof Article) {
                tmpResult.put("type", "article");
                tmpResult.put("metadata", this.getArticleMetadata((Article)entity));
                tmpResult.put("rootPath", Uri.fromFile(((Article)entity).getRoot()).toString());
            }
            else if (entity instanceof Collection) {
                tmpResult.put("type", "collection");
                tmpResult.put("metadata", this.getCollectionMetadata((Collection)entity));
            }
            else if (entity instanceof Banner) {
                tmpResult.put("type", "banner");
                tmpResult.put("metadata", this.getBannerMetadata((Banner)entity));
            }
            else if (entity instanceof DynamicBanner) {
                tmpResult.put("type", "dynamicBanner");
                tmpResult.put("metadata", this.getDynamicBannerMetadata((DynamicBanner)entity));
                tmpResult.put("rootPath", Uri.fromFile(((DynamicBanner)entity).getRoot()).toString());
            }
        }
        return tmpResult;
    }

    /**
     * hasNextPage is true when the leading chunk has a next page. "entities" holds the leading
     * chunk's elements, each converted to entity JSON through parse.
     */
    private JSONObject collectionChunksToJSON(IChunkList chunks) throws JSONException {
        JSONObject tmpResult;
        if (chunks == null) {
            tmpResult = null;
        } else {
            tmpResult = new JSONObject();
            tmpResult.put("hasNextPage", chunks.getLeadingChunk().getNextPage() != null);
            LinkedList<CollectionElement> elements = chunks.getLeadingChunk().getElements();
            tmpResult.put("entities", this.parse(elements));
        }
        return tmpResult;
    }

    private JSONObject getCollectionMetadata(Collection collection) throws JSONException {
        JSONObject tmpResult;
        if (collection == null) {
            tmpResult = null;
        } else {
            tmpResult = new JSONObject();
            this.addContentElementMetadata(tmpResult, collection);
            tmpResult.put("isIssue", collection.isIssue());
            tmpResult.put("allowDownload", collection.isPinnable());
            tmpResult.put("openTo", this.parse(collection.getOpenTo()));
            tmpResult.put("readingPosition", this.parse(collection.getReadingPosition()));
            tmpResult.put("lateralNavigation", collection.isHorizontalNavigationEnabled());
            tmpResult.put("productIds", this.parse(collection.getProductIds()));
            if (collection instanceof FilteredCollection) {
                // Only filtered collections carry visibilityHash. It is an empty string when there
                // is no filtered data. Callers can pass it back as the hash argument of
                // getChildren.
                tmpResult.put("visibilityHash", ((FilteredCollection)collection).getFilteredCollectionData() == null ? "" : ((FilteredCollection)collection).getFilteredCollectionData().getVisibilityHash());
            }
        }
        return tmpResult;
    }

    private JSONObject getArticleMetadata(Article article) throws JSONException {
        JSONObject tmpResult;
        if (article == null) {
            tmpResult = null;
        } else {
            tmpResult = new JSONObject();
            // Articles carry the shared dynamic-content fields plus article text and the
            // browse-page flag.
            this.addDynamicContentMetadata(tmpResult, article);
            tmpResult.put("articleText", this.parse(article.getArticleText()));
            tmpResult.put("hideFromBrowsePage", article.hideFromBrowsePage());
        }
        return tmpResult;
    }

    private JSONObject getBannerMetadata(Banner banner) throws JSONException {
        JSONObject tmpResult;
        if (banner == null) {
            tmpResult = null;
        } else {
            tmpResult = new JSONObject();
            this.addContentElementMetadata(tmpResult, banner);
            tmpResult.put("tapAction", this.parse(banner.getTapAction()));
        }
        return tmpResult;
    }

    /**
     * Dynamic banners add nothing beyond the shared dynamic-content fields.
     */
    private JSONObject getDynamicBannerMetadata(DynamicBanner dynamicBanner) throws JSONException {
        JSONObject tmpResult;
        if (dynamicBanner == null) {
            tmpResult = null;
        } else {
            tmpResult = new JSONObject();
            this.addDynamicContentMetadata(tmpResult, dynamicBanner);
        }
        return tmpResult;
    }

    /**
     * Author and advertising fields are written on top of the base content-element metadata.
     */
    private void addDynamicContentMetadata(JSONObject tmpResult, DynamicContent content) throws JSONException {
        this.addContentElementMetadata(tmpResult, content);
        tmpResult.put("author", this.parse(content.getAuthor()));
        tmpResult.put("authorUrl", this.parse(content.getAuthorUrl()));
        tmpResult.put("accessState", this.parse(content.getAccessState()));
        tmpResult.put("isAd", content.isAd());
        tmpResult.put("adType", this.parse(content.getAdType()));
        tmpResult.put("adCategory", this.parse(content.getAdCategory()));
        tmpResult.put("advertiser", this.parse(content.getAdvertiser()));
    }

    /**
     * Every value goes through parse, so a null field is written as JSON null and the key stays
     * present. This differs from entityToJSON, where a null leaves the key out.
     */
    private void addContentElementMetadata(JSONObject tmpResult, ContentElement<?> element) throws JSONException {
        tmpResult.put("department", this.parse(element.getDepartment()));
        tmpResult.put("importance", this.parse(element.getImportance()));
        tmpResult.put("keywords", this.parse(element.getKeywords()));
        tmpResult.put("title", this.parse(element.getTitle()));
        tmpResult.put("shortTitle", this.parse(element.getShortTitle()));
        tmpResult.put("shortAbstract", this.parse(element.getShortAbstract()));
        tmpResult.put("availabilityDate", this.dateToJson(element.getAvailabilityDate()));
        tmpResult.put("socialShareUrl", this.parse(element.getSocialSharingUrl()));
        tmpResult.put("category", this.parse(element.getCategory()));
        tmpResult.put("abstract", this.parse(element.getAbstract()));
        tmpResult.put("published", this.dateToJson(element.getPublished()));
        tmpResult.put("modified", this.dateToJson(element.getModified()));
        tmpResult.put("created", this.dateToJson(element.getCreated()));
        tmpResult.put("version", this.parse(element.getVersion()));
        tmpResult.put("entityName", this.parse(element.getName()));
        tmpResult.put("url", this.parse(element.getUrl()));
    }

    private Object dateToJson(Date published) throws JSONException {
        // A Date passes through parse unchanged. org.json then writes it as its toString() text.
        return this.parse(published);
    }

    /**
     * One {entityName, isEntitled} object per map entry. The source is a HashMap, so the array
     * order is not tied to the request order.
     */
    private JSONArray entitlementInfoMapToJson(Map<String, Boolean> entityToEntitlement) throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, Boolean> entity : entityToEntitlement.entrySet()) {
            JSONObject tmp = new JSONObject();
            tmp.put("entityName", entity.getKey());
            tmp.put("isEntitled", entity.getValue().booleanValue());
            array.put(tmp);
        }
        return array;
    }

    /**
     * Converts values recursively. null becomes JSONObject.NULL and enums become their toString().
     * Lists become JSONArrays of converted items, and a CollectionElement becomes its content
     * element's entity JSON. Anything else is stored as it is.
     */
    private Object parse(Object object) throws JSONException {
        Object result;
        if (object == null) {
            result = JSONObject.NULL;
        } else if (object instanceof Enum<?>) {
            result = object.toString();
        } else if (object instanceof List) {
            result = new JSONArray();
            for (Object obj : (List<?>)object) {
                ((JSONArray)result).put(this.parse(obj));
            }
        } else if (object instanceof CollectionElement) {
            result = this.entityToJSON(((CollectionElement)object).getContentElement());
        } else {
            result = object;
        }
        return result;
    }

}
