/*
 * Checks the preflight projects screen against the StandInServer's account and project data. After
 * launch it waits for the accounts and their projects to appear in a fixed order. It then waits
 * until the first project logo has replaced the placeholder drawable. Next it withdraws the sample
 * publication on the server and fires the refresh listener by hand. It expects each account to end
 * up showing the no-projects error row. The server handle is kept in a field because the test
 * changes its data partway through.
 */
package com.bosch.kitchenexperience.droid.preflightview;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Preflight flavour, projects: the signed-in user's master accounts and projects from the stand-in
 * AMAS, each project's logo through the logo redirect; pull to refresh reloads, and an account
 * left without projects shows its error row.
 */
@RunWith(RobolectricTestRunner.class)
public class PreflightProjectsFragmentPreflightTest {

    private StandInServer _server;

    @Before
    public void setUp() throws Exception {
        // start returns the running server, which the test needs later to withdraw a publication.
        _server = StandInServer.start(StandInServer.DEFAULT_PORT);
        AdobeAuthManager.sharedAuthManager().login();
    }

    @After
    public void tearDown() {
        AdobeAuthManager.sharedAuthManager().logout();
        StandInServer.stop();
    }

    @Test
    public void listsAccountsAndProjectsAndReloadsOnPull() throws Exception {
        ActivityController<Activity> controller = AppDriver.launch(AppDriver.launcherIntent());
        final View screen = controller.get().findViewById(R.id.preflight_fragment_container);
        // Loading is asynchronous, so the test polls for up to 60 s until the last account's name
        // is visible before reading the list.
        assertTrue(AppDriver.runUntil(60000, () -> AppDriver.visibleTexts(screen).contains("Kitchen Admin")));
        // Texts come in screen order, each account followed by its project: the "Kitchen Sample"
        // project appears once under each of the two accounts.
        assertEquals(Arrays.asList("Kitchen Publishing", "Kitchen Sample", "Kitchen Admin", "Kitchen Sample"), AppDriver.visibleTexts(screen));

        final ImageView logo = (ImageView) screen.findViewById(R.id.project_logo);
        final Drawable.ConstantState placeholder = controller.get().getResources().getDrawable(R.drawable.preflight_placeholder).getConstantState();
        // findViewById returns the first logo in the tree. It counts as loaded once its drawable
        // no longer shares the placeholder's constant state, so a redraw of the same resource
        // would not pass.
        assertTrue(AppDriver.runUntil(60000, () -> logo.getDrawable() != null && logo.getDrawable().getConstantState() != placeholder));

        // Both accounts list "Kitchen Sample", so after the withdrawal and a reload both should
        // fall back to the error row.
        _server.withdrawPublication("kitchen-sample");
        pull(screen);
        String noProjects = controller.get().getString(R.string.preflight_error_no_projects);
        assertTrue(AppDriver.runUntil(60000, () -> !AppDriver.visibleTexts(screen).contains("Kitchen Sample")));
        // The account rows stay, and each project row is replaced by the no-projects text, in the
        // same order as before.
        assertEquals(Arrays.asList("Kitchen Publishing", noProjects, "Kitchen Admin", noProjects), AppDriver.visibleTexts(screen));
    }

    /**
     * What the refresh layout does when a pull is released: shows the spinner and tells its
     * listener.
     */
    private static void pull(View screen) throws ReflectiveOperationException {
        // The layout is found by walking the view tree, since the test holds only the fragment
        // container.
        SwipeRefreshLayout refresh = findRefreshLayout(screen);
        refresh.setRefreshing(true);
        // setRefreshing(true) alone shows the spinner without telling the listener, so the private
        // mListener field is read by reflection and called directly; a renamed field in the
        // support library throws here.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    /**
     * Depth-first search that checks the view itself, then each child in order, and returns the
     * first SwipeRefreshLayout found, or null if the subtree has none.
     */
    private static SwipeRefreshLayout findRefreshLayout(View view) {
        if (view instanceof SwipeRefreshLayout) {
            return (SwipeRefreshLayout) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SwipeRefreshLayout found = findRefreshLayout(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
