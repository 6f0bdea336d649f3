/*
 * Launches with the phonegapServer extra set to the local server and waits until "Baking classics"
 * is visible. It then waits for a WebView that has loaded a URL and checks both that URL and the
 * page it serves. The server starts and stops inside try/finally, so the port is released even on
 * failure.
 */
package com.bosch.kitchenexperience.droid.collectionview;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Developer content: the phonegapServer extra names the stand-in's development endpoint, whose
 * articles.json the collection screen loads, opening the first served article; its web view's
 * URL (the article's folder on that server) answers with the article's page.
 */
@RunWith(RobolectricTestRunner.class)
public class DevContentTest {

    @Test
    public void phonegapServerExtraLoadsTheServedArticles() throws Exception {
        StandInServer.start(StandInServer.DEFAULT_PORT);
        try {
            Intent intent = AppDriver.launcherIntent();
            intent.putExtra("phonegapServer", "127.0.0.1:" + StandInServer.DEFAULT_PORT);
            final Activity activity = AppDriver.launch(intent).get();
            assertTrue(AppDriver.runUntil(60000, new java.util.concurrent.Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return AppDriver.visibleTexts(activity.getWindow().getDecorView()).toString().contains("Baking classics");
                }
            }));

            // A one-element array lets the lambda store the URL it read, because a lambda can only
            // capture effectively final locals.
            final String[] page = new String[1];
            assertTrue(AppDriver.runUntil(60000, () -> AppDriver.find(activity.getWindow().getDecorView(), WebView.class) != null
                    && (page[0] = shadowOf(AppDriver.find(activity.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl()) != null));
            // The web view loaded the article's folder on the server, ending in a slash.
            assertEquals("http://127.0.0.1:" + StandInServer.DEFAULT_PORT + "/baking-classics/", page[0]);
            // Fetches that URL and checks the article's heading in the HTML served.
            assertTrue(AppDriver.fetch(page[0]).contains("<h1>Baking classics</h1>"));
        } finally {
            StandInServer.stop();
        }
    }
}
