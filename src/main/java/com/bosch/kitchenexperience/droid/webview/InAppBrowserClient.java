/*
 * Web view client that serves a dynamic content element's shared resources from local files, keeps
 * unresolvable links out of the web view, and calls the page's onAppear hook once per load. URL
 * loads and resource requests both pass through SharedResourceUtils conversion when the element is
 * DynamicContent. The atomic flag links onPageStarted and onPageFinished: the start resets it, and
 * the first finish clears it and runs the script.
 */
package com.bosch.kitchenexperience.droid.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.model.SharedResource;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.bosch.kitchenexperience.droid.utils.SharedResourceUtils;
import com.bosch.kitchenexperience.droid.utils.UriUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * WebViewClient that serves shared resources from local files and dispatches onAppear to the page.
 */
public class InAppBrowserClient extends WebViewClient {
    @Inject NetworkUtils _networkUtils;
    @Inject SharedResourceUtils _sharedResourceUtils;

    private final ContentElement _contentElement;
    private final Map<String, SharedResource> _sharedResources;
    /**
     * Starts true so the first onPageFinished can dispatch even if no onPageStarted was seen;
     * compare-and-set keeps it to a single dispatch per load.
     */
    private final AtomicBoolean _canDispatchOnAppear = new AtomicBoolean(true);

    public InAppBrowserClient(ContentElement contentElement,
                              Map<String, SharedResource> sharedResources) {
        // Injection must come first because both URL overrides rely on the injected utilities.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _contentElement = contentElement;
        _sharedResources = sharedResources;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri newUri = Uri.parse(url);

        // Only DynamicContent elements have shared resources to map; other elements check the URL
        // as given.
        if(_contentElement instanceof DynamicContent) {
            newUri = _sharedResourceUtils.convertSharedResourceUri(
                    (DynamicContent)_contentElement, _sharedResources, Uri.parse(url));
        }

        boolean isUrlResolvable = UriUtils.isResolvableUri(newUri, _networkUtils);
        // Returning true stops the web view from loading the URL itself; for example, an
        // unresolvable URL gives isUrlResolvable false and result true, while a resolvable one is
        // loaded normally.
        boolean result = !isUrlResolvable;

        if(isUrlResolvable) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
        } else {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
        }
        return result;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String urlString) {
        WebResourceResponse webResourceResponse = null;

        if(_contentElement instanceof DynamicContent) {
            Uri origUri = Uri.parse(urlString);
            Uri newUri = _sharedResourceUtils.convertSharedResourceUri(
                    (DynamicContent) _contentElement, _sharedResources, origUri);

            // Compared by reference: only a different Uri object counts as converted, so an
            // unconverted request is left to the web view.
            if (newUri != origUri) {
                String mimetype = _sharedResourceUtils.getMimeType(newUri.toString());

                try {
                    File localFile = new File(newUri.getPath());
                    InputStream inputStream;

                    inputStream = new FileInputStream(localFile);
                    if (inputStream != null) {
                        // The encoding is fixed to UTF-8 whatever the file holds, and the open
                        // stream is handed to the web view to read.
                        webResourceResponse = new WebResourceResponse(mimetype, "UTF-8", inputStream);
                    }
                } catch (FileNotFoundException e) {
                    // On a missing file the response stays null, so the web view fetches the
                    // original URL itself.
                    DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest file not found: %s", newUri.toString());
                }
            }
        }

        return webResourceResponse;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        // this guarantees that onAppear is only dispatched once
        // per load. additional page finished events don't call   
        // onAppear before onPageStarted is called again
        if(_canDispatchOnAppear.compareAndSet(true, false)) {
            // The wrapper calls onAppear only if the page defines it, and the null callback
            // discards the result.
            webView.evaluateJavascript("(function() {\n"
                    + "    if (window.onAppear) { window.onAppear(); }\n"
                    + "})();",
                    null);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favico) {
        // set this flag back to true so the next onPageFinished can dispatch onAppear
        _canDispatchOnAppear.set(true);
    }

}
