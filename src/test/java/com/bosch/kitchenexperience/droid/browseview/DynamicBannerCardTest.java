/*
 * Launches the app on a fixed phone-sized screen and scrolls the browse list until a web view
 * inside an HtmlCardView has loaded a URL. The test reads the file behind that URL to check the
 * banner's page. It then fires onPageFinished to check that the card, hidden until then, becomes
 * shown.
 */
package com.bosch.kitchenexperience.droid.browseview;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.browseview.view.HtmlCardView;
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

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A dynamic banner on the browse page: a card that is a small web page, against the stand-in
 * server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DynamicBannerCardTest {

    /**
     * One server is shared by the class's tests, as it is started and stopped only once.
     */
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

    /** The web view in a dynamic banner's card on the screen, or null. */
    private static WebView bannerWebView(View view, boolean inBanner) {
        // A web view counts only once an HtmlCardView ancestor has been passed, carried down in
        // inBanner; the web view itself is returned even while hidden.
        if (view instanceof WebView && inBanner) {
            return (WebView) view;
        }
        // Only groups that are shown are searched, so cards in hidden pages are skipped.
        if (view instanceof ViewGroup && view.isShown()) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = bannerWebView(((ViewGroup) view).getChildAt(i), inBanner || view instanceof HtmlCardView);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theDynamicBannersCardLoadsItsPage() throws Exception {
        final Activity activity = AppDriver.launch(AppDriver.launcherIntent()).get();
        assertTrue(AppDriver.runUntil(60000, () -> AppDriver.visibleTexts(screen(activity)).contains("Steamed salmon with herbs")));
        final RecyclerView browseView = (RecyclerView) screen(activity).findViewById(R.id.browse_view);

        // The reader scrolls down to the banner, the seventh card, on the collection's second page.
        assertTrue(AppDriver.runUntil(60000, () -> {
            // Each try scrolls another 200 px, so the banner is bound once its row comes into
            // view.
            browseView.scrollBy(0, 200);
            WebView webView = bannerWebView(screen(activity), false);
            return webView != null && shadowOf(webView).getLastLoadedUrl() != null;
        }));
        WebView webView = bannerWebView(screen(activity), false);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The card loads the banner's downloaded page from its own folder.
        String html = new String(Files.readAllBytes(new File(URI.create(url)).toPath()), "UTF-8");
        assertTrue(html.contains("<title>Seasonal recipes</title>"));

        // The card stays hidden until the page has finished loading, then shows.
        assertFalse(webView.isShown());
        // Calling the client's onPageFinished takes the place of a real page load, which is what
        // makes the card visible.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertTrue(AppDriver.runUntil(20000, webView::isShown));
    }
}
