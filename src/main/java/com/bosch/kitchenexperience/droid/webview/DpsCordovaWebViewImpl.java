/*
 * Adapts a DpsCordovaWebViewEngine to the DpsCordovaWebView interface. The Cordova base class
 * receives the engine for its standard behaviour, and each DPS-specific call is forwarded
 * unchanged to that same engine instance, so both paths act on one web view.
 */
package com.bosch.kitchenexperience.droid.webview;

import android.view.ViewGroup;

import org.apache.cordova.CordovaWebViewImpl;

public class DpsCordovaWebViewImpl extends CordovaWebViewImpl implements DpsCordovaWebView
{
    /**
     * Kept with its DPS type so the forwarding methods can call the engine's extra methods without
     * casting.
     */
    private final DpsCordovaWebViewEngine _dpsCordovaWebViewEngine;

    public DpsCordovaWebViewImpl(DpsCordovaWebViewEngine engine)
    {
        super(engine);
        _dpsCordovaWebViewEngine = engine;
    }

    @Override
    public void preLoadContent()
    {
        _dpsCordovaWebViewEngine.preLoadContent();
    }

    @Override
    public boolean loadContent(String url)
    {
        // Returns the engine's answer as is: true once loading is past the first page.
        return _dpsCordovaWebViewEngine.loadContent(url);
    }

    @Override
    public void unloadContent()
    {
        _dpsCordovaWebViewEngine.unloadContent();
    }

    @Override
    public void onResume()
    {
        // These no-argument forms go straight to the engine rather than through the base class's
        // handlePause and handleResume.
        _dpsCordovaWebViewEngine.onResume();
    }

    @Override
    public void onPause()
    {
        _dpsCordovaWebViewEngine.onPause();
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params)
    {
        _dpsCordovaWebViewEngine.setLayoutParams(params);
    }

    @Override
    public void addScrollListener(DpsAbstractWebView.ScrollListener scrollListener)
    {
        _dpsCordovaWebViewEngine.addScrollListener(scrollListener);
    }

    @Override
    public void removeScrollListener(DpsAbstractWebView.ScrollListener scrollListener)
    {
        _dpsCordovaWebViewEngine.removeScrollListener(scrollListener);
    }

    @Override
    public DpsSystemWebViewClient getWebViewClient()
    {
        return _dpsCordovaWebViewEngine.getWebViewClient();
    }
}
