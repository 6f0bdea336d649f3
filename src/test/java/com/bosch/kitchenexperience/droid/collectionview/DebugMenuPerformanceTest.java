/*
 * Tests debug-only behaviour of the performance build. The first test finds the collection
 * screen's Toolbar and drives its menu by item id. The order matters: it performs item 1, writes
 * and then deletes the performance log, then writes the network log and the coverage data, and
 * checks each file in the activity's external files directory. The second test opens the drawer
 * through the button whose content description is the open-drawer string. It taps the row after
 * Settings only once the rows have settled. Each test starts the server and stops it in a finally
 * block, so a failure still frees the port.
 */
package com.bosch.kitchenexperience.droid.collectionview;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.placeholder.TestActivity;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The performance build (mvn -Pperformance test): the collection screen's debug menu writes the
 * performance log, deletes it, and writes the network log of the start-up's requests and the
 * coverage data, all in the external files directory; the drawer's row after Settings opens the
 * test screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugMenuPerformanceTest {

    @Test
    public void debugMenuWritesAndDeletesTheLogs() throws Exception {
        // Started inside the test; the finally block stops it, so the next test can bind the same
        // port.
        StandInServer.start(StandInServer.DEFAULT_PORT);
        try {
            Activity activity = AppDriver.launch(AppDriver.launcherIntent()).get();
            // Three seconds let start-up requests go out, so the network log written later has
            // them.
            AppDriver.run(3000);
            // The first Toolbar in a depth-first search of the decor view.
            Menu menu = toolbar(activity.getWindow().getDecorView()).getMenu();
            // Item 3's title pins the id mapping that the later performIdentifierAction calls
            // depend on.
            assertEquals("Write Performance Log", menu.findItem(3).getTitle().toString());
            File directory = activity.getExternalFilesDir(null);
            File performanceLog = new File(directory, "performance_log.xml");
            File networkLog = new File(directory, "network_log.txt");

            // performIdentifierAction returns true only when the item's action was handled.
            assertTrue(menu.performIdentifierAction(1, 0));
            assertTrue(menu.performIdentifierAction(3, 0));
            // The written log must record the launch action.
            assertTrue(contents(performanceLog).contains("<action>APP_LAUNCH</action>"));
            assertTrue(menu.performIdentifierAction(4, 0));
            // Item 4 removes the file that item 3 wrote.
            assertFalse(performanceLog.exists());

            assertTrue(menu.performIdentifierAction(5, 0));
            // Item 5 writes the network log. It must contain a request to the local server on the
            // default port.
            assertTrue(contents(networkLog).contains("Sending request http://127.0.0.1:" + StandInServer.DEFAULT_PORT + "/"));
            assertTrue(menu.performIdentifierAction(6, 0));
            // Item 6 writes coverage data. File.length returns 0 for a missing file, so this also
            // requires the file to exist.
            assertTrue(new File(directory, "coverage.exec").length() > 0);
        } finally {
            StandInServer.stop();
        }
    }

    @Test
    public void drawerOpensTheTestScreenFromTheRowAfterSettings() throws Exception {
        StandInServer.start(StandInServer.DEFAULT_PORT);
        try {
            final Activity activity = AppDriver.launch(AppDriver.launcherIntent()).get();
            final ViewGroup drawer = (ViewGroup) activity.findViewById(R.id.drawer_list);
            ArrayList<View> buttons = new ArrayList<View>();
            // Matches views by content description equal to the open-drawer string.
            activity.getWindow().getDecorView().findViewsWithText(buttons, activity.getString(R.string.openDrawer), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            buttons.get(0).performClick();
            // Runs the app while drawing for 1.5 s, so the drawer's opening animation moves
            // forward.
            AppDriver.runDrawing(activity, 1500);
            // The rows settle first: a row's tap acts on what the row shows when the tap's post runs.
            List<String> rows = Arrays.asList("Home", "Techniques", "Members", "Sign In", "Settings", "Test Activity");
            // The first argument puts the rows actually seen into the failure message. equals also
            // checks order and count.
            assertTrue(AppDriver.visibleTexts(drawer).toString(), AppDriver.runUntil(60000, () -> AppDriver.visibleTexts(drawer).equals(rows)));
            assertTrue(AppDriver.tapText(drawer, "Test Activity"));
            // Waits until the tap's posted work has queued an intent, then launches it and checks
            // its class.
            assertTrue(AppDriver.runUntil(60000, () -> shadowOf(activity).peekNextStartedActivity() != null));
            assertEquals(TestActivity.class, AppDriver.launchStartedBy(activity).get().getClass());
        } finally {
            StandInServer.stop();
        }
    }

    /**
     * Returns the first Toolbar found depth-first, or null when there is none.
     */
    private static Toolbar toolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar found = toolbar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String contents(File file) throws java.io.IOException {
        // Reads the whole file as UTF-8 and throws if the file does not exist.
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
