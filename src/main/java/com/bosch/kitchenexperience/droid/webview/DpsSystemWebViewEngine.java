/*
 * Cordova system WebView engine that hands content loading, lifecycle, layout and scroll-listener
 * calls to the DpsSystemWebView it was built with, and exposes that view and its client.
 */
package com.bosch.kitchenexperience.droid.webview;

import android.view.ViewGroup;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebViewEngine;

public class DpsSystemWebViewEngine extends SystemWebViewEngine implements DpsCordovaWebViewEngine {

    private final DpsSystemWebView _dpsSystemWebView;


    public DpsSystemWebViewEngine(final DpsSystemWebView webView, final CordovaPreferences preferences) {

        super(webView, preferences);

        DpsLog.d(DpsLogCategory.PERFORMANCE, "WebViewEngine Init");

        // The web view receives this engine during construction, before _dpsSystemWebView is
        // assigned. Any call back into this engine from initEngine would still see that field as
        // null.
        webView.initEngine(this);

        DpsLog.d(DpsLogCategory.PERFORMANCE, "WebViewEngine Init Done");

        _dpsSystemWebView = webView;
    }

    public void preLoadContent() {
        _dpsSystemWebView.preLoadContent();
    }

    public boolean loadContent(final String contentPath) {
        return _dpsSystemWebView.loadContent(contentPath);
    }

    public void unloadContent() {
        _dpsSystemWebView.unloadContent();
    }

    /**
     * onResume and onPause forward only to the web view. The SystemWebViewEngine versions are not
     * called from here.
     */
    @Override
    public void onResume() {
        _dpsSystemWebView.onResume();
    }

    @Override
    public void onPause() {
        _dpsSystemWebView.onPause();
    }

    public void setLayoutParams(final ViewGroup.LayoutParams layoutParams) {
        _dpsSystemWebView.setLayoutParams(layoutParams);
    }

    public void addScrollListener(final DpsAbstractWebView.ScrollListener scrollListener){
        _dpsSystemWebView.addScrollListener(scrollListener);
    }

    public void removeScrollListener(final DpsAbstractWebView.ScrollListener scrollListener){
        _dpsSystemWebView.removeScrollListener(scrollListener);
    }


    /**
     * The client is taken from the web view on each call, not stored in this engine.
     */
    public DpsSystemWebViewClient getWebViewClient() {
        return _dpsSystemWebView.getWebViewClient();
    }


    public DpsSystemWebView getWebView() {
        return _dpsSystemWebView;
    }
}
