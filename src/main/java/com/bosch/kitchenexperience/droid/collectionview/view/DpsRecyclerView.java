/*
 * Abstract RecyclerView whose scrolling is driven by an external gesture system through
 * getOnGestureListener instead of its own touch handling. While custom gestures are enabled, which
 * is the default, onTouchEvent declines every event. The listener locks each gesture to one axis
 * on the first canScroll. It clamps vertical movement to the remaining scroll room and marks the
 * first clamp as a handoff to other scrollers. allowScroll cancels that handoff once the user
 * moves back past the point where it happened. doScroll applies vertical deltas with scrollBy, and
 * onUp calls trackScroll after a vertical gesture.
 */
package com.bosch.kitchenexperience.droid.collectionview.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.bosch.kitchenexperience.droid.collectionview.gesture.HasOnGestureListener;
import com.bosch.kitchenexperience.droid.collectionview.gesture.OnGestureListener;

public abstract class DpsRecyclerView extends RecyclerView implements HasOnGestureListener {

    public DpsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    /**
     * @return true if the vertical extent of the scrollable area is not the same as the vertical
     * extent of the visible area, or false otherwise.
     */
    protected boolean canScrollVertically(){
        // Equal range and extent, as with content that fits the view, gives false, so flings are
        // ignored.
        return computeVerticalScrollRange() != computeVerticalScrollExtent();
    }

    /**
     * @return the largest vertical scroll offset: the scroll range less the visible extent.
     */
    protected int computeVerticalScrollMax() {
        // Example: range 1000 and extent 300 give a maximum offset of 700.
        return computeVerticalScrollRange() - computeVerticalScrollExtent();
    }

    /**
     * Run on <code>onUp()</code> after a vertical scroll.
     */
    protected void trackScroll() { }

    /**
     * true means RecyclerView's own touch handling is bypassed.
     */
    private boolean _customGesturesEnabled = true;

    public void setCustomGesturesEnabled(boolean enabled) {
        _customGesturesEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false means this view consumes no touch events itself while custom gestures
        // are on.
        if (_customGesturesEnabled) {
            return false;
        } else {
            return super.onTouchEvent(event);
        }
    }

    private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        // Per-gesture state held inside the listener and reset in onDown. The listener instance is
        // shared across gestures.
        private boolean inScrollVerticalState = false;
        private boolean inScrollHorizontalState = false;
        // Vertical distance summed since the handoff.
        private int verticalHandoffDistance = 0;
        private boolean hasHandedOffScroll = false;
        // true when the handoff came from an upward (negative y) scroll, meaning the view hit its
        // top.
        private boolean handoffUp = false;

        @Override
        public boolean onDown(MotionEvent e) {
            inScrollVerticalState = false;
            inScrollHorizontalState = false;
            hasHandedOffScroll = false;
            verticalHandoffDistance = 0;
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // noop - user clicks on this surface are not doing anything at the moment
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Only vertical flings are applied, with the velocity negated for RecyclerView.fling.
            // A horizontal lock or a view that cannot scroll gives false.
            return canScrollVertically() && !inScrollHorizontalState && fling(0, (int) -velocityY);
        }

        @Override
        public boolean onUp(MotionEvent ev) {
            if (inScrollVerticalState) {
                // trackScroll runs only for gestures that were locked vertically.
                trackScroll();
            }

            return true;
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D scrollDelta) {
            // Lock axes
            if (!inScrollHorizontalState && !inScrollVerticalState) {
                // Equal magnitudes lock to vertical. Example: x 5 and y 5 set
                // inScrollVerticalState.
                if (Math.abs(scrollDelta.x) > Math.abs(scrollDelta.y))
                    inScrollHorizontalState = true;
                else
                    inScrollVerticalState = true;
            }

            // Only handoff once
            if (hasHandedOffScroll) return null;

            ScrollDescriptor descriptor = new ScrollDescriptor();

            if (!hasHandedOffScroll) {
                if (inScrollHorizontalState) {
                    // When locked horizontally, only y is copied unchanged, so no clamp and no
                    // handoff can happen in this branch.
                    descriptor.delta.y = scrollDelta.y;
                } else {
                    int currentPosition = computeVerticalScrollOffset();
                    int maxPosition = computeVerticalScrollMax();

                    descriptor.delta.x = scrollDelta.x;
                    // Clamped to the remaining room: at offset 200 of range 1000 with extent 300, a
                    // delta of 900 becomes 500, and 500 from offset 200 upward becomes -200.
                    if (scrollDelta.y > 0) // positive scroll, computation is max offset - offset
                        descriptor.delta.y = Math.min(scrollDelta.y, maxPosition - currentPosition);
                    else // negative scroll - computation is offset
                        descriptor.delta.y = Math.max(scrollDelta.y, currentPosition * -1);
                }

                // A clamped delta means this view reached an end. Example: offset 650, max 700 and
                // delta 100 clamp to 50, which sets the handoff with handoffUp false.
                if (descriptor.delta.y != scrollDelta.y) {
                    hasHandedOffScroll = true;
                    handoffUp = scrollDelta.y > 0 ? false : true;
                }

                // consumed refers to the same object as delta.
                descriptor.consumed = descriptor.delta;
            }

            // Nothing consumed returns null. Example: at the bottom, a downward delta with x 0
            // clamps y to 0.
            return descriptor.consumed.equals(0, 0) ? null : descriptor;
        }

        @Override
        public Vector2D allowScroll(Vector2D scrollDelta) {
            if(hasHandedOffScroll) {
                // Example: handoffUp false, then deltas +20 and -30. The sums are 20 and -10, so
                // the second call clears the handoff and returns y -20.
                verticalHandoffDistance += scrollDelta.y;
                if((handoffUp && verticalHandoffDistance > 0) || (!handoffUp && verticalHandoffDistance < 0)) {
                    hasHandedOffScroll = false;
                    Vector2D newDelta = new Vector2D(scrollDelta.x, scrollDelta.y - verticalHandoffDistance);
                    verticalHandoffDistance = 0;
                    return newDelta;
                }
            }
            return scrollDelta;
        }

        @Override
        public Vector2D doScroll(Vector2D delta, Vector2D distance, ScrollDescriptor scroll) {
            if (inScrollVerticalState) {
                // Only vertical gestures move the list. Horizontal deltas are returned without
                // scrolling.
                scrollBy(0, delta.y);
            }
            return delta;
        }
    };

    @Override
    public OnGestureListener getOnGestureListener() {
        // The same listener is returned every time, so its state carries over until the next
        // onDown.
        return _gestureListener;
    }
}
