/*
 * Covers the preflight profile and sign-out path with the StandInServer running and a user logged
 * in before each test. The test seeds the preference that records the pinned content's owner,
 * opens the profile from the drawer's profile row, and confirms sign-out in the alert dialog. It
 * then checks that the profile finished and that the preference was removed. Finally it brings the
 * stopped drawer back to the front and expects it to start the login screen. tearDown logs out
 * even if the test failed before signing out, so no user carries into the next test.
 */
package com.bosch.kitchenexperience.droid.preflightview;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Preflight flavour, profile and sign out: the drawer's profile row opens the user's profile;
 * sign out, once confirmed, unpins everything and the projects screen sends the user back to the
 * login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PreflightProfileActivityPreflightTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.start(StandInServer.DEFAULT_PORT);
        // Logging in before the launch is what makes the drawer show the profile row for "Local
        // User".
        AdobeAuthManager.sharedAuthManager().login();
    }

    @After
    public void tearDown() {
        AdobeAuthManager.sharedAuthManager().logout();
        StandInServer.stop();
    }

    @Test
    public void signOutAfterConfirmationReturnsToLogin() throws Exception {
        // the owner of the pinned content, as the sign-in left it
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("PreflightAccountInfo", "local-user@AdobeID").commit();
        ActivityController<Activity> drawer = AppDriver.launch(AppDriver.launcherIntent());
        drawer.get().findViewById(R.id.drawer_profile_layout).performClick();
        ActivityController<Activity> profile = AppDriver.launchStartedBy(drawer.get());
        // The drawer is paused and stopped as it would be behind the profile; the later restart
        // and resume make it re-check the signed-in user.
        drawer.pause().stop();
        assertTrue(AppDriver.visibleTexts(profile.get().getWindow().getDecorView()).contains("Local User"));

        profile.get().findViewById(R.id.sign_out).performClick();
        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        // The click alone only raises the confirmation, and nothing is signed out until its
        // positive button is pressed.
        assertFalse(profile.get().isFinishing());
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Sign-out runs asynchronously; 300 ms of looper time lets it clear state and finish the
        // profile.
        AppDriver.run(300);

        assertTrue(profile.get().isFinishing());
        // The owner preference seeded at the start must be gone, showing sign-out unpinned the
        // content it recorded.
        assertNull(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("PreflightAccountInfo", null));
        profile.pause().stop().destroy();
        drawer.restart().resume();
        // Once the drawer resumes with nobody signed in, it starts the login screen.
        assertTrue(AppDriver.launchStartedBy(drawer.get()).get() instanceof PreflightLoginActivity);
    }
}
