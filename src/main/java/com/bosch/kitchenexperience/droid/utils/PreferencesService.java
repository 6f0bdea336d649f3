/*
 * Wraps the app's default SharedPreferences, fetched lazily from the injected factory, with string
 * and boolean getters and setters. Overloads that take an int treat it as a string resource id and
 * resolve it through the application context to the real key.
 */
package com.bosch.kitchenexperience.droid.utils;

import android.content.SharedPreferences;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreferencesService {

    /**
     * These are string resource ids, not keys; they go to the int overloads, which look up the key
     * text.
     */
    public static final int ANALYTICS_USAGE_TRACKING_STATUS = R.string.pref_track_usage;
    public static final int PUSH_ENABLED_STATUS = R.string.pref_push_notification;
    public static final int METERED_DOWNLOAD_STATUS = R.string.pref_metered_download;

    private SharedPreferences _sharedPreferences = null;

    private SharedPreferencesFactory _sharedPreferencesFactory;
    
    @Inject public PreferencesService(SharedPreferencesFactory sharedPreferencesFactory) {
        _sharedPreferencesFactory = sharedPreferencesFactory;
    }

    public SharedPreferences getSharedPreferences() {
        // Fetched on first use and reused after that.
        if (_sharedPreferences == null)
            _sharedPreferences = _sharedPreferencesFactory.getDefaultSharedPreferencesFromPreferenceManager();
        return _sharedPreferences;
    }

    /***** SETTER *****/

    public void setString(String key, String value){
        // apply updates the in-memory values at once and persists them to disk in the background.
        getSharedPreferences().edit().putString(key, value).apply();
    }
    
    public void setBoolean(int key, boolean value) {
        String strKey = MainApplication.getAppContext().getString(key);
        setBoolean(strKey, value);
    }

    public void setBoolean(String key, boolean value){
        getSharedPreferences().edit().putBoolean(key, value).apply();
    }

    /***** GETTER *****/

    public String getString(String key) {
        return getSharedPreferences().contains(key) ? getSharedPreferences().getString(key, null) : null;
    }

    public Boolean getBoolean(int key) {
        String strKey = MainApplication.getAppContext().getString(key);
        return getBoolean(strKey);
    }

    public Boolean getBoolean(String key) {
        // An absent key gives null, so callers can tell unset from false.
        return getSharedPreferences().contains(key) ? getSharedPreferences().getBoolean(key, false) : null;
    }

    /**
     * Unlike the one-argument form, an absent key yields defaultValue rather than null.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return getSharedPreferences().getBoolean(key, defaultValue);
    }
}
