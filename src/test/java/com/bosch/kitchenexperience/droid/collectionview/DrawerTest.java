/*
 * Tests the drawer. The test launches the app, waits for home content, and opens the drawer with
 * its single toolbar button. It checks the rows, the selected row's highlight and its text
 * contrast. It then taps the second entry and checks that its content appears and the drawer
 * closes. entryRow picks entries by counting only DrawerMenuItemView children, so other rows such
 * as the divider do not shift the index. The server runs once for the whole class.
 */
package com.bosch.kitchenexperience.droid.collectionview;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The drawer: the top-level collection's entries, from the app's launcher against the stand-in
 * server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DrawerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    private static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The drawer's row of the top-level collection's entry at the index (rows after the logo and divider). */
    public static View entryRow(ViewGroup drawer, int index) {
        // found counts the DrawerMenuItemView children seen so far. found++ == index compares
        // before incrementing, so index 0 returns the first such child and index 1 the second.
        int found = 0;
        for (int i = 0; i < drawer.getChildCount(); i++) {
            if (drawer.getChildAt(i) instanceof com.bosch.kitchenexperience.droid.chrome.DrawerMenuItemView && found++ == index) {
                return drawer.getChildAt(i);
            }
        }
        // Returns null when the drawer has fewer than index + 1 entries.
        return null;
    }

    @Test
    public void theDrawerListsTheTopLevelEntriesAndOpensOne() throws Exception {
        final Activity activity = AppDriver.launch(AppDriver.launcherIntent()).get();
        assertTrue(AppDriver.runUntil(60000, () -> AppDriver.visibleTexts(screen(activity)).contains("Steamed salmon with herbs")));

        // The reader taps the toolbar's drawer button.
        ArrayList<View> buttons = new ArrayList<View>();
        screen(activity).findViewsWithText(buttons, activity.getString(R.string.openDrawer), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Exactly one view may carry the open-drawer description, so the click cannot hit another
        // view.
        assertEquals(1, buttons.size());
        buttons.get(0).performClick();
        AppDriver.runDrawing(activity, 1500);

        // The DrawerLayout is the parent of the drawer view, where isDrawerOpen is asked.
        DrawerLayout drawerLayout = (DrawerLayout) screen(activity).findViewById(R.id.drawer).getParent();
        assertTrue(drawerLayout.isDrawerOpen(Gravity.LEFT));
        // Its rows: the top-level collection's three entries by their titles (on this first start
        // too, where they come as shells filled later), a divider, Sign In and Settings.
        final ViewGroup drawer = (ViewGroup) screen(activity).findViewById(R.id.drawer_list);
        // equals compares order and count, so a missing, extra or misplaced row fails.
        List<String> rows = Arrays.asList("Home", "Techniques", "Members", "Sign In", "Settings");
        assertTrue(AppDriver.visibleTexts(drawer).toString(), AppDriver.runUntil(60000, () -> AppDriver.visibleTexts(drawer).equals(rows)));
        // The entry on screen, the first, is the selected row: highlighted, its text readable on it.
        TextView selected = (TextView) entryRow(drawer, 0);
        // The cast requires the row's background to be a plain ColorDrawable.
        int highlight = ((ColorDrawable) selected.getBackground()).getColor();
        assertNotEquals(ContextCompat.getColor(activity, R.color.menu_background), highlight);
        // 4.5 is the common minimum contrast ratio for normal text. calculateContrast returns a
        // value from 1 to 21.
        assertTrue(ColorUtils.calculateContrast(selected.getCurrentTextColor(), highlight) >= 4.5);

        // The second entry is "techniques".
        assertTrue(entryRow(drawer, 1).performClick());
        // Three seconds of drawing let the drawer close and the chosen entry's content load.
        AppDriver.runDrawing(activity, 3000);

        // "Ten tips for crisp roasts" is content of the second entry, so seeing it shows that the
        // tap switched collections.
        assertTrue(AppDriver.runUntil(60000, () -> AppDriver.onScreen(screen(activity), "Ten tips for crisp roasts")));
        assertFalse(drawerLayout.isDrawerOpen(Gravity.LEFT));
    }
}
