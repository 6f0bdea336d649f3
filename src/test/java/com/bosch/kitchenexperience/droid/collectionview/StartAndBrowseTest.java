package com.bosch.kitchenexperience.droid.collectionview;

import android.app.Activity;
import android.view.View;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;

/**
 * Start and browse, from the app's launcher against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAndBrowseTest {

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

    @Test
    public void startShowsTheBrowsePageOfTheFirstEntryWithItsCards() throws Exception {
        final Activity activity = AppDriver.launch(AppDriver.launcherIntent()).get();

        assertTrue(AppDriver.visibleTexts(screen(activity)).toString(), AppDriver.runUntil(60000, () -> AppDriver.visibleTexts(screen(activity)).containsAll(
                java.util.Arrays.asList("Steamed salmon with herbs", "A quick steam-oven recipe.", "Visit the accessories shop", "Cooking techniques"))));
        // The toolbar shows the home collection's title on this first start too.
        final View toolbar = screen(activity).findViewById(R.id.toolbar);
        assertTrue(AppDriver.visibleTexts(toolbar).toString(), AppDriver.runUntil(60000, () -> AppDriver.visibleTexts(toolbar).contains("Kitchen Stories")));
    }

    @Test
    public void scrollingToTheEndOfThePageLoadsTheNextPage() throws Exception {
        final Activity activity = AppDriver.launch(AppDriver.launcherIntent()).get();
        assertTrue(AppDriver.runUntil(60000, () -> AppDriver.visibleTexts(screen(activity)).contains("Steamed salmon with herbs")));
        // The server pages five elements at a time: "Baking classics" is the sixth, below the
        // first screen. A finger scrolls the page up until it shows.
        final View page = screen(activity);

        assertTrue(AppDriver.runUntil(60000, () -> {
            AppDriver.drag(activity, page.getWidth() / 2f, page.getHeight() * 0.8f, -page.getHeight() * 0.5f);
            return AppDriver.onScreen(page, "Baking classics");
        }));
    }
}
