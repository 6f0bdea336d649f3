/*
 * JavaScript bridge exposed to a web view that routes links and scroll events from page scripts
 * into native code. openInNewWindow picks a route by URI scheme: navto and goto go to the
 * navigation controller on the UI thread, file and http go to the controller's generic handler,
 * and anything else goes to the external intent handler. jsEvent and api15CanScroll forward to the
 * JavascriptEventHandler given at construction, and the overlay id is passed on for analytics.
 */
package com.bosch.kitchenexperience.droid.webview;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.articlemodel.parser.OverlayType;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.DynamicContentContext;
import com.bosch.kitchenexperience.droid.collectionview.controller.NavigationController;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.utils.ExternalIntentHandler;
import com.bosch.kitchenexperience.droid.utils.UriUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.google.common.base.Strings;

import javax.inject.Inject;

public class DpsWebViewJavascriptInterface {

    private JavascriptEventHandler _handler;
    private final CollectionContext _collectionContext;
    private final DynamicContentContext _contentContext;
    /**
     * Identifies the owning overlay in analytics for URIs handed to the external intent handler.
     */
    private String _webOverlayId;

    @Inject
    ExternalIntentHandler _externalIntentHandler;

    @Inject
    ThreadUtils _threadUtils;

    public DpsWebViewJavascriptInterface (CollectionContext collectionContext,
                                          DynamicContentContext contentContext,
                                          JavascriptEventHandler handler,
                                          String webOverlayId) {
        // Injection runs first, so the injected fields are set even when the handler check below
        // throws.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // A handler is required because jsEvent and api15CanScroll call it without a null check.
        if (handler == null) {
            throw new IllegalArgumentException("Handler cannot be null.");
        }

        _collectionContext = collectionContext;
        _contentContext = contentContext;
        _handler = handler;
        _webOverlayId = webOverlayId;
    }

    @JavascriptInterface
    public void openInNewWindow(String href) {
        // Null or empty hrefs are ignored silently.
        if (Strings.isNullOrEmpty(href)) { return; }

        DpsLog.d(DpsLogCategory.WEBVIEW, "Attempt open in new window: %s", href);
        final Uri uri = Uri.parse(href);
        final NavigationController navController = _collectionContext.getNavigationController();

        // Scheme matching ignores case, so NAVTO:foo also matches; a relative href has a null
        // scheme and falls through to the later branches.
        if ("navto".equalsIgnoreCase(uri.getScheme())) {
            // Bridge methods are invoked off the UI thread, so navigation is posted to it.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    navController.handleNavToUri(uri);
                }
            });
        } else if ("goto".equalsIgnoreCase(uri.getScheme())) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    navController.handleGoToUri(uri);
                }
            });
        } else if (UriUtils.isFileUri(uri) || UriUtils.isHttpUri(uri)) {
            // The true flag is passed through to handleUri along with the content context; this
            // branch calls it directly on the calling thread.
            navController.handleUri(_contentContext, uri, true);
        } else {
            // Any other scheme, such as mailto, goes to the external handler; a false result means
            // no activity could take it and is only logged.
            if (!_externalIntentHandler.handleUriWithAnalytics(uri, _webOverlayId, OverlayType.WEBVIEW)) {
                DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", href);
            }
        }
    }

    @JavascriptInterface
    public void jsEvent(String eventType, int scrollX, int scrollY, int deltaX, int deltaY, boolean consumed) {
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "Received %s event with scrollX,Y: %d,%d deltaX,Y: %d,%d consumed: %s",
            eventType, scrollX, scrollY, deltaX, deltaY, consumed);
        _handler.onJSEvent(eventType, scrollX, scrollY, deltaX, deltaY, consumed);
    }

    @JavascriptInterface
    public boolean api15CanScroll(int scrollX, int scrollY, int deltaX, int deltaY ) {
        // The handler's answer is returned synchronously to the calling script.
        return _handler.canScroll(scrollX, scrollY, deltaX, deltaY);
    }
}
