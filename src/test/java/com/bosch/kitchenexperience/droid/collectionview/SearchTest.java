/*
 * Checks search by first launching the app normally and waiting for the home content, then handing
 * an ACTION_SEARCH intent with SearchManager.QUERY to the same running activity through the
 * controller's newIntent. Two queries cover a hit that lies beyond the first screen and a miss
 * that shows the no-results message. The server runs once for the whole class.
 */
package com.bosch.kitchenexperience.droid.collectionview;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;

/**
 * Search: an ACTION_SEARCH intent with a query, as the search box sends it, against the stand-in
 * server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    /** Starts the app from its launcher, then searches, as the HUD's search box does. */
    private static View search(String query) throws Exception {
        ActivityController<Activity> controller = AppDriver.launch(AppDriver.launcherIntent());
        final View screen = controller.get().getWindow().getDecorView();
        // Waiting for the first card makes the search arrive after the home page has loaded, not
        // in the middle of startup.
        assertTrue(AppDriver.visibleTexts(screen).toString(), AppDriver.runUntil(60000, () -> AppDriver.visibleTexts(screen).contains("Steamed salmon with herbs")));
        // The explicit class sends the intent straight to CollectionActivity without intent-filter
        // resolution.
        Intent intent = new Intent(Intent.ACTION_SEARCH).setClass(RuntimeEnvironment.getApplication(), CollectionActivity.class);
        intent.putExtra(SearchManager.QUERY, query);
        controller.newIntent(intent);
        // The same decor view is returned because newIntent delivers to the existing activity
        // instance instead of creating a new one.
        return screen;
    }

    @Test
    public void aQueryShowsTheMatchingResults() throws Exception {
        final View screen = search("masterclass");

        // The masterclass is on the home page's second page, not on the first screen.
        assertTrue(AppDriver.runUntil(60000, () -> AppDriver.visibleTexts(screen).contains("Masterclass: sous-vide")));
    }

    @Test
    public void aQueryWithNoMatchShowsTheNoResultsMessage() throws Exception {
        final View screen = search("marzipan");

        // A query with no hits must end on the message, not on an empty or unchanged page.
        assertTrue(AppDriver.runUntil(60000, () -> AppDriver.visibleTexts(screen).contains("No results found.")));
    }
}
