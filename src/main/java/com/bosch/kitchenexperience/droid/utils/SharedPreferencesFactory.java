/*
 * Hands out SharedPreferences through the static application context: either a named file opened
 * with the given mode, or the default preferences. It keeps no state of its own.
 */
package com.bosch.kitchenexperience.droid.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bosch.kitchenexperience.droid.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SharedPreferencesFactory {

    @Inject public SharedPreferencesFactory() {}
    
    public SharedPreferences getSharedPreferences(final String name, final int mode) {
        return MainApplication.getAppContext().getSharedPreferences(name, mode);
    }
    
    public SharedPreferences getDefaultSharedPreferencesFromPreferenceManager() {
        // These default preferences are the ones PreferencesService reads and writes.
        return PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
    }
}
