/*
 * Drives the preflight flavour's sign-in path under Robolectric with the StandInServer running.
 * setUp starts the server and signs the shared AdobeAuthManager out, so the launcher has to route
 * to login. tearDown stops the server so the next test can bind the same port again. One test
 * follows the launcher to the drawer, the drawer to the login screen, and the sign-in click to a
 * fresh drawer. The other checks that the learn-more and legal URLs from string resources each
 * answer with an HTML heading.
 */
package com.bosch.kitchenexperience.droid.preflightview;

import android.app.Activity;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Preflight flavour, sign in: the launcher sends a signed-out user to the login screen, whose
 * sign-in (Creative SDK stand-in) lands on the projects drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class PreflightLoginActivityPreflightTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.start(StandInServer.DEFAULT_PORT);
        // Signing out first means the drawer finds no user and has to start the login screen,
        // whatever an earlier test left behind.
        AdobeAuthManager.sharedAuthManager().logout();
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    @Test
    public void signInLandsOnTheProjects() throws Exception {
        ActivityController<Activity> drawer = AppDriver.launch(AppDriver.launcherIntent());
        assertTrue(drawer.get() instanceof PreflightDrawerActivity);

        // launchStartedBy takes the activity the drawer started; the drawer itself shows nothing
        // until a user is signed in.
        ActivityController<Activity> login = AppDriver.launchStartedBy(drawer.get());
        assertTrue(login.get() instanceof PreflightLoginActivity);
        login.get().findViewById(R.id.button_sign_in).performClick();
        // Sign-in completes through callbacks, so the looper runs for 200 ms before the login
        // screen can be finishing and have started the drawer.
        AppDriver.run(200);

        assertTrue(login.get().isFinishing());
        ActivityController<Activity> projects = AppDriver.launchStartedBy(login.get());
        assertTrue(projects.get() instanceof PreflightDrawerActivity);
        // The second drawer starts nothing further: with a user now signed in it does not bounce
        // back to login.
        assertNull(AppDriver.launchStartedBy(projects.get()));
        assertEquals("Local User", AdobeAuthManager.sharedAuthManager().getUserProfile().getDisplayName());
    }

    @Test
    public void learnMoreAndTheDrawersLegalPagesAreServed() throws Exception {
        int[] urls = {R.string.preflight_learn_more_url, R.string.preflight_drawer_terms_of_use_url,
                R.string.preflight_drawer_privacy_policy_url, R.string.preflight_drawer_third_party_notices_url};
        // Each URL is read from resources and fetched for real, so a wrong resource or an unserved
        // page fails here.
        for (int url : urls) {
            assertTrue(AppDriver.fetch(RuntimeEnvironment.getApplication().getString(url)).contains("<h1>"));
        }
    }
}
