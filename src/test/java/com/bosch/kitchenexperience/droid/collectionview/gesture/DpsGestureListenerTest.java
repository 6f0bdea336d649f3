/*
 * Builds a root holding an outer scrolling frame, a smaller inner frame at the touch point and a
 * third frame beside them, then drives DpsGestureListener with one down event and two scrolls.
 * Each ScrollingFrame reports through canScroll how much of a vertical delta fits its bounds and
 * moves its offset in doScroll. The offsets after each scroll therefore show how the listener
 * split the delta between the nested views.
 */
package com.bosch.kitchenexperience.droid.collectionview.gesture;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A scroll goes to the innermost view first; what it cannot take goes to the view around it.
 */
@RunWith(RobolectricTestRunner.class)
public class DpsGestureListenerTest {

    /**
     * A view that scrolls vertically between 0 and its range, like a list inside a pager.
     */
    private static class ScrollingFrame extends FrameLayout implements HasOnGestureListener {
        /**
         * Current scroll position, shared by canScroll, which clamps against it, and doScroll,
         * which moves it.
         */
        int offset;
        final int range;

        ScrollingFrame(Context context, int offset, int range) {
            super(context);
            this.offset = offset;
            this.range = range;
        }

        private final OnGestureListener _listener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public ScrollDescriptor canScroll(Vector2D delta) {
                ScrollDescriptor descriptor = new ScrollDescriptor();
                // Clamps the request to the room left in that direction: the inner frame at offset
                // 20 with range 30 takes at most +10 of a positive delta and at most -20 of a
                // negative one.
                descriptor.delta.y = delta.y > 0 ? Math.min(delta.y, range - offset) : Math.max(delta.y, -offset);
                descriptor.consumed.y = descriptor.delta.y;
                // A frame that can take none of the delta answers null rather than an empty
                // descriptor, for example one at offset 0 asked for a negative or zero delta.
                return descriptor.consumed.y == 0 ? null : descriptor;
            }

            @Override
            public Vector2D doScroll(Vector2D allowed, Vector2D requested, ScrollDescriptor descriptor) {
                // Adds only the allowed amount, not the requested one, so the offset follows the
                // listener's split.
                offset += allowed.y;
                return allowed;
            }
        };

        @Override
        public OnGestureListener getOnGestureListener() {
            return _listener;
        }
    }

    private ScrollingFrame _outer;
    private ScrollingFrame _inner;
    private DpsGestureListener _gestureListener;
    private final int[] _rootLocation = new int[2];

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout root = new FrameLayout(context);
        _outer = new ScrollingFrame(context, 0, 100);
        // The inner frame starts 10 short of its range and 20 above 0, so both scrolls below
        // overflow it.
        _inner = new ScrollingFrame(context, 20, 30);
        _outer.addView(_inner, new FrameLayout.LayoutParams(100, 100));
        root.addView(_outer, new FrameLayout.LayoutParams(200, 200));
        // A view beside the touch point must not take part.
        FrameLayout.LayoutParams besideParams = new FrameLayout.LayoutParams(50, 50);
        // At 150 from the left and 50 wide, it spans x 150 to 200, clear of the touch at x 50.
        besideParams.leftMargin = 150;
        root.addView(new ScrollingFrame(context, 0, 100), besideParams);
        // In a window of its own, so the views have screen positions to hit-test.
        context.getSystemService(WindowManager.class).addView(root, new WindowManager.LayoutParams(200, 200,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 0, 0));
        // Runs the pending layout so that the screen location read next reflects the window's
        // placement.
        shadowOf(Looper.getMainLooper()).idle();
        root.getLocationOnScreen(_rootLocation);

        _gestureListener = new DpsGestureListener();
        _gestureListener.setRoot(root);
    }

    @Test
    public void scrollGoesToTheInnerViewFirstAndTheRestOutward() {
        long now = SystemClock.uptimeMillis();
        // The point 50 into the root lies inside the outer frame (200 square) and the inner frame
        // (100 square), but not the side frame.
        float x = _rootLocation[0] + 50;
        float y = _rootLocation[1] + 50;
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent move = MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x, y - 25, 0);

        _gestureListener.onDown(down);
        // A distanceY of 25 gives the inner frame 10 (from 20 up to its range of 30), and the
        // remaining 15 reaches the outer frame.
        _gestureListener.onScroll(down, move, 0, 25);

        assertEquals(30, _inner.offset);
        assertEquals(15, _outer.offset);

        // Back the other way: the inner view runs out at 0 and the outer one takes the rest.
        _gestureListener.onScroll(down, move, 0, -40);

        // Of the -40, the inner frame takes -30 back to 0, and the outer frame moves by -10 from
        // 15 to 5.
        assertEquals(0, _inner.offset);
        assertEquals(5, _outer.offset);
    }
}
