/*
 * Opens the sample fixed-layout article through FixedLayoutSample, with the local server running
 * for the whole class. On the second page it checks two things: the pan moves by exactly a drag's
 * length and stops at the image's right edge, and the care-notes frame scrolls with an upward
 * gesture. Every check polls with AppDriver.runUntil because loading, drawing and scrolling happen
 * on the app's own schedule, and each wait has its own time limit.
 */
package com.bosch.kitchenexperience.droid.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.content.ScrollView2D;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The sample fixed-layout article's image, image pan and scrollable frame overlays, in the article
 * as the app opens it: the image draws its asset, the pan and the frame move with a finger's drag.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePanAndFrameSampleTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once before any test and stopped in stopServer, since every test in the class
        // loads the article from it.
        StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void imageDrawsItsAssetAndPanAndFrameMoveWithADrag() throws Exception {
        final FixedLayoutSample sample = FixedLayoutSample.open();
        // The oven photo (assets/image.png, all red) fills its 64 x 64 box.
        assertTrue(AppDriver.runUntil(60000, () -> sample.color(48, 48) == 0xD32F2F));

        sample.toSecondPage();
        // The panorama (assets/pan.png, 192 x 96, all teal) in its 96 x 96 window shows once a tap
        // has enabled it, at the page's scale: it covers its window to the corners.
        final ScrollView2D pan = (ScrollView2D) placedAt(sample, 400, 208);
        // The pan's content view holds the image as its first child; the image's width, not the
        // window's, bounds how far the pan can scroll.
        final View image = pan.getContentView().getChildAt(0);
        sample.tap(448, 256);
        // Two opposite corners of the 96 x 96 window placed at (400, 208), each one pixel inside,
        // show that the image covers the whole window rather than a part of it.
        assertTrue(AppDriver.runUntil(60000, () -> sample.color(401, 209) == 0x00796B && sample.color(495, 303) == 0x00796B));
        assertEquals(2 * pan.getWidth(), image.getWidth());
        // A drag to the left inside it moves the image by the drag's length, and the article stays
        // on its page; a longer one moves it on to its right edge.
        sample.drag(new int[] { 488, 256 }, new int[] { 448, 256 });
        // Waits until frame() is non-null and point(384, 0) still reports x 0, the check this test
        // uses for the article staying on its page after the drag.
        assertTrue(AppDriver.runUntil(60000, () -> sample.frame() != null && sample.point(384, 0)[0] == 0));
        // The expected scroll is the 40-pixel drag converted through point, so the check holds at
        // whatever scale the page is shown.
        assertEquals(sample.point(488, 256)[0] - sample.point(448, 256)[0], pan.getScrollX());
        sample.drag(new int[] { 488, 256 }, new int[] { 408, 256 });
        assertTrue(AppDriver.runUntil(60000, () -> sample.frame() != null && sample.point(384, 0)[0] == 0));
        // An 80-pixel drag asks for more than is left, so the scroll stops at image width minus
        // window width; at scale 1 that is 192 - 96 = 96.
        assertEquals(image.getWidth() - pan.getWidth(), pan.getScrollX());
        assertEquals(0x00796B, sample.color(495, 256));

        // The care notes (assets/scroll-content.png, 96 x 256) in a 96 x 96 frame: a drag up scrolls them.
        final View notes = ((ViewGroup) sample.overlay("care-notes")).getChildAt(0);
        // Waits for the notes to draw before the drag, so the gesture reaches a frame that is
        // already laid out.
        assertTrue(AppDriver.runUntil(60000, () -> sample.color(448, 144) == 0xFFF8E1));
        sample.gesture(new int[] { 448, 180 }, new int[] { 448, 160 }, new int[] { 448, 140 }, new int[] { 448, 120 });
        assertTrue("frame " + notes.getScrollY(), AppDriver.runUntil(60000, () -> sample.frame() != null && notes.getScrollY() > 0));
    }

    /** The shown overlay view the article places at its point (left, top); the pan's view is not its IOverlayView. */
    private static View placedAt(FixedLayoutSample sample, int left, int top) {
        // Returns the first view, in find's order, whose FrameLayout margins equal the point,
        // because the page places overlays by these margins.
        for (View view : FixedLayoutSample.find(sample.screen, View.class, true)) {
            if (view.getLayoutParams() instanceof FrameLayout.LayoutParams
                    && ((FrameLayout.LayoutParams) view.getLayoutParams()).leftMargin == left
                    && ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin == top) {
                return view;
            }
        }
        throw new AssertionError("no overlay at " + left + ", " + top);
    }
}
