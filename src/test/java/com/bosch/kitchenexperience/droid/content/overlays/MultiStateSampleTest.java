package com.bosch.kitchenexperience.droid.content.overlays;

import static com.bosch.kitchenexperience.droid.content.overlays.ImageOverlaysTest.pixel;
import static org.junit.Assert.assertTrue;

import com.bosch.kitchenexperience.droid.AppDriver;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

    @Test
    public void slideshowActionPlaysThroughTheStates() throws Exception {
        // The sample's button, its click bound to playing a slideshow on the multi-state overlay.
        String overlays = new String(Files.readAllBytes(new File(SampleArticle.ROOT, "overlays.xml").toPath()), StandardCharsets.UTF_8)
                .replace("<nextState target=\"programmes\" isForwardDirection=\"true\" stopAtEnd=\"false\"/>",
                        "<playSlideshow target=\"programmes\" delayInMs=\"300\" stopAtEnd=\"false\"/>");
        final SampleArticle sample = new SampleArticle(overlays);
        sample.show("programmes");
        sample.show("next-programme");
        assertTrue(AppDriver.runUntil(3000, () -> pixel(sample, 60, 168) == 0xFFB300));

        sample.tap(160, 188);
        assertTrue(AppDriver.runUntil(3000, () -> pixel(sample, 60, 168) == 0xFB8C00));
        assertTrue(AppDriver.runUntil(3000, () -> pixel(sample, 60, 168) == 0xFFB300));
        assertTrue(AppDriver.runUntil(3000, () -> pixel(sample, 60, 168) == 0xFB8C00));
    }
}
