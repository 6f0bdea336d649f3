package com.bosch.kitchenexperience.droid.content.overlays;

import static com.bosch.kitchenexperience.droid.content.overlays.ImageOverlaysTest.pixel;
import static org.junit.Assert.assertTrue;

import com.bosch.kitchenexperience.droid.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiStateSampleTest {

    @Test
    public void buttonNextStateAndSwipeChangeTheVisibleState() throws Exception {
        final SampleArticle sample = new SampleArticle();
        sample.show("programmes");
        sample.show("next-programme");
        assertTrue(AppDriver.runUntil(3000, () -> pixel(sample, 60, 168) == 0xFFB300));

        // The button's click binding runs a next-state action on the multi-state overlay.
        sample.tap(160, 188);
        assertTrue(AppDriver.runUntil(3000, () -> pixel(sample, 60, 168) == 0xFB8C00));

        // A horizontal swipe changes the state again (circular, so back to the first).
        sample.gesture(new int[] { 100, 168 }, new int[] { 80, 168 }, new int[] { 60, 168 }, new int[] { 30, 168 });
        assertTrue(AppDriver.runUntil(3000, () -> pixel(sample, 60, 168) == 0xFFB300));
    }
}
