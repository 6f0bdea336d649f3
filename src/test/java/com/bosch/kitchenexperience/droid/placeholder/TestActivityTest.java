package com.bosch.kitchenexperience.droid.placeholder;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The debug screens: a TestSetting action sent to TestService turns the flag on and lists it in
 * the notification, which opens TestActivity; a click in its settings list sends the next toggle;
 * its download panel downloads a stand-in file with start, pause, resume and cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    @Test
    public void settingActionsAreListedAndTheNotificationOpensTheTestScreen() throws Exception {
        AppDriver.prepareDevice();
        // The service is created and then given its first command with start id 1; the later
        // toggle reuses the same controller with start id 2.
        ServiceController<TestService> service = Robolectric.buildService(TestService.class,
                new Intent("FILL_SCREEN")).create().startCommand(0, 1);
        Notification notification = notification();
        assertEquals("FILL_SCREEN", notification.extras.getString(Notification.EXTRA_TITLE));

        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        Activity activity = AppDriver.launch(opened).get();
        assertEquals(TestActivity.class, activity.getClass());
        ListView settings = find(activity.getWindow().getDecorView(), ListView.class).get(0);
        // Rows are looked up by enum ordinal, which assumes the list shows the settings in
        // TestSetting order.
        assertTrue(settings.isItemChecked(TestSetting.FILL_SCREEN.ordinal()));
        int position = TestSetting.SKIP_COLLECTION_BROWSE_PAGE.ordinal();
        // Builds the row's view and clicks it. The click starts a service instead of changing
        // state directly, and that intent is then picked up as the next started service.
        settings.performItemClick(settings.getAdapter().getView(position, null, settings), position, position);

        Intent toggle = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service.withIntent(toggle).startCommand(0, 2);
        notification = notification();
        // After the second command, the notification's number is 2, and its text lines hold only
        // SKIP_COLLECTION_BROWSE_PAGE.
        assertEquals(2, notification.number);
        assertEquals("[SKIP_COLLECTION_BROWSE_PAGE]",
                java.util.Arrays.toString(notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
    }

    @Test
    public void downloadPanelStartsPausesResumesAndCancels() throws Exception {
        StandInServer.start(StandInServer.DEFAULT_PORT);
        try {
            Activity activity = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), TestActivity.class)).get();
            View screen = activity.getWindow().getDecorView();
            find(screen, EditText.class).get(0).setText("http://127.0.0.1:" + StandInServer.DEFAULT_PORT + "/pdf-manual/manual.pdf");
            final TextView status = statusText(screen);
            File downloaded = new File(activity.getCacheDir(), "test_download");

            click(screen, "Start");
            // Pause is pressed straight after Start; the test then polls the status until it reads
            // "Paused" before resuming.
            click(screen, "Pause");
            assertTrue(AppDriver.runUntil(60000, shows(status, "Paused")));
            click(screen, "Resume");
            assertTrue(AppDriver.runUntil(60000, shows(status, "Succeeded")));
            // The resumed download must produce the whole 666-byte file.
            assertEquals(666, downloaded.length());

            // Cancel comes after the download's updates have queued up for the screen; they do
            // not replace "Cancelled".
            click(screen, "Start");
            // Waits on the real clock, for up to 60 seconds, until the output file exists, so that
            // Cancel lands while the download is running.
            for (long end = System.currentTimeMillis() + 60000; !downloaded.exists() && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
            click(screen, "Cancel");
            // Lets the queued download updates reach the screen before checking that the status
            // still reads "Cancelled".
            AppDriver.run(500);
            assertEquals("Cancelled", status.getText().toString());
        } finally {
            StandInServer.stop();
        }
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the notification posted under id 7357, or null if the service has not posted it.
        return shadowOf(manager).getNotification(7357);
    }

    private static Callable<Boolean> shows(final TextView view, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getText().toString().equals(text);
            }
        };
    }

    /**
     * Clicks the first button, in pre-order, whose label equals the text exactly.
     */
    private static void click(View screen, String text) {
        for (Button button : find(screen, Button.class)) {
            if (button.getText().toString().equals(text)) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("No button " + text);
    }

    private static TextView statusText(View screen) {
        // The status is taken to be the first plain TextView whose parent contains exactly one
        // EditText, that is, the label beside the URL field.
        for (TextView view : find(screen, TextView.class)) {
            if (!(view instanceof Button) && !(view instanceof EditText) && view.getParent() instanceof ViewGroup
                    && find((View) view.getParent(), EditText.class).size() == 1) {
                return view;
            }
        }
        throw new AssertionError("No status text");
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new java.util.ArrayList<T>();
        if (type.isInstance(view)) {
            found.add((T) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
