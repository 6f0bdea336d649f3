/*
 * Opens the fixed-layout article through FixedLayoutSample against StandInServer and checks its
 * two raster pages by reading the colour drawn at fixed pixel positions, first on the page shown
 * at opening and then after a swipe to the second. NATIVE graphics mode for the whole class makes
 * drawing produce real pixels to read. The server runs once for the class.
 */
package com.bosch.kitchenexperience.droid.collectionview.controller;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.content.overlays.FixedLayoutSample;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The fixed-layout article opened from its card, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FixedLayoutArticleTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void theArticleShowsItsRasterPages() throws Exception {
        final FixedLayoutSample sample = FixedLayoutSample.open();
        // Exactly two pages are required, since the swipe below expects a second page to exist.
        assertEquals(2, sample.pages().size());
        // The first page's raster image (light grey) fills the page around its overlays.
        assertEquals(0xECEFF1, sample.color(360, 500));

        // A swipe to the left brings the second page's image (a darker grey) in.
        sample.toSecondPage();
        // The swipe may still be moving, so the colour is read again until the second page's image
        // is drawn at that point or the limit runs out.
        assertTrue(AppDriver.runUntil(60000, () -> sample.color(744, 500) == 0xCFD8DC));
    }
}
