package com.bosch.kitchenexperience.droid.entitlement;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.NetworkInfo;

import com.bosch.kitchenexperience.droid.ViewerExceptionCode;
import com.bosch.kitchenexperience.droid.analytics.AnalyticsTracker;
import com.bosch.kitchenexperience.droid.auth.AuthenticationProvider;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.enums.AccessState;
import com.bosch.kitchenexperience.droid.model.factory.EntityFactory;
import com.bosch.kitchenexperience.droid.persistence.PersistenceManager;
import com.bosch.kitchenexperience.droid.purchasing.Product;
import com.bosch.kitchenexperience.droid.purchasing.PurchasingService;
import com.bosch.kitchenexperience.droid.purchasing.Receipt;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.HttpUtils;
import com.bosch.kitchenexperience.droid.utils.NameValuePair;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.bosch.kitchenexperience.droid.utils.SharedPreferencesFactory;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import static com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory.DATABASE;
import static com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory.ENTITLEMENT;
import static com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory.METERING;
import static com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory.OFFERS;

/**
 * Singleton that owns device registration, project info, integrator authentication, entitlements,
 * offers and article metering for one project. Nearly all state lives in the "EntitlementPrefs2"
 * preferences, so it survives restarts; the in-memory fields are caches that are rebuilt lazily
 * from those preferences or from the database.
 */
@Singleton
public class EntitlementService implements AuthenticationProvider {
    /**
     * Holds all current state. setProjectId wipes this file when the project changes.
     */
    private static final String PREFERENCES2 = "EntitlementPrefs2";
    /**
     * Older preferences file. registerDevice reads its ticket only when no current device ticket
     * exists, and clears the whole file once a migration registration succeeds.
     */
    private static final String PREFERENCES = "EntitlementPrefs";
    private static final String ENTITLEMENT_TICKET_KEY = "entitlementTicket";
    private static final String DEVICES_URL = "/devices";
    private static final String APPLICATIONS_URL = "/applications";

    /**
     * Static, so it is filled by the static injection adapter rather than per instance.
     * clearAllEntitlements depends on it having been injected.
     */
    @Inject static PersistenceManager _persistenceManager;

    // Response headers
    public static String TICKET_HEADER = "x-es-ticket";
    public static String SIGNATURE_HEADER = "x-es-signature";
    public static String SIGNING_KEY_ID_HEADER = "x-es-signing-key-id";

    @Inject BackgroundExecutor _backgroundExecutor;
    @Inject EntityFactory _entityFactory;
    @Inject DeviceUtils _deviceUtils;
    @Inject HttpUtils _httpUtils;
    @Inject EntitlementParser _entitlementParser;
    @Inject DirectEntitlementService _directEntitlementService;
    @Inject PurchasingService _purchasingService;
    @Inject AnalyticsTracker _analyticsTracker;

    private final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    private final Lock _readLock = _lock.readLock();
    private final Lock _writeLock = _lock.writeLock();
    private final SignalFactory.SignalImpl<PropertyChange<AuthenticationProvider>> _authenticationChangedSignal;
    /**
     * Every path that may call registerDevice synchronizes on this object, so concurrent callers
     * never register twice or read a half-written device id and ticket pair.
     */
    private final Object _registerDeviceLock = new Object(); // For serializing calls to registerDevice()

    private final NetworkUtils _networkUtils;
    private final SettingsService _settingsService;

    /** Tracks if the app is authenticated or not, for determining if an auth-changed signal needs to be sent */
    private boolean _isAuthenticated = false;

    /**
     * Keyed by product id. It holds both real entitlements and in-memory non-entitlement markers.
     * It is filled from the database on first access through getEntitlements, so read it through
     * that method rather than directly.
     */
    private final Map<String,Entitlement> _entitlements = new ConcurrentHashMap<String,Entitlement>();
    private Set<String> _previewedArticles = null;
    private Set<String> _queuedArticles = null;
    /**
     * Keyed by the exact set of product ids of a content element. Two elements share cached offers
     * only when their id sets are equal.
     */
    private final Map<ImmutableSet<String>,List<Offer>> _offers = new ConcurrentHashMap<ImmutableSet<String>,List<Offer>>();
    private final SignalFactory.SignalImpl<Boolean> _previewsDepletedSignal;
    private final SignalFactory.SignalImpl<Set<String>> _offersChangedSignal;
    private final SignalFactory.SignalImpl<List<String>> _entitlementsChangedSignal;
    /**
     * Doubles as the monitor for the one-time database load in getEntitlements.
     */
    private final AtomicBoolean _haveLoadedEntitlements = new AtomicBoolean(false);
    private ProjectAccessTicket _projectAccessTicket;

    private SharedPreferences _sharedPreferences = null;

    private SharedPreferences _classicPreferences = null;


    /**
     * Only the four constructor arguments are available here. Field-injected members such as
     * _backgroundExecutor and _analyticsTracker are still null until the adapter's injectMembers
     * runs, so nothing called from the constructor may use them.
     */
    @Inject
    public EntitlementService(SignalFactory signalFactory, SharedPreferencesFactory sharedPreferencesFactory,
            NetworkUtils networkUtils, SettingsService settingsService) {
        _networkUtils = networkUtils;
        _settingsService = settingsService;
        _authenticationChangedSignal = signalFactory.createSignal();
        _previewsDepletedSignal = signalFactory.createSignal();
        _offersChangedSignal = signalFactory.createSignal();
        _entitlementsChangedSignal = signalFactory.createSignal();

        _sharedPreferences = sharedPreferencesFactory.getSharedPreferences(PREFERENCES2, 0);
        _classicPreferences = sharedPreferencesFactory.getSharedPreferences(PREFERENCES, 0);

        // The handler field is declared below the constructor, but instance field initializers run
        // before the constructor body, so it is already set when it is added here.
        _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);

        // Store the configured project id if none has been stored yet.
        if (getProjectId() == null) {
            setProjectId(_settingsService.getProjectId());
        }

        // Seeds the last-known auth state, so that triggerAuthenticatedSignalIfChanged only fires
        // on real transitions.
        _isAuthenticated = isAuthenticated();
    }

    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> data) {
            NetworkInfo oldNetworkInfo = (NetworkInfo) data.getOldValue();
            NetworkInfo newNetworkInfo = (NetworkInfo) data.getNewValue();

            // If there are queued articles and the network was previously offline but now is online, register articles.
            if ( !getQueuedArticles().isEmpty() &&
                 (oldNetworkInfo == null || !oldNetworkInfo.isConnected()) &&
                 (newNetworkInfo != null && newNetworkInfo.isConnected()) ) {
                _backgroundExecutor.execute(new Runnable() {
                    @Override public void run() {
                        try {
                            registerQueuedArticles();
                        } catch (IOException e) {
                            DpsLog.w(ENTITLEMENT, e, "Register article views failed");
                        }
                    }
                });
            }
        }
    };

    /**
     * Checks the last project ID used against the current provided project ID. If they differ,
     * the app's state is reset and the current project ID is used.
     * This should be called when the program starts.
     */
    public void setProjectId(String projectId) {
        // Objects.equal treats two nulls as equal, so passing null when nothing is stored does
        // nothing.
        if (!Objects.equal(getProjectId(), projectId)) {

            if (getProjectId() != null) { // This is not the first time the app was started.

                // Clear the old preferences and memory.
                _sharedPreferences.edit().clear().apply();
                _previewedArticles = null;
                _queuedArticles = null;
                _projectAccessTicket = null;

                clearAllEntitlements();
                _offers.clear();

                _isAuthenticated = isAuthenticated();
            }

            Editor edit = _sharedPreferences.edit();
            edit.putString("projectId", projectId);
            edit.apply();
        }
    }

    /**
     * Gets the entitlement ticket, updating if necessary by registering the device. Only throws if fails to
     * register the device.
     *
     * @throws java.io.IOException
     */
    public String getDeviceTicket() throws IOException {
        // A queued re-registration or a changed analytics client id forces a new registration even
        // when a ticket already exists.
        synchronized (_registerDeviceLock) {
            if (isReregisterNeeded() || _getDeviceTicket() == null) {
                registerDevice();
            }
            // Flushes a logout that failed earlier. logout takes the same lock again, which Java
            // monitors allow because they are reentrant.
            if (isLogoutQueued()) {
                logout();
            }
            return _getDeviceTicket();
        }
    }

    /**
     * Gets the entitlements for the project. No network requests.
     */
    public Map<String,Entitlement> getEntitlements() {

        // getAndSet guarantees the database is read only once. If the read throws SQLException,
        // the flag stays true and the load is not retried.
        synchronized (_haveLoadedEntitlements) {
            if (!_haveLoadedEntitlements.getAndSet(true)) {
                try {
                    Dao<Entitlement,String> entitlementDao = (Dao<Entitlement,String>) Entitlement.getDao();
                    for (Entitlement entitlement: entitlementDao) {
                        _entitlements.put(entitlement.getProductId(), entitlement);
                    }
                } catch (SQLException ex) {
                    DpsLog.e(DATABASE, ex, "There was a problem accessing the Database");
                }
            }
        }

        return _entitlements;
    }

    /**
     * Get a valid entitlement for a product. Optionally include expired entitlements.
     * Prioritizes entitlements over non-entitlements.
     */
    public Entitlement getExistingEntitlement(List<String> productIds, boolean includeExpired) {
        // Returns null for a null or empty list. The first pass prefers a usable entitlement. The
        // second pass falls back to a non-entitlement marker for any of the ids. Iteration follows
        // the list order, with duplicates removed.
        Entitlement foundEntitlement;

        if (productIds == null || productIds.isEmpty()) {
            return null;
        }

        ImmutableSet<String> productIdSet = ImmutableSet.copyOf(productIds);

        // Try to get a valid entitlement
        for (String productId: productIdSet) {
            foundEntitlement = getEntitlements().get(productId);
            if (foundEntitlement != null && (includeExpired || !foundEntitlement.isExpired())) {
                return foundEntitlement;
            }
        }

        // Try to get a non-entitlement
        for (String productId: productIdSet) {
            foundEntitlement = getEntitlements().get(productId);

            if (foundEntitlement != null && !foundEntitlement.isEntitlement()) {
                return foundEntitlement;
            }
        }

        // No entitlement was found.
        return null;
    }

    /**
     * Get a valid entitlement for a product. Automatically includes expired entitlements if offline.
     * Prioritizes entitlements over non-entitlements.
     */
    public Entitlement getExistingEntitlement(List<String> productIds) {
        // When offline, expired entitlements still count, so content already bought keeps opening
        // without a network connection.
        return getExistingEntitlement(productIds, !_networkUtils.isOnline());
    }

    /**
     * Updates the list of entitlements by making a request with a list of productIds.
     * The entitlements are stored for later use. A signal is dispatched with the productIds of the
     * changed entitlements.
     *
     * @param productIds List of product Ids (panes or articles) representing the entitlements to refresh.
     * @throws IOException If there is an error making the network request, or parsing the response.
     */
    public void refreshEntitlements(List<String> productIds) throws IOException {
        // Every requested id ends up with a map entry. Ids the server returned get a persisted
        // entitlement. Ids it left out lose any real entitlement and get an in-memory
        // non-entitlement marker, which is never persisted. Example: request [a,b,c], server
        // returns [a]. Then a is stored, and b and c become markers. Only ids whose state actually
        // changed are signalled.
        if (productIds == null || productIds.isEmpty()) {
            return; // Don't waste a request
        }

        FormBody.Builder formRequestBuilder = new FormBody.Builder();
        for (String productId : productIds) {
            formRequestBuilder.add("productId", productId);
        }

        Request requestPOST = _httpUtils.createRequestBuilder()
                .url(_settingsService.getEntitlementEndpoint() + DEVICES_URL + "/" + getDeviceId() + APPLICATIONS_URL + "/" + getProjectId() + "/entitlements")
                .post(formRequestBuilder.build())
                .addHeader("Authorization", "Bearer " + getDeviceTicket())
                .build();
        Response resp = _httpUtils.getHttpClient().newCall(requestPOST).execute();
        ResponseBody body = resp.body();

        try {
            if (resp.isSuccessful()) {
                // The body is read as a string because the parser receives the signature and
                // key-id headers along with it.
                EntitlementDetailsResponse edr = _entitlementParser.parseEntitlementDetailsResponse(body.string(), resp.header(SIGNATURE_HEADER), resp.header(SIGNING_KEY_ID_HEADER));
                // Device ticket and integrator state are updated before any entitlement is
                // written.
                updateFromEntitlementResponse(edr);

                List<String> changedProductIds = new ArrayList<String>();
                Entitlement entitlement;

                for (EntitlementDescriptor entDesc : edr.entitlements) {
                    entitlement = _entityFactory.createEntitlement(entDesc);
                    getEntitlements().put(entDesc.productId, entitlement);
                    entitlement.persist();
                    changedProductIds.add(entDesc.productId);
                }

                // Unpersist the products for which entitlements were expected, but not received
                List<String> unadvertisedProductIds = new ArrayList<String>(productIds);
                unadvertisedProductIds.removeAll(changedProductIds);
                for (String productId: unadvertisedProductIds) {
                    entitlement = getEntitlements().get(productId);
                    if(entitlement != null && entitlement.isEntitlement()) {
                        entitlement.unpersist();
                        getEntitlements().remove(productId);
                        changedProductIds.add(productId);
                    }
                    // This runs even when nothing was removed. A missing id therefore becomes a
                    // marker, and later prefetches skip it until clearNonEntitlements runs.
                    getEntitlements().put(productId, _entityFactory.createNonEntitlement());
                }

                if (!changedProductIds.isEmpty()) {
                    _entitlementsChangedSignal.dispatch(changedProductIds);
                }
            } else {
                throw new IOException(body.string());
            }
        } finally {
            if (body != null) {
                body.close();
            }
        }
    }

    /**
     * Updates the list of entitlements by making a request with a list of productIds.
     * Filters the existing entitlements and refreshes the list of entitlements
     * for the filtered product IDs.
     * @param productIds List of product Ids (panes or articles) representing the entitlements to refresh.
     */
    public void prefetchEntitlements(List<String> productIds) throws IOException {
        if (productIds == null || productIds.isEmpty()) {
            return; // Don't waste a request
        }

        // Filter out productIds for which we don't need to refresh entitlements
        HashSet<String> productIdsToFetch = new HashSet<String>(productIds);
        Entitlement entitlement;
        Iterator<String> it = productIdsToFetch.iterator();

        while (it.hasNext()) {
            String productId = it.next();
            entitlement = getEntitlements().get(productId);
            if (entitlement != null && (!entitlement.isEntitlement() || !entitlement.isExpired())) {
                // If we already have non-expired entitlement or a non-entitlement,
                // we don't need to refresh it.
                it.remove();
            }
        }
        refreshEntitlements(new ArrayList<String>(productIdsToFetch));
    }

    /**
     * Clears the non-entitlements held in memory.
     */
    public void clearNonEntitlements () {
        // Removes through the iterator, which ConcurrentHashMap allows during iteration. Markers
        // exist only in memory, so there is nothing to unpersist.
        for (Iterator<Map.Entry<String, Entitlement>> it = getEntitlements().entrySet().iterator(); it.hasNext();) {
            Entitlement entitlement = it.next().getValue();
            if(! entitlement.isEntitlement()) {
                it.remove();
            }
        }
    }

    /**
     * Signal that will be triggered when the entitlements change, by an authentication event,
     * a purchase, or a restore.
     */
    public Signal<List<String>> getEntitlementsChangedSignal() {
        return _entitlementsChangedSignal;
    }

    /**
     * Get any auth token added for the integrator.
     */
    public String getAssociatedToken() {
        return _sharedPreferences.getString("associatedToken", null);
    }

    /**
     * Url to open for app specific account creation, or null if none is set
     */
    public String getCreateAccountUrl() {
        return _sharedPreferences.getString("createAccountUrl", null);
    }

    /**
     * Url to open for app specific password reset, or null if none is set
     */
    public String getForgotPasswordUrl() {
        return _sharedPreferences.getString("forgotPasswordUrl", null);
    }

    /**
     * Base url for web authentication, will be null was not recommending an integrator supporting webview
     */
    public String getWebAuthenticationBaseURL() {
        return _sharedPreferences.getString("webAuthenticationBaseUrl", null);
    }

    /**
     * The auth version used by the recommended integrator
     */
    public String getAuthVersion() {
        return _sharedPreferences.getString("authenticationVersion", null);
    }

    /** Whether article metering is enabled */
    public boolean isMeteringEnabled() {
        return _sharedPreferences.getBoolean("meteringEnabled", false);
    }

    /**
     * Registers that the given metered article has been viewed, if it hasn't already been viewed.
     * This will attempt to register with the server immediately, and will retry when the network
     * reconnects. The "previewsDepleted" signal will be sent any time the remaining preview count
     * hits zero, but this could happen even if the server request hasn't completed if the user had
     * one preview left.
     *
     * @param article The article to register as viewed.
     */
    public void registerArticleViewed(Article article) {
        if (isMeteringEnabled() &&
                article.getAccessState() == AccessState.METERED &&
                !article.isEntitled() &&
                getRemainingPreviews() != 0 &&
                !getPreviewedArticles().contains(article.getId()) &&
                !getQueuedArticles().contains(article.getId())) {
            DpsLog.d(METERING, "Registering metered article as viewed %s", article.getId());
            setRemainingPreviews(getRemainingPreviews() - 1);
            addQueuedArticle(article.getId());

            try {
                // Register the viewed article with the server
                registerQueuedArticles();
            } catch (IOException e) {
                // If registering failed it will be retried upon reconnecting to the network
                DpsLog.w(METERING, e, "Register article views failed");
            }
        }
    }

    /**
     * Whether an article can be previewed.
     *
     * @param article The article to check.
     * @return true if the article can be previewed.
     */
    public boolean canPreview(Article article) {
        // An article that was already previewed or queued stays readable even when the remaining
        // count is zero.
        return isMeteringEnabled() &&
                article.getAccessState() == AccessState.METERED &&
                (getPreviewedArticles().contains(article.getId()) ||
                        getQueuedArticles().contains(article.getId()) ||
                        getRemainingPreviews() > 0);
    }

    /// Signal that is triggered when the metered article preview count reaches zero or goes above
    ///   zero after reaching zero.
    public Signal<Boolean> getPreviewsDepletedSignal() {
        return _previewsDepletedSignal;
    }

    /** The period for which articles have been metered */
    public String getMeteringPeriod() {
        return _sharedPreferences.getString("meteringPeriod", null);
    }

    /**
     * Whether the metering information toast should be shown. Once this method has been called to
     * return true it will return false afterward, though the value will reset when the metering
     * period changes.
     *
     * @return true if the metering toast should be shown.
     */
    public boolean shouldShowMeteringToast() {
        // One-shot: the flag is reset only by setNextMeteringPeriodStart when the period start
        // changes.
        if (_shouldShowMeteringToast()) {
            setShouldShowMeteringToast(false);
            return true;
        }

        return false;
    }

    /**
     * Retrieve and update the available offers, or clear out the offers if there are none. This
     * doesn't return the offers, however; they can be accessed with getExistingOffers().
     * If there is no purchasing service, or there are no product IDs for this content then
     * nothing is requested.
     * This dispatches the "offers changed" signal with the product IDs if a refresh occurs and
     * the available offers are different from before.
     *
     * @param element The content element to refresh offers for.
     * @throws EntitlementException
     * @throws java.io.IOException
     */
    public void refreshOffers(ContentElement<?> element) throws IOException, EntitlementException {
        // Makes no request when the element has no product ids. The cache key is the id set, so a
        // later getExistingOffers call for the same set returns this result.
        if (_purchasingService == null) {
            return;
        }

        ImmutableSet<String> productIdSet = ImmutableSet.copyOf(element.getProductIds());
        if (productIdSet.isEmpty()) {
            return;
        }

        DpsLog.d(OFFERS, "Refreshing offers for element %s", element.getId());

        FormBody.Builder formRequestBuilder = new FormBody.Builder();

        for (String productId: productIdSet) {
            formRequestBuilder.add("productId", productId);
        }

        Request request = _httpUtils.createRequestBuilder()
                .url(_settingsService.getEntitlementEndpoint() + DEVICES_URL + "/" + getDeviceId() + APPLICATIONS_URL + "/" + getProjectId() + "/offers/products")
                .post(formRequestBuilder.build())
                .addHeader("Authorization", "Bearer " + getDeviceTicket())
                .build();
        Response resp = _httpUtils.getHttpClient().newCall(request).execute();
        ResponseBody body = resp.body();

        try {
            if (resp.isSuccessful()) {
                OffersResponse or = _entitlementParser.parseOffersResponse(body.byteStream());
                updateFromEntitlementResponse(or);

                if (!or.offers.isEmpty()) {
                    List<String> productIds = new ArrayList<String>();
                    // Collects store product ids first. Then it drops non-free offers with a null
                    // type, because such offers cannot be priced.
                    for (Iterator<Offer> iterator = or.offers.iterator(); iterator.hasNext(); ) {
                        Offer offer = iterator.next();
                        if ("product".equals(offer.type)) {
                            productIds.add(offer.id);
                        }

                        if (offer.isFree || offer.type != null) {
                            continue;
                        }
                        // Drop non-free offers without a type
                        iterator.remove();
                    }

                    // Query the store for product information
                    if (!productIds.isEmpty()) {

                        // A null from the store is treated as an error. An empty list instead
                        // removes every offer whose price stays null.
                        List<Product> products = _purchasingService.getProducts(productIds);

                        if (products == null) {
                            throw new EntitlementException(ViewerExceptionCode.STORE_ERROR, "Null products response");
                        }

                        // Add product information (price) to the offer
                        for (Iterator<Offer> iterator = or.offers.iterator(); iterator.hasNext(); ) {
                            Offer offer = iterator.next();

                            for (Product product : products) {
                                // An offer gets a price only from a store product with the same
                                // id. Any offer still without a price after this loop is removed.
                                // Free offers that were never looked up are removed here too, if
                                // their price is null.
                                if (offer.id.equals(product.id)) {
                                    offer.price = product.price;
                                    break;
                                }
                            }

                            // Skip any offer that didn't set the price (formatted string),
                            // as this offer has no price and is invalid.
                            if (offer.price == null) {
                                iterator.remove();
                            }
                        }
                    }
                }

                List<Offer> existingOffers = _offers.get(productIdSet);
                // The signal fires only when the filtered list differs from the cached one. A
                // first refresh that returns no offers still fires, because the cached value was
                // null.
                if (!or.offers.equals(existingOffers)) {
                    if (!or.offers.isEmpty()) {
                        DpsLog.d(OFFERS, "New offers for %s:", Arrays.toString(productIdSet.toArray()));

                        for (Offer offer : or.offers) {
                            DpsLog.d(OFFERS, "  %s", offer.toString());
                        }
                    } else {
                        DpsLog.d(OFFERS, "No offers for %s", Arrays.toString(productIdSet.toArray()));
                    }

                    _offers.put(productIdSet, or.offers);
                    _offersChangedSignal.dispatch(productIdSet);
                }
            } else {
                throw new IOException(body.string());
            }
        } finally {
            if (body != null) {
                body.close();
            }
        }
    }

    /**
     * Clear all offers, without even checking.
     */
    public void clearOffers() {
        _offers.clear();
    }

    /**
     * Gets the available offers for the given pane or article. If the element's productID list is
     * empty or there is no purchasing service, an empty list is returned; if no offers have been
     * refreshed for the element, null is returned.
     *
     * @param element The pane or article to get the offers for.
     * @return The list of available offers
     */
    public List<Offer> getExistingOffers(ContentElement<?> element) {
        if (_purchasingService == null) {
            return new ArrayList<Offer>();
        }

        ImmutableSet<String> productIdSet = ImmutableSet.copyOf(element.getProductIds());
        // Returns null, not an empty list, when offers were never refreshed for this id set.
        return productIdSet.isEmpty() ? new ArrayList<Offer>() : _offers.get(productIdSet);
    }

    /**
     * Signal that is triggered when the offers for a product are updated with new values, or
     * cleared.
     */
    public Signal<Set<String>> getOffersChangedSignal() {
        return _offersChangedSignal;
    }

    /**
     * Tells the server about a purchase so that it can grant entitlements for the purchased item.
     * If the server says the purchase is invalid then an entitlement exception is thrown.
     *
     * @param receipt Receipt for the purchase.
     * @throws EntitlementException
     * @throws java.io.IOException
     */
    public void addReceipt(Receipt receipt) throws IOException, EntitlementException {
        if (_purchasingService == null) {
            return;
        }

        FormBody.Builder formRequestBuilder = new FormBody.Builder();
        formRequestBuilder.add("productId", receipt.productId);
        formRequestBuilder.add("receipt", receipt.toString());
        Request requestPOST = _httpUtils.createRequestBuilder()
                .url(_settingsService.getEntitlementEndpoint() + DEVICES_URL + "/" + getDeviceId() + APPLICATIONS_URL + "/" + getProjectId() + "/receipts")
                .post(formRequestBuilder.build())
                .addHeader("Authorization", "Bearer " + getDeviceTicket())
                .build();
        Response resp = _httpUtils.getHttpClient().newCall(requestPOST).execute();
        ResponseBody body = resp.body();

        try {
            if (resp.isSuccessful()) {
                // Successful receipt
                EntitlementResponse entitlementResponse = _entitlementParser.parseEntitlementResponse(body.byteStream());
                updateFromEntitlementResponse(entitlementResponse);
            } else {
                // Only a 400 carries a parsed error code. Every other failure status surfaces as
                // IOException with the raw body.
                if (resp.code() == HttpURLConnection.HTTP_BAD_REQUEST) {
                    ErrorResponse errorResponse = _entitlementParser.parseErrorResponse(body.byteStream());

                    if (ErrorResponse.INVALID_PURCHASE.equals(errorResponse.errorCode)) {
                        throw new EntitlementException(ViewerExceptionCode.INVALID_PURCHASE, errorResponse.errorMessage);
                    } else if (ErrorResponse.PROJECT_CONFIGURATION.equals(errorResponse.errorCode)) {
                        throw new EntitlementException(ViewerExceptionCode.PROJECT_CONFIGURATION, errorResponse.errorMessage);
                    } else {
                        throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, errorResponse.errorCode + ": " + errorResponse.errorMessage);
                    }
                } else {
                    // Something went wrong
                    throw new IOException(body.string());
                }
            }
        } finally {
            if (body != null) {
                body.close();
            }
        }
    }

    /**
     * Restores entitlements and/or non-entitlements based on the stored purchases.
     * For safety, this also clears all local non-entitlements.
     *
     * @throws java.io.IOException
     * @throws EntitlementException
     */
    public void restorePurchases() throws IOException, EntitlementException {
        if (_purchasingService == null) {
            return;
        }

        // Product ids that already hold an entitlement with a "receipt" source are not resent. The
        // first failing receipt aborts the whole restore, so later receipts are not processed.
        List<Receipt> receipts = _purchasingService.getReceipts();
        if (receipts == null) {
            return;
        }

        // For safety, clear out the local non-entitlements, in case any apps still have incorrect
        // non-entitlements that make receipts not entitle content.
        clearNonEntitlements();

        List<String> productIds = new ArrayList<String>();

        for (Receipt receipt: receipts) {

            // Check if there is a valid local receipt entitlement for this item - if so, skip it
            Entitlement entitlement = getEntitlements().get(receipt.productId);
            boolean entitlementIsValid = entitlement != null &&
                                         entitlement.isEntitlement() && entitlement.getSources().contains("receipt");
            if (!entitlementIsValid) {
                try {
                    addReceipt(receipt);
                    productIds.add(receipt.productId);
                } catch (IOException e) {
                    DpsLog.e(ENTITLEMENT, "Couldn't restore receipt for '%s'", receipt.productId, e);
                    throw e;
                } catch (EntitlementException e) {
                    DpsLog.e(ENTITLEMENT, "Couldn't restore receipt for '%s': %s", receipt.productId, e.getErrorCode().name(), e);
                    throw e;
                }
            }
        }

        // Automagically refresh the entitlements
        final int ENTITLEMENT_REFRESH_SIZE = 100;

        // Refresh just in case there's a bit of data that's not in the receipt
        for (List<String> productIdsPartitioned : Lists.partition(productIds, ENTITLEMENT_REFRESH_SIZE)) {
            try {
                refreshEntitlements(productIdsPartitioned);
            } catch (IOException e) {
                DpsLog.e(ENTITLEMENT, "Couldn't refresh entitlements on restored receipt ids");
                throw e;
            }
        }
    }

    @Override
    public boolean isAuthenticationEnabled() {
        // A null auth version is handled as version "2". Version "2" needs an integrator endpoint
        // and version "3" needs a web base URL; both need a recommended integrator. Any other
        // version disables authentication.
        boolean enabled = true;

        if (getAuthVersion() == null || getAuthVersion().equals("2")) {
            if (getRecommendedIntegrator() == null || getIntegratorEndpoint() == null) {
                enabled = false;
            }
        } else if (getAuthVersion().equals("3")) {
            if (getRecommendedIntegrator() == null || getWebAuthenticationBaseURL() == null) {
                enabled = false;
            }
        } else {
            enabled = false;
        }

        return enabled;
    }

    @Override
    public boolean isAuthenticationUsingWebView() {
        return "3".equals(getAuthVersion());
    }

    /**
     * Whether the app is authenticated. Returns false while a logout is queued.
     */
    @Override
    public boolean isAuthenticated() {
        // A queued logout counts as logged out even though the integrator is still stored locally.
        return getAssociatedIntegrator() != null && !isLogoutQueued();
    }

    /**
     * Signal that is triggered when the authentication state or auth token changes.
     */
    @Override
    public Signal<PropertyChange<AuthenticationProvider>> getChangedSignal() {
        return _authenticationChangedSignal;
    }

    /**
     * Authenticate with the recommended integrator using a username and password, or a token.
     *
     * @param username The username (if a token isn't provided)
     * @param password The password (if a token isn't provided)
     * @param authToken The auth token (if a username and password aren't provided)
     * @return True if the app is now authenticated
     * @throws java.io.IOException If a network error occurs
     * @throws EntitlementException If the credentials were invalid or had empty/null token and username/password
     */
    @Override
    public boolean authenticate(String username, String password, String authToken) throws IOException, EntitlementException {
        // A non-empty token always wins. Username and password are used only when no token is
        // given, and they are exchanged through the integrator endpoint for a token.
        if (Strings.isNullOrEmpty(authToken) && (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password))) {
            DpsLog.e(ENTITLEMENT, "username or password and token was null or empty");
            throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Empty username or password with empty token", false);
        }

        if (Strings.isNullOrEmpty(authToken)) {
            DirectEntitlementResponse des = _directEntitlementService.getToken(getIntegratorEndpoint(),
                    username, password, getBundleId());
            if (HttpUtils.isHttpSuccessful(des.httpResponseCode) && !Strings.isNullOrEmpty(des.token)) {
                authToken = des.token;
            } else {
                // Invalid username or password, or incorrect info was supplied
                throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Invalid username and/or password", false);
            }
        }

        authenticateWithToken(authToken);
        return isAuthenticated();
    }

    public void authenticateWithToken(String authToken) throws IOException, EntitlementException {
        // Set this in case the request fails it gets retried later
        setAssociatedToken(authToken);

        authenticate(authToken);
    }

    /**
     * Queues a device re-registration for the next device ticket or device id request.
     */
    public void queueReregisterDevice() {
        setReregisterQueued(true);
    }

    /**
     * Removes the integrator association if currently logged in or logout queued, then
     * saves the response. If it fails, the logout is queued for the next opportunity.
     */
    @Override
    public void logout() {
        // Makes sure a device ticket exists without forcing re-registration. On any IOException
        // the logout is queued, which immediately clears integrator-only entitlements and makes
        // isAuthenticated return false.
        if (isAuthenticated() || isLogoutQueued()) {
            // Logged in or believed to be logged in; need to log out

            try {
                synchronized (_registerDeviceLock) {
                    if (_getDeviceTicket() == null) {
                        registerDevice();
                    }
                }
                Request request = _httpUtils.createRequestBuilder()
                        .url(_settingsService.getEntitlementEndpoint() + DEVICES_URL + "/" + getDeviceId() + APPLICATIONS_URL + "/" + getProjectId() + "/integrators/" + getAssociatedIntegrator() + "/associations")
                        .delete()
                        .addHeader("Authorization", "Bearer " + _getDeviceTicket())
                        .build();
                Response resp = _httpUtils.getHttpClient().newCall(request).execute();
                ResponseBody body = resp.body();
                try {
                    if (resp.isSuccessful()) {
                        EntitlementResponse entitlementResponse = _entitlementParser.parseEntitlementResponse(body.byteStream());
                        // A successful response lists no associated integrator, so this clears the
                        // token and integrator and also unqueues the logout.
                        updateFromEntitlementResponse(entitlementResponse);
                    } else {
                        // Something went wrong
                        throw new IOException(body.string());
                    }
                } finally {
                    if (body != null) {
                        body.close();
                    }
                }
            } catch (IOException e) {
                setLogoutQueued(true);
                DpsLog.w(ENTITLEMENT, e, "Logout failed");
            }
        }
    }

    /**
     * Makes a request with a map of articleIds and metadata to determine which are visible to the current user.
     *
     * @param restrictionMap Map with key articleId and value metadata representing the content visibility of article.
     * @return The visibility response, or null if no request was made.
     */
    public ContentVisibilityResponse getContentVisibility(Map<String,String> restrictionMap) throws IOException {
        // Don't waste a request when the workspace is in preview,
        // or there are no restriction contents to be checked
        if (restrictionMap == null || restrictionMap.isEmpty() || _settingsService.isPreview()) {
            return null;
        }

        ObjectNode json = new ObjectMapper().createObjectNode();
        ObjectNode content = json.putObject("content");

        for(String objectId: restrictionMap.keySet()) {
            ObjectNode entity = content.putObject(objectId);
            entity.put("metadata", restrictionMap.get(objectId));
        }

        final MediaType JSON_CONTENT = MediaType.parse("application/json");
        RequestBody requestBody = RequestBody.create(JSON_CONTENT, json.toString());

        Request requestPOST = _httpUtils.createRequestBuilder()
                .url(_settingsService.getEntitlementEndpoint() + DEVICES_URL + "/" + getDeviceId() + APPLICATIONS_URL + "/" + getProjectId() + "/visibility")
                .post(requestBody)
                .addHeader("Authorization", "Bearer " + getDeviceTicket())
                .build();
        Response resp = _httpUtils.getHttpClient().newCall(requestPOST).execute();
        ResponseBody body = resp.body();

        try {
            if (resp.isSuccessful()) {
                ContentVisibilityResponse cvr = _entitlementParser.parseContentVisibility(body.byteStream());
                updateFromEntitlementResponse(cvr);
                return cvr;
            } else {
                throw new IOException(body.string());
            }
        } finally {
            if (body != null) {
                body.close();
            }
        }
    }

    /**
     * Gets the project information from the server and persists it.
     * Throws if the server request fails.
     */
    public void refreshProjectInfo() throws IOException {
        DpsLog.d(ENTITLEMENT, "Refreshing project info.");

        final String WEBVIEW_AUTH_VERSION = "3";
        final String DIRECT_AUTH_VERSION = "2";

        List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
        // Both auth versions are declared, so the server can recommend either kind of integrator.
        nameValuePairList.add(new NameValuePair("authVersion", DIRECT_AUTH_VERSION));
        nameValuePairList.add(new NameValuePair("authVersion", WEBVIEW_AUTH_VERSION));

        Request requestGET = _httpUtils.createRequestBuilder()
                .url(_settingsService.getEntitlementEndpoint() + DEVICES_URL + "/" + getDeviceId() + APPLICATIONS_URL + "/" + getProjectId() + "?" + _httpUtils.encodeUrlParameters(nameValuePairList))
                .get()
                .addHeader("Authorization", "Bearer " + getDeviceTicket())
                .build();
        Response resp = _httpUtils.getHttpClient().newCall(requestGET).execute();
        ResponseBody body = resp.body();

        try {
            if (resp.isSuccessful()) {
                ProjectInfoResponse pir = _entitlementParser.parseProjectInfoResponse(
                        body.string(),
                        resp.header(SIGNATURE_HEADER),
                        resp.header(SIGNING_KEY_ID_HEADER)
                );

                Integrator projectIntegrator;
                // Captured before any setter runs, so a change in the enabled state is detected
                // and signalled only once at the end.
                boolean wasAuthEnabled = isAuthenticationEnabled();

                setSecureContentLevel(pir.secureContentLevel);
                setProjectAccessTicket(new ProjectAccessTicket(pir.accessTicket, pir.signature, pir.signingKeyId, pir.timeStamp, pir.duration));
                updateFromPreviewResponse(pir.metering);

                // A missing, incomplete or unsupported integrator clears all integrator settings.
                // For an unsupported version, the id, bundle id and version are still written
                // afterwards, and isAuthenticationEnabled then reports false for that version.
                projectIntegrator = pir.integrators.get(pir.recommendedIntegrator);
                if (projectIntegrator == null || Strings.isNullOrEmpty(projectIntegrator.id) ||
                        Strings.isNullOrEmpty(projectIntegrator.version)) {
                    // Null or invalid integrator
                    clearIntegratorInformation();
                } else {
                    if (projectIntegrator.version.equals(DIRECT_AUTH_VERSION) && (!Strings.isNullOrEmpty(projectIntegrator.serviceAuthUrl))) {
                        // Direct authentication
                        setIntegratorEndpoint(projectIntegrator.serviceAuthUrl);
                        setCreateAccountUrl(projectIntegrator.createAccountUrl);
                        setForgotPasswordUrl(projectIntegrator.forgotPasswordUrl);
                    } else if (projectIntegrator.version.equals(WEBVIEW_AUTH_VERSION) && (!Strings.isNullOrEmpty(projectIntegrator.baseUrl))) {
                        // Webview authentication
                        setWebAuthenticationBaseURL(projectIntegrator.baseUrl);
                    } else {
                        // Invalid integrator, clear and handle that
                        clearIntegratorInformation();
                    }
                    setRecommendedIntegrator(projectIntegrator.id);
                    setBundleId(projectIntegrator.bundleId);
                    setAuthVersion(projectIntegrator.version);
                }

                // May change the associated integrator. That schedules yet another
                // refreshProjectInfo in the background, but only when the value actually differs.
                updateFromEntitlementResponse(pir);
                if (wasAuthEnabled != isAuthenticationEnabled()) {
                    _authenticationChangedSignal.dispatch(
                            new PropertyChange<AuthenticationProvider>(this,
                                    "isAuthenticationEnabled",
                                    wasAuthEnabled,
                                    isAuthenticationEnabled(),
                                    this)
                    );
                }
            } else {
                throw new IOException(body.string());
            }
        } finally {
            if (body != null) {
                body.close();
            }
        }
    }

    public boolean isAuthenticationRequired() {
        String secureContentLevel = getSecureContentLevel();
        return "CREDENTIALS_REQ".equals(secureContentLevel);
    }

    /**
     * Gets the subscription state
     *
     * @throws IOException
     */
    public String getSubscriptionInfo() throws IOException, EntitlementException {
        DpsLog.d(ENTITLEMENT, "Fetching subscription info");
        // Uses the configured project id, not the stored one. No method is set on the builder, so
        // OkHttp sends a GET.
        Request request = _httpUtils.createRequestBuilder()
                .url(_settingsService.getEntitlementEndpoint() + DEVICES_URL + "/" + getDeviceId() + APPLICATIONS_URL + "/" + _settingsService.getProjectId() + "/offers/subscriptions")
                .addHeader("Authorization", "Bearer " + getDeviceTicket())
                .build();
        Response resp = _httpUtils.getHttpClient().newCall(request).execute();
        ResponseBody body = resp.body();
        try {
            if (resp.isSuccessful()) {
                SubscriptionsResponse sr = _entitlementParser.parseSubscriptionsResponse(body.byteStream());
                updateFromEntitlementResponse(sr);
                return sr.subscriptionState;
            } else {
                throw new IOException(body.string());
            }
        } finally {
            if (body != null) {
                body.close();
            }
        }
    }

    // Private method

    private String getProjectId() {
        return _sharedPreferences.getString("projectId", null);
    }

    private String getDeviceId() throws IOException {
        synchronized (_registerDeviceLock) {
            if (isReregisterNeeded() || _getDeviceId() == null) {
                registerDevice();
            }
            return _getDeviceId();
        }
    }

    private String _getDeviceId() {
        return _sharedPreferences.getString("deviceId", null);
    }

    private String _getDeviceTicket() {
        return _sharedPreferences.getString("deviceTicket", null);
    }

    /**
     * The id of the integrator for which the current device is authenticated
     * (and thus has subscriptions and device purchase access).
     */
    private String getAssociatedIntegrator() {
        return _sharedPreferences.getString("associatedIntegrator", null);
    }

    /**
     * The id of the recommended integrator from the project endpoint (to use for
     * subscriptions and device purchase access). If null, authentication
     * is disabled.
     */
    private String getRecommendedIntegrator() {
        return _sharedPreferences.getString("recommendedIntegrator", null);
    }

    /** The auth endpoint of the recommended integrator, or null */
    private String getIntegratorEndpoint() {
        return _sharedPreferences.getString("integratorEndpoint", null);
    }

    /** The bundle ID to use with the recommended integrator for authentication */
    public String getBundleId() {
        // Falls back to the application id when no bundle id is stored. Because of this fallback,
        // setBundleId(null) still writes a null when the application id is non-null.
        return _sharedPreferences.getString("bundleId", _deviceUtils.getApplicationId());
    }

    /** The next start of the period for which articles are metered. */
    private long getNextMeteringPeriodStart() {
        return _sharedPreferences.getLong("nextMeteringPeriodStart", 0);
    }

    /** Whether the metering information toast should be shown */
    private boolean _shouldShowMeteringToast() {
        return _sharedPreferences.getBoolean("shouldShowMeteringToast", true);
    }

    /** The number of remaining free articles for the subscriber */
    private int getRemainingPreviews() {
        return _sharedPreferences.getInt("remainingPreviews", 0);
    }

    /** The set of articleIds that have been previewed this period */
    private Set<String> getPreviewedArticles() {
        if (_previewedArticles == null) {
            Set<String> previewedArticles = _sharedPreferences.getStringSet("previewedArticles", null);
            if (previewedArticles != null) {
                _previewedArticles = ImmutableSet.copyOf(previewedArticles);
            } else {
                _previewedArticles = ImmutableSet.of();
            }
        }

        return _previewedArticles;
    }

    /**
     * Gets the set of all queued articles
     * @return The queued articles.
     */
    private Set<String> getQueuedArticles() {
        if (_queuedArticles == null) {
            Set<String> queuedArticleIds = _sharedPreferences.getStringSet("queuedArticles", null);
            if (queuedArticleIds != null) {
                // Backed by a concurrent set, because the network handler and view registration
                // can touch it from different threads. Callers mutate this live set and then
                // persist it.
                _queuedArticles = Sets.newConcurrentHashSet(queuedArticleIds);
            } else {
                _queuedArticles = Sets.newConcurrentHashSet();
            }
        }

        return _queuedArticles;
    }

    private String getSecureContentLevel() {
        return _sharedPreferences.getString("secureContentLevel", null);
    }

    /**
     * Unchanged values are skipped. Changing to null or empty throws, so a response without a
     * ticket fails the caller only when a ticket is already stored.
     */
    private void setDeviceTicket(String deviceTicket) {
        if (!Objects.equal(_getDeviceTicket(), deviceTicket)) {
            if (Strings.isNullOrEmpty(deviceTicket)) {
                throw new IllegalArgumentException("Ticket must be non-null and non-empty");
            }

            Editor edit = _sharedPreferences.edit();
            edit.putString("deviceTicket", deviceTicket);
            edit.apply();
        }
    }

    private void setDeviceId(String deviceId) {
        if (!Objects.equal(_getDeviceId(), deviceId)) {
            if (Strings.isNullOrEmpty(deviceId)) {
                throw new IllegalArgumentException("Device id must be non-null and non-empty");
            }

            Editor edit = _sharedPreferences.edit();
            edit.putString("deviceId", deviceId);
            edit.apply();
        }
    }

    /**
     * Sets the associated integrator of the device.
     * @param associatedIntegrator The integrator the device is authenticated with.
     */
    private void setAssociatedIntegrator(String associatedIntegrator) {
        if (!Objects.equal(getAssociatedIntegrator(), associatedIntegrator)) {
            Editor edit = _sharedPreferences.edit();
            edit.putString("associatedIntegrator", associatedIntegrator);
            edit.apply();

            // Logging out also drops integrator-only entitlements. Any change of integrator resets
            // the project access ticket and refetches project info in the background.
            if (associatedIntegrator == null) {
                clearIntegratorEntitlements();
                setProjectAccessTicket(null);
            }
            setProjectAccessTicket(null);

            triggerAuthenticatedSignalIfChanged();

            _backgroundExecutor.execute(new Runnable() {
                @Override public void run() {
                    try {
                        refreshProjectInfo();
                    } catch (IOException e) {
                        DpsLog.i(ENTITLEMENT, "Could not refresh project info after integrator change.");
                    }
                }
            });
        }
    }

   /**
    * Sets the authentication token for the associated integrator.
    * @param associatedToken The token used to authenticate with the server for the associated integrator.
    */
    private void setAssociatedToken(String associatedToken) {
        if (!Objects.equal(getAssociatedToken(), associatedToken)) {
            // Dispatch authToken changed before setting it, so apps know the difference between the old and new value
            _authenticationChangedSignal.dispatch(
                    new PropertyChange<AuthenticationProvider>(this,
                            "authTokenChanged",
                            getAssociatedToken(),
                            associatedToken,
                            this)
            );

            // Store the token in the preferences
            Editor edit = _sharedPreferences.edit();
            edit.putString("associatedToken", associatedToken);
            edit.apply();
        }
    }

    private void setRecommendedIntegrator(String recommendedIntegrator) {
        if (!Objects.equal(getRecommendedIntegrator(), recommendedIntegrator)) {
            Editor edit = _sharedPreferences.edit();
            edit.putString("recommendedIntegrator", recommendedIntegrator);
            edit.apply();
        }
    }

    private void setIntegratorEndpoint(String integratorEndpoint) {
        if (!Objects.equal(getIntegratorEndpoint(), integratorEndpoint)) {
            Editor edit = _sharedPreferences.edit();
            edit.putString("integratorEndpoint", integratorEndpoint);
            edit.apply();
        }
    }

    private void setBundleId(String bundleId) {
        if (!Objects.equal(getBundleId(), bundleId)) {
            Editor edit = _sharedPreferences.edit();
            edit.putString("bundleId", bundleId);
            edit.apply();
        }
    }

    private void setCreateAccountUrl(String createAccountUrl) {
        if (!Objects.equal(getCreateAccountUrl(), createAccountUrl)) {
            Editor edit = _sharedPreferences.edit();
            edit.putString("createAccountUrl", createAccountUrl);
            edit.apply();
        }
    }

    private void setForgotPasswordUrl(String forgotPasswordUrl) {
        if (!Objects.equal(getForgotPasswordUrl(), forgotPasswordUrl)) {
            Editor edit = _sharedPreferences.edit();
            edit.putString("forgotPasswordUrl", forgotPasswordUrl);
            edit.apply();
        }
    }

    private void setWebAuthenticationBaseURL(String webAuthBaseUrl) {
        if (!Objects.equal(getWebAuthenticationBaseURL(), webAuthBaseUrl)) {
            Editor edit = _sharedPreferences.edit();
            edit.putString("webAuthenticationBaseUrl", webAuthBaseUrl);
            edit.apply();
        }
    }

    private void setAuthVersion(String authVersion) {
        if (!Objects.equal(getAuthVersion(), authVersion)) {
            Editor edit = _sharedPreferences.edit();
            edit.putString("authenticationVersion", authVersion);
            edit.apply();
        }
    }

    private void setMeteringEnabled(boolean isEnabled) {
        if (isEnabled != isMeteringEnabled()) {
            Editor edit = _sharedPreferences.edit();
            edit.putBoolean("meteringEnabled", isEnabled);
            edit.apply();
        }
    }

    private void setMeteringPeriod(String period) {
        if (!Objects.equal(getMeteringPeriod(), period)) {
            Editor edit = _sharedPreferences.edit();
            edit.putString("meteringPeriod", period);
            edit.apply();
        }
    }

    private void setNextMeteringPeriodStart(long timestamp) {
        if (timestamp != getNextMeteringPeriodStart()) {
            Editor edit = _sharedPreferences.edit();
            edit.putLong("nextMeteringPeriodStart", timestamp);
            edit.apply();

            // A new period re-arms the one-shot metering toast.
            setShouldShowMeteringToast(true);
        }
    }

    private void setShouldShowMeteringToast(boolean shouldShowMeteringToast) {
        if (shouldShowMeteringToast != _shouldShowMeteringToast()) {
            Editor edit = _sharedPreferences.edit();
            edit.putBoolean("shouldShowMeteringToast", shouldShowMeteringToast);
            edit.apply();
        }
    }

    /**
     * Negative values throw. The signal fires only when crossing zero: true when the count reaches
     * 0, false when it rises above 0 from 0. Example: 1 to 0 sends true, 0 to 3 sends false, 3 to
     * 2 sends nothing.
     */
    private void setRemainingPreviews(int remainingPreviews) {
        if (remainingPreviews == getRemainingPreviews()) {
            return;
        }

        if (remainingPreviews < 0) {
            throw new IllegalArgumentException("Remaining previews must be non-negative");
        }

        boolean shouldSignal = false;
        if (getRemainingPreviews() == 0 || remainingPreviews == 0) {
            shouldSignal = true;
        }

        Editor edit = _sharedPreferences.edit();
        edit.putInt("remainingPreviews", remainingPreviews);
        edit.apply();

        if (shouldSignal) {
            _previewsDepletedSignal.dispatch(remainingPreviews == 0);
        }
    }

    private void setPreviewedArticles(Set<String> articleIds) {
        // The null check comes after the equality test, so a null argument is rejected only when
        // it differs from the current set.
        if (getPreviewedArticles().equals(articleIds)) {
            return;
        }

        if (articleIds == null) {
            throw new IllegalArgumentException("articleIds must be non-null");
        }

        _previewedArticles = articleIds;

        Editor edit = _sharedPreferences.edit();
        // The set is stored directly. The next getPreviewedArticles call returns this same object,
        // not a copy.
        edit.putStringSet("previewedArticles", _previewedArticles);
        edit.apply();
    }

    private void setSecureContentLevel(String secureContentLevel) {
        if (!Objects.equal(getSecureContentLevel(), secureContentLevel)) {
            Editor edit = _sharedPreferences.edit();
            edit.putString("secureContentLevel", secureContentLevel);
            edit.apply();
        }
    }

    /**
     * The write lock makes the field and its five preference keys change together relative to
     * readers. A null ticket stores null strings and zero times.
     */
    private void setProjectAccessTicket(ProjectAccessTicket projectAccessTicket) {
        _writeLock.lock();
        try {
            if (Objects.equal(getProjectAccessTicket(), projectAccessTicket)) {
                return;
            }

            _projectAccessTicket = projectAccessTicket;

            String ticket = null, signature = null, signingKeyId = null;
            long timestamp = 0, duration = 0;

            if (_projectAccessTicket != null) {
                ticket = _projectAccessTicket.ticket;
                signature = _projectAccessTicket.signature;
                signingKeyId = _projectAccessTicket.signingKeyId;
                timestamp = _projectAccessTicket.timestamp;
                duration = _projectAccessTicket.duration;
            }

            SharedPreferences.Editor edit = _sharedPreferences.edit();
            edit.putString("projectAccessTicket", ticket);
            edit.putString("projectSignature", signature);
            edit.putString("projectSigningKeyId", signingKeyId);
            edit.putLong("projectAccessTicketTimestamp", timestamp);
            edit.putLong("projectAccessTicketDuration", duration);
            edit.apply();
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Get the current ProjectAccessTicket, if it is still valid.
     * @return The ProjectAccessTicket if there is one and valid otherwise null.
     */
    public ProjectAccessTicket getProjectAccessTicket() {
        // Lazily restores the ticket from preferences under the read lock; two readers may both
        // restore it. An expired ticket is returned as null. Example: timestamp 1,000, duration
        // 500, now 1,600 gives null.
        _readLock.lock();
        try {
            String ticket = _sharedPreferences.getString("projectAccessTicket", null);
            if (_projectAccessTicket == null && ticket != null) {
                _projectAccessTicket = new ProjectAccessTicket(
                        ticket,
                        _sharedPreferences.getString("projectSignature", null),
                        _sharedPreferences.getString("projectSigningKeyId", null),
                        _sharedPreferences.getLong("projectAccessTicketTimestamp", 0),
                        _sharedPreferences.getLong("projectAccessTicketDuration", 0));
            }
            if (_projectAccessTicket == null || System.currentTimeMillis() - _projectAccessTicket.timestamp > _projectAccessTicket.duration) {
                return null;
            }
            return _projectAccessTicket;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Adds an article to queued articles and persists it to the preferences.
     * @param article Article who's id will be added.
     */
    private void addQueuedArticle(String article) {
        if (getQueuedArticles().add(article)) {
            Editor edit = _sharedPreferences.edit();
            edit.putStringSet("queuedArticles", _queuedArticles);
            edit.apply();
        }
    }

    /**
     * Clears queued articles and persists the change to the preferences.
     */
    private void clearQueuedArticles() {
        if (!getQueuedArticles().isEmpty()) {
            getQueuedArticles().clear();

            Editor edit = _sharedPreferences.edit();
            edit.putStringSet("queuedArticles", _queuedArticles);
            edit.apply();
        }
    }

    /**
     * Removes a set of ids from queued articles and persists the change.
     * @param ids Ids of queued articles to be removed.
     */
    private void removeQueuedArticles(Set<String> ids) {
        if (getQueuedArticles().removeAll(ids)) {
            Editor edit = _sharedPreferences.edit();
            edit.putStringSet("queuedArticles", _queuedArticles);
            edit.apply();
        }
    }

    /**
     * Gets a new ticket and stores the token and device ID, or throws an exception.
     * Will replace any existing cached values.
     *
     * @throws java.io.IOException
     */
    private void registerDevice() throws IOException {
        // Must be called while holding _registerDeviceLock. A current ticket is sent as the
        // bearer. If there is none, the classic ticket is sent together with the project id, so
        // the server can migrate the old registration.
        String existingTicket, deviceId, deviceTicket;
        String classicTicket = null;
        RegisterDeviceResponse rdr;


        String userClientId = _analyticsTracker.getDeviceId();

        existingTicket = _getDeviceTicket();
        if (existingTicket == null) { // Check for classic ticket
            classicTicket = _classicPreferences.getString(ENTITLEMENT_TICKET_KEY, null);
            existingTicket = classicTicket;
        }

        FormBody.Builder formRequestBuilder = new FormBody.Builder();
        formRequestBuilder.add("store", "android");
        formRequestBuilder.add("deviceSegment", _settingsService.getSegmentName());
        formRequestBuilder.add("userClientId", userClientId);
        if (classicTicket != null) {
            // Include the project ID when there was a classic ticket, so the server can migrate it.
            formRequestBuilder.add("projectId", getProjectId());
        }

        Request.Builder requestBuilderPOST = _httpUtils.createRequestBuilder()
                .url(_settingsService.getEntitlementEndpoint() + DEVICES_URL)
                .post(formRequestBuilder.build());
        if (!Strings.isNullOrEmpty(existingTicket)) {
            requestBuilderPOST.addHeader("Authorization", "Bearer " + existingTicket);
        }

        Response resp = _httpUtils.getHttpClient().newCall(requestBuilderPOST.build()).execute();
        ResponseBody body = resp.body();

        try {
            if (resp.isSuccessful()) {
                rdr = _entitlementParser.parseRegisterDeviceResponse(body.byteStream());
                deviceTicket = rdr.deviceTicket;
                deviceId = rdr.deviceId;

                setDeviceTicket(deviceTicket);
                setDeviceId(deviceId);
                // Stores the analytics client id that was sent, so userClientIdHasChanged stays
                // false until the tracker reports a different id.
                setUserClientId(userClientId);
                if (isReregisterQueued()) {
                    setReregisterQueued(false);
                }

                if (classicTicket != null) {
                    clearOldEntitlementPreferences();
                }
            } else {
                // Something went wrong
                DpsLog.e(ENTITLEMENT, "Device registration failed with a %s", resp.code());
                throw new IOException(body.string());
            }
        } finally {
            if (body != null) {
                body.close();
            }
        }
    }

    /**
     * Updates the entitlement data from a response, notifying authentication listeners of any changes.
     * Note that the entitlements are not updated from the response.
     *
     * @param entitlementResponse The entitlement response to use for updating.
     */
    private void updateFromEntitlementResponse(EntitlementResponse entitlementResponse) {
        setDeviceTicket(entitlementResponse.deviceTicket);

        String recommendedIntegrator = getRecommendedIntegrator();

        for (EntitlementResponse.AssociatedDevice associatedDevice: entitlementResponse.associatedDevices) {
            if (!associatedDevice.id.equals(recommendedIntegrator)) {
                continue;
            }

            // Set the auth token first, then the integrator
            setAssociatedToken(associatedDevice.authToken);
            setAssociatedIntegrator(associatedDevice.id);
            return;
        }

        setAssociatedToken(null);
        setAssociatedIntegrator(null);
        setLogoutQueued(false); // By getting an EntitlementResponse, it implicitly had a logout.
    }

    /**
     * Updates the metering from a project response, notifying listeners if meter counts changed.
     *
     * @param previewResponse The preview response to use for updating.
     */
    private void updateFromPreviewResponse(ArticlePreviewResponse previewResponse) {
        setMeteringEnabled(previewResponse.enabled);
        setMeteringPeriod(previewResponse.period);
        setPreviewedArticles(previewResponse.consumedPreviews);
        setNextMeteringPeriodStart(previewResponse.nextPeriodStart);

        // If there are still queued articles, don't update the server-reported preview count
        if (getQueuedArticles().isEmpty()) {
            setRemainingPreviews(previewResponse.remainingPreviews);
        }

        // If metering was just disabled, clear out the queued articles
        if (!isMeteringEnabled()) {
            clearQueuedArticles();
        }
    }

    /**
     * Whether a device re-registration is queued.
     */
    private boolean isReregisterQueued() {
        return _sharedPreferences.getBoolean("reregisterQueued", false);
    }

    private void setReregisterQueued(boolean reregisterQueued) {
        if (reregisterQueued != isReregisterQueued()) {
            Editor edit = _sharedPreferences.edit();
            edit.putBoolean("reregisterQueued", reregisterQueued);
            edit.apply();
        }
    }

    private boolean isReregisterNeeded() {
        return isReregisterQueued() || userClientIdHasChanged();
    }

    private boolean userClientIdHasChanged() {
        return !Objects.equal(_analyticsTracker.getDeviceId(), _sharedPreferences.getString("userClientId", null));
    }

    private void setUserClientId(String userClientId) {
        Editor edit = _sharedPreferences.edit();
        edit.putString("userClientId", userClientId);
        edit.apply();
    }

    /**
     * Removes the old entitlement ticket and other entitlement preferences, to prevent them
     * conflicting with their new counterparts.
     */
    private void clearOldEntitlementPreferences() {
        _classicPreferences.edit().clear().apply();
    }

    private void clearIntegratorInformation() {
        setRecommendedIntegrator(null);
        setIntegratorEndpoint(null);
        setBundleId(null);
        setCreateAccountUrl(null);
        setForgotPasswordUrl(null);
        setAuthVersion(null);
        setWebAuthenticationBaseURL(null);
    }

    public void refreshAuthToken() throws IOException {
        if (getAssociatedIntegrator() == null) {
            return;
        }

        Request requestPOST = _httpUtils.createRequestBuilder()
                .url(_settingsService.getEntitlementEndpoint() + DEVICES_URL + "/" + getDeviceId() + APPLICATIONS_URL + "/" + getProjectId() + "/integrators/" + getAssociatedIntegrator() + "/errors")
                .post(RequestBody.create(MediaType.parse("application/json"), ""))
                .addHeader("Authorization", "Bearer " + getDeviceTicket())
                .build();
        Response resp = _httpUtils.getHttpClient().newCall(requestPOST).execute();
        ResponseBody body = resp.body();

        try {
            if (resp.isSuccessful()) {
                updateFromEntitlementResponse(_entitlementParser.parseEntitlementResponse(body.byteStream()));
            } else {
                throw new IOException(body.string());
            }
        } finally {
            if (body != null) {
                body.close();
            }
        }
    }

    /**
     * Exchanges the auth token with the recommended integrator. On success, clears all
     * non-entitlements (items in memory) and updates from the response; error responses are
     * turned into an EntitlementException or IOException.
     * @param authToken The auth token used to authenticate.
     * @throws EntitlementException If the token or recommended integrator is missing, or on 400/401/5xx responses.
     */
    private void authenticate(String authToken) throws IOException, EntitlementException {
        if (Strings.isNullOrEmpty(authToken)) {
            throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "authToken was null or empty");
        }

        if (getRecommendedIntegrator() == null) {
            throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "recommended integrator is null");
        }

        FormBody.Builder formRequestBuilder = new FormBody.Builder();
        formRequestBuilder.add("authToken", authToken);
        formRequestBuilder.add("bundleId", getBundleId());
        formRequestBuilder.add("bundleVersion", _deviceUtils.getMarketingVersion());

        Request requestPOST = _httpUtils.createRequestBuilder()
                .url(_settingsService.getEntitlementEndpoint() + DEVICES_URL + "/" + getDeviceId() + APPLICATIONS_URL + "/" + getProjectId() + "/integrators/" + getRecommendedIntegrator() + "/authTokens")
                .post(formRequestBuilder.build())
                .addHeader("Authorization", "Bearer " + getDeviceTicket())
                .build();
        Response resp = _httpUtils.getHttpClient().newCall(requestPOST).execute();
        ResponseBody body = resp.body();
        int responseCode = resp.code();

        try {
            if (resp.isSuccessful()) {
                // Markers are cleared first, because an earlier anonymous refresh may have marked
                // items that the new login now entitles.
                clearNonEntitlements();
                updateFromEntitlementResponse(_entitlementParser.parseEntitlementResponse(body.byteStream()));
            } else {
                if (responseCode == 401) {
                    throw new EntitlementException(ViewerExceptionCode.UNAUTHORIZED, body.string(), false);
                } else if (responseCode == 400) {
                    throw new EntitlementException(ViewerExceptionCode.BAD_RESPONSE, body.string(), false);
                } else if (responseCode == 502 || responseCode == 503 || responseCode == 504) {
                    throw new EntitlementException(ViewerExceptionCode.NETWORK_UNAVAILABLE, body.string(), false);
                } else if (responseCode > 500) {
                    throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, body.string(), false);
                } else {
                    // Something went wrong
                    throw new IOException(body.string());
                }
            }
        } finally {
            if (body != null) {
                body.close();
            }
        }
    }

    /**
     * Registers the queued articles and updates the preview response from the server.
     *
     * @throws java.io.IOException If a network request could not be made or the response couldn't be parsed.
     */
    private void registerQueuedArticles() throws IOException {
        if (getQueuedArticles().isEmpty()) {
            return;
        }

        // Takes a snapshot, so only ids that were actually sent get removed. Articles queued
        // during the request stay queued.
        Set<String> queuedArticles = ImmutableSet.copyOf(getQueuedArticles());
        FormBody.Builder formRequestBuilder = new FormBody.Builder();

        for (String contentId: queuedArticles) {
            formRequestBuilder.add("contentId", contentId);
        }

        Request requestPOST = _httpUtils.createRequestBuilder()
                .url(_settingsService.getEntitlementEndpoint() + DEVICES_URL + "/" + getDeviceId() + APPLICATIONS_URL + "/" + getProjectId() + "/previews")
                .post(formRequestBuilder.build())
                .addHeader("Authorization", "Bearer " + getDeviceTicket())
                .build();
        Response resp = _httpUtils.getHttpClient().newCall(requestPOST).execute();
        ResponseBody body = resp.body();

        try {
            if (resp.isSuccessful()) {
                ArticlePreviewResponse apr = _entitlementParser.parseArticlePreviewResponse(body.byteStream());
                updateFromEntitlementResponse(apr);
                // Removal happens before applying the preview response, so the server's remaining
                // count is accepted once the queue is empty.
                removeQueuedArticles(queuedArticles);
                updateFromPreviewResponse(apr);
            } else {
                throw new IOException(body.string());
            }
        } finally {
            if (body != null) {
                body.close();
            }
        }
    }

    /**
     * Whether the logout failed and will be retried.
     */
    private boolean isLogoutQueued() {
        return _sharedPreferences.getBoolean("logoutQueued", false);
    }

    /**
     * Sets whether a logout is queued.
     */
    private void setLogoutQueued(boolean logoutQueued) {
        if (logoutQueued != isLogoutQueued()) {
            Editor edit = _sharedPreferences.edit();
            edit.putBoolean("logoutQueued", logoutQueued);
            edit.apply();

            if (logoutQueued) {
                // Entering the queued state drops integrator-only access immediately, without
                // waiting for the server.
                clearIntegratorEntitlements();
            }

            triggerAuthenticatedSignalIfChanged();
        }
    }

    /**
     * Clear (delete) the integrator-only entitlements, if the user has any
     */
    private void clearIntegratorEntitlements() {
        Entitlement entitlement;
        List<String> productIdsChanged = new ArrayList<String>();

        for (Iterator<Map.Entry<String, Entitlement>> it = getEntitlements().entrySet().iterator(); it.hasNext();) {
            entitlement = it.next().getValue();
            if (!entitlement.isEntitlement()) {
                continue;
            }

            List<String> sources = entitlement.getSources();
            // Entitlements that come only from the integrator are deleted. For entitlements with
            // several sources, only the "integrator" source is removed.
            if (sources.size() == 1 && "integrator".equals(sources.get(0))) {
                // All sources are integrator, so we need to delete the item
                entitlement.unpersist();
                it.remove();
                productIdsChanged.add(entitlement.getProductId());
            } else if (sources.remove("integrator")) {
                // If integrator was in the sources, remove it
                entitlement.setSources(sources);
                entitlement.persist();
                productIdsChanged.add(entitlement.getProductId());
            } // Else the entitlement isn't affected by the integrator
        }

        if (!productIdsChanged.isEmpty()) {
            _entitlementsChangedSignal.dispatch(productIdsChanged);
        }
    }

    /**
     * Clears (invalidates) all entitlements, by truncating the persistence table.
     */
    private void clearAllEntitlements() {
        try {
            if (Entitlement.getDao().isTableExists()) {
                _persistenceManager.clearTable(Entitlement.class);
            }
        } catch (SQLException e) {
            DpsLog.e(ENTITLEMENT, e, "Error clearing Entitlement table");
        }
        _entitlements.clear();
    }

    /**
     * Check if the authentication has changed since the last signal and trigger the signal if so.
     */
    private void triggerAuthenticatedSignalIfChanged() {
        // Derives the old value as the negation of the new one, which holds because the state is
        // boolean and has just changed.
        if (_isAuthenticated != isAuthenticated()) {
            _isAuthenticated = isAuthenticated();
            _authenticationChangedSignal.dispatch(
                    new PropertyChange<AuthenticationProvider>(this,
                            "isAuthenticated",
                            !isAuthenticated(),
                            isAuthenticated(),
                            this)
            );
        }
    }
}
