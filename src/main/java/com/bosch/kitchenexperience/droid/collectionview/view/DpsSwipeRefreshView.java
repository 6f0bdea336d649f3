package com.bosch.kitchenexperience.droid.collectionview.view;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.bosch.kitchenexperience.droid.collectionview.gesture.HasOnGestureListener;
import com.bosch.kitchenexperience.droid.collectionview.gesture.OnGestureListener;

/**
 * A {@link SwipeRefreshLayout} view which supports the DPS-style
 * {@link OnGestureListener} (as opposed to Android-style "inception based" gestures).
 */
public class DpsSwipeRefreshView extends SwipeRefreshLayout implements HasOnGestureListener {

    /**
     * An {@link OnRefreshListener} which also may implement {@link OnDpsRefreshListener} to
     * notify that a refresh UI event has been either shown or hidden.
     */
    public interface OnDpsRefreshListener extends OnRefreshListener {
        /**
         * The refresh UI has been shown.
         */
        void refreshUiShown();

        /**
         * The refresh UI has been hidden.
         */
        void refreshUiHidden();
    }

    /**
     * Only set when the registered listener implements OnDpsRefreshListener. The gesture callbacks
     * call it without a null check, so such a listener must be set before gestures arrive.
     */
    private OnDpsRefreshListener _listener;
    private boolean _scrollEnabled = true;

    /**
     * Turns DPS gesture callbacks into synthetic MotionEvents for SwipeRefreshLayout's own
     * intercept and touch handling. The view's public touch overrides return false, so this is the
     * only path that drives the layout.
     */
    private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        // The direction is fixed by the first canScroll delta of a gesture and cleared again in
        // onDown.
        private boolean inScrollVerticalState = false;
        private boolean inScrollHorizontalState = false;
        // NOTE: lazy hack because in the case that the touch does indeed need to move horizontally
        // we cannot do any fake events because they will fail in the "sub" view.
        // To avoid this we will "pretend" it is NOT a horizontal scroll until we actually start
        // scrolling horizontall. At that point we will totally cancel the current state and
        // continue about.
        private long _downTime = 0L;
        // The last point sent to the layout, in whole pixels. Synthetic MOVE points are computed
        // relative to it.
        private Vector2D _latestPosition = new Vector2D(0, 0);
        private boolean _isIntercepted = false;
        private Vector2D _suggestedDelta = null;
        // True when the layout has seen an UP, or no DOWN yet. The next non-intercepted scroll
        // must then start with a fresh DOWN.
        private boolean _upSent = true;

        @Override
        public boolean onDown(MotionEvent e) {
            inScrollVerticalState = false;
            inScrollHorizontalState = false;
            _upSent = false;

            _downTime = e.getDownTime();

            // Reuses the gesture's original down time, so every later synthetic MOVE and UP
            // belongs to the same gesture.
            processMotionEvent(MotionEvent.obtain(_downTime, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, e.getX(), e.getY(), 0));

            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // NOOP - no fling
            return false;
        }

        @Override
        public boolean onUp(MotionEvent ev) {
            // Sends at most one UP per gesture, because doScroll may already have sent one when
            // the layout lost the scroll.
            if (!_upSent) {
                _upSent = true;
                processMotionEvent(MotionEvent.obtain(_downTime, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_UP, ev.getX(), ev.getY(), 0));
            }

            // In the case it got intercepted, the refresh UI is currently visible so we
            // need to hide it.
            if (!isRefreshing()) {
                // Runs on every up while not refreshing, even if the UI was never shown.
                _listener.refreshUiHidden();
            }

            // Resets so the next gesture does not inherit the old position or intercept state.
            _downTime = 0;
            _latestPosition.set(0, 0);
            _isIntercepted = false;

            return true;
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D scrollDelta) {
            ScrollDescriptor sd = null;

            if (_scrollEnabled) {

                if (!inScrollHorizontalState && !inScrollVerticalState) {
                    // if the abs(x) > abs(y) we consider it a horizontal state
                    if (Math.abs(scrollDelta.x) > Math.abs(scrollDelta.y)) {
                        inScrollHorizontalState = true;
                    } else {
                        inScrollVerticalState = true;
                    }
                }

                // A horizontal gesture returns null so this view claims nothing. A vertical one
                // claims and consumes the whole delta.
                if (!inScrollHorizontalState) {
                    // Probably worst hack ever - but why not?
                    sd = new ScrollDescriptor();
                    sd.delta.x = scrollDelta.x;
                    sd.delta.y = scrollDelta.y;
                    sd.consumed.x = scrollDelta.x;
                    sd.consumed.y = scrollDelta.y;

                    // Kept so doScroll can tell whether the delta it receives still matches what
                    // was claimed here.
                    _suggestedDelta = new Vector2D(sd.delta);
                }
            }

            return sd;
        }

        @Override
        public Vector2D allowScroll(Vector2D scrollDelta) {
            // NOOP - not really possible to tell with the standard widget but for what this is
            // used for does not matter much.

            // It seems that 'allowScroll' is always passed the REMAINING distance, so if we
            // return nothing at that time it will mess up the consume calculation.
            // Just return the remaining distance again...
            return scrollDelta;
        }

        @Override
        public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor) {
            boolean isBeingIntercepted = false;

            // Needs canScroll to have returned a descriptor earlier in the gesture, since
            // _suggestedDelta is null until then. A different delta counts as interception by
            // another view.
            if (!_suggestedDelta.equals(delta)) {
                isBeingIntercepted = true;
            }

            long time = SystemClock.uptimeMillis();

            // NOTE: processing needs to be last because if the refresh control sees the down event
            // then it cancels our move event...

            final float x = _latestPosition.x - delta.x;
            // Example: latest (100, 200) with delta (0, -30) gives a MOVE to (100, 230).
            final float y = _latestPosition.y - delta.y;

            // Ends the layout's gesture at the computed point and hides the refresh UI. _upSent
            // blocks a second UP in onUp.
            if (isBeingIntercepted) {
                processMotionEvent(MotionEvent.obtain(_downTime, time,
                    MotionEvent.ACTION_UP, x, y, 0));

                _listener.refreshUiHidden();
                _upSent = true;
                _isIntercepted = false;

            } else {
                // After an UP, the layout only accepts moves again after a new DOWN at the last
                // known point.
                if (_upSent) {
                    _upSent = false;
                    processMotionEvent(MotionEvent.obtain(_downTime, time,
                        MotionEvent.ACTION_DOWN,
                        _latestPosition.x, _latestPosition.y, 0));
                }

                processMotionEvent(MotionEvent.obtain(_downTime, time,
                    MotionEvent.ACTION_MOVE, x, y, 0));
            }

            return scroll;
        }

        private void processMotionEvent(MotionEvent e) {
            // Rounds to whole pixels, so 12.6 is stored as 13.
            _latestPosition.set(Math.round(e.getX()), Math.round(e.getY()));

            // Once intercepted, events go to onTouchEvent so the layout keeps tracking the pull.
            if (_isIntercepted) {
                // first check onTouchEvent so it knows the finger is still in swipe state
                DpsSwipeRefreshView.super.onTouchEvent(e);
            } else {
                // only check intercept if not currently "swiping"
                if (DpsSwipeRefreshView.super.onInterceptTouchEvent(e)) {
                    _isIntercepted = true;
                    // Fires once per interception, because _isIntercepted stops this branch until
                    // it is reset.
                    _listener.refreshUiShown();
                }
            }
        }
    };

    /**
     * Constructor which matches the Context and AttributeSet parameters for view
     * instantiation by the Android code.
     *
     * @param context The current Context.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public DpsSwipeRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setClickable(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canChildScrollUp() {
        // The layout always treats the content as scrolled to the top, so any downward pull can
        // start a refresh.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Real touch events never reach the layout's handling. Only the gesture listener feeds it,
        // through super calls.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        super.setOnRefreshListener(listener);

        // Other listener types still receive onRefresh through super, but get no shown or hidden
        // callbacks.
        if (listener instanceof DpsSwipeRefreshView.OnDpsRefreshListener) {
            _listener = (OnDpsRefreshListener)listener;
        }
    }

    /**
     * Helper method to set whether scrolling is enabled.
     *
     * @param value True to enable scrolling; false otherwise.
     */
    public void setScrollEnabled(boolean value) {
        _scrollEnabled = value;
    }
}
