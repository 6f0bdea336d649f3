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
public class ImageSequenceSampleTest {

    @Test
    public void autoStartedSequencePlaysItsFramesInALoop() throws Exception {
        final SampleArticle sample = new SampleArticle();
        sample.show("fan-turning");
        // Four frames a second, endless loop: frame 1, 2, 3 and frame 1 again.
        for (int color : new int[] { 0x8E24AA, 0x6A1B9A, 0x4A148C, 0x8E24AA }) {
            assertTrue(Integer.toHexString(color), AppDriver.runUntil(3000, () -> pixel(sample, 536, 120) == color));
        }
    }
}
