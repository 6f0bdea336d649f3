/*
 * Reads the app's bundled settings through LocalSettingsReader and checks that keys come out as
 * paths relative to the Android element, with nested keys joined by a slash.
 */
package com.bosch.kitchenexperience.droid.configuration;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

/**
 * The application's own R.raw.application_settings, flattened below its Settings/Android root.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalSettingsReaderTest {

    @Test
    public void applicationSettingsAreReadBelowTheAndroidElement() {
        // Because the configured application is a plain Application, the app's own application
        // class is not created, and only the reader runs here.
        Map<String, Object> settings = new LocalSettingsReader(RuntimeEnvironment.getApplication()).getSettings();

        assertEquals("kitchen-sample", settings.get("ProjectId"));
        assertEquals("http://127.0.0.1:18080/config", settings.get("Endpoints/ConfigurationService"));
        assertEquals("GooglePlay", settings.get("Marketplace"));
    }
}
