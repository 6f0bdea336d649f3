/*
 * Shows an HTML article asset in a web view and remembers how far the reader scrolled, so a
 * revisit returns to the same place. The constructor fills in the base-class settings and the
 * lifecycle delegate before it runs the base initialization. It then restores the saved position
 * unless a named anchor is pending. onScrollChanged stores each new offset on the collection
 * element in density pixels, together with the initial scale factor. scrollToLastSavedPosition
 * reads that position back, first converting a percentage form to pixels through the page height.
 * rejectOnTouchEvent keeps gestures that start near the left edge away from the HTML so the
 * collection drawer can take them.
 */
package com.bosch.kitchenexperience.droid.content;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.DynamicContentContext;
import com.bosch.kitchenexperience.droid.collectionview.controller.NavigationController;
import com.bosch.kitchenexperience.droid.collectionview.view.CollectionDrawerLayout;
import com.bosch.kitchenexperience.droid.content.delegates.ContentLifecycleDelegateFactory;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.ArticleScrollPosition;
import com.bosch.kitchenexperience.droid.model.ScrollPosition;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.concurrent.CalledFromWrongThreadException;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.bosch.kitchenexperience.droid.webview.DpsAbstractWebView;
import com.bosch.kitchenexperience.droid.webview.IDpsWebViewSetting;

import javax.inject.Inject;

@SuppressLint("SetJavaScriptEnabled")
public class HtmlAssetView extends DpsAbstractWebView
{
    /**
     * Injected collaborators; the constructor uses the factory and the thread utils, so both must
     * already be set when it runs.
     */
    @Inject ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;
    @Inject ThreadUtils _threadUtils;
    @Inject ChromeCustomization _chromeCustomization;

    /**
     * Decided on each ACTION_DOWN and returned unchanged for every later event of the same
     * gesture.
     */
    private boolean _forceRejectGesture = false;
    private final LoadPriority.ContentType _contentType;

    public HtmlAssetView(CollectionContext collectionContext, DynamicContentContext contentContext, Uri uri,
            LoadPriority.ContentType contentType, String namedAnchor, SignalFactory signalFactory, boolean withContentSetup)
    {
        super(IDpsWebViewSetting.WebViewType.ARTICLE, collectionContext, contentContext, "HTMLArticle", withContentSetup);
        // A null uri is rejected with IllegalArgumentException before any field or delegate is set
        // up.
        if (uri == null)
        {
            throw new IllegalArgumentException("Uri is null");
        }

        _contentType = contentType;
        _namedAnchor.set(namedAnchor);
        _uri = uri;
        _scaleContentToFit = true;
        _useTransparentBackground = false;
        _userInteractionEnabled = true;
        // Reads _contentLifecycleDelegateFactory and _threadUtils inside the constructor, so
        // injection must have filled them by this point.
        _lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(this, _contentType,
                signalFactory, _threadUtils);
        //
        // Now do the base class initialization steps as
        // we've fully constructed the object
        //
        postConstructInitialize();
        // Uses the dynamic content's title as the accessibility description of the view.
        getView().setContentDescription(_contentContext.getDynamicContent().getTitle());

        // With a named anchor (i.e. #Ice%20Box) the saved
        // position is not restored here.
        if (_namedAnchor.get() == null)
        {
            scrollToLastSavedPosition();
        }
    }

    /**
     * scrolls the view to a specified named anchor (i.e. #Ice%20Box)
     *
     * @param anchor
     */
    @SuppressLint("NewApi")
    public void navToNamedAnchor(String anchor)
    {
        // Throws CalledFromWrongThreadException when called off the main thread, because the web
        // view calls that follow must run on the UI thread.
        if (!_threadUtils.isMainThread())
        {
            throw new CalledFromWrongThreadException("Must be called on main/ui thread");
        }

        // Wraps the anchor in double quotes inside a hash assignment; for example, anchor
        // Ice%20Box gives window.location.hash="Ice%20Box";.
        final String js = "window.location.hash=" + "\"" + anchor + "\";";

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            // Use the old hacky method below KitKat
            loadUrl("javascript:" + js);
        }
        else
        {
            // Keep the anchor and reload the content so the
            // navigation happens once the content has loaded.
            _namedAnchor.set(anchor);
            // On this path the script string built above is not used; the reload is left to
            // navigate to the stored anchor.
            reloadContent();
        }
    }

    /**
     * Saves the scroll position to allow the same scroll offset to be restored when the article is
     * viewed/revisited again
     */
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt)
    {

        // Saves only when the offset actually changed, a load has been requested, and both the
        // content context and the web view exist; otherwise the scroll is ignored.
        if ((l != oldl || t != oldt) && _hasLoadRequested && _contentContext != null && _dpsCordovaWebView != null)
        {
            // Dividing by the current scale factor keeps the stored offset independent of zoom: t
            // = 300 with a scale of 1.5 saves 200.
            float scaleFactor = getWebViewClient().getScaleFactor();

            // convert to density-pixels to avoid device dependency
            float p = (float) t / scaleFactor;

            // Stores the initial scale factor, not the current one, next to the offset; the pixel
            // branch of scrollToLastSavedPosition multiplies by it when restoring.
            ScrollPosition scrollPosition = new ArticleScrollPosition(
                    (int) p, getWebViewClient().getInitialScaleFactor());

            _contentContext.getCollectionElement().setScrollPosition(scrollPosition,
                    new NavigationController.ScrollDescriptor(this, false), false);
            DpsLog.d(DpsLogCategory.WEBVIEW, "onScrollChanged(%s), scrollPosition saved (%s)", t, scrollPosition);
        }
    }

    @Override
    public boolean rejectOnTouchEvent(MotionEvent event)
    {

        // While the drawer is hidden nothing is rejected, since there is no drawer to hand an edge
        // swipe to.
        boolean _isDrawerDisabled = _chromeCustomization.shouldHideDrawer();

        // If DOWN event originated in area close to left edge, don't allow HTML content to have the gesture
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // A DOWN at raw x at or past SWIPE_OPEN_THRESHOLD, or any DOWN while the drawer is
            // hidden, clears the flag; a DOWN left of the threshold sets it, so the whole gesture
            // is kept from the HTML.
            if (_isDrawerDisabled || event.getRawX() >= CollectionDrawerLayout.SWIPE_OPEN_THRESHOLD)
            {
                _forceRejectGesture = false;
            }
            else
            {
                _forceRejectGesture = true;
            }
        }
        // For MOVE, UP and other events, the flag set by the last DOWN is returned as it is.
        return _forceRejectGesture;
    }

    /*
     * Scrolls to last saved scroll position, if one exists
     */
    public void scrollToLastSavedPosition()
    {
        // The cast assumes the stored position is an ArticleScrollPosition; when nothing is
        // stored, the method does nothing.
        final ArticleScrollPosition scrollPosition = (ArticleScrollPosition) _contentContext.getCollectionElement()
                .getScrollPosition();

        if (scrollPosition != null)
        {
            if (scrollPosition.isPercentage())
            {
                final WebView webView = (WebView) getView();
                // Only the page knows its height, so the height is read asynchronously and the
                // conversion continues in the callback.
                webView.evaluateJavascript("document.body.scrollHeight", new ValueCallback<String>()
                {
                    @Override
                    public void onReceiveValue(String s)
                    {
                        DpsLog.d(DpsLogCategory.WEBVIEW, "scrollHeight=%s for %s",
                                s, _contentContext.getDynamicContent().getName());
                        Integer scrollHeight = Integer.parseInt(s);
                        // A height of zero or less leaves the percentage position untouched and
                        // does not scroll.
                        if (scrollHeight > 0)
                        {
                            // Converts the percentage through the page height: a height of 2000
                            // with a fraction offset of 25 gives 0.25, so the offset is 500
                            // pixels.
                            double fraction = scrollPosition.getFractionOffset() / 100.0;
                            int scrollOffset = (int) Math.round(scrollHeight * fraction);

                            // Built with the pixel offset and the current scale factor, so the
                            // pixel branch below multiplies by that factor when restoring.
                            ArticleScrollPosition p = new ArticleScrollPosition(scrollOffset,
                                    getWebViewClient().getScaleFactor());
                            _contentContext.getCollectionElement().setScrollPosition(p,
                                    new NavigationController.ScrollDescriptor(HtmlAssetView.this, false), false);

                            // Calls itself again so the pixel position just stored is read back
                            // and applied through scrollTo.
                            scrollToLastSavedPosition();
                        }
                    }
                });
            }
            else
            {
                int pixelOffset = scrollPosition.getPixelOffset();
                float scaleFactor = scrollPosition.getScaleFactor();

                if (Float.isNaN(scaleFactor))
                {
                    // no scale factor saved, so probably scrolled
                    // before we had the chance to save it
                    scaleFactor = 1.0f;
                }
                // Reverses the conversion in onScrollChanged: a saved 200 with a scale factor of
                // 1.5 scrolls to 300, and a missing factor scrolls to 200.
                int scrolldY = (int) (pixelOffset * scaleFactor);
                DpsLog.d(DpsLogCategory.WEBVIEW, "scrollTo(%s) scaleFactor=%s, pixelOffset=%s",
                        scrolldY, scaleFactor, pixelOffset);

                scrollTo(0, scrolldY);
            }
        }
    }
}
