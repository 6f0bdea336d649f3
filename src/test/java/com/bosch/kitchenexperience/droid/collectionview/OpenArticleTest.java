/*
 * Checks that tapping a card on the browse page opens its article in a web view that loads the
 * article's downloaded index.html. findText walks the view tree depth-first for a shown TextView
 * with exactly the given text. The test waits for the card title, taps it, waits until the web
 * view's last loaded URL ends in /index.html, then reads that file from disk through its file URI
 * and looks for the title tag. The server runs once for the whole class.
 */
package com.bosch.kitchenexperience.droid.collectionview;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opening articles from the browse page's cards, from the app's launcher against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OpenArticleTest {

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

    static TextView findText(View view, String text) {
        // isShown requires the view and every ancestor to be visible, so hidden copies of the text
        // are skipped; contentEquals compares against any CharSequence, spanned text included.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            // Children are searched in index order and the first match wins; null comes back when
            // no view in the subtree matches.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void tappingTheRecipeCardOpensItsHtmlArticle() throws Exception {
        final Activity activity = AppDriver.launch(AppDriver.launcherIntent()).get();
        // The title must be in the tree before it is looked up again for the tap, or the tap would
        // get null.
        assertTrue(AppDriver.runUntil(60000, () -> findText(screen(activity), "Steamed salmon with herbs") != null));

        AppDriver.tap(activity, findText(screen(activity), "Steamed salmon with herbs"));

        assertTrue(AppDriver.runUntil(60000, () -> {
            // The web view is absent until the article screen adds it, so the condition stays
            // false instead of throwing while the screen changes.
            WebView webView = AppDriver.find(screen(activity), WebView.class);
            String url = webView == null ? null : shadowOf(webView).getLastLoadedUrl();
            return url != null && url.endsWith("/index.html");
        }));
        // The web view shows the downloaded index.html from the article's own folder.
        String url = shadowOf(AppDriver.find(screen(activity), WebView.class)).getLastLoadedUrl();
        // The last loaded URL is a file URI, which URI.create and File turn into a local path; the
        // File constructor throws for a URI with any other scheme.
        String html = new String(java.nio.file.Files.readAllBytes(new java.io.File(java.net.URI.create(url)).toPath()), "UTF-8");
        assertTrue(html.contains("<title>Steamed salmon with herbs</title>"));
    }
}
