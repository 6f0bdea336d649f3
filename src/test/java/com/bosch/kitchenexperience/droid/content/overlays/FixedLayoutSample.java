/*
 * Launches the app, taps the sample article's card and waits for the first page, then offers
 * lookups and input in the article's own coordinates, where each page is 384 x 512. open drives
 * the launch, and shown and secondPageInView are polling predicates. pages finds the article's
 * CrossfadeViews; point maps article coordinates to window pixels from the first page's position
 * and width; tap, gesture, drag and touch build touch streams on that mapping. find and collect
 * walk the view tree for every one of these methods.
 */
package com.bosch.kitchenexperience.droid.content.overlays;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.collectionview.view.ArticleView;
import com.bosch.kitchenexperience.droid.collectionview.view.SplashScreenView;
import com.bosch.kitchenexperience.droid.content.CrossfadeView;
import com.bosch.kitchenexperience.droid.content.delegates.IContentLifecycle;

import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The sample fixed-layout article ("Your oven at a glance") as a user opens it: the app started
 * from its launcher against the stand-in server (started by the test), the card tapped on the home
 * browse page, and the article shown once its splash has gone. Robolectric's web view loads
 * nothing and tells its client nothing, so the web overlay's page load is finished here as the web
 * engine would report it (the client's onPageFinished).
 */
public final class FixedLayoutSample {

    public final ActivityController<Activity> controller;
    public final Activity activity;
    /**
     * The window's decor view, where every search and every screen drawing starts.
     */
    public final View screen;
    /**
     * Each web view gets one onPageFinished report, whatever it loads later.
     */
    private final Set<WebView> _finishedPages = new HashSet<WebView>();

    private FixedLayoutSample(ActivityController<Activity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.screen = activity.getWindow().getDecorView();
    }

    public static FixedLayoutSample open() throws Exception {
        final FixedLayoutSample sample = new FixedLayoutSample(AppDriver.launch(AppDriver.launcherIntent()));
        // The failure message lists the visible texts, so the screen that was actually shown
        // appears in the test report.
        if (!AppDriver.runUntil(60000, () -> AppDriver.visibleTexts(sample.screen).contains("Your oven at a glance"))) {
            throw new AssertionError("no card: " + AppDriver.visibleTexts(sample.screen));
        }
        AppDriver.tapText(sample.screen, "Your oven at a glance");
        // Polling shown is also what completes the web pages' loads, so the web overlay can finish
        // only while this wait runs.
        if (!AppDriver.runUntil(60000, sample::shown)) {
            throw new AssertionError("the article's splash did not go: " + AppDriver.visibleTexts(sample.screen));
        }
        return sample;
    }

    /** Whether the article's first page is shown with its splash gone; finishes web page loads. */
    private boolean shown() {
        // shownOnly is false, so hidden web views get their finish report too.
        for (WebView webView : find(screen, WebView.class, false)) {
            String url = shadowOf(webView).getLastLoadedUrl();
            // Views that loaded nothing or only about:blank are skipped, and add's result reports
            // each view at most once.
            if (url != null && !url.equals("about:blank") && _finishedPages.add(webView)) {
                shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
            }
        }
        // Only shown pages count; if there are none, the article is not on screen yet.
        List<CrossfadeView> pages = find(screen, CrossfadeView.class, true);
        if (pages.isEmpty()) {
            return false;
        }
        View article = pages.get(0);
        // Assumes the page lies inside an ArticleView, and climbs to the nearest one.
        while (!(article instanceof ArticleView)) {
            article = (View) article.getParent();
        }
        // Done only when no shown SplashScreenView remains inside that article.
        return find(article, SplashScreenView.class, true).isEmpty();
    }

    /** The article's page views, shown or not, in page order (a neighbouring article's are not). */
    public List<CrossfadeView> pages() {
        View article = null;
        // The first page in tree order with any visible rectangle picks the article. Pages of a
        // neighbouring article, even if partly visible, are not mixed in.
        for (CrossfadeView page : find(screen, CrossfadeView.class, true)) {
            if (article == null && page.getGlobalVisibleRect(new Rect())) {
                article = page;
            }
        }
        // Requires at least one visible page, because article would stay null otherwise.
        while (!(article instanceof ArticleView)) {
            article = (View) article.getParent();
        }
        // Searched from the article with shownOnly false, so off-screen pages are included.
        List<CrossfadeView> pages = find(article, CrossfadeView.class, false);
        // Sorted by left edge, then by top for equal lefts. For example, pages at lefts 384 and 0
        // come out as 0 then 384, whatever their tree order.
        pages.sort((one, other) -> one.getLeft() != other.getLeft() ? one.getLeft() - other.getLeft() : one.getTop() - other.getTop());
        return pages;
    }

    /** The shown view of the overlay with the id in the sample's overlays.xml. */
    public View overlay(String id) {
        // Only shown views are searched, so a match also proves the overlay is visible; the first
        // match in tree order wins.
        for (View view : find(screen, View.class, true)) {
            if (view instanceof IOverlayView && id.equals(((IOverlayView) view).getData().id)) {
                return view;
            }
        }
        // Throws rather than returning null; callers that poll for an overlay catch the error.
        throw new AssertionError("overlay not shown: " + id);
    }

    /**
     * The point on the screen of the point (x, y) in the article's coordinates (the sample's
     * overlays.xml: pages of 384 x 512 side by side), wherever the article is scrolled.
     */
    public int[] point(int x, int y) {
        // Measured from the first page, so when pages sit side by side, article x 384 is the
        // second page's left edge.
        CrossfadeView first = pages().get(0);
        int[] location = new int[2];
        first.getLocationInWindow(location);
        // For a first page 720 px wide, the scale is 720/384 = 1.875, so article point 544,28 maps
        // to the location plus 1020 and 53 (52.5 rounds up).
        float scale = first.getWidth() / 384f;
        return new int[] { location[0] + Math.round(x * scale), location[1] + Math.round(y * scale) };
    }

    /** The colour (RGB) drawn on the screen at the article's point (x, y). */
    public int color(int x, int y) {
        Bitmap bitmap = frame();
        int[] point = point(x, y);
        // The mask drops alpha, so callers compare plain RGB values.
        return bitmap.getPixel(point[0], point[1]) & 0xFFFFFF;
    }

    /**
     * Draws the screen as a display frame does, which also moves on the views' scroll animations
     * (Robolectric draws no frames by itself).
     */
    public Bitmap frame() {
        // A new bitmap the size of the decor view on every call.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A finger's tap at the article's point (x, y), confirmed as a single tap. */
    public void tap(int x, int y) {
        // The same point twice gives a down and an up with no move in between.
        gesture(new int[] { x, y }, new int[] { x, y });
        // Waits 400 ms so that the single-tap confirmation has happened before the caller checks
        // its effect.
        AppDriver.run(400);
    }

    /** A finger's drag through the article's points, fed to the activity as touch events. */
    public void gesture(int[]... points) {
        int[][] pixels = new int[points.length][];
        for (int i = 0; i < points.length; i++) {
            // All points are converted before any event is sent, so the whole gesture uses the
            // mapping at its start even if the content moves during it.
            pixels[i] = point(points[i][0], points[i][1]);
        }
        touch(pixels);
    }

    /**
     * A finger's drag from one article point to another, held still there for 300 ms before it
     * lifts, so that it does not fling.
     */
    public void drag(int[] from, int[] to) {
        // Twelve points: from, the midpoint, then to ten times. With touch's 30 ms steps, the
        // event times are 0, 30, 60 … 330 ms, so the finger is at to from 60 ms until its up at
        // 330 ms.
        int[][] points = new int[12][];
        points[0] = from;
        // The midpoint uses integer division, which truncates toward zero.
        points[1] = new int[] { (from[0] + to[0]) / 2, (from[1] + to[1]) / 2 };
        Arrays.fill(points, 2, points.length, to);
        gesture(points);
    }

    /** A finger's drag through the points on the screen, fed to the activity as touch events. */
    public void touch(int[]... pixels) {
        long downTime = SystemClock.uptimeMillis();
        for (int i = 0; i < pixels.length; i++) {
            // The first point is the down, the last the up, and the rest are moves. A single point
            // is sent only as a down, because the check for index 0 comes first; two points give a
            // down and an up.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == pixels.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Event times step 30 ms from one shared down time, and AppDriver.run(30) follows each
            // event.
            activity.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + i * 30, action, pixels[i][0], pixels[i][1], 0));
            AppDriver.run(30);
        }
    }

    /**
     * A swipe to the left that turns the article to its second page; returns once the page is in
     * view (its content and overlays are brought in view after the turn has settled).
     */
    public void toSecondPage() throws Exception {
        // Four points from x 330 to 240 at y 450: a 90-unit move left in article coordinates, 30
        // units per step.
        gesture(new int[] { 330, 450 }, new int[] { 300, 450 }, new int[] { 270, 450 }, new int[] { 240, 450 });
        // frame() is called first, which draws the screen on each poll. point(384, 0)[0] == 0
        // means the second page's left edge is at the window's left edge.
        if (!AppDriver.runUntil(60000, () -> frame() != null && point(384, 0)[0] == 0 && secondPageInView())) {
            throw new AssertionError("not on the second page: " + point(384, 0)[0]);
        }
    }

    private boolean secondPageInView() {
        boolean found = false;
        for (View view : find(screen, View.class, false)) {
            // Overlays whose bounds start at x 384 or beyond belong to the second page or a later
            // one.
            if (view instanceof IOverlayView && ((IOverlayView) view).getData().bounds.left >= 384) {
                found = true;
                if (((IOverlayView) view).getLifecycleDelegate().getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
                    return false;
                }
            }
        }
        // False when there is no such overlay at all, so a page without overlays never counts as
        // in view.
        return found;
    }

    /**
     * Collects matches depth-first, parents before children. With shownOnly, a hidden view's whole
     * subtree is skipped.
     */
    public static <T extends View> List<T> find(View view, Class<T> type, boolean shownOnly) {
        List<T> found = new ArrayList<T>();
        collect(view, type, shownOnly, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, boolean shownOnly, List<T> found) {
        // isShown also takes the ancestors' visibility into account, and it is checked before the
        // view itself is matched.
        if (shownOnly && !view.isShown()) {
            return;
        }
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, shownOnly, found);
            }
        }
    }
}
