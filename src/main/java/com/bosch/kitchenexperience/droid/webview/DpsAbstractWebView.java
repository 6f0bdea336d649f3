package com.bosch.kitchenexperience.droid.webview;

import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.DynamicContentContext;
import com.bosch.kitchenexperience.droid.collectionview.gesture.HasOnDoubleTapListener;
import com.bosch.kitchenexperience.droid.collectionview.gesture.HasOnGestureListener;
import com.bosch.kitchenexperience.droid.collectionview.gesture.OnGestureListener;
import com.bosch.kitchenexperience.droid.collectionview.gesture.VisibilityOverrider;
import com.bosch.kitchenexperience.droid.content.IContent;
import com.bosch.kitchenexperience.droid.content.delegates.IContentLifecycle;
import com.bosch.kitchenexperience.droid.content.delegates.IHtmlLifecycle;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.bosch.kitchenexperience.droid.utils.UriUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

/**
 * Base implementation for controlling the multiple web views within a carousel.
 * Contains delegate objects for some callbacks/protocols from the web view.
 *
 */
public abstract class DpsAbstractWebView implements HasOnDoubleTapListener,
        HasOnGestureListener, VisibilityOverrider, IContent,
        IDpsWebViewCallback, IDpsWebViewSetting {

    @Inject
    protected BackgroundExecutor _backgroundExecutor;

    @Inject
    protected NetworkUtils _networkUtils;

    @Inject
    protected DpsCordovaWebViewFactory _dpsCordovaWebViewFactory;

    @Inject
    protected SignalFactory _signalFactory;

    @Inject
    protected ThreadUtils _threadUtils;

    protected final IDpsWebViewSetting.WebViewType _webViewType;

    /**
     * The context for this object. This will be non-null.
     */
    protected final CollectionContext _collectionContext;

    /**
     * The content for this content. Not necessarily non-null.
     */
    protected final DynamicContentContext _contentContext;

    protected final String _id;

    protected final boolean _isMigrated;


    /**
     * Enforce the horizontal/vertical view paging
     */
    protected DpsWebViewGestureListener _localGestureListener = null;

    /**
     * Web app or Page is responsible to manage the lifecycle using the Html5 data role, but there are times, when
     * native container view gets created and web pages will take some time to load. So at this point, we can create
     * PlainLifecycle Delegate
     */
    protected IContentLifecycle _lifecycleDelegate = null;

    /**
     * ON/OFF for web view scaling content to fit into view
     */
    protected boolean _scaleContentToFit = true;

    /**
     * ON/OFF for web view with semi-transparent background, draw page background content and views on the background
     */
    protected boolean _useTransparentBackground = false;

    /**
     * ON/OFF for web view with user interaction enabled with user such as pinch, zoom, swipe, hovering, tap etc.
     */
    protected boolean _userInteractionEnabled = true;

    protected Uri _uri = null;

    protected AtomicReference<String> _namedAnchor = new AtomicReference<String>(null);

    private Bundle _savedState = null;

    protected boolean _hasLoadRequested = false;

    protected volatile boolean _hasLoadCompleted = false;

    protected AtomicBoolean _canDispatchOnAppear = new AtomicBoolean(true);

    protected DpsCordovaWebView _dpsCordovaWebView = null;

    /**
     * Injection runs first so the injected fields are set before any subclass code uses them.
     */
    public DpsAbstractWebView(IDpsWebViewSetting.WebViewType type,
            final CollectionContext collectionContext,
            final DynamicContentContext contentContext, String id, boolean isMigrated) {
        MainApplication.getApplication().getApplicationGraph()
                .inject(this);

        // contentContext may be null, in which case null is logged as the name.
        DpsLog.d(DpsLogCategory.PERFORMANCE, "WebView Initialized: %s",
                contentContext == null ? null : DpsLog.getName(contentContext
                        .getDynamicContent()));

        _webViewType = type;
        _collectionContext = collectionContext;
        _contentContext = contentContext;
        _id = id;
        _isMigrated = isMigrated;
    }

    /**
     * Idempotent: the view is destroyed, handed back to the factory, then cleared so a second call
     * does nothing.
     */
    public void releaseWebView() {
        if (_dpsCordovaWebView != null) {
            _dpsCordovaWebView.handleDestroy();
            _dpsCordovaWebViewFactory.releaseWebView(_dpsCordovaWebView);
            _dpsCordovaWebView = null;
        }
    }

    /**
     * Finish setting up the object.
     */
    protected void postConstructInitialize() {
        // we want all subclasses to call this so just leave this behavior
        // up to them

        DpsWebViewContext dpsWebViewContext = new DpsWebViewContext(_collectionContext.getActivity(), this);
        // This object supplies every callback and setting interface the context needs.
        dpsWebViewContext.config(this, this, this, this, this);

        _dpsCordovaWebView = _dpsCordovaWebViewFactory.createDpsCordovaWebView(
                dpsWebViewContext);

        RelativeLayout.LayoutParams wvlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        // Fills the parent so the web view takes the whole page slot.
        _dpsCordovaWebView.setLayoutParams(wvlp);

        // everyone should need these at least (net new objects)
        _localGestureListener = new DpsWebViewGestureListener(this);

        // setup destroyed signal handler:
        _collectionContext.getFragment().getDestroyedSignal()
                .add(_fragmentDestroyedHandler);

        // keep the content hidden until loading is requested
        _lifecycleDelegate.addVisibilityBlocker(this);

    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public OnGestureListener getOnGestureListener() {
        return _localGestureListener;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _localGestureListener;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public View getView() {
        return (_dpsCordovaWebView != null) ? _dpsCordovaWebView.getView() : null;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public boolean setLayerType(int layerType) {
        // True only when a hardware or software layer was applied; any other type, or no view yet,
        // returns false.
        boolean isHardwareAccelerated = true;

        // this method should be called before init
        if ((_dpsCordovaWebView != null)
                && ((layerType == View.LAYER_TYPE_HARDWARE) || (layerType == View.LAYER_TYPE_SOFTWARE))) {
            _dpsCordovaWebView.getView().setLayerType(layerType, null);
        } else {
            isHardwareAccelerated = false;
        }

        return isHardwareAccelerated;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // No memory is reported for any lifecycle state.
        return 0;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public boolean actingVisible() {
        return true;
    }

    /**
     * {@inheritDoc}
     *
     */
    public int getVisibility() {
        // Reported as INVISIBLE while no web view exists.
        return _dpsCordovaWebView != null ? _dpsCordovaWebView.getView().getVisibility() : View.INVISIBLE;
    }

    /**
     * {@inheritDoc}
     *
     */
    public boolean isUserInteractionEnabled() {
        return _userInteractionEnabled;
    }

    /**
     * Gets the web view client for this object.
     *
     * @return The protocol delegate for this wrapper.
     */
    public DpsSystemWebViewClient getWebViewClient() {
        return _dpsCordovaWebView != null ? _dpsCordovaWebView.getWebViewClient() : null;
    }

    /**
     * The compare-and-set pairs appear and disappear calls: a second appear without an intervening
     * disappear is ignored, and the reverse holds too.
     */
    public void dispatchOnAppear() {
        if(_canDispatchOnAppear.compareAndSet(true, false)) {
            // The cast assumes the Cordova view is a DpsSystemWebView; any other view type throws
            // ClassCastException.
            DpsSystemWebView dpsSystemWebView = (DpsSystemWebView)getView();
            if (dpsSystemWebView != null) {
                getWebViewClient().dispatchOnAppear(dpsSystemWebView);
            } else {
                DpsLog.w(DpsLogCategory.CONTENT_LIFECYCLE, "getView() return null in dispatchOnAppear()");
            }
        }
    }

    public void dispatchOnDisappear() {
        if(_canDispatchOnAppear.compareAndSet(false, true)) {
            DpsSystemWebView dpsSystemWebView = (DpsSystemWebView)getView();
            if (dpsSystemWebView != null) {
                getWebViewClient().dispatchOnDisappear(dpsSystemWebView);
            } else {
                DpsLog.w(DpsLogCategory.CONTENT_LIFECYCLE, "getView() return null in dispatchOnDisappear()");
            }
        }
    }

    /**
     * Does nothing before the web view exists or after it is released.
     */
    public void loadUrl(String url) {
        if (_dpsCordovaWebView != null) {
            _dpsCordovaWebView.loadUrl(url);
        }
    }

    /**
     * Tells the web view that it can load its content.
     */
    public boolean loadContent() {
        DpsLog.d(
                DpsLogCategory.WEBVIEW,
                "loadContent(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s",
                _hasLoadRequested, _uri);

        boolean result = false;
        // Returns false and leaves the blocker in place until postConstructInitialize has created
        // the view.
        if (_dpsCordovaWebView == null) {
            // We are not ready yet
        } else {
            if (!_hasLoadRequested) {
                _dpsCordovaWebView.preLoadContent();

                if (_savedState != null) {
                    _hasLoadRequested = true;
                    internalRestoreState();
                } else if (UriUtils.isResolvableUri(_uri, _networkUtils)) {
                    Uri.Builder b = _uri.buildUpon();
                    // getAndSet consumes the anchor, so later reloads go without it unless it is
                    // set again; null removes the fragment.
                    b.encodedFragment(_namedAnchor.getAndSet(null));
                    String urlToFetch = b.build().toString();
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", urlToFetch);
                    // The flag is set from the load result, so a refused load lets the next call
                    // try again.
                    _hasLoadRequested = _dpsCordovaWebView.loadContent(urlToFetch);
                }

                // Register for stop/start
                _collectionContext.getFragment().getStoppedSignal().add(_fragmentStoppedHandler);
                _collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);
            }

            // Either we have a load request pending, or the web view is
            // already loaded. Either way remove the blocker.
            makeVisible();
            // For an unresolvable URI with no saved state, the view is still made visible but
            // false is returned.
            result = _hasLoadRequested;
        }
        return result;
    }

    /**
     * Clears the load flags first so that loadContent really issues a new request.
     */
    public void reloadContent() {

        DpsLog.d(DpsLogCategory.WEBVIEW,
                "reloadContent(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s",
                _hasLoadRequested, _uri);

        forceNextReload();
        loadContent();
    }

    /**
     * Used to reset state for a next reload.
     */
    public void forceNextReload() {
        DpsLog.d(DpsLogCategory.WEBVIEW,
                "forceNextReload(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s",
                _hasLoadRequested, _uri);

        // The start/stop handlers are not removed here; loadContent adds them again.
        _hasLoadRequested = false;
        _hasLoadCompleted = false;
        _savedState = null;
        _canDispatchOnAppear.set(true);

        // Resets readiness so the lifecycle treats the content as unloaded until onPageFinished.
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
    }

    /**
     * Tells the web view that it can unload it's content.
     */
    public void unloadContent() {
        DpsLog.d(DpsLogCategory.WEBVIEW,
                "unloadContent(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s",
                _hasLoadRequested, _uri);

        if (_dpsCordovaWebView != null) {
            // The blocker is added back so the content stays hidden until the next loadContent.
            _lifecycleDelegate.addVisibilityBlocker(this);
            _dpsCordovaWebView.unloadContent();
        }

        // These resets always run, even when no web view exists.
        _hasLoadRequested = false;
        _hasLoadCompleted = false;
        _savedState = null;
        _canDispatchOnAppear.set(true);

        // manually let content know lifecycle is reading for cleanup
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);

        // In order to get the signal, we stopped above without having
        // destroyed. Deregister for stop/start.
        _collectionContext.getFragment().getStoppedSignal().remove(_fragmentStoppedHandler);
        _collectionContext.getFragment().getStartedSignal().remove(_fragmentStartedHandler);

    }

    /**
     * Adds a listener for scrolling events
     *
     * @param listener
     */
    public void addScrollListener(DpsAbstractWebView.ScrollListener listener) {
        if (_dpsCordovaWebView != null) {
            _dpsCordovaWebView.addScrollListener(listener);
        }
    }

    /**
     * Removes a listener interested in scrolling events
     *
     * @param listener
     */
    public void removeScrollListener(DpsAbstractWebView.ScrollListener listener) {
        if (_dpsCordovaWebView != null) {
            _dpsCordovaWebView.removeScrollListener(listener);
        }
    }

    /**
     * Called when the page has finished loading.
     */
    @Override
    public void onPageFinished() {
        // Signals full readiness before marking load complete and applying any pending saved
        // state.
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);

        if (_lifecycleDelegate instanceof IHtmlLifecycle) {
            ((IHtmlLifecycle) _lifecycleDelegate).onPageFinished();
        }

        _hasLoadCompleted = true;
        // A state saved before the load finished is applied here, once the page is ready.
        internalRestoreState();
    }

    public boolean hasLoadCompleted() {
        return _hasLoadCompleted;
    }

    /**
     * Scroll to position, which is used in delegate implementation
     */
    public void scrollTo(int x, int y) {
        if (_dpsCordovaWebView != null) {
            _dpsCordovaWebView.getView().scrollTo(x, y);
        }
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {

    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public boolean rejectOnTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public CollectionContext getCollectionContext() {
        return _collectionContext;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public ContentElement getContentElement() {
        return _contentContext == null ? null : _contentContext
                .getDynamicContent();
    }

    @Override
    public String getWebViewId() {
        return _id;
    }

    @Override
    public IDpsWebViewSetting.WebViewType getWebViewType() {
        return _webViewType;
    }

    @Override
    public boolean isMigrated() {
        return _isMigrated;
    }

    @Override
    public boolean scaleContentToFit() {
        return _scaleContentToFit;
    }

    @Override
    public boolean useTransparentBackground() {
        return _useTransparentBackground;
    }

    @Override
    public boolean userInteractionEnabled() {
        return _userInteractionEnabled;
    }

    /**
     * Direction of scrolling by user
     *
     *
     */
    public enum Direction {
        NONE,
        LEFT,
        RIGHT,
        UP,
        DOWN
    }

    /**
     * Removes this web view's visibility blocker from the lifecycle delegate.
     */
    void makeVisible() {
        // This is exposed in case a subclass wants to inject more functionality.
        _lifecycleDelegate.removeVisibilityBlocker(this);
    }

    /**
     * Resumes the web view when the fragment is started.
     */
    private final Signal.Handler<Void> _fragmentStartedHandler
      = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void data) {
                // Skipped during configuration changes so a rotation does not pause and resume the
                // web view.
                if (!_collectionContext.getActivity().isChangingConfigurations()) {
                    if (_dpsCordovaWebView != null) {
                        _dpsCordovaWebView.onResume();
                    }
                }
            }
        };

    /**
     * Pauses the web view when the fragment is stopped.
     */
    private final Signal.Handler<Void> _fragmentStoppedHandler
      = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void data) {
                if (!_collectionContext.getActivity().isChangingConfigurations()) {
                    if (_dpsCordovaWebView != null) {
                        _dpsCordovaWebView.onPause();
                    }
                }
            }
        };

    /**
     * Frees the web view when the hosting fragment is destroyed.
     */
    private final Signal.Handler<Void> _fragmentDestroyedHandler
      = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void data) {
                releaseWebView();
            }
        };

    public void saveState(Bundle outState) {
        final WebView webView = (WebView)getView();

        if (webView != null) {
             webView.saveState(outState);
        }
    }

    /**
     * Restores at once if the page has loaded; otherwise it is kept and applied by onPageFinished
     * or loadContent.
     */
    public void restoreState(Bundle inState) {
       // Possibly this is called off the ui thread? Should probably either switch to the ui thread, or queue it up for later.
       _savedState = inState;

       if (_hasLoadCompleted) {
           internalRestoreState();
       }
   }

   private void internalRestoreState() {
       // The saved state is cleared only after it is applied, so with no view yet it stays
       // pending.
       if (_savedState != null) {
           final WebView webView = (WebView)getView();

           if (webView != null) {
               webView.restoreState(_savedState);
               _savedState = null;
           }
       }
   }

    /**
     * Defines a class that wants to listen to the view's scrolling
     *
     *
     */
    public static interface ScrollListener {
        public void onScrollEnd(Direction direction);
    }
}
