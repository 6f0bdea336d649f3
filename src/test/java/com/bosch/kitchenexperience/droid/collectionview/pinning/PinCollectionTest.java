package com.bosch.kitchenexperience.droid.collectionview.pinning;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.model.FilteredCollection;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Keeping the home collection for offline reading with the HUD's pin button. The HUD shows the
 * button only for a collection that is free by offer or entitled (HudViewController
 * updateActionBarButtons); the sample's home has no product ids, so here it carries the free
 * product, which the entitlement server grants to every device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PinCollectionTest {

    private static Path _data;

    @BeforeClass
    public static void copyDataWithAFreeHome() throws IOException {
        _data = AppDriver.copyOfStandInData();
        Path home = _data.resolve("content/collections/home.json");
        String json = new String(Files.readAllBytes(home), StandardCharsets.UTF_8);
        Files.write(home, json.replace("\"productIds\": []", "\"productIds\": [\"sample.kitchen.basics\"]").getBytes(StandardCharsets.UTF_8));
    }

    @AfterClass
    public static void deleteData() throws IOException {
        AppDriver.delete(_data);
    }

    @Before
    public void startServer() throws IOException {
        StandInServer.start(StandInServer.DEFAULT_PORT, _data.toFile());
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    private static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private static TextView findText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The HUD's pin button once it shows for the collection in focus. */
    private static PinView pinButton(final Activity activity) throws Exception {
        assertTrue(AppDriver.runUntil(60000, () -> AppDriver.find(screen(activity), PinView.class) != null));
        return AppDriver.find(screen(activity), PinView.class);
    }

    private static PinManager pinManager() {
        return MainApplication.getApplication().getApplicationGraph().get(PinManager.class);
    }

    /** The pin notification service, created as Android creates it for the first intent the app sent it. */
    private static PinNotificationService startedPinNotificationService() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(PinNotificationService.class.getName())) {
                return Robolectric.buildService(PinNotificationService.class, intent).create().get();
            }
        }
        throw new AssertionError("The pin notification service was not started");
    }

    /** The texts of the notifications shown, the ongoing one included. */
    private static List<String> notificationTexts() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = new ArrayList<String>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    @Test
    public void thePinButtonKeepsTheCollectionForReadingOffline() throws Exception {
        final Activity activity = AppDriver.launch(AppDriver.launcherIntent()).get();
        pinButton(activity).performClick();

        final FilteredCollection home = pinManager().getTopPinCollection().collection;
        assertEquals("Kitchen Sample", home.getTitle());
        // Android starts the service the app asked for; its ongoing notification shows the download.
        PinNotificationService service = startedPinNotificationService();
        Notification progress = shadowOf(service).getLastForegroundNotification();
        assertEquals("Kitchen Sample", String.valueOf(progress.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Downloading…", String.valueOf(progress.extras.getCharSequence(Notification.EXTRA_TEXT)));

        assertTrue(AppDriver.runUntil(90000, () -> notificationTexts().contains("Download complete.")));
        assertTrue(home.isPinStateSet(FilteredCollection.PinState.PINNED));
        assertTrue(home.isDownloaded(FilteredCollection.DownloadPart.DOWNLOAD_INITIATED, FilteredCollection.DownloadPart.BROWSE_PAGE));
        assertEquals(PinProgressState.DOWNLOAD_COMPLETE, pinManager().getProgressState(home));
        int downloaded = 0;
        for (CollectionElement element : home.getChunks().getLeadingChunk().getElementsClone()) {
            if (element.getContentElement() instanceof DynamicContent) {
                DynamicContent content = (DynamicContent) element.getContentElement();
                assertTrue(content.getName(), content.isDownloaded(DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS));
                downloaded++;
            }
        }
        assertEquals(7, downloaded);

        // Offline, an article opens from the kept files.
        StandInServer.stop();
        AppDriver.tap(activity, findText(screen(activity), "Steamed salmon with herbs"));
        assertTrue(AppDriver.runUntil(60000, () -> {
            WebView webView = AppDriver.find(screen(activity), WebView.class);
            String url = webView == null ? null : shadowOf(webView).getLastLoadedUrl();
            return url != null && url.endsWith("/index.html");
        }));
    }

    /** The pin dialog the pin button opens for a collection that is pinned, pinning or failed. */
    private static AlertDialog pinDialog(Activity activity) throws Exception {
        pinButton(activity).performClick();
        AppDriver.run(200);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    @Test
    public void aPinCutOffByTheServerFailsAndPinsOnRetry() throws Exception {
        final Activity activity = AppDriver.launch(AppDriver.launcherIntent()).get();
        pinButton(activity).performClick();
        final FilteredCollection home = pinManager().getTopPinCollection().collection;
        assertTrue(AppDriver.runUntil(60000, () -> pinManager().getDownloadPercent(home) > 0));
        StandInServer.stop();

        assertTrue(notificationTexts().toString(), AppDriver.runUntil(60000, () -> notificationTexts().contains("Download failed: no internet connection.")));
        assertEquals(PinProgressState.DOWNLOAD_PAUSED, pinManager().getProgressState(home));
        AlertDialog dialog = pinDialog(activity);
        assertEquals("The download failed because there is no internet connection.", message(dialog));

        StandInServer.restart();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppDriver.runUntil(90000, () -> notificationTexts().contains("Download complete.")));
        assertTrue(home.isPinStateSet(FilteredCollection.PinState.PINNED));
    }

    /**
     * Whether the pin button draws the pinned look, a filled circle: a point between its centre
     * and its ring is painted (the not-pinned ring with its arrow leaves it clear).
     */
    private static boolean drawsPinned(PinView button) {
        Bitmap bitmap = Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888);
        button.draw(new Canvas(bitmap));
        int size = Math.min(button.getWidth(), button.getHeight());
        return Color.alpha(bitmap.getPixel(button.getWidth() / 2 + size / 5, button.getHeight() / 2)) > 0;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theDialogUnpinsThePinnedCollection() throws Exception {
        final Activity activity = AppDriver.launch(AppDriver.launcherIntent()).get();
        pinButton(activity).performClick();
        final FilteredCollection home = pinManager().getTopPinCollection().collection;
        assertTrue(AppDriver.runUntil(90000, () -> notificationTexts().contains("Download complete.")));
        assertTrue(AppDriver.runUntil(60000, () -> drawsPinned(pinButton(activity))));

        AlertDialog dialog = pinDialog(activity);
        assertEquals("Remove the downloaded copy of \"Kitchen Sample\" from this device?", message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(AppDriver.runUntil(60000, () -> pinManager().getProgressState(home) == PinProgressState.NONE));
        // The pin button shows the not-pinned look again.
        assertTrue(AppDriver.runUntil(60000, () -> !drawsPinned(pinButton(activity))));
        // No pin flag is left on it, so nothing keeps its files from the purge.
        for (FilteredCollection pinned : pinManager().getCollectionsThatCanBeUnpinned()) {
            assertNotEquals(home.getEntityId(), pinned.getEntityId());
        }
    }
}
