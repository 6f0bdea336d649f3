/*
 * Drives the image, pan and scrollable-frame overlays of SampleArticle one after another in one
 * test. Each overlay is shown on the 768 x 512 page and touched through the activity's gesture
 * path. It is then checked by a drawn pixel or by the scroll offset of its ScrollView2D.
 */
package com.bosch.kitchenexperience.droid.content.overlays;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.content.ScrollView2D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageOverlaysTest {

    /**
     * Redraws the whole page into a new bitmap on every call, so a runUntil poll always sees the
     * latest frame. The mask drops the alpha byte so the result compares with 0xRRGGBB constants.
     */
    static int pixel(SampleArticle sample, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(768, 512, Bitmap.Config.ARGB_8888);
        sample.page.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y) & 0xFFFFFF;
    }

    @Test
    public void imageOverlayDrawsItsAsset() throws Exception {
        final SampleArticle sample = new SampleArticle();
        sample.show("oven-photo");
        assertTrue(AppDriver.runUntil(20000, () -> pixel(sample, 48, 48) == 0xD32F2F));

        // The pan image (192x96) in a 96x96 window: a tap enables it, a drag to the left pans it.
        final ScrollView2D pan = (ScrollView2D) sample.show("kitchen-panorama").getView();
        sample.tap(448, 256);
        assertTrue(AppDriver.runUntil(20000, () -> pixel(sample, 448, 256) == 0x00796B));
        sample.gesture(new int[] { 480, 256 }, new int[] { 460, 256 }, new int[] { 440, 256 }, new int[] { 420, 256 });
        assertTrue("pan " + pan.getScrollX(), pan.getScrollX() > 0);

        // The scrollable frame (96x96) holds a 96x256 image and scrolls vertically with a drag up.
        final IOverlayView frame = sample.show("care-notes");
        sample.gesture(new int[] { 448, 180 }, new int[] { 448, 160 }, new int[] { 448, 140 }, new int[] { 448, 120 });
        // The care-notes view is a group whose first child scrolls, unlike the pan, whose view is
        // itself the ScrollView2D.
        ScrollView2D frameScroll = (ScrollView2D) ((android.view.ViewGroup) frame.getView()).getChildAt(0);
        assertTrue("frame " + frameScroll.getScrollY(), frameScroll.getScrollY() > 0);
    }
}
