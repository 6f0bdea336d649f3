/*
 * Serves app settings from a path-keyed map that is loaded once at construction, turning them into
 * typed values, endpoint URLs and flags. Every typed getter goes through getString and returns
 * null when a key is missing or cannot be parsed. Endpoint getters ask ConfigurationService, using
 * the configured service URL, and pick one named entry; whether the delivery entry is the preview
 * one depends on isPreview. At construction a background endpoint fetch is started, and a
 * network-change handler retries it until one fetch succeeds, then unregisters itself. isPreview
 * and isPushEnabled are computed on first use and cached in Boolean fields.
 */
package com.bosch.kitchenexperience.droid.configuration;

import android.content.Context;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.model.enums.Marketplace;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.utils.BackdoorUtils;
import com.bosch.kitchenexperience.droid.utils.HttpUtils;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.bosch.kitchenexperience.droid.utils.PreferencesService;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SettingsService {

    //region Fields


    private BackgroundExecutor _backgroundExecutor;
    private NetworkUtils _networkUtils;
    private ConfigurationService _configurationService;
    private HttpUtils _httpUtils;
    private PreferencesService _preferencesService;
    /**
     * getString casts each value to String, so a value of another type would throw
     * ClassCastException there.
     */
    private Map<String, Object> _settings;
    private LocalSettingsReader _localSettingsReader;
    /**
     * null means not yet computed; the first call to the matching method fills it in and later
     * calls reuse it.
     */
    private Boolean _isPreview = null;
    private Boolean _isPushEnabled = null;

    //endregion

    //region Constructor


    @Inject
    public SettingsService(LocalSettingsReader localSettingsReader, BackgroundExecutor backgroundExecutor, NetworkUtils networkUtils, BackdoorUtils backdoorUtils, ConfigurationService configurationService, HttpUtils httpUtils, PreferencesService preferencesService) {
        _localSettingsReader = localSettingsReader;
        _configurationService = configurationService;
        _networkUtils = networkUtils;
        _backgroundExecutor = backgroundExecutor;
        _httpUtils = httpUtils;
        _preferencesService = preferencesService;

        // Read only once, so later changes to the local settings are not seen by this instance.
        _settings = _localSettingsReader.getSettings();

        // Field initializers run before this constructor body, so the handler and runnable already
        // exist here. The handler is registered before the first fetch so that a connectivity
        // change during that fetch leads to another attempt.
        _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);

        // Runs the fetch on the background executor so the constructing thread does not wait on
        // the network.
        _backgroundExecutor.execute(_refreshEndpointsRunnable);

        // This call also fixes the cached preview flag for the instance's whole lifetime.
        _httpUtils.setIsPreview(isPreview());
    }


    //endregion

    //region Private Fields & Classes


    private final Runnable _refreshEndpointsRunnable = new Runnable() {
        @Override
        public void run() {
            // When offline nothing happens, and the still-registered network handler reruns this
            // runnable on the next change.
            if (_networkUtils.isOnline()) {
                try {
                    // The returned map is ignored; on success the handler is removed so no further
                    // refetches happen. An IOException leaves it registered so the next network
                    // change retries.
                    _configurationService.getEndpoints(getConfigurationServiceUrl());
                    _networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
                } catch (IOException e) {
                    // Eat it
                }
            }
        }
    };

    /**
     * Runs the refresh on every network change, whatever changed; the runnable itself checks
     * whether the device is online.
     */
    private Signal.Handler<PropertyChange<NetworkUtils>> _networkChangeHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> networkUtilsPropertyChange) {
            // The network may have gone from offline to online, so try to fetch the endpoints again
            _backgroundExecutor.execute(_refreshEndpointsRunnable);
        }
    };

    //endregion

    //region Public Interfaces


    public String getString(String path) {
        return (String)_settings.get(path);
    }


    /**
     * Ints.tryParse gives null for text that is not a decimal int: "42" becomes 42, while "4x" and
     * "3000000000" (beyond int range) become null.
     */
    public Integer getInteger(String path) {
        String stringValue = getString(path);
        Integer intValue = null;
        if (stringValue != null) {
            intValue = Ints.tryParse(stringValue);
        }
        return intValue;
    }


    public Long getLong(String path) {
        String stringValue = getString(path);
        Long longValue = null;
        if (stringValue != null) {
            longValue = Longs.tryParse(stringValue);
        }
        return longValue;
    }


    /**
     * Only "true" or "false" in any letter case are accepted: "TRUE" gives true, while "yes" or
     * "1" give null.
     */
    public Boolean getBoolean(String path) {
        String value = getString(path);

        Boolean booleanValue = null;
        if (value != null) {
            if ("true".equalsIgnoreCase(value)) {
                booleanValue = true;
            } else if ("false".equalsIgnoreCase(value)) {
                booleanValue = false;
            }
        }
        return booleanValue;
    }


    public String getProjectId() {
        // In preflight mode the project id comes from the stored preference "PreflightPublication"
        // instead of the bundled "ProjectId" setting.
        return (MainApplication.isPreflight()) ? _preferencesService.getString("PreflightPublication") : getString("ProjectId");
    }


    public String getConfigurationServiceUrl() {
        return getString("Endpoints/ConfigurationService");
    }


    public String getDeliveryEndpoint() throws IOException {
        // Each call goes to ConfigurationService.getEndpoints and may throw IOException, so it
        // belongs off the UI thread.
        return (isPreview())
                ? _configurationService.getEndpoints(getConfigurationServiceUrl()).get("preview_edge")
                : _configurationService.getEndpoints(getConfigurationServiceUrl()).get("edge");
    }


    /**
     * Reads only the cached endpoint map and does no network work; see
     * createDeliveryUrlOnUiThread.
     */
    public String getCachedDeliveryEndpoint() {
        return (isPreview())
            ? _configurationService.getCachedEndpoints().get("preview_edge")
            : _configurationService.getCachedEndpoints().get("edge");
    }


    public String getEntitlementEndpoint() throws IOException {
        return _configurationService.getEndpoints(getConfigurationServiceUrl()).get("entitlement");
    }



    public String getLoggingEndpoint() throws IOException {
        return _configurationService.getEndpoints(getConfigurationServiceUrl()).get("logging");
    }


    public String getAuthEndpoint() throws IOException {
        return _configurationService.getEndpoints(getConfigurationServiceUrl()).get("amas");
    }


    public boolean isProduction() {
        // Expects the configuration service URL setting to be present. The check is
        // case-insensitive, so a URL containing "Stage" counts as non-production.
        String configUrl = getConfigurationServiceUrl().toLowerCase();
        return !configUrl.contains("stage") && !configUrl.contains("jupiter");
    }


    public String getPublicationHref() {
        // For example, project id "abc" on a tablet gives
        // "/publication/abc?deviceSegment=tablet_android".
        return "/publication/" + getProjectId() + "?deviceSegment=" + getSegmentName();
    }


    public String createDeliveryUrl(String relativePath) throws IOException {
        String absolutePath = null;
        // Plain concatenation with no slash added or removed, so a base "B" with path "/x" gives
        // "B/x". A null or empty path throws IllegalArgumentException, and a missing endpoint
        // throws IllegalStateException.
        if (relativePath != null && ! relativePath.isEmpty()) {
            String baseUrl = getDeliveryEndpoint();
            if (baseUrl != null) {
                absolutePath = baseUrl + relativePath;
            } else {
                throw new IllegalStateException("The app doesn't appear to have a delivery endpoint!");
            }
        } else {
            throw new IllegalArgumentException("Provided relative paths must be non-null and non-empty");
        }
        return absolutePath;
    }


    /**
     * Convenience method allowing an App to query what delivery endpoint it would be using, assuming it can locate the configuration service
     * It should only be used on the UI thread, since it doesn't attempt to actually contact the configuration service.
     * @param relativePath The URL path that we want to be able to access on the delivery endpoint
     * @return An absolute URL that we can use for delivery.
     */
    public String createDeliveryUrlOnUiThread(String relativePath) {
        String absolutePath = null;
        if (relativePath != null && ! relativePath.isEmpty()) {
            // Unlike createDeliveryUrl, a missing cached endpoint makes this return null instead
            // of throwing.
            String baseUrl = getCachedDeliveryEndpoint();
            if (baseUrl != null) {
                absolutePath = baseUrl + relativePath;
            }
        } else {
            throw new IllegalArgumentException("Provided relative paths must be non-null and non-empty");
        }
        return absolutePath;
    }


    public String createDeliveryUrl(String currentPath, String relativePath) throws IOException {
        String populatedUrl = relativePath;

        // Only proceed if the relative path isn't already a full url.
        if (! relativePath.contains(":")) {

            // If the url starts with a forward slash, resolve using the app's 'delivery endpoint'
            if (relativePath.startsWith("/")) {
                populatedUrl = createDeliveryUrl(relativePath);

            // Otherwise, use the current document's port, hostname, and path to calculate the absolute url.
            } else {
                // Keeps currentPath up to and including its last slash: "a/b/page.html" with
                // "img.png" gives "a/b/img.png". When currentPath has no slash, lastIndexOf is -1,
                // so the base is "" and the result is relativePath unchanged.
                String basePath = currentPath.substring(0, currentPath.lastIndexOf("/") + 1);
                populatedUrl = basePath + relativePath;
            }
        }

        return populatedUrl;
    }


    public Marketplace getMarketplace() {
        Marketplace marketplace;
        try {
            // A missing "Marketplace" setting makes getString return null, and the resulting
            // exception is caught below and mapped to NONE. The comparison is case-sensitive.
            if (getString("Marketplace").equals("GooglePlay")) {
                marketplace = Marketplace.GOOGLE;
            } else {
                marketplace = Marketplace.NONE;
            }
        } catch(Throwable e) {
            marketplace = Marketplace.NONE;
        }
        return marketplace;
    }


    public boolean isPreview() {
        if (_isPreview == null) {
            // Preflight always forces preview. Otherwise the "ShowUnpublishedContent" setting is
            // used, and a missing or unparseable value counts as false.
            if (MainApplication.isPreflight()) {
                _isPreview = true;
            } else {
                _isPreview = getBoolean("ShowUnpublishedContent");
                if (_isPreview == null) {
                    _isPreview = false;
                }
            }
        }

        return _isPreview;
    }


    public boolean isPushEnabled() {
        if (_isPushEnabled == null) {
            Context appContext = MainApplication.getAppContext();

            //region Load the settings
            Boolean devSettingPushEnabled = getBoolean("PushEnabled");
            String senderId = appContext.getString(R.string.gcm_defaultSenderId);
            String appId = appContext.getString(R.string.google_app_id);
            //endregion

            _isPushEnabled = (devSettingPushEnabled != null
                    && devSettingPushEnabled.booleanValue() == true
                    && !Strings.isNullOrEmpty(senderId) && !senderId.equals("PUT_GCM_SENDER_ID_HERE")
                    && !Strings.isNullOrEmpty(appId) && !appId.equals("PUT_GOOGLE_APP_ID_HERE"));
        }

        return _isPushEnabled;
    }


    public String getSegmentName() {
        // Must match the device segment names expected by the publication URL built in
        // getPublicationHref.
        if (MainApplication.isTablet()) {
            return "tablet_android";
        } else {
            return "phone_android";
        }
    }

    //endregion

}
