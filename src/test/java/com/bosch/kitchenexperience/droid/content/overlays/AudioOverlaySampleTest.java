/*
 * Opens the sample article through FixedLayoutSample, turns to its second page and taps the audio
 * overlay. It then follows playback through BackgroundAudioService: MediaPlaybackManager's
 * background playable must reach PLAYING, the service must post its foreground notification, and
 * the toggle, media-button and stop intents must pause, resume and reset the same player.
 * Robolectric only records service starts, so each recorded start is replayed on a
 * ServiceController the test builds. nextAudioServiceStart picks the audio service's starts out
 * from all the others.
 */
package com.bosch.kitchenexperience.droid.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.content.MediaPlaybackManager;
import com.bosch.kitchenexperience.droid.content.delegates.IPlayable;

import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;


/**
 * The sample fixed-layout article's audio overlay and the background audio service, in the article
 * as the app opens it. Robolectric's MediaPlayer stands for the media device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioOverlaySampleTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    /** The next start of the background audio service, skipping the other services. */
    private static Intent nextAudioServiceStart() throws Exception {
        // The one-element array lets the lambda hand the found intent out.
        final Intent[] found = new Intent[1];
        AppDriver.runUntil(20000, () -> {
            Intent started;
            // Drains the recorded starts. Each call removes one, so starts of other services are
            // dropped along the way, and a later call sees only newer starts.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (started.getComponent() != null && BackgroundAudioService.class.getName().equals(started.getComponent().getClassName())) {
                    found[0] = started;
                    return true;
                }
            }
            return false;
        });
        // The result of runUntil is not checked; this null check is what fails when no start
        // arrives within 20 s.
        assertNotNull(found[0]);
        return found[0];
    }

    @Test
    public void backgroundAudioPlaysOnInTheServiceWhoseNotificationAndMediaButtonsControlIt() throws Exception {
        // The media device: the sample sound lasts two seconds and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        final FixedLayoutSample sample = FixedLayoutSample.open();
        // toSecondPage returns only once the second page's overlays are in view. The tap at
        // article x 544 is therefore 160 units into the second page, which starts at 384.
        sample.toSecondPage();
        // The sample's audio overlay goes on playing in the background; a tap plays it.
        sample.tap(544, 28);

        final MediaPlaybackManager manager = MainApplication.getApplication().getApplicationGraph().get(MediaPlaybackManager.class);
        // Polled for up to 20 s; both the playable and its PLAYING state have to be present.
        assertTrue(AppDriver.runUntil(20000, () -> manager.getBackgroundAudioPlayable() != null
                && manager.getBackgroundAudioPlayable().getPlayDelegate().getPlayState() == IPlayable.PlayState.PLAYING));
        // The same player object is checked after every later command.
        final IPlayable player = manager.getBackgroundAudioPlayable().getPlayDelegate();

        // The play state change starts the service, which shows its notification.
        ServiceController<BackgroundAudioService> service = Robolectric.buildService(BackgroundAudioService.class, nextAudioServiceStart()).create().startCommand(0, 1);
        // The replayed start must have put the service in the foreground with notification id 11.
        assertEquals(11, shadowOf(service.get()).getLastForegroundNotificationId());

        // The notification's play/pause action pauses it.
        service.withIntent(new Intent("TOGGLE_BACKGROUND_AUDIO")).startCommand(0, 2);
        // Checked at once, with no wait, so the pause must take effect within startCommand.
        assertEquals(IPlayable.PlayState.PAUSED, player.getPlayState());

        // The headset's play/pause key, through the manifest's media button receiver, plays it again.
        nextAudioServiceStart();
        // Robolectric makes the manifest's receivers before the application starts, where a device
        // makes them for a broadcast, with the application running; they are injected as by then.
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.getBroadcastReceiver() instanceof MediaPlaybackManager) {
                MainApplication.getApplication().getApplicationGraph().inject(receiver.getBroadcastReceiver());
            }
        }
        // The start caused by the pause was drained just above, so the next start read after this
        // broadcast is the one caused by the key press.
        Intent mediaButton = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButton.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        RuntimeEnvironment.getApplication().sendBroadcast(mediaButton);
        // Start ids 1, 2, 3 and 4 keep increasing across the replayed commands on the one service
        // instance.
        service.withIntent(nextAudioServiceStart()).startCommand(0, 3);
        assertTrue(AppDriver.runUntil(20000, () -> player.getPlayState() == IPlayable.PlayState.PLAYING));

        // The notification's close action stops it.
        service.withIntent(new Intent("STOP_BACKGROUND_AUDIO")).startCommand(0, 4);
        // Stop must leave the player in RESET, unlike the toggle's PAUSED, and it is checked at
        // once.
        assertEquals(IPlayable.PlayState.RESET, player.getPlayState());
    }
}
