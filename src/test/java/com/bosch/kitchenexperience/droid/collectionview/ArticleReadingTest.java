package com.bosch.kitchenexperience.droid.collectionview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.content.AssetView;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Reading an open article: swiping between articles, the HUD, rotating and going back, from the app's launcher
 * against the stand-in server. The sample's PDF manual is the open article (its page shows once
 * drawn); the next one in its collection is Baking classics.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArticleReadingTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void swipingShowsTheNextArticleAndSwipingBackThePreviousOne() throws Exception {
        final Activity activity = openTheManual().get();
        View screen = activity.getWindow().getDecorView();

        swipe(activity, 600, 640, 100, 640);
        assertTrue(drawFramesUntil(screen, 10000, () -> "Baking classics".equals(articleInFocus(activity))));
        assertTrue(onScreen(screen, "Baking classics"));
        assertFalse(manualPageOnScreen(screen));

        swipe(activity, 100, 640, 600, 640);
        assertTrue(drawFramesUntil(screen, 10000, () -> "Dishwasher manual".equals(articleInFocus(activity))));
        assertTrue(manualPageOnScreen(screen));
    }

    @Test
    public void aTapOnTheOpenArticleShowsTheHudAndAnotherTapHidesIt() throws Exception {
        final Activity activity = openTheManual().get();
        final View screen = activity.getWindow().getDecorView();
        final View hud = activity.findViewById(R.id.app_bar_layout);
        // Over an article the HUD slides away a while after the article was opened.
        assertTrue(drawFramesUntil(screen, 10000, () -> !onScreen(hud)));
        assertTrue(SystemClock.uptimeMillis() - _manualTapped >= 3000);

        AppDriver.tap(activity, screen);
        assertTrue(drawFramesUntil(screen, 5000, () -> onScreen(hud)));
        assertTrue(onScreen(screen, "Dishwasher manual"));

        AppDriver.tap(activity, screen);
        assertTrue(drawFramesUntil(screen, 5000, () -> !onScreen(hud)));
    }

    @Test
    public void backFromAnOpenArticleShowsTheBrowsePage() throws Exception {
        Activity activity = openTheManual().get();
        final View screen = activity.getWindow().getDecorView();
        assertFalse(onScreen(screen, "Your oven at a glance"));

        activity.onBackPressed();

        // The home page's cards are on screen again and the manual is closed.
        assertTrue(AppDriver.runUntil(60000, () -> onScreen(screen, "Your oven at a glance") && !manualPageOnScreen(screen)));
    }

    /**
     * The sample app turns with the device on tablets only (phones stay portrait). The tablet is
     * a low-density one: Robolectric's device has a 16 MB large-memory class, too little for the
     * pages of a high-resolution screen.
     */
    @Test
    @Config(qualifiers = "sw600dp-w600dp-h960dp-port-ldpi")
    public void rotatingTheTabletKeepsTheArticleAndThePageBeingRead() throws Exception {
        final ActivityController<Activity> controller = openTheManual();
        final Activity portrait = controller.get();
        // Scrolled down to the manual's second page.
        swipe(portrait, 225, 600, 225, 150);
        assertTrue(drawFramesUntil(portrait.getWindow().getDecorView(), 10000, () -> pageOnScreen(portrait.getWindow().getDecorView(), "manual.pdf#2")));

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();

        // The app builds its screen anew for the landscape layout, open on the same page.
        assertTrue(AppDriver.runUntil(60000, () -> controller.get() != portrait
                && pageOnScreen(controller.get().getWindow().getDecorView(), "manual.pdf#2")));
        assertEquals(720, controller.get().getWindow().getDecorView().getWidth());
        assertEquals("Dishwasher manual", articleInFocus(controller.get()));
        assertFalse(pageOnScreen(controller.get().getWindow().getDecorView(), "manual.pdf#1"));
    }

    /** When openTheManual last tapped the manual's card. */
    private static long _manualTapped;

    /** Taps the manual's card on the browse page and waits until its first page is on screen. */
    private static ActivityController<Activity> openTheManual() throws Exception {
        ActivityController<Activity> controller = AppDriver.launch(AppDriver.launcherIntent());
        final Activity activity = controller.get();
        final View screen = activity.getWindow().getDecorView();
        assertTrue(AppDriver.runUntil(60000, () -> AppDriver.visibleTexts(screen).contains("Dishwasher manual")));
        _manualTapped = SystemClock.uptimeMillis();
        AppDriver.tapText(screen, "Dishwasher manual");
        assertTrue(AppDriver.runUntil(60000, () -> manualPageOnScreen(screen)));
        assertEquals("Dishwasher manual", articleInFocus(activity));
        return controller;
    }

    /** A finger drags from one point of the screen to another and lifts. */
    private static void swipe(Activity activity, float fromX, float fromY, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int step = 1; step <= 10; step++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 10, fromY + (toY - fromY) * step / 10, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /**
     * Draws the screen frame by frame, as a phone does (a page snaps to its place as frames are
     * drawn), until the condition holds or the time is up; returns the condition.
     */
    private static boolean drawFramesUntil(View screen, long millis, Callable<Boolean> condition) throws Exception {
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        long end = System.currentTimeMillis() + millis;
        while (!condition.call() && System.currentTimeMillis() < end) {
            AppDriver.run(16);
            screen.draw(canvas);
        }
        return condition.call();
    }

    /** The title of the article the shown collection page has in focus. */
    private static String articleInFocus(Activity activity) {
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CollectionFragment && fragment.isVisible()) {
                return ((CollectionFragment) fragment).getCollectionContext().getCollectionElementInFocus().getContentElement().getTitle();
            }
        }
        return null;
    }

    private static boolean manualPageOnScreen(View screen) {
        return pageOnScreen(screen, "manual.pdf#");
    }

    /** Whether a layer drawing the asset (as "manual.pdf#2", a page of the PDF) is shown within the screen. */
    private static boolean pageOnScreen(View view, String asset) {
        if (view instanceof AssetView && view.toString().contains(asset) && view.isShown()) {
            return view.getGlobalVisibleRect(new Rect());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (pageOnScreen(((ViewGroup) view).getChildAt(i), asset)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether any part of the view is within the screen, moved as it is drawn. */
    private static boolean onScreen(View view) {
        return view.getTranslationY() + view.getBottom() > 0;
    }

    /** Whether a text view with the text is shown within the screen (not on a page beside it). */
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
}
