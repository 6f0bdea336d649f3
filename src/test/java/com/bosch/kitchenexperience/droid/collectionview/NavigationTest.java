/*
 * Drives the app through two entry points against StandInServer: a dps.action.NAVTO intent with a
 * navto URI that should land on a collection's browse page, and a tap on a home-page banner that
 * should start the in-app browser screen. The server is started once for the class and stopped
 * after all its tests, so both tests talk to the same running server. Each test launches its own
 * activity through AppDriver and treats the window's decor view as the whole screen.
 */
package com.bosch.kitchenexperience.droid.collectionview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Navigating by a NAVTO intent and a banner's web link, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NavigationTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before any test, so the server is listening on DEFAULT_PORT before the first
        // launch asks it for content.
        StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    private static View screen(Activity activity) {
        // The decor view is the root of the whole window, toolbar included, so text searches cover
        // everything in it.
        return activity.getWindow().getDecorView();
    }

    /** Whether a text view with the text is on the screen (not on a neighbouring page off it). */
    private static boolean shows(Activity activity, String text) {
        return AppDriver.onScreen(screen(activity), text);
    }


    @Test
    public void aNavtoIntentOpensTheCollection() throws Exception {
        Intent intent = new Intent("dps.action.NAVTO", Uri.parse("navto://collection/techniques?openTo=browsePage"));
        final Activity activity = AppDriver.launch(intent).get();
        // The assertion message lists every visible text, so a failure shows what the screen held
        // instead of the expected title.
        assertTrue(AppDriver.visibleTexts(screen(activity)).toString(), AppDriver.runUntil(60000, () -> shows(activity, "Ten tips for crisp roasts")));
    }

    @Test
    public void tappingTheBannerOpensItsWebLink() throws Exception {
        final Activity activity = AppDriver.launch(AppDriver.launcherIntent()).get();
        assertTrue(AppDriver.runUntil(60000, () -> shows(activity, "Visit the accessories shop")));

        AppDriver.tapText(screen(activity), "Visit the accessories shop");
        // Lets the tap's click handling run far enough to start the next activity before the
        // started intents are read.
        AppDriver.run(1000);

        // The app's own browser screen opens on the banner's web link.
        Intent started = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity returns null when nothing was started, so a tap that opened
        // nothing makes this line throw rather than fail the assertion.
        assertEquals("com.bosch.kitchenexperience.droid.InAppBrowserActivity", started.getComponent().getClassName());
        assertEquals("https://kitchen.example/shop", started.getStringExtra("url"));
    }
}
