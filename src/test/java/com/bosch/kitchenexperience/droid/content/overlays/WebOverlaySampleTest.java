/*
 * Opens the sample fixed-layout article with StandInServer running for the class and finds the
 * single DpsSystemWebView of its web overlay. It checks the view's placement through its margin
 * layout parameters and the file URL Robolectric last loaded into it. That file is then read from
 * disk to check its content is the article's downloaded panel page.
 */
package com.bosch.kitchenexperience.droid.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.bosch.kitchenexperience.droid.standin.StandInServer;
import com.bosch.kitchenexperience.droid.webview.DpsSystemWebView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The sample fixed-layout article's web view overlay, in the article as the app opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebOverlaySampleTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void webOverlayShowsItsPageInACordovaWebView() throws Exception {
        FixedLayoutSample sample = FixedLayoutSample.open();
        // The overlay's Cordova web view is shown on the page and loaded its page, the article's
        // downloaded web/panel.html.
        List<DpsSystemWebView> webViews = FixedLayoutSample.find(sample.screen, DpsSystemWebView.class, true);
        // Exactly one match is required, so a second web view appearing on the page fails the
        // test.
        assertEquals(1, webViews.size());
        DpsSystemWebView webView = webViews.get(0);
        // Placed at the overlay's bounds (Robolectric's web view keeps no frame of its own).
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        // The margins and size are joined into one string, so a failure shows all four values at
        // once.
        assertEquals("128,16 160x96", params.leftMargin + "," + params.topMargin + " " + params.width + "x" + params.height);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The file: prefix is checked first because the File(URI) constructor on the next line
        // throws IllegalArgumentException for any other scheme.
        assertTrue(url, url.startsWith("file:") && url.endsWith("/web/panel.html"));
        String html = new String(Files.readAllBytes(new File(URI.create(url)).toPath()), StandardCharsets.UTF_8);
        // A marker from the page's content confirms the downloaded panel file was loaded, not some
        // other file with the same name.
        assertTrue(html.contains("<title>Programmes</title>"));
    }
}
