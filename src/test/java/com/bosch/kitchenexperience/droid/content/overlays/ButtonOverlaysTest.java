/*
 * Opens the sample article and taps two hyperlink overlays, found by their overlays.xml ids. The
 * first must start InAppBrowserActivity on its URL. The second must show an AlertDialog and start
 * nothing until its positive button is clicked, which then starts an ACTION_VIEW intent for its
 * URL. nextStarted polls the activity's started intents, and shown turns the sample's failed
 * lookup into false so that it can be polled.
 */
package com.bosch.kitchenexperience.droid.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.InAppBrowserActivity;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The sample fixed-layout article's hyperlink overlays, tapped in the article as the app opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ButtonOverlaysTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    private static Intent nextStarted(FixedLayoutSample sample) throws Exception {
        // Returns null if nothing starts within 20 s, and the caller's assertions then fail on
        // that null.
        final Intent[] started = new Intent[1];
        AppDriver.runUntil(20000, () -> (started[0] = shadowOf(sample.activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void linksOpenInTheAppsBrowserOrAfterConfirmation() throws Exception {
        final FixedLayoutSample sample = FixedLayoutSample.open();

        // The page's overlays show a moment after its splash goes.
        AppDriver.runUntil(60000, () -> shown(sample, "oven-link"));
        // A link that opens in the app opens the app's browser screen on its URL.
        AppDriver.tap(sample.activity, sample.overlay("oven-link"));
        Intent started = nextStarted(sample);
        assertEquals(InAppBrowserActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://kitchen.example/ovens", started.getStringExtra("url"));

        // An external link asks first; only "Yes" opens it in the device's browser.
        AppDriver.tap(sample.activity, sample.overlay("shop-link"));
        assertTrue(AppDriver.runUntil(20000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        // Nothing may start while the dialog is waiting for an answer.
        assertNull(shadowOf(sample.activity).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Compared with the app's string resource rather than a literal.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.openExternalLinkDialogTitle), shadowOf(dialog).getTitle().toString());
        // The device's browser, which Robolectric's device lacks.
        ResolveInfo browser = new ResolveInfo();
        // The entry is registered only for an ACTION_VIEW intent on this exact URI, the intent the
        // confirmation is expected to send.
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://kitchen.example/shop")), browser);
        // Clicking the positive button runs the dialog's listener, which is what starts the intent
        // checked below.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started = nextStarted(sample);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://kitchen.example/shop", started.getDataString());
    }

    /**
     * overlay throws AssertionError when no shown overlay has the id. Catching it here lets
     * runUntil keep polling.
     */
    private static boolean shown(FixedLayoutSample sample, String id) {
        try {
            return sample.overlay(id) != null;
        } catch (AssertionError notYet) {
            return false;
        }
    }
}
