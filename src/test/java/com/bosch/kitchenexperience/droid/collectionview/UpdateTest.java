package com.bosch.kitchenexperience.droid.collectionview;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * New versions of the browse page's collection on the server reach the reader: the update pill,
 * and pull to refresh.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UpdateTest {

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

    private static boolean pillShown(Activity activity) {
        View pill = screen(activity).findViewById(R.id.pill_text);
        return pill != null && pill.isShown();
    }

    private static boolean requested(String path) {
        for (String request : StandInServer.get().getRequests()) {
            if (request.contains(path)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aNewVersionShowsTheUpdatePillAndTappingItAppliesIt() throws Exception {
        ActivityController<Activity> controller = AppDriver.launch(AppDriver.launcherIntent());
        final Activity activity = controller.get();
        assertTrue(AppDriver.runUntil(20000, () -> AppDriver.visibleTexts(screen(activity)).contains("Steamed salmon with herbs")));
        AppDriver.run(1000);
        assertEquals(2, StandInServer.get().publishCollectionVersion("home"));

        // The reader leaves the app and comes back: the browse page checks for a new version.
        controller.pause().stop();
        controller.restart().start().resume();
        assertTrue(AppDriver.runUntil(20000, () -> pillShown(activity)));
        assertTrue(AppDriver.visibleTexts(screen(activity)).contains("New content available"));

        AppDriver.tap(activity, screen(activity).findViewById(R.id.pill_text));

        assertTrue(AppDriver.runUntil(20000, () -> requested("/collection/home;version=2/elements") && !pillShown(activity)));
        assertTrue(AppDriver.visibleTexts(screen(activity)).contains("Steamed salmon with herbs"));
    }
}
