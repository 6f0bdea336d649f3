package com.bosch.kitchenexperience.droid.collectionview;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * New versions of the browse page's collection on the server reach the reader: the update pill,
 * and pull to refresh.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UpdateTest {

    @Before
    public void startServer() throws Exception {
        StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        ShadowView.setUseRealViewAnimations(false);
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
        assertTrue(AppDriver.runUntil(60000, () -> AppDriver.visibleTexts(screen(activity)).contains("Steamed salmon with herbs")));
        AppDriver.run(1000);
        assertEquals(2, StandInServer.get().publishCollectionVersion("home"));

        // The reader leaves the app and comes back: the browse page checks for a new version.
        controller.pause().stop();
        controller.restart().start().resume();
        assertTrue(AppDriver.runUntil(60000, () -> pillShown(activity)));
        assertTrue(AppDriver.visibleTexts(screen(activity)).contains("New content available"));

        AppDriver.tap(activity, screen(activity).findViewById(R.id.pill_text));

        assertTrue(AppDriver.runUntil(60000, () -> requested("/collection/home;version=2/elements") && !pillShown(activity)));
        assertTrue(AppDriver.visibleTexts(screen(activity)).contains("Steamed salmon with herbs"));
    }

    @Test
    public void pullingTheBrowsePageDownReadsTheCollectionAgain() throws Exception {
        final Activity activity = AppDriver.launch(AppDriver.launcherIntent()).get();
        assertTrue(AppDriver.runUntil(60000, () -> AppDriver.visibleTexts(screen(activity)).contains("Steamed salmon with herbs")));
        AppDriver.run(1000);
        // The refresh spinner starts the refresh when its view animation ends.
        ShadowView.setUseRealViewAnimations(true);
        StandInServer.get().publishArticleVersion("html-recipe", "title", "Steamed trout with herbs");

        pullDown(activity, screen(activity).findViewById(R.id.browse_view));
        AppDriver.runDrawing(activity, 1500);

        assertTrue(AppDriver.runUntil(60000, () -> AppDriver.visibleTexts(screen(activity)).contains("Steamed trout with herbs")));
        assertTrue(requested("/collection/home;version=2/elements"));
    }

    /** A finger drags down from near the top of the view and lifts. */
    private static void pullDown(Activity activity, View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        float x = location[0] + view.getWidth() / 2f;
        float y = location[1] + 100;
        long downTime = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 20; step++) {
            AppDriver.run(16);
            activity.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + step * 40, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + 800, 0));
    }
}
