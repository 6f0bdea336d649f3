package com.bosch.kitchenexperience.droid.operation.purge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.collectionview.pinning.PinView;
import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.model.FilteredCollection;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The automatic purge with a cache smaller than the sample (SmallCacheApplication: above 25,000
 * bytes it purges down to 21,000). Home is pinned from the HUD (it carries the free product, see
 * PinCollectionTest), one article is read, and home is unpinned: its files now count, and the
 * purge removes the least recently used of them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = SmallCacheApplication.class)
public class PurgeManagerTest {

    private static Path _data;

    @BeforeClass
    public static void startServerWithAFreeHome() throws IOException {
        _data = AppDriver.copyOfStandInData();
        Path home = _data.resolve("content/collections/home.json");
        String json = new String(Files.readAllBytes(home), StandardCharsets.UTF_8);
        // A plain text replace: if home.json spells the empty list differently (for example
        // without the space), nothing changes and the test runs without the product id.
        Files.write(home, json.replace("\"productIds\": []", "\"productIds\": [\"sample.kitchen.basics\"]").getBytes(StandardCharsets.UTF_8));
        StandInServer.start(StandInServer.DEFAULT_PORT, _data.toFile());
    }

    @AfterClass
    public static void stopServer() throws IOException {
        StandInServer.stop();
        // The server is stopped before the copy it serves is deleted.
        AppDriver.delete(_data);
    }

    private static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /**
     * Searches depth first and matches only shown TextViews whose text equals the given text
     * exactly. It returns the first match in child order, or null.
     */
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

    private static List<String> notificationTexts() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = new ArrayList<String>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a notification that has no EXTRA_TEXT into the string "null"
            // rather than skipping it.
            texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    /** The names of the collection's articles and banners whose files are on the device. */
    private static List<String> onDevice(FilteredCollection collection) throws IOException {
        List<String> names = new ArrayList<String>();
        for (CollectionElement element : collection.getChunks().getLeadingChunk().getElementsClone()) {
            if (element.getContentElement() instanceof DynamicContent) {
                File root = ((DynamicContent) element.getContentElement()).getRoot();
                if (root != null && root.isDirectory()) {
                    try (Stream<Path> files = Files.walk(root.toPath())) {
                        if (files.anyMatch(Files::isRegularFile)) {
                            names.add(element.getContentElement().getName());
                        }
                    }
                }
            }
        }
        return names;
    }

    @Test
    public void unpinnedContentIsPurgedLeastRecentlyUsedFirst() throws Exception {
        final Activity activity = AppDriver.launch(AppDriver.launcherIntent()).get();
        // Waits until the HUD's pin control is on screen; the first click on it pins home.
        assertTrue(AppDriver.runUntil(60000, () -> AppDriver.find(screen(activity), PinView.class) != null));
        AppDriver.find(screen(activity), PinView.class).performClick();
        assertTrue(AppDriver.runUntil(90000, () -> notificationTexts().contains("Download complete.")));
        FilteredCollection top = (FilteredCollection) MainApplication.getPublication().getCurrent().getTopLevelContent().getContentElement();
        // Home is taken as the first element of the top-level collection's leading chunk.
        final FilteredCollection home = (FilteredCollection) top.getChunks().getLeadingChunk().getElementsClone().get(0).getContentElement();
        // Once the pinned download is complete, seven of home's articles and banners have files on
        // the device.
        assertEquals(7, onDevice(home).size());

        // Reading an article makes it, and the neighbours the reader loads beside it (the PDF
        // manual and the tips), the most recently used.
        AppDriver.tap(activity, findText(screen(activity), "Baking classics"));
        // These fixed runs give the reader time to open and load its neighbours, and then to
        // return to the collection screen.
        AppDriver.run(5000);
        activity.onBackPressed();
        AppDriver.run(2000);

        // The second click on the same control unpins home, which brings up a confirmation dialog;
        // its positive button is pressed.
        AppDriver.find(screen(activity), PinView.class).performClick();
        AppDriver.run(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The fixed-layout article, never read and the largest, cannot stay under the threshold;
        // the article read last stays, and so do the files of the still pinned top-level collection.
        assertTrue(AppDriver.runUntil(60000, () -> !onDevice(home).contains("fixed-layout-oven")));
        // After the first removal is seen, the purge gets extra time to finish before the files
        // that remain are read.
        AppDriver.run(2000);
        List<String> kept = onDevice(home);
        assertTrue(kept.toString(), kept.contains("baking-classics"));
        // Checks only that the top-level collection's root directory still lists at least one
        // entry.
        assertTrue(top.getRoot().list().length > 0);
    }
}
