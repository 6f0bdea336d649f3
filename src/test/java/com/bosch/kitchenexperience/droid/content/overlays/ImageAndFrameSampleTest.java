package com.bosch.kitchenexperience.droid.content.overlays;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The sample fixed-layout article's image and scrollable frame overlays, in the article as the app
 * opens it: the image draws its asset and the frame scrolls with a finger's drag.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageAndFrameSampleTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void imageDrawsItsAssetAndTheFrameScrollsWithADrag() throws Exception {
        final FixedLayoutSample sample = FixedLayoutSample.open();
        // The oven photo (assets/image.png, all red) fills its 64 x 64 box.
        assertTrue(AppDriver.runUntil(60000, () -> sample.color(48, 48) == 0xD32F2F));

        sample.toSecondPage();
        // The care notes (assets/scroll-content.png, 96 x 256) in a 96 x 96 frame: a drag up scrolls them.
        final View notes = ((ViewGroup) sample.overlay("care-notes")).getChildAt(0);
        assertTrue(AppDriver.runUntil(60000, () -> sample.color(448, 144) == 0xFFF8E1));
        sample.gesture(new int[] { 448, 180 }, new int[] { 448, 160 }, new int[] { 448, 140 }, new int[] { 448, 120 });
        assertTrue("frame " + notes.getScrollY(), AppDriver.runUntil(60000, () -> sample.frame() != null && notes.getScrollY() > 0));
    }
}
