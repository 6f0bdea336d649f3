package com.bosch.kitchenexperience.droid.collectionview;

import android.app.Activity;
import android.graphics.Rect;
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

    /** Whether a text view with the text is on the screen (not on a neighbouring page off it). */
    private static boolean onScreen(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view.getGlobalVisibleRect(new Rect());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (onScreen(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The drawer's row of the top-level collection's entry at the index (rows after the logo and divider). */
    public static View entryRow(ViewGroup drawer, int index) {
        int found = 0;
        for (int i = 0; i < drawer.getChildCount(); i++) {
            if (drawer.getChildAt(i) instanceof com.bosch.kitchenexperience.droid.chrome.DrawerMenuItemView && found++ == index) {
                return drawer.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void theDrawerListsTheTopLevelEntriesAndOpensOne() throws Exception {
        final Activity activity = AppDriver.launch(AppDriver.launcherIntent()).get();
        assertTrue(AppDriver.runUntil(60000, () -> AppDriver.visibleTexts(screen(activity)).contains("Steamed salmon with herbs")));

        // The reader taps the toolbar's drawer button.
        ArrayList<View> buttons = new ArrayList<View>();
        screen(activity).findViewsWithText(buttons, activity.getString(R.string.openDrawer), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, buttons.size());
        buttons.get(0).performClick();
        AppDriver.runDrawing(activity, 1500);

        DrawerLayout drawerLayout = (DrawerLayout) screen(activity).findViewById(R.id.drawer).getParent();
        assertTrue(drawerLayout.isDrawerOpen(Gravity.LEFT));
        // Its rows: the top-level collection's three entries, a divider, Sign In and Settings.
        ViewGroup drawer = (ViewGroup) screen(activity).findViewById(R.id.drawer_list);
        List<String> rows = AppDriver.visibleTexts(drawer);
        assertEquals(rows.toString(), 5, rows.size());
        assertEquals(Arrays.asList("Sign In", "Settings"), rows.subList(3, 5));

        // The second entry is "techniques".
        assertTrue(entryRow(drawer, 1).performClick());
        AppDriver.runDrawing(activity, 3000);

        assertTrue(AppDriver.runUntil(60000, () -> onScreen(screen(activity), "Ten tips for crisp roasts")));
        assertFalse(drawerLayout.isDrawerOpen(Gravity.LEFT));
    }
}
