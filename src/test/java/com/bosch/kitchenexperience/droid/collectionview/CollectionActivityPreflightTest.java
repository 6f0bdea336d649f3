/*
 * Tests the preflight flavour's path from the projects screen into CollectionActivity. Before each
 * test the server starts and the shared auth manager logs in; after it, the auth manager logs out
 * and the server stops, so every test starts from a fresh server. Under Robolectric a click that
 * starts an activity only records the intent, so openProject reads that intent and launches it by
 * hand. openProject also keeps the projects controller in _projects, so tests can start further
 * navigation from the projects screen.
 */
package com.bosch.kitchenexperience.droid.collectionview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.preflightview.PreflightDrawerActivity;
import com.bosch.kitchenexperience.droid.preflightview.PreflightNavigator;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Preflight flavour, the open project: tapping a project opens CollectionActivity on that
 * project's publication from the stand-in's preview edge; when AMAS no longer lists it, the
 * access-removed dialog leads back to the projects.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionActivityPreflightTest {

    /**
     * Kept from start so a test can change what the server lists, as withdrawPublication does.
     */
    private StandInServer _server;
    /**
     * Set by openProject and null until it runs.
     */
    private ActivityController<Activity> _projects;

    @Before
    public void setUp() throws Exception {
        _server = StandInServer.start(StandInServer.DEFAULT_PORT);
        // Logs in before any launch, so the projects screen opens signed in.
        AdobeAuthManager.sharedAuthManager().login();
    }

    @After
    public void tearDown() {
        // Logs out first and then stops the server, the reverse of setUp's order.
        AdobeAuthManager.sharedAuthManager().logout();
        StandInServer.stop();
    }

    /**
     * Opens the projects screen and taps the first project card.
     */
    private ActivityController<Activity> openProject() throws Exception {
        _projects = AppDriver.launch(AppDriver.launcherIntent());
        final View screen = _projects.get().findViewById(R.id.preflight_fragment_container);
        // Waits until a project name view exists in the container; its parent is the card that
        // gets clicked.
        assertTrue(AppDriver.runUntil(60000, () -> screen.findViewById(R.id.project_name) != null));
        ((View) screen.findViewById(R.id.project_name).getParent()).performClick();
        // getNextStartedActivity removes the recorded intent from the queue, so a later call sees
        // only newer starts.
        Intent intent = shadowOf(_projects.get()).getNextStartedActivity();
        // The card must target CollectionActivity before its intent is launched.
        assertEquals(CollectionActivity.class.getName(), intent.getComponent().getClassName());
        return AppDriver.launch(intent);
    }

    @Test
    public void tappedProjectOpensItsPublication() throws Exception {
        final ActivityController<Activity> collection = openProject();
        final View screen = collection.get().getWindow().getDecorView();
        // The chosen project's publication is saved under "PreflightPublication" in the default
        // shared preferences.
        assertEquals("kitchen-sample", PreferenceManager.getDefaultSharedPreferences(collection.get()).getString("PreflightPublication", null));
        assertTrue(AppDriver.runUntil(60000, () -> AppDriver.visibleTexts(screen).contains("Your oven at a glance")));
    }

    @Test
    public void openingAnotherProjectRebuildsTheOpenCollection() throws Exception {
        final ActivityController<Activity> collection = openProject();
        final Activity first = collection.get();
        assertTrue(AppDriver.runUntil(60000, () -> AppDriver.visibleTexts(first.getWindow().getDecorView()).contains("Your oven at a glance")));
        // the projects screen opens another project while this one is open (singleTop: a new intent)
        PreflightNavigator.goToCollectionActivity(_projects.get(), "kitchen-archive", "PORTRAIT");
        // Delivers the recorded intent to the running activity through the controller, as a
        // singleTop launch would.
        collection.newIntent(shadowOf(_projects.get()).getNextStartedActivity());
        // the open collection is torn down and built again, not left without its content
        assertTrue(AppDriver.runUntil(60000, () -> collection.get() != first
                && AppDriver.visibleTexts(collection.get().getWindow().getDecorView()).contains("Your oven at a glance")));
    }

    @Test
    public void accessRemovedLeadsBackToTheProjects() throws Exception {
        ActivityController<Activity> collection = openProject();
        // Lets the app run 500 ms and checks that no dialog exists yet, so the dialog found later
        // must follow the withdrawal.
        AppDriver.run(500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The publication disappears from the server's listing.
        _server.withdrawPublication("kitchen-sample");
        // the user comes back through the launcher: the projects screen reloads the accounts
        AppDriver.launch(AppDriver.launcherIntent());
        // Waits until the relaunched projects screen has raised a dialog.
        assertTrue(AppDriver.runUntil(60000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is identified by its title string resource, read through the collection
        // activity.
        assertEquals(collection.get().getString(R.string.preflight_access_removed_title), shadowOf(dialog).getTitle().toString());
        // The positive button must finish the collection and start the projects activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 100 ms lets the click's posted work run before the checks.
        AppDriver.run(100);
        assertTrue(collection.get().isFinishing());
        // Launches the intent the collection started and requires a PreflightDrawerActivity.
        assertTrue(AppDriver.launchStartedBy(collection.get()).get() instanceof PreflightDrawerActivity);
    }
}
