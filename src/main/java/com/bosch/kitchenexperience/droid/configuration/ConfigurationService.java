/*
 * Fetches the viewer's service endpoint map from a remote configuration URL, keeps it in memory
 * and mirrors it to the "ConfigurationPrefs" shared preferences. getEndpoints fetches only while
 * the in-memory map is empty. If the fetch fails, it falls back to the preferences copy through
 * getCachedEndpoints. refreshEndpoints does the HTTP GET and passes the body to
 * ConfigurationParser.parseViewerRoles. setEndpoints then swaps in the new map and rewrites the
 * preferences, which are what persist between launches.
 */
package com.bosch.kitchenexperience.droid.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.utils.HttpUtils;
import com.bosch.kitchenexperience.droid.utils.NameValuePair;
import com.bosch.kitchenexperience.droid.utils.PerformanceLogger;
import com.bosch.kitchenexperience.droid.utils.SharedPreferencesFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Service for retrieving service endpoints from the configuration service.
 */
@Singleton
class ConfigurationService {

    @Inject
    HttpUtils _httpUtils;

    @Inject
    ConfigurationParser _configParser;

    /** Preferences Factory to retrieve shared preferences */
    @Inject
    SharedPreferencesFactory _sharedPreferencesFactory;

    /** the map of endpoints */
    private Map<String, String> _endpoints = new ConcurrentHashMap<String, String>();

    @Inject
    public ConfigurationService() {

    }

    /**
     * Returns the endpoints
     */
    public synchronized Map<String, String> getEndpoints(String configUrl) throws IOException {
        // Lazy load: once any endpoints are held, later calls return them without a network
        // request, even when a different configUrl is passed.
        if (_endpoints.isEmpty()) {
            try {
                refreshEndpoints(configUrl);
            } catch (IOException ex) {
                // A failed fetch is tolerated when saved endpoints exist. If the device is offline
                // but a previous run left preferences, getCachedEndpoints fills the map and it is
                // returned. If it is offline on a first run, the IOException reaches the caller.
                if (getCachedEndpoints().isEmpty()) {
                    throw ex;
                }
            }
        }

        return _endpoints;
    }

    /**
     * Loads endpoints from cache if not already in memory. Else will return the
     * ones in memory.
     */
    public Map<String, String> getCachedEndpoints() {
        if (_endpoints.isEmpty()) {
            // Read the Config from Preferences
            SharedPreferences prefs = _sharedPreferencesFactory
                      .getSharedPreferences("ConfigurationPrefs", Context.MODE_PRIVATE);
            // Create a Map from the Preferences Values.
            @SuppressWarnings("unchecked")
            Map<String, String> preferencesMap = (Map<String, String>) prefs.getAll();
            // The values are cast to String without a check. This holds because setEndpoints
            // clears this preferences file and then writes only strings into it.
            if (preferencesMap != null && !preferencesMap.isEmpty()) {
                _endpoints.putAll(preferencesMap);
            }
        }

        return _endpoints;
    }

    /**
     * Refresh the endpoints.
     * 
     * @throws IOException if an {@link IOException} occurs during
     *             communication.
     */
    public synchronized void refreshEndpoints(String configUrl) throws IOException {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Config Service Request");
        if (MainApplication.isPerformance()) {
            PerformanceLogger.startTimeStamp("CONFIG_REQUEST", "Configuration request" + PerformanceLogger.URL + configUrl);
        }
        List<NameValuePair> queryParameters = new ArrayList<NameValuePair>(1);
        queryParameters.add(new NameValuePair("role", "viewer"));

        // The request URL is configUrl followed by "/1?" and the encoded role=viewer query
        // parameter.
        Request.Builder requestBuilder = _httpUtils.createRequestBuilder()
                  .url(configUrl + "/1?" + _httpUtils.encodeUrlParameters(queryParameters)).get();
        Request request = requestBuilder.build();
        Response response = _httpUtils.getHttpClient().newCall(request).execute();
        ResponseBody responseBody = response.body();
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Config Service Response");
        // The timer stops once execute returns the response, before the body is read or parsed, so
        // parse time is not included.
        if (MainApplication.isPerformance()) {
            PerformanceLogger.endTimeStamp("CONFIG_REQUEST", "Configuration request" + PerformanceLogger.URL + configUrl);
        }

        try {
            if (!response.isSuccessful()) {
                // For a non-success status, the body text becomes the IOException message; the
                // finally block still closes the body.
                throw new IOException(responseBody.string());
            }

            // read response and parse XML
            setEndpoints(_configParser.parseViewerRoles(responseBody.byteStream()));
        } finally {
            if (responseBody != null) {
                responseBody.close();
            }
        }
    }

    /**
     * Pass a new map of endpoints, will replace the internal one.
     */
    private synchronized void setEndpoints(Map<String, String> endpoints) {
        // Passing a map equal to the current one does nothing, so the preferences are not
        // rewritten. A null or empty new map throws IllegalArgumentException, which getEndpoints
        // does not catch. However, an empty result while the current map is also empty counts as
        // equal and is silently ignored.
        if (endpoints == null || !endpoints.equals(_endpoints)) {
            if (endpoints == null || endpoints.isEmpty()) {
                throw new IllegalArgumentException("Endpoints shouldn't be null");
            }

            _endpoints = endpoints;

            // Put the endpoints to preference
            SharedPreferences prefs = _sharedPreferencesFactory
                      .getSharedPreferences("ConfigurationPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Clearing first removes endpoint names that the new response no longer contains;
            // apply writes the changes asynchronously.
            editor.clear();
            for (Map.Entry<String, String> endpoint : _endpoints.entrySet()) {
                editor.putString(endpoint.getKey(), endpoint.getValue());
            }
            editor.apply();
        }
    }
}
