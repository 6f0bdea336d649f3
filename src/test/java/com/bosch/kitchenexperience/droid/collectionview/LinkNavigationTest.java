/*
 * Two tests reach an article through a link. One taps a card, waits for the article's web view,
 * and hands a navto link to that web view's client, then waits for focus to move. The other
 * launches straight from a dps view intent. Articles are recognised by pageTitled, which reads the
 * local file a shown WebView last loaded and looks for its title tag. The focused element is read
 * through the focus collection fragment by elementInFocus.
 */
package com.bosch.kitchenexperience.droid.collectionview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Links that open an article: a navto:// link in an article and a dps.* deep link from outside
 * the app, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LinkNavigationTest {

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

    /** The name of the element the reader is on, in the front page's collection. */
    private static String elementInFocus(Activity activity) {
        // While the screen is being built, the fragment or its context can be null. Each null
        // yields null, so the waits keep polling instead of throwing.
        CollectionFragment fragment = ((CollectionActivity) activity).getFocusCollectionFragment();
        CollectionElement element = fragment == null || fragment.getCollectionContext() == null ? null
                : fragment.getCollectionContext().getCollectionElementInFocus();
        return element == null ? null : element.getContentElement().getName();
    }

    /** The shown web view whose loaded page has the title, or null. */
    private static WebView pageTitled(View view, String title) throws Exception {
        if (view instanceof WebView && view.isShown()) {
            // Robolectric's WebView does not render pages, so the shadow's last loaded URL is read
            // instead. Only file: URLs are opened.
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            // The title tag must match exactly, so a title that only contains the wanted text does
            // not count.
            if (url != null && url.startsWith("file:")
                    && new String(Files.readAllBytes(new File(URI.create(url)).toPath()), "UTF-8").contains("<title>" + title + "</title>")) {
                return (WebView) view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = pageTitled(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aNavtoLinkInAnArticleOpensItsTarget() throws Exception {
        final Activity activity = AppDriver.launch(AppDriver.launcherIntent()).get();
        // OpenArticleTest.findText is reused to locate the article's card.
        assertTrue(AppDriver.runUntil(60000, () -> OpenArticleTest.findText(screen(activity), "Steamed salmon with herbs") != null));
        AppDriver.tap(activity, OpenArticleTest.findText(screen(activity), "Steamed salmon with herbs"));
        assertTrue(AppDriver.runUntil(60000, () -> pageTitled(screen(activity), "Steamed salmon with herbs") != null));
        // The same search as the wait above, now keeping the matching WebView.
        WebView page = pageTitled(screen(activity), "Steamed salmon with herbs");

        // The reader taps <a href="navto://fixed-layout-oven">: the web view hands the link to the app.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "navto://fixed-layout-oven"));

        // The message shows the element last in focus, when the wait times out. A true return from
        // shouldOverrideUrlLoading means the app took the link instead of the web view loading it.
        assertTrue(String.valueOf(elementInFocus(activity)), AppDriver.runUntil(60000, () -> "fixed-layout-oven".equals(elementInFocus(activity))));
    }

    @Test
    public void aDeepLinkOpensItsArticle() throws Exception {
        // The article sits in the "home" collection, which the link names beside it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dps.kitchen-sample://open"
                + "?entityRef=/publication/kitchen-sample/article/baking-classics&viewRef=/publication/kitchen-sample/view/home"));
        // Launched straight from the link's intent, not from the launcher.
        final Activity activity = AppDriver.launch(intent).get();

        // The message shows the focused element name if the article's page never appears.
        assertTrue(String.valueOf(elementInFocus(activity)), AppDriver.runUntil(60000, () -> pageTitled(screen(activity), "Baking classics") != null));
        // The focused element's name is the last segment of entityRef.
        assertTrue("baking-classics".equals(elementInFocus(activity)));
    }
}
