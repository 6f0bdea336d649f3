/*
 * Checks the sample article's image sequence on its second page. It tests that an auto-started
 * sequence cycles its three frames and loops. It also tests that taps pause the sequence, play it
 * once to rest on its last frame, and replay it. Frames are told apart by the colour of the single
 * pixel at (536, 120).
 */
package com.bosch.kitchenexperience.droid.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
 * The sample fixed-layout article's image sequence, in the article as the app opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSequenceSampleTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void autoStartedSequencePlaysItsFramesInALoop() throws Exception {
        final FixedLayoutSample sample = FixedLayoutSample.open();
        sample.toSecondPage();
        // Four frames a second, endless loop: frame 1, 2, 3 and frame 1 again.
        for (int color : new int[] { 0x8E24AA, 0x6A1B9A, 0x4A148C, 0x8E24AA }) {
            // Each colour is awaited in turn, so the loop is proven only by seeing the first
            // frame's colour again after the third.
            assertTrue(Integer.toHexString(color), AppDriver.runUntil(60000, () -> sample.color(536, 120) == color));
        }
    }

    @Test
    public void aTapReplaysTheSequenceATapPlayedToItsEnd() throws Exception {
        final FixedLayoutSample sample = FixedLayoutSample.open();
        sample.toSecondPage();
        // Waiting for frame 2 first makes sure the loop is running before the taps, so the first
        // tap has a playing sequence to pause.
        assertTrue(AppDriver.runUntil(60000, () -> sample.color(536, 120) == 0x6A1B9A));
        // A tap pauses the auto-started loop, the next plays the sequence once, to rest on frame 3.
        sample.tap(536, 120);
        sample.tap(536, 120);
        assertTrue(AppDriver.runUntil(5000, () -> sample.color(536, 120) == 0x4A148C));
        // A further second with the colour unchanged shows that the single play stopped on frame 3
        // instead of looping.
        AppDriver.run(1000);
        assertEquals(0x4A148C, sample.color(536, 120));
        // A further tap plays it again: the frames move on from frame 3 and come back to it.
        sample.tap(536, 120);
        // Leaving frame 3 is checked before coming back to it, since a replay that never started
        // would pass the second wait on its own.
        assertTrue("still on frame 3", AppDriver.runUntil(5000, () -> sample.color(536, 120) != 0x4A148C));
        assertTrue(AppDriver.runUntil(5000, () -> sample.color(536, 120) == 0x4A148C));
    }
}
