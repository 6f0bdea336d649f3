/*
 * Drives a ScrollView2D pager straight through its gesture methods and checks where it snaps.
 * Before each test a new 100 x 200 pager is built at scale 1, with a listener that records every
 * scroll end as "x,y" directions. drag feeds a down, one scroll and an up, then ends the snap
 * animation at once, so the final scroll position can be read immediately.
 */
package com.bosch.kitchenexperience.droid.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.bosch.kitchenexperience.droid.collectionview.gesture.OnGestureListener.ScrollDescriptor;
import com.bosch.kitchenexperience.droid.collectionview.gesture.OnGestureListener.Vector2D;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScrollView2DTest
{
    private ScrollView2D _pager;
    /**
     * One "x,y" entry per onScrollEnd call, in call order; the tests read only the last one.
     */
    private final List<String> _scrollEnds = new ArrayList<String>();

    @Before
    public void createPagerOfThreeChunks()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        _pager = new ScrollView2D(activity, null);
        // The assertions rely on chunks being 100 px wide, so that chunk 1 sits at scrollX 100.
        _pager.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.HORIZONTAL_ONLY, 100, 3, 200, 1, true);
        _pager.setScalingFactor(1f, 1f, new Rect(0, 0, 100, 200), true);
        _pager.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        // Laid out at the same 100 x 200 as the viewport rectangle given to setScalingFactor.
        _pager.layout(0, 0, 100, 200);
        _pager.addScrollListener(new ScrollView2D.ScrollListener()
        {
            @Override
            public void onScrollChanged(View scrollView, int l, int t, int oldl, int oldt)
            {
            }

            @Override
            public void onScrollEnd(ScrollView2D.Direction x, ScrollView2D.Direction y)
            {
                _scrollEnds.add(x + "," + y);
            }
        });
    }

    /**
     * One finger drag through the chained gesture calls, then the end of the snap animation.
     */
    private void drag(int distance)
    {
        _pager.onDown(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        Vector2D delta = new Vector2D(distance, 0);
        // canScroll describes how much of the delta the pager can take. If it returns null, the
        // pager refused the drag, and the assertion fails the test.
        ScrollDescriptor descriptor = _pager.canScroll(delta);
        assertNotNull(descriptor);
        // The consumed part goes through allowScroll, and doScroll then receives the same delta
        // and descriptor.
        _pager.doScroll(_pager.allowScroll(descriptor.consumed), delta, descriptor);
        // The up event lies at 50 − distance, where a finger that moved the content by distance
        // would lift, 10 ms after the down.
        _pager.onUp(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 50 - distance, 50, 0));
        // Ends the snap animation immediately, so getScrollX holds the snapped value without any
        // frames being drawn.
        _pager.finishAnimation();
    }

    @Test
    public void scrollPartWayIntoTheNextChunkSnapsOntoIt()
    {
        // A 30 px move from scrollX 0 is less than half a chunk, yet it must end on chunk 1 at
        // 100.
        drag(30);

        assertEquals(100, _pager.getScrollX());
        assertEquals(1, _pager.getChunkIndex(ScrollView2D.ViewportRegion.LEFT));
        assertEquals(1, _pager.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT));
        // A snap to the next chunk must report RIGHT horizontally and NONE vertically.
        assertEquals("RIGHT,NONE", _scrollEnds.get(_scrollEnds.size() - 1));
    }

    @Test
    public void slightScrollSnapsBackToTheChunkItStartedOn()
    {
        drag(30);
        // Starting from 100, a 5 px move back must return to 100, not stop at 95 or go to 0.
        drag(-5);

        assertEquals(100, _pager.getScrollX());
    }
}
