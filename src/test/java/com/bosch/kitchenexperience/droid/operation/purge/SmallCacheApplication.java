/*
 * Swaps the app's raw settings resource for a test copy while leaving every other resource to the
 * real app. The Resources wrapper is built lazily on the first getResources call and reused after
 * that. Only the id of application_settings is redirected; all other ids fall through to the
 * normal lookup.
 */
package com.bosch.kitchenexperience.droid.operation.purge;

import android.content.res.Resources;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;

import java.io.InputStream;

/**
 * The app with a small content cache: its settings (R.raw.application_settings, read by the app's
 * LocalSettingsReader) come from the test resource application_settings.xml beside this class,
 * which sets CachePurgeThreshold and CachePurgeAmount low. Tests run with it through
 * {@code @Config(application = SmallCacheApplication.class)}.
 */
public class SmallCacheApplication extends MainApplication {

    private Resources _resources;

    @Override
    public Resources getResources() {
        if (_resources == null) {
            Resources resources = super.getResources();
            // Built from the parent's assets, metrics and configuration, so all lookups other than
            // the one override behave as before.
            _resources = new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                @Override
                public InputStream openRawResource(int id) {
                    return id == R.raw.application_settings
                            ? SmallCacheApplication.class.getResourceAsStream("application_settings.xml") : super.openRawResource(id);
                }
            };
        }
        return _resources;
    }
}
