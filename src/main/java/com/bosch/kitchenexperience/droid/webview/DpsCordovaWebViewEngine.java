package com.bosch.kitchenexperience.droid.webview;

import android.view.ViewGroup;

import org.apache.cordova.CordovaWebViewEngine;

/**
 * Engine side of DpsCordovaWebView; DpsCordovaWebViewImpl forwards each of its extra calls to the
 * matching method here.
 */
public interface DpsCordovaWebViewEngine extends CordovaWebViewEngine
{
    /**
     * Destroy and release existing CordovaWebView
     * and restore a fresh one from Pool
     */
    void preLoadContent();

    /**
     * Triggers the loadUrl of underlying CordovaWebView
     * and notifies the MockHandler
     *
     * @param url - Url to be loaded
     * @return True if it's after firstPage, else false
     */
    boolean loadContent(String url);

    /**
     * Triggers the release of CordovaWebView to ObjectPool
     * and clear the html from view
     */
    void unloadContent();

    /**
     * Triggers the onResume functionality of CordovaWebView
     */
    void onResume();

    /**
     * Triggers the onPause functionality of CordovaWebView
     */
    void onPause();

    /**
     * Sets the LayoutParams of underlying Webview
     *
     * @param params Layout params
     */
    void setLayoutParams(ViewGroup.LayoutParams params);

    /**
     * Adds a new ScrollListener of the underlying WebView
     *
     * @param scrollListener scrollListener for list view
     */
    void addScrollListener(DpsAbstractWebView.ScrollListener scrollListener);

    /**
     * Removes a ScrollListener of the underlying WebView
     *
     * @param scrollListener scrollListener for list view
     */
    void removeScrollListener(DpsAbstractWebView.ScrollListener scrollListener);

    /**
     * Gets the underlying WebViewClient of CordovaWebView
     *
     * @return the underlying WebViewClient of CordovaWebView
     */
    DpsSystemWebViewClient getWebViewClient();
}
