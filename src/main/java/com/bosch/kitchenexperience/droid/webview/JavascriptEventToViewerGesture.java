package com.bosch.kitchenexperience.droid.webview;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.collectionview.gesture.DpsGestureDetector;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;

import javax.inject.Inject;

/**
 * Responsible for determining when the WebView should consume Touch input from
 * the DpsGestureDetector and syncing that up with JavaScript. In reality it is 
 * changing the GestureTarget of the WebView so that the DpsGestureDetector
 * knows to yield control to the WebView.
 *
 * @see DpsSystemWebView - The WebView that should accept JavaScript-sent
 * touch events.
 */
public class JavascriptEventToViewerGesture implements JavascriptEventHandler {

    private final DpsSystemWebView _webView;

    @Inject
    DpsGestureDetector _centralGestureDetector;
	
    public JavascriptEventToViewerGesture(DpsSystemWebView webView) {

        // Field injection has to run before anything reads _centralGestureDetector, which the
        // posted runnables in onJSEvent rely on.
        MainApplication.getApplication().getApplicationGraph().inject(this);
		
        _webView = webView;
    }

    /**
     * Update the gesture target based on the JavaScript "HTMLEvent".
     * @param type - "touchstart", "touchmove", "touchend", "touchcancel", etc
     * @param scrollX - current location inside the WebView
     * @param scrollY - current location inside the WebView
     * @param deltaX - amount being scrolled during this event
     * @param deltaY - amount being scrolled during this event
     * @param consumed - whether the WebView is actually scrolling because of this event
     */
    @Override
    public void onJSEvent(final String type, final int scrollX, final int scrollY, final int deltaX, final int deltaY, final boolean consumed) {

        // Every event is ignored while viewer navigation is off, so the WebView keeps the whole
        // gesture and CENTRAL is never fed.
        if (_webView.isViewerNavigationEnabled()) {

            if ("touchstart".equals(type)) {
                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchstart.");
            }

            if ("touchmove".equals(type)) {
                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchmove. consumed? %s", consumed);

                // if the WEBVIEW will consume the event
                if (consumed || canScroll(scrollX, scrollY, deltaX, deltaY)) {
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Setting target to WEBVIEW based on touchmove event from JS.");
                    _webView.setGestureTarget(GestureTarget.WEBVIEW);
                }

                // Only a move that JavaScript did not consume, with no owner decided yet, is
                // handed on to CENTRAL.
                if (!consumed && _webView.getGestureTarget() == GestureTarget.UNKNOWN) {
                    // Now we're going to give the Central Gesture Detector at least one "move"
                    // event in order to get ViewPager or other navigation element to kick in.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The stored DOWN is taken, not just read, so it is replayed at most
                            // once; it may be null.
                            MotionEvent downEvent = _webView.retrieveLatestDownEventForConsumption();
                            // By the time the posted runnable runs, the detector may no longer own
                            // the pointer, and then nothing is sent.
                            if (_centralGestureDetector.isDpsHandlingPointer()) {
                                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Sending move to central");

                                // The target is set before the replay so later JavaScript events
                                // see CENTRAL and do not post another handoff.
                                _webView.setGestureTarget(GestureTarget.CENTRAL);

                                if (downEvent != null) {
                                    // location needs to be correct Raw location
                                    downEvent.setLocation(downEvent.getRawX(), downEvent.getRawY());
                                    DpsLog.d(DpsLogCategory.JS_BRIDGE,
                                            "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                            downEvent.hashCode(), downEvent.getAction(), downEvent.getX(), downEvent.getY(), downEvent.getRawX(), downEvent.getRawY());
                                    // DOWN must reach the detector before MOVE, or it has no start
                                    // point to measure the drag from.
                                    _centralGestureDetector.onTouchEvent(downEvent);
                                    downEvent.recycle();
                                }

                                // we have no reference location from which to move to, so we will
                                // just send back where we are now.. this will allow the central
                                // gesture detector to properly identify the user's gesture.
                                MotionEvent moveEvent = MotionEvent.obtain(0l, 0l, MotionEvent.ACTION_MOVE, _webView.getLatestX(), _webView.getLatestY(), 0);
                                DpsLog.d(DpsLogCategory.JS_BRIDGE, 
                                        "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                        moveEvent.hashCode(), moveEvent.getAction(), moveEvent.getX(), moveEvent.getY(), moveEvent.getRawX(), moveEvent.getRawY());
                                // Both times are zero, so this MOVE carries no timing, only a
                                // position.
                                _centralGestureDetector.onTouchEvent(moveEvent);

                                // finally cancel the gesture on the WebView now that CENTRAL has it.
                                MotionEvent cancelEvent = MotionEvent.obtain(moveEvent);
                                // The cancel is a copy of the move, so the WebView ends its
                                // gesture at the same point CENTRAL now owns.
                                cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                                _webView.consumeTouchEvent(cancelEvent);
                                cancelEvent.recycle(); // we're done with it

                                moveEvent.recycle(); // we're done with it
                            } else {
                                DpsLog.d(DpsLogCategory.JS_BRIDGE, "WAS going to send move to central, but am too late.");
                            }
                        }
                    });
                }
            } else if (("touchend".equals(type) || "touchcancel".equals(type) || "touchleave".equals(type))) {
                // touchend, touchcancel and touchleave are all handled as the end of a gesture.
                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchend so resetting. consumed? %s", consumed);

                // If the touch was consumed or the WebView owns the gesture, CENTRAL gets the
                // latest UP event as a cancel. Otherwise the stored DOWN and UP events are
                // replayed to CENTRAL so it sees a complete gesture.
                final boolean weShouldHaveBeenConsuming = consumed;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Whatever JavaScript reported is captured at event time, but the gesture
                        // target is read later on the main thread.
                        if (weShouldHaveBeenConsuming || _webView.getGestureTarget() == GestureTarget.WEBVIEW) {

                            // Retrieve most recent UP event
                            MotionEvent upEvent = _webView.retrieveLatestUpEventForConsumption();

                            if (upEvent != null) {
                                // Sent as a cancel so CENTRAL drops any half-built gesture instead
                                // of treating it as a tap or fling; this event is not recycled
                                // here.
                                upEvent.setAction(MotionEvent.ACTION_CANCEL);
                                DpsLog.d(DpsLogCategory.JS_BRIDGE,
                                        "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                        upEvent.hashCode(), upEvent.getAction(), upEvent.getX(), upEvent.getY(), upEvent.getRawX(), upEvent.getRawY());
                                _centralGestureDetector.onTouchEvent(upEvent);
                            }

                        } else {

                            // at the very least, send a DOWN event *followed* by this UP event
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // Retrieve latest DOWN event
                                    MotionEvent downEvent = _webView.retrieveLatestDownEventForConsumption();

                                    // DOWN goes before UP so CENTRAL sees a full tap; either event
                                    // may be null if it was already taken.
                                    if (downEvent != null) {
                                        downEvent.setLocation(downEvent.getRawX(), downEvent.getRawY());
                                        _centralGestureDetector.onTouchEvent(downEvent);
                                        downEvent.recycle();
                                    }

                                    // Retrieve latest UP event
                                    MotionEvent upEvent = _webView.retrieveLatestUpEventForConsumption();

                                    if (upEvent != null) {
                                        upEvent.setLocation(upEvent.getRawX(), upEvent.getRawY());
                                        _centralGestureDetector.onTouchEvent(upEvent);
                                        upEvent.recycle();
                                    }

                                }
                            });
                        }
                    }
                });

            }

        } // end if viewer navigation is enabled

    }

    /*
     * Determine whether or not the WebView can handle this touch event
     */
    @Override
    public boolean canScroll(int scrollX, int scrollY, int deltaX, int deltaY) {

        // Example: deltaX=3, deltaY=5 gives 5/3, which integer division makes 1, so it counts as
        // vertical. deltaX=0 gives MAX_VALUE, also vertical.
        boolean canScroll = false;
        // The slope is less than 1 only when the vertical delta is smaller than the horizontal
        // one.
        int slope = (deltaX != 0) ? Math.abs(deltaY / deltaX) : Integer.MAX_VALUE;
		
        // Scrolling happens only on an axis the WebView is offset on, with the position and delta
        // both positive.
        if ((slope < 1 && _webView.isOffsetX() && scrollX > 0 && deltaX > 0) ||
                (slope >= 1 && _webView.isOffsetY() && scrollY > 0 && deltaY > 0)) {
            canScroll = true;
        }
        else if (_webView.getWebViewType() == IDpsWebViewSetting.WebViewType.ARTICLE) {

            // articles take mostly vertical movement
            if (Math.abs(deltaY) > Math.abs(deltaX)) {
                canScroll = true;
			} else canScroll = false;
        }

        // If the first test fails and the view is not an article, the result is false.
        return canScroll;
    }

}
