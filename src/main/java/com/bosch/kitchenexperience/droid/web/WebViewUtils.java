/*
 * Applies one shared set of WebView settings: DOM storage, database, JavaScript and an app cache
 * under the application's cache directory, with remote content debugging tied to the app's
 * debuggable flag.
 */
package com.bosch.kitchenexperience.droid.web;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.bosch.kitchenexperience.droid.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility class for common/reusable web-related functionality.
 * 
 */
@Singleton
public class WebViewUtils {

    @Inject
    public WebViewUtils(){
    }
    
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public void applyViewerConfig(WebView view) {
        final WebSettings s = view.getSettings();
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setJavaScriptEnabled(true);
        s.setAppCachePath(
                MainApplication.getApplication().getCacheDir().getAbsolutePath());
        s.setAppCacheEnabled(true);
        final ApplicationInfo appInfo = MainApplication.getApplication().getApplicationInfo();
        // The debuggable bit is masked out of appInfo.flags and compared with zero to get a
        // boolean; this static call affects every WebView in the process, not just the one passed
        // in.
        WebView.setWebContentsDebuggingEnabled(
                (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }
}
