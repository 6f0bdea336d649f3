/*
 * Checks the sample article's multi-state overlay on the first page, by the colour at (60, 168),
 * which tells its two states apart. A tap on the next button, a horizontal swipe and a tap on the
 * play button each change the state, in that order. Each step starts from the state the previous
 * one left. Because the overlay is circular with two states, every change alternates between
 * TOP_HEAT and HOT_AIR.
 */
package com.bosch.kitchenexperience.droid.content.overlays;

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
 * The sample fixed-layout article's multi-state overlay (two programme states, circular), driven
 * by a swipe and by its two buttons' click bindings, in the article as the app opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiStateSampleTest {

    /**
     * The first state draws TOP_HEAT at the sampled point and the second draws HOT_AIR, as the
     * opening checks show.
     */
    private static final int TOP_HEAT = 0xFFB300;
    private static final int HOT_AIR = 0xFB8C00;

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void nextStateButtonSwipeAndSlideshowChangeTheShownState() throws Exception {
        final FixedLayoutSample sample = FixedLayoutSample.open();
        assertTrue(AppDriver.runUntil(60000, () -> sample.color(60, 168) == TOP_HEAT));

        // The "next" button's click binding runs a next-state action on the multi-state overlay.
        sample.tap(160, 188);
        assertTrue(AppDriver.runUntil(60000, () -> sample.color(60, 168) == HOT_AIR));

        // A horizontal swipe changes the state (circular, so back to the first).
        sample.gesture(new int[] { 100, 168 }, new int[] { 80, 168 }, new int[] { 60, 168 }, new int[] { 30, 168 });
        // The swipe starts from HOT_AIR, so seeing TOP_HEAT again proves a change in a two-state
        // circular overlay whichever way it goes.
        assertTrue(AppDriver.runUntil(60000, () -> sample.color(60, 168) == TOP_HEAT));

        // The "play" button's click binding plays a slideshow through the states, one every 300 ms.
        sample.tap(160, 148);
        // Three alternating waits prove that the slideshow keeps going past one change and wraps
        // from the second state back to the first.
        assertTrue(AppDriver.runUntil(60000, () -> sample.color(60, 168) == HOT_AIR));
        assertTrue(AppDriver.runUntil(60000, () -> sample.color(60, 168) == TOP_HEAT));
        assertTrue(AppDriver.runUntil(60000, () -> sample.color(60, 168) == HOT_AIR));
    }
}
