/*
 * Cordova system WebView that adds touch routing, zoom and layer setup, and a page-script bridge.
 * After construction, setContext must run before initEngine, because initEngine reads the id,
 * contexts and migration flag that setContext copies. initEngine must run before any touch
 * arrives, because onTouchEvent reads the contract it creates. Touches are refused until
 * onPageFinished sets the load flag. After that, each gesture goes to the WebView, to the central
 * gesture detector, or is routed by gesture target. Copies of each gesture's down and up events
 * are kept so other code can take them through the retrieve methods.
 */
package com.bosch.kitchenexperience.droid.webview;

import static android.view.MotionEvent.ACTION_CANCEL;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_UP;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.collectionview.CollectionActivity;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.DynamicContentContext;
import com.bosch.kitchenexperience.droid.collectionview.gesture.DpsGestureDetector;
import com.bosch.kitchenexperience.droid.collectionview.gesture.HasOnDoubleTapListener;
import com.bosch.kitchenexperience.droid.collectionview.gesture.HasOnGestureListener;
import com.bosch.kitchenexperience.droid.collectionview.gesture.OnGestureListener;
import com.bosch.kitchenexperience.droid.collectionview.gesture.VisibilityOverrider;
import com.bosch.kitchenexperience.droid.content.delegates.IContentLifecycle;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.bosch.kitchenexperience.droid.web.WebViewUtils;

import java.util.ArrayList;

import javax.inject.Inject;

import org.apache.cordova.engine.SystemWebView;

/**
 * Customized SystemWebView with DPS functionality.
 */
public class DpsSystemWebView extends SystemWebView implements HasOnDoubleTapListener, HasOnGestureListener, VisibilityOverrider {
    @Inject
    protected BackgroundExecutor _backgroundExecutor;
    @Inject
    protected DpsGestureDetector _centralGestureDetector;
    @Inject
    protected ChromeCustomization _chromeCustomization;
    /**
     * These context fields are copied from the DpsWebViewContext in setContext and stay null until
     * it runs.
     */
    protected CollectionContext _collectionContext;
    protected DynamicContentContext _contentContext;
    @Inject
    protected NetworkUtils _networkUtils;
    @Inject
    protected SignalFactory _signalFactory;
    @Inject
    protected ThreadUtils _threadUtils;
    @Inject
    protected WebViewUtils _webViewUtils;
    /**
     * Chosen in initEngine from the migration flag; onTouchEvent reads it on every accepted event.
     */
    private IHtmlContract _contract = null;
    protected DpsSystemWebViewClient _webViewClient = null;
    protected IContentLifecycle _lifecycleDelegate;
    protected Uri _uri = null;

    /**
     * Set to true only in onPageFinished; onTouchEvent returns false for every event until then.
     */
    protected boolean _loadCompleted = false;
    protected boolean _hasSentDownToWebView = false;
    /**
     * Reset to UNKNOWN at every ACTION_DOWN. This class sets it to WEBVIEW itself; routeEvent's
     * CENTRAL branch runs only when another caller has set CENTRAL through setGestureTarget.
     */
    private GestureTarget _gestureTarget = GestureTarget.UNKNOWN;
    /**
     * Each holds a private copy from MotionEvent.obtain. The copy is recycled when it is replaced
     * at the next down, unless a caller has already taken it through a retrieve method.
     */
    private MotionEvent _latestDownEvent = null;
    private MotionEvent _latestUpEvent = null;
    private boolean _hasInitializedViews = false;
    private final GestureMotionState _gestureMotionState = new GestureMotionState();
    /**
     * Scratch array reused by routeEvent and GestureMotionState.reset, so each move event needs no
     * new array.
     */
    private final int[] _viewLocation = new int[2];
    /**
     * Set by cancelCurrentGestureForWebView and cleared at each ACTION_DOWN. While set,
     * onTouchEvent sends every event to the central detector.
     */
    protected boolean _webViewNavigationCancelled = false;
    /** flag to not send the down event twice to central **/
    private boolean _hasSentDownToCentral = false;
    protected boolean _isMigrated;
    protected boolean _scaleContentToFit;
    protected boolean _userInteractionEnabled;
    protected boolean _useTransparentBackground;
    private String _id;
    private float _latestX;
    private float _latestY;
    private DpsSystemWebViewEngine _engine;
    private DpsWebViewContext _dpsWebViewContext;
    /**
     * Notified with the vertical direction when a WebView-targeted gesture ends.
     */
    private ArrayList<DpsAbstractWebView.ScrollListener> _scrollListeners = new ArrayList<>();

    /**
     * Constructs a customized DPS SystemWebView.
     * @param context context source.
     */
    public DpsSystemWebView(final Context context) {
        super( context, null);
        DpsLog.d(DpsLogCategory.PERFORMANCE, "DpsSystemWebView Init");
        // Injection runs after the super constructor, so the injected fields are null for the
        // whole of SystemWebView's construction.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Takes in an instance of a WebViewContext object.
     * @param webViewContext
     */
    void setContext(DpsWebViewContext webViewContext) {
        // Values are read from the context once here, and the view uses its own copies from then
        // on.
        _dpsWebViewContext = webViewContext;
        _collectionContext = _dpsWebViewContext.getCollectionContext();
        _contentContext = _dpsWebViewContext.getContentContext();
        _id = _dpsWebViewContext.getWebViewId();
        _isMigrated = _dpsWebViewContext.isMigrated();
        _lifecycleDelegate = _dpsWebViewContext.getLifecycleDelegate();
        _scaleContentToFit= _dpsWebViewContext.scaleContentToFit();
        _useTransparentBackground = _dpsWebViewContext.useTransparentBackground();
        _userInteractionEnabled = _dpsWebViewContext.userInteractionEnabled();
    }

    /**
     * Inializes WebView with key instances referenced by this view.
     * @param engine the master engine of this view
     */
    public void initEngine(DpsSystemWebViewEngine engine) {
        _engine = engine;
        // The client is built before initViews because initViews installs it on the view.
        _webViewClient = new DpsSystemWebViewClient(engine, _collectionContext, _contentContext, false);
        initViews(_id);

        /* Wire-up data contract handler:
         * migrated collections use the migrated contract,
         * else use the Jupiter contract */
        if (_isMigrated) {
            _contract = new MigratedHtmlContract(this);
        } else {
            _contract = new JupiterHtmlContract(this, _collectionContext);
        }
    }

    /**
     * Returns the instance of WebViewContext referenced by this object.
     * @return an instance of a WebViewContext
     */
    public DpsWebViewContext getDpsWebViewContext() {
        return _dpsWebViewContext;
    }

    /**
     * Obtains the type of this webview, along with specific implementation class.
     * @return the type of webview
     */
    public IDpsWebViewSetting.WebViewType getWebViewType() {
        return _dpsWebViewContext.getWebViewType();
    }

    @Override
    public boolean actingVisible() {
        return _dpsWebViewContext.actingVisible();
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _dpsWebViewContext.getOnGestureListener();
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _dpsWebViewContext.getOnDoubleTapListener();
    }

    /**
     * Toggles the layer type from software back to hardware when in-view content
     * has the keyboard accepting text.
     * @param outAttrs struct for setting InputConnector details
     * @return the current InputConnector instance
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Only content in the IN_VIEW state with the keyboard accepting text is affected.
        // Switching to a software layer and back leaves the view on a hardware layer, whatever
        // layer type it had before.
        if( null != _lifecycleDelegate
            && IContentLifecycle.LifecycleState.IN_VIEW == _lifecycleDelegate.getLifecycleState() ) {
            final InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if( imm != null && imm.isAcceptingText() ) {
                DpsLog.w(DpsLogCategory.WEBVIEW, "Now toggling hardware acceleration in webview with URI: %s.", _uri);
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }
        return super.onCreateInputConnection(outAttrs);
    }

    @Override
    public void scrollBy( final int x, final int y ) {
        /* ignore scrolling while pinch zooming */
        if( !_centralGestureDetector.isScaling() ) {
            super.scrollBy(x, y);
        }
    }

    @Override
    public void scrollTo( final int x, final int y ) {
        /* ignore scrolling while pinch zooming */
        if( !_centralGestureDetector.isScaling() ) {
            super.scrollTo(x, y);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean motionEventConsumed = false;

        // Skip event processing as rejected by the web view context
        if( _dpsWebViewContext.rejectOnTouchEvent(event) ) {
            return motionEventConsumed;
        }
        if (_userInteractionEnabled && _loadCompleted) {
            final int actionMasked = event.getActionMasked();
            final int[] locationOnScreen = new int[2];

            // A fresh ACTION_DOWN while the detector already reports a handled pointer skips all
            // processing and returns false. Every other action is processed.
            if (!_centralGestureDetector.isDpsHandlingPointer() || actionMasked != ACTION_DOWN) {
                getLocationOnScreen(locationOnScreen);

                /**
                 * If another pointer goes down while the webview sits at the screen's left edge,
                 * set the gesture target to WEBVIEW.
                 **/
                if (actionMasked == ACTION_POINTER_DOWN) {
                    // Example: the view's left edge is at screen x 0 and a second finger lands;
                    // the target becomes WEBVIEW, so routeEvent passes the rest of the gesture to
                    // the WebView.
                    if (locationOnScreen[0] == 0) {
                        setGestureTarget(GestureTarget.WEBVIEW);
                    }
                }

                // At this point we are in a new gesture so reset our state to prepare for forwarding incoming events
                if (actionMasked == ACTION_DOWN) {
                    // Track this (likely) new pan or pinch/zoom pointer handler
                    _centralGestureDetector.setDpsHandlingPointer(true);
                    resetGestureState(event, locationOnScreen);
                } else if (actionMasked == ACTION_UP) {
                    // The pointer is no longer handled
                    _centralGestureDetector.setDpsHandlingPointer(false);

                    // Track up event to be consumed later
                    setLatestUpEvent(MotionEvent.obtain(event));

                    // Notify scroll listeners if the webview was scrolling vertically for this gesture
                    if (_gestureTarget == GestureTarget.WEBVIEW && _gestureMotionState.yDirection != DpsAbstractWebView.Direction.NONE) {
                        for (DpsAbstractWebView.ScrollListener scrollListener : _scrollListeners) {
                            scrollListener.onScrollEnd(_gestureMotionState.yDirection);
                        }
                    }
                } else if (actionMasked == ACTION_CANCEL) {
                    // The pointer is no longer handled
                    _centralGestureDetector.setDpsHandlingPointer(false);
                }

                // Track raw x and y for the central gesture handler
                _latestX = event.getRawX();
                _latestY = event.getRawY();

                /**
                 * Some content may navigate WITHIN the viewer.  In this case ONLY, route the event(s) ourselves.
                 *
                 * Otherwise handle the event(s) as normal and generally forward directly to WebView.
                 **/
                DpsLog.d(DpsLogCategory.WEBVIEW, "ABOUT TO SEND Action=%d [%f, %f] TO GT=%s", actionMasked, event.getRawX(), event.getRawY(), _gestureTarget);
                // Three routes: with viewer navigation enabled and no cancel, routeEvent chooses
                // the target. Without viewer navigation, the WebView handles the event normally.
                // After cancelCurrentGestureForWebView, every remaining event goes to the central
                // detector.
                if (_contract.isViewerNavigationEnabled() && !_webViewNavigationCancelled) {
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Found navigation enabled && web view nav has not been relinquished.");
                    routeEvent(event);
                    motionEventConsumed = true;
                } else if (!_webViewNavigationCancelled) {
                    DpsLog.d(DpsLogCategory.WEBVIEW, "web view nav NOT canceled, so sending to web view");
                    motionEventConsumed = super.onTouchEvent(event);
                } else {  // Web Nav canceled, so all events must go to central
                    /* Ensure Central Gesture Handler knows about the down event as well. */
                    DpsLog.d(DpsLogCategory.WEBVIEW, "web view nav canceled, so sending to central");
                    // The central detector never saw this gesture's down, so the stored copy is
                    // sent first, once per gesture. sendToCentral moves that stored copy to screen
                    // coordinates in place.
                    if (!_hasSentDownToCentral) {
                        _hasSentDownToCentral = true; // only send down evt once
                        sendToCentral(_latestDownEvent);
                    }
                    sendToCentral(event);
                    motionEventConsumed = true;
                }
            }
        } else {
            DpsLog.d(DpsLogCategory.WEBVIEW, "Refusing touch event. userInteractionEnabled? %s, loadCompleted? %s", _userInteractionEnabled, _loadCompleted);
        }
        return motionEventConsumed;
    }

    @Override
    public boolean canGoBack() {
        // Always reports no back history, so callers that check it never navigate the WebView
        // back.
        return false;
    }

    /**
     * Forwards scroll changes to the web view context.
     *
     * @param l Scroll X pos
     * @param t Scroll Y pos
     * @param oldl old Scroll X pos
     * @param oldt old Scroll y pos
     */
    @Override
    public void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged( l, t, oldl, oldt );
        // The parent's scroll bookkeeping runs first, and then the context hears the same offsets.
        _dpsWebViewContext.onScrollChanged( l, t, oldl, oldt );
    }

    /**
     * Retrieve the latest detected MotionEvent down event for consumption.
     *
     * @return latest down event
     */
    public MotionEvent retrieveLatestDownEventForConsumption() {
        // Clearing the field hands ownership to the caller. The next ACTION_DOWN then has nothing
        // to recycle and cannot recycle the event the caller holds.
        final MotionEvent down = getLatestDownEvent();

        setLatestDownEvent(null);

        return down;
    }

    /**
     * Retrieve the latest detected MotionEvent up event for consumption.
     *
     * @return latest up event
     */
    public MotionEvent retrieveLatestUpEventForConsumption() {
        // Before Lollipop, while the activity's support action mode is active, null is returned
        // and the stored up event is kept, to be recycled at the next down.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            final Activity activity = _collectionContext.getActivity();
            if (activity instanceof CollectionActivity) {
                final CollectionActivity collectionActivity = (CollectionActivity) activity;
                if (collectionActivity.isSupportActionModeActive()) {
                    return null;
                }
            }
        }
        final MotionEvent up = getLatestUpEvent();

        setLatestUpEvent(null);

        return up;
    }

    /**
     * Return the latest X position we last received.
     *
     * @return rawX of last MotionEvent
     */
    public float getLatestX() {
        return _latestX;
    }

    /**
     * Get the latest Y position
     *
     * @return rawY of last MotionEvent
     */
    public float getLatestY() {
        return _latestY;
    }

    /**
     * Consumes the latest touch event, delivering it into this WebView
     * instance at its current scroll position.
     *
     * @param event an instance of a MotionEvent to send to the WebView
     */
    public void consumeTouchEvent(final MotionEvent event) {
        if ( null != event ) {
            // Calls the parent handler directly and skips this class's routing, target and load
            // checks.
            super.onTouchEvent(event);
        } else {
            DpsLog.e(DpsLogCategory.WEBVIEW,"Attempted to send a null MotionEvent.");
        }
    }

    /**
     * Offset X returns true when the WebView is scrolled, otherwise false.
     *
     * false - content is at offset X = 0/left
     * true  - content has been scrolled to the right
     *
     * @return true if already scrolled right, otherwise false
     */
    public boolean isOffsetX() {
        // Example: scrollX 0 gives false, and scrollX 12 gives true.
        return getScrollX() > 0;
    }

    /**
     * Offset Y returns true when the WebView is scrolled, otherwise false.
     *
     * false - content is at offset Y = 0/top
     * true  - content has been scrolled down
     *
     * @return true if already scrolled down, otherwise false
     */
    public boolean isOffsetY() {
        return getScrollY() > 0;
    }

    /**
     * Gets the registered webviewclient object
     *
     * @return an instance of a DpsSystemWebViewClient object
     */
    public DpsSystemWebViewClient getWebViewClient() {
        return _webViewClient;
    }

    /**
     * Fetches the gesture target in use
     *
     * @return the gesture target for the current gesture
     */
    public GestureTarget getGestureTarget() {
        return _gestureTarget;
    }

    /**
     * Sets the gesture target for this gesture.
     *
     * @param newGestureTarget the new gesture target for the current gesture
     */
    public void setGestureTarget(final GestureTarget newGestureTarget) {
        // Logs and assigns only when the target actually changes.
        if (_gestureTarget != newGestureTarget) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "setGestureTarget = %s", newGestureTarget.toString());
            _gestureTarget = newGestureTarget;
        }
    }

    /**
     * Perform runtime configuration customization of the WebView prior to content being tied
     * to the current view.  Any customizations which only make sense for HTML content only follow.
     */
    public void preLoadContent() {
        // First adjust the zoom controller if required for HTML views
        final boolean zoom = _dpsWebViewContext.getData() != null
            || _chromeCustomization.shouldEnablePinchZoom(ChromeCustomization.PinchZoomArticleType.HTML);
        getSettings().setSupportZoom(zoom);
        getSettings().setBuiltInZoomControls(zoom);
        getSettings().setDisplayZoomControls(false);
        // Then ensure that the view will scale to fit using rules described in WebSettings.
        if( _scaleContentToFit ) {
            // Overview mode together with a wide viewport makes the WebView fit the page width to
            // the view.
            getSettings().setLoadWithOverviewMode(true);
            getSettings().setUseWideViewPort(true);
        }
        // Use a transparent background if requested by the web view context
        if( _useTransparentBackground ) {
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Initiate content loading for this html webview page vs. loadUrl calls.
     */
    public boolean loadContent(final String url) {
        // Kept only for log messages.
        _uri = Uri.parse(url);
        boolean result = true;

        // The prior layer type is restored right after loadUrl returns, so a transparent view is
        // on a software layer only while the load call runs. The method always returns true.
        int priorLayerType = getLayerType();

        DpsLog.d( DpsLogCategory.PERFORMANCE, "WebView loadContent: %s", _contentContext == null ? _uri :  DpsLog.getName( _contentContext.getDynamicContent() ));
        // Start the load on a software layer for transparent backgrounds; the prior layer type is restored below
        if( _useTransparentBackground ) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", url);
        super.loadUrl( url );
        setLayerType(priorLayerType, null);
        return result;
    }

    public void unloadContent() {
        // Goes through this view's loadUrl rather than the parent's, and leaves the stored URI and
        // load flag unchanged.
        loadUrl("about:blank");
    }

    /**
     * Wrapper for onPageFinished to bridge delegate and web view client.
     */
    public void onPageFinished() {
        DpsLog.d( DpsLogCategory.PERFORMANCE, "WebView Load Complete: %s", _contentContext == null ? _uri :  DpsLog.getName( _contentContext.getDynamicContent() ));
        // After page load completion, allow touch handling
        _loadCompleted = true;
        // Send along the onPageFinished to subscribers
        _dpsWebViewContext.onPageFinished();
    }

    public void addScrollListener(final DpsAbstractWebView.ScrollListener scrollListener) {
        // Null is ignored, but duplicates are kept, so a listener added twice is notified twice.
        // Removal drops one occurrence per call.
        if (scrollListener != null) {
            _scrollListeners.add(scrollListener);
        }
    }

    public void removeScrollListener(final DpsAbstractWebView.ScrollListener scrollListener) {
        if (scrollListener != null) {
            _scrollListeners.remove(scrollListener);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    void initViews(final String id) {
        // Viewer config and file-URL access are applied once per view. The script interface and
        // both clients below are installed again on every call.
        if (!_hasInitializedViews) {
            _hasInitializedViews = true;
            /* Apply the viewer configuration for this view */
            _webViewUtils.applyViewerConfig( this );
            getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

        /* Ensure bridge's javascript interface object is in place */
        DpsLog.d(DpsLogCategory.JS_BRIDGE,"Now adding js interface");
        // Each call adds a new interface object built from the current contexts, id and a gesture
        // bridge to this view, under the given script-visible name.
        addJavascriptInterface(new DpsWebViewJavascriptInterface( _collectionContext, _contentContext, new JavascriptEventToViewerGesture(this), id), "_adobedps_native_overlay");

        setWebViewClient(_webViewClient);
        setWebChromeClient(new DpsSystemWebChromeClient(_engine));
    }

    /**
     * Implementation method called by interface method to fetch implementation-specific return value
     * for viewer navigation control.
     *
     * @return true if allowing viewer navigation in viewer, otherwise false
     */
    public boolean isViewerNavigationEnabled() {
        return _contract.isViewerNavigationEnabled();
    }

    /**
     * Called from the handler in order to cancel the current gesture, prevent forwarding associated events to
     * the WebView, and to send them instead to the central gesture handler.
     */
    public void cancelCurrentGestureForWebView() {
        // Precondition: a down copy must be stored, meaning this runs during a gesture after its
        // ACTION_DOWN and before another caller takes that copy. The cancel is built from that
        // copy, so it carries the gesture's down coordinates.
        _webViewNavigationCancelled = true;
        MotionEvent cancel = MotionEvent.obtain(_latestDownEvent);
        cancel.setAction(ACTION_CANCEL);
        // Immediately forward cancel event to this WebView to cancel any pressed state
        super.onTouchEvent(cancel);
    }

    /**
     * Retrieves the current down motion event that the view
     * received.
     *
     * @return the motion event
     */
    public MotionEvent getLatestDownEvent() {
        return _latestDownEvent;
    }

    /**
     * Sets the current down motion event that the view received.
     * Possible events it could receive include MotionEvent.ACTION_DOWN
     * or null.
     *
     * @param event - MotionEvent object
     */
    public void setLatestDownEvent(final MotionEvent event) {
        // Plain setters: the replaced event is not recycled here. Recycling of replaced events
        // happens only in resetGestureState and resetDownEvent.
        _latestDownEvent = event;
    }

    /**
     * Retrieves the current up motion event that the view
     * received.
     *
     * @return the motion event
     */
    public MotionEvent getLatestUpEvent() {
        return _latestUpEvent;
    }

    /**
     * Sets the current up motion event that the view received.
     * Possible events it could receive include MotionEvent.ACTION_UP or
     * MotionEvent.ACTION_CANCEL or null.
     *
     * @param event
     *            - MotionEvent object
     */
    public void setLatestUpEvent(final MotionEvent event) {
        _latestUpEvent = event;
    }

    /**
     * Runs only when viewer navigation is enabled and the gesture was not cancelled. The CENTRAL
     * branch tracks where the view sits on screen, not where the finger is, because the central
     * handler moves the view.
     */
    private void routeEvent(final MotionEvent event) {

        DpsLog.d(DpsLogCategory.WEBVIEW,"routeEvent");
        // This is invoked only if viewer navigation is enabled for this web view
        if( _gestureTarget == GestureTarget.CENTRAL ) {
            if(event.getActionMasked() == ACTION_MOVE) {
                getLocationOnScreen(_viewLocation);

                // If the x position is unchanged, the previous direction is kept.
                if (_viewLocation[0] < _gestureMotionState.prevXPos) {
                    _gestureMotionState.xDirection = DpsAbstractWebView.Direction.LEFT;
                    DpsLog.d(DpsLogCategory.WEBVIEW,"xDirection = LEFT");
                } else if (_viewLocation[0] > _gestureMotionState.prevXPos) {
                    _gestureMotionState.xDirection = DpsAbstractWebView.Direction.RIGHT;
                    DpsLog.d(DpsLogCategory.WEBVIEW,"xDirection = RIGHT");
                }

                // Hands over when the view, moving back, reaches or passes its start x and the
                // WebView can still scroll that way. Example: start 0, previous 40, now -5, moving
                // LEFT, content 2000 wide with width 800 at scrollX 0: since 800 != 2000, the
                // target becomes WEBVIEW.
                if( _gestureMotionState.xDirection == DpsAbstractWebView.Direction.LEFT
                    && _gestureMotionState.prevXPos > _gestureMotionState.offsetXPos
                    && _viewLocation[0] <= _gestureMotionState.offsetXPos
                    && willWebViewScroll(_gestureMotionState) ) {
                    // hand over to the webview once the view is back at its starting position and the webview can scroll
                    setGestureTarget(GestureTarget.WEBVIEW);
                } else if( _gestureMotionState.xDirection == DpsAbstractWebView.Direction.RIGHT
                    && _gestureMotionState.prevXPos < _gestureMotionState.offsetXPos
                    && _viewLocation[0] >= _gestureMotionState.offsetXPos
                    && willWebViewScroll(_gestureMotionState) ) {
                    setGestureTarget(GestureTarget.WEBVIEW);
                }
                // Updated on every move so the next move compares against this position.
                _gestureMotionState.prevXPos = _viewLocation[0];
            }

            // when the gestureTarget is CENTRAL, we check the actionMasked to determine how we handle the consumption
            // of the touch event.
            if(_gestureTarget == GestureTarget.CENTRAL) {
                // Up and cancel also reach the WebView so it ends its own touch state. By then
                // sendToCentral has moved the event to screen coordinates.
                sendToCentral(event);

                if (event.getActionMasked() == ACTION_UP || event.getActionMasked() == ACTION_CANCEL) {
                    // Forward the ending event (ACTION_UP, ACTION_CANCEL) to the WebView as well.
                    super.onTouchEvent(event);
                }
            } else {
                // The target switched to WEBVIEW during this same move, so this event already goes
                // to the WebView.
                super.onTouchEvent(event);
            }
        } else {
            // UNKNOWN and WEBVIEW targets: finger direction comes from raw Y, and equal values
            // keep the previous direction. Example: previous 300, now 280 gives UP.
            if(event.getRawY() < _gestureMotionState.prevYPos) {
                _gestureMotionState.yDirection = DpsAbstractWebView.Direction.UP;
                DpsLog.d(DpsLogCategory.WEBVIEW,"yDirection = UP");
            } else if(event.getRawY() > _gestureMotionState.prevYPos) {
                _gestureMotionState.yDirection = DpsAbstractWebView.Direction.DOWN;
                DpsLog.d(DpsLogCategory.WEBVIEW,"yDirection = DOWN");
            }
            _gestureMotionState.prevYPos = event.getRawY();
            super.onTouchEvent(event);
        }
    }

    private void sendToCentral(final MotionEvent event) {
        /* The central handler works in screen coordinates, so move the event to its raw x/y */
        event.setLocation( event.getRawX(), event.getRawY());
        _centralGestureDetector.onTouchEvent( event );
    }

    private void resetGestureState(final MotionEvent event, final int[] locationOnScreen) {
        // An up copy that no caller retrieved during the previous gesture is recycled here.
        MotionEvent localLatestUpEvent = getLatestUpEvent();
        setLatestUpEvent(null);
        if (localLatestUpEvent != null) {
            localLatestUpEvent.recycle();
        }

        resetDownEvent(event);

        _hasSentDownToWebView = false;

        // We are starting a new gesture, this could be anywhere, so let's set gesture target undetermined until
        // we can figure that out...
        setGestureTarget(GestureTarget.UNKNOWN);

        // Both cancel flags are cleared so a cancel in one gesture does not send the next gesture
        // to the central detector.
        _webViewNavigationCancelled = false;
        _hasSentDownToCentral = false;

        _gestureMotionState.reset(event);
    }

    /**
     *
     * @return true if this webview can be scrolled else return false.
     */
    private boolean willWebViewScroll(final GestureMotionState gestureMotionState) {
        boolean canScroll = false;
        // Example, moving LEFT: content 2000, width 800, scrollX 1200 gives 1200 + 800 == 2000, so
        // false. Moving RIGHT: scrollX 0 gives false. With no direction the result is always
        // false.
        int webContentWidth = this.computeHorizontalScrollRange();
        int webViewWidth = this.getWidth();
        int webViewScrollXPos = this.getScrollX();

        if(gestureMotionState.xDirection == DpsAbstractWebView.Direction.LEFT) {
            if((webViewScrollXPos + webViewWidth) != webContentWidth) {
                canScroll = true;
            }
        } else if(gestureMotionState.xDirection == DpsAbstractWebView.Direction.RIGHT) {
            if(webViewScrollXPos != 0) {
                canScroll = true;
            }
        }

        return canScroll;
    }

    private void resetDownEvent(final MotionEvent event) {
        MotionEvent localLatestDownEvent = getLatestDownEvent();
        // The new copy is stored before the old one is recycled, so the field never points at a
        // recycled event.
        setLatestDownEvent(MotionEvent.obtain(event));
        if (localLatestDownEvent != null) {
            localLatestDownEvent.recycle();
        }
    }

    /**
     * Class that contains all logic related to determine the swipe gesture as left or right
     * and up or down.
     */
    private class GestureMotionState {
        /**
         * x fields hold the view's screen x, while y fields hold the finger's raw y; both start
         * over at each ACTION_DOWN.
         */
        public int offsetXPos = 0; // view x position at gesture start
        public int prevXPos = 0;
        public float offsetYPos = 0;
        public float prevYPos = 0;
        public DpsAbstractWebView.Direction xDirection = DpsAbstractWebView.Direction.NONE;
        public DpsAbstractWebView.Direction yDirection = DpsAbstractWebView.Direction.NONE;

        /**
         * Resets the local vars for left, right, up or down direction determination.
         *
         * @param event MotionEvent param needed for retrieving raw x and y.
         */
        public void reset(final MotionEvent event) {
            // Writes through _gestureMotionState, which is the only instance and so the same
            // object as this one.
            getLocationOnScreen(_viewLocation);
            _gestureMotionState.offsetXPos = _viewLocation[0];
            _gestureMotionState.prevXPos = _viewLocation[0];

            _gestureMotionState.offsetYPos = event.getRawY();
            _gestureMotionState.prevYPos = event.getRawY();

            xDirection = DpsAbstractWebView.Direction.NONE;
            yDirection = DpsAbstractWebView.Direction.NONE;
        }
    }
}
