package com.bosch.kitchenexperience.droid.collectionview.paywall;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.operation.purge.PurgeManager;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Metering from the app's launcher against the stand-in with one free preview a month and a
 * second metered article: the first metered article opens with the metering toast, reading it
 * past the dwell time registers the preview with the server, and the next metered article then
 * shows the paywall.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MeteringDwellManagerTest {

    /**
     * A fresh copy per test, so the edits below never touch the shared data; it is deleted after
     * each test, after the server stops.
     */
    private Path _data;

    @Before
    public void copyData() throws IOException {
        _data = AppDriver.copyOfStandInData();
    }

    @After
    public void stopServer() throws IOException {
        StandInServer.stop();
        AppDriver.delete(_data);
    }

    @Test
    public void previewIsCountedAfterTheDwellAndThePaywallShowsOnceNoneAreLeft() throws Exception {
        File data = _data.toFile();
        // With one preview allowed, reading the first metered article uses up the only one.
        edit(data, "entitlement/project.json", "\"threshold\": 2", "\"threshold\": 1");
        // Makes a second article metered, so it meets the paywall once the single preview is
        // spent.
        edit(data, "content/articles/baking-classics.json", "\"accessState\": \"free\"", "\"accessState\": \"metered\"");
        StandInServer server = StandInServer.start(StandInServer.DEFAULT_PORT, data);
        final Activity activity = AppDriver.launch(AppDriver.launcherIntent()).get();
        final View screen = activity.getWindow().getDecorView();
        assertTrue(AppDriver.runUntil(60000, () -> AppDriver.tapText(screen, "Ten tips for crisp roasts")));
        finishPageLoad(screen);

        // Waits for the toast the app shows on opening a metered article while a preview remains.
        assertTrue(AppDriver.runUntil(20000, () -> ShadowToast.shownToastCount() > 0));
        // The theme styles toasts, so the toast shows its own view holding the text.
        assertEquals("You are reading a free preview in Kitchen Viewer.", String.valueOf(first(ShadowToast.getLatestToast().getView(), TextView.class).getText()));
        // The dwell is 15 seconds on a phone.
        assertTrue(AppDriver.runUntil(60000, () -> server.getConsumedPreviews().toString().contains("/article/metered-tips")));

        // Goes back to the list so that the second title can be tapped.
        activity.onBackPressed();
        assertTrue(AppDriver.runUntil(60000, () -> AppDriver.tapText(screen, "Baking classics")));
        assertTrue(AppDriver.runUntil(60000, () -> AppDriver.visibleTexts(screen).contains("Free preview used up")));
        assertTrue(AppDriver.visibleTexts(screen).contains("You have used all free articles for this month."));
    }

    @Test
    public void aPreviewedArticleIsFetchedAgainAfterItsFilesArePurgedAndItsTokenExpired() throws Exception {
        File data = _data.toFile();
        edit(data, "entitlement/project.json", "\"threshold\": 2", "\"threshold\": 1");
        // A 30 s token runs out soon after the 15 s dwell, so the test can wait it out.
        edit(data, "server.json", "\"edgeTokenSeconds\": 3600", "\"edgeTokenSeconds\": 30");
        StandInServer server = StandInServer.start(StandInServer.DEFAULT_PORT, data);
        final Activity activity = AppDriver.launch(AppDriver.launcherIntent()).get();
        final View screen = activity.getWindow().getDecorView();
        assertTrue(AppDriver.runUntil(60000, () -> AppDriver.tapText(screen, "Ten tips for crisp roasts")));
        finishPageLoad(screen);
        assertTrue(AppDriver.runUntil(60000, () -> server.getConsumedPreviews().toString().contains("/article/metered-tips")));
        // The moment the server has reported the preview as consumed; the wait below counts from
        // it.
        long counted = System.currentTimeMillis();
        activity.onBackPressed();

        // The disk runs full: the purge removes the files of the articles no one reads.
        final Article tips = (Article) PaywallTest.cardOf(screen, "metered-tips").getCard().getContentElement();
        MainApplication.getApplication().getApplicationGraph().get(PurgeManager.class).onDiskFullFailure();
        // Waits until the purge has left none of the article's parts on disk.
        assertTrue(AppDriver.runUntil(60000, () -> tips.isDownloaded(DynamicContent.DownloadPart.NOTHING)));
        // With no preview left and the token of the first reading expired (issued before its 15 s
        // dwell, it lasts 30 s), the article opens again.
        AppDriver.run(Math.max(0, counted + 16000 - System.currentTimeMillis()));
        assertTrue(AppDriver.runUntil(60000, () -> AppDriver.tapText(screen, "Ten tips for crisp roasts")));
        // The visible texts serve as the failure message, showing what the screen held instead of
        // the article.
        assertTrue(AppDriver.visibleTexts(screen).toString(), AppDriver.runUntil(60000, () -> {
            WebView webView = first(screen, WebView.class);
            return webView != null && String.valueOf(shadowOf(webView).getLastLoadedUrl()).endsWith("/index.html");
        }));
    }

    /** The web view stands in for a browser engine and loads nothing: it is told its page finished. */
    private static void finishPageLoad(View screen) throws Exception {
        // A one-slot array lets the lambda store the web view it found, because a lambda can only
        // read local variables.
        final WebView[] webView = new WebView[1];
        assertTrue(AppDriver.runUntil(60000, () -> (webView[0] = first(screen, WebView.class)) != null && shadowOf(webView[0]).getLastLoadedUrl() != null));
        // Calls the client the app set on the web view with the URL it last loaded, as a real
        // engine would on finishing.
        shadowOf(webView[0]).getWebViewClient().onPageFinished(webView[0], shadowOf(webView[0]).getLastLoadedUrl());
    }

    /**
     * Depth-first search in child order that returns the view itself when it matches, or null when
     * nothing in the tree does.
     */
    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void edit(File data, String file, String from, String to) throws Exception {
        Path path = new File(data, file).toPath();
        String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        // Fails with the file's name if the expected text is missing, so a changed data file
        // cannot leave the test running unedited.
        assertTrue(file, text.contains(from));
        // String.replace changes every occurrence, not only the first.
        Files.write(path, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }
}
