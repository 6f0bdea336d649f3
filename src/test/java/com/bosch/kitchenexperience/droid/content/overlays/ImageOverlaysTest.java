package com.bosch.kitchenexperience.droid.content.overlays;

import static org.junit.Assert.assertTrue;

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
 * as the app opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageOverlaysTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void imageDrawsItsAssetPanAndFrameScrollUnderAFinger() throws Exception {
        final FixedLayoutSample sample = FixedLayoutSample.open();
        assertTrue(AppDriver.runUntil(10000, () -> sample.color(48, 48) == 0xD32F2F));

        sample.toSecondPage();
        // The scrollable frame (96x96) holds a 96x256 image and scrolls with a drag up.
        ScrollView2D frame = sample.at(448, 140, ScrollView2D.class);
        assertTrue(AppDriver.runUntil(10000, () -> sample.color(448, 140) == 0xFFF8E1));
        sample.gesture(new int[] { 448, 180 }, new int[] { 448, 160 }, new int[] { 448, 140 }, new int[] { 448, 120 });
        assertTrue("frame " + frame.getScrollY(), frame.getScrollY() > 0);

        // The pan image (192x96) in a 96x96 window: a tap shows and enables it, a drag to the
        // left pans it.
        ScrollView2D pan = sample.at(448, 256, ScrollView2D.class);
        sample.tap(448, 256);
        assertTrue(AppDriver.runUntil(10000, () -> sample.color(448, 256) == 0x00796B));
        sample.gesture(new int[] { 480, 256 }, new int[] { 460, 256 }, new int[] { 440, 256 }, new int[] { 420, 256 });
        assertTrue("pan " + pan.getScrollX(), pan.getScrollX() > 0);
    }
}
