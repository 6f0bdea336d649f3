/*
 * Checks how a newly published version of the home collection reaches the reader, through the
 * update pill and through pull to refresh. Unlike the other tests here, a server is started before
 * and stopped after each test. The tests note how many requests the server has logged before an
 * action and then look only at later ones, so fetches made earlier never satisfy a wait. pill
 * finds the update text on screen and returns its parent as the pill itself.
 */
package com.bosch.kitchenexperience.droid.collectionview;

import android.app.Activity;
import android.graphics.Rect;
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

import java.util.ArrayList;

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

    @Before
    public void startServer() throws Exception {
        StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        // Turns real view animations back off after each test, since the pull test turns them on
        // and they would otherwise stay on for what runs next.
        ShadowView.setUseRealViewAnimations(false);
        StandInServer.stop();
    }

    private static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The update pill shown on the screen (a neighbouring page may hold one off it), or null. */
    private static View pill(Activity activity) {
        ArrayList<View> texts = new ArrayList<View>();
        // FIND_VIEWS_WITH_TEXT collects every view whose text contains the update string, ignoring
        // case, including copies on neighbouring pages.
        screen(activity).findViewsWithText(texts, activity.getString(R.string.update_available), View.FIND_VIEWS_WITH_TEXT);
        for (View text : texts) {
            // Both checks must pass, so a pill on a neighbouring page laid out off screen is
            // skipped; the text's direct parent is taken to be the pill.
            if (text.isShown() && text.getGlobalVisibleRect(new Rect())) {
                return (View) text.getParent();
            }
        }
        return null;
    }

    private static boolean pillShown(Activity activity) {
        return pill(activity) != null;
    }

    private static boolean requested(String path) {
        for (String request : StandInServer.get().getRequests()) {
            // Substring match, so the path counts within any logged request line, whatever its
            // method or matrix parameters.
            if (request.contains(path)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the browse page asked the server for its collection after the given number of requests. */
    private static boolean homeAskedSince(int requests) {
        // skip drops the requests already counted, e.g. with 12 logged before, only the 13th
        // onward are checked, and each must equal the whole request line exactly.
        return StandInServer.get().getRequests().stream().skip(requests).anyMatch("GET /publication/kitchen-sample/collection/home"::equals);
    }

    @Test
    public void aNewVersionShowsTheUpdatePillAndTappingItAppliesIt() throws Exception {
        ActivityController<Activity> firstStart = AppDriver.launch(AppDriver.launcherIntent());
        assertTrue(AppDriver.runUntil(60000, () -> AppDriver.visibleTexts(screen(firstStart.get())).contains("Steamed salmon with herbs")));
        // Lets the first start finish its background work before its request count is taken.
        AppDriver.run(1000);

        // The app starts again on the same data with nothing new published: the check finds the
        // version shown, and no pill shows.
        int startRequests = StandInServer.get().getRequests().size();
        // Destroys the first activity so the next launch is a full new start on the same stored
        // data.
        firstStart.pause().stop().destroy();
        ActivityController<Activity> controller = AppDriver.launch(AppDriver.launcherIntent());
        final Activity activity = controller.get();
        // The new start must both have asked for home and show the card, so the missing pill below
        // is checked after the version check has happened.
        assertTrue(AppDriver.runUntil(60000, () -> homeAskedSince(startRequests) && AppDriver.visibleTexts(screen(activity)).contains("Steamed salmon with herbs")));
        // Gives a pill time to appear before asserting that none did.
        AppDriver.run(2000);
        assertFalse(pillShown(activity));

        // The call returns the collection's new version number; 2 means this is the first
        // publication since this server started.
        assertEquals(2, StandInServer.get().publishCollectionVersion("home"));

        // The reader leaves the app and comes back: the browse page checks for a new version, and
        // the pill shows centred below the app bar.
        controller.pause().stop();
        // Pause and stop, then restart, start and resume, is the same activity leaving and coming
        // back, which makes the browse page check for a new version.
        controller.restart().start().resume();
        // A width above zero waits for the pill's layout, so the rects read next are measured.
        assertTrue(AppDriver.runUntil(60000, () -> pillShown(activity) && pill(activity).getWidth() > 0));
        Rect pill = new Rect();
        Rect appBar = new Rect();
        pill(activity).getGlobalVisibleRect(pill);
        screen(activity).findViewById(R.id.app_bar_layout).getGlobalVisibleRect(appBar);
        assertTrue(pill + " below " + appBar, pill.top >= appBar.bottom);
        // The pill's centre must lie within 1 px of half the screen width, e.g. 359 to 361 on a
        // 720 px screen.
        assertEquals(screen(activity).getWidth() / 2f, pill.exactCenterX(), 1f);

        AppDriver.tap(activity, pill(activity));

        // The request for version 2's elements shows the tap applied the new version, and the pill
        // must then be gone.
        assertTrue(AppDriver.runUntil(60000, () -> requested("/collection/home;version=2/elements") && !pillShown(activity)));
        assertTrue(AppDriver.visibleTexts(screen(activity)).contains("Steamed salmon with herbs"));

        // Back again with nothing new: the check finds the version shown, and no pill shows.
        int requests = StandInServer.get().getRequests().size();
        controller.pause().stop();
        controller.restart().start().resume();
        assertTrue(AppDriver.runUntil(60000, () -> homeAskedSince(requests)));
        AppDriver.run(2000);
        assertFalse(pillShown(activity));
    }

    @Test
    public void pullingTheBrowsePageDownReadsTheCollectionAgain() throws Exception {
        final Activity activity = AppDriver.launch(AppDriver.launcherIntent()).get();
        assertTrue(AppDriver.runUntil(60000, () -> AppDriver.visibleTexts(screen(activity)).contains("Steamed salmon with herbs")));
        AppDriver.run(1000);
        // The refresh spinner starts the refresh when its view animation ends.
        ShadowView.setUseRealViewAnimations(true);
        // Publishes a new version of the html-recipe article with a changed title field, which the
        // refresh must bring to its card.
        StandInServer.get().publishArticleVersion("html-recipe", "title", "Steamed trout with herbs");

        pullDown(activity, screen(activity).findViewById(R.id.browse_view));
        // Runs with drawing for 1500 so the pull's view animation can play to its end and start
        // the refresh.
        AppDriver.runDrawing(activity, 1500);

        // The new version's cards show their titles, the techniques collection's card too.
        assertTrue(AppDriver.runUntil(60000, () -> AppDriver.visibleTexts(screen(activity)).containsAll(java.util.Arrays.asList("Steamed trout with herbs", "Cooking techniques"))));
        // The request for version 2's elements shows the refresh read the collection again at its
        // new version.
        assertTrue(requested("/collection/home;version=2/elements"));
    }

    /** A finger drags down from near the top of the view and lifts. */
    private static void pullDown(Activity activity, View view) {
        int[] location = new int[2];
        // Window coordinates are used for the drag: it starts 100 px below the view's top at its
        // horizontal middle and moves 800 down.
        view.getLocationInWindow(location);
        AppDriver.drag(activity, location[0] + view.getWidth() / 2f, location[1] + 100, 800);
    }
}
