package com.bosch.kitchenexperience.droid.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.SeekBar;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * The sample fixed-layout article's video overlay ("steam-clip", page 2) in the article as the app
 * opens it from its launcher. Robolectric's MediaPlayer stands for the media device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoOverlayThroughAppTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void tapPlaysInlineWithControlsThatPauseSeekHideAndGoFullscreenAndBack() throws Exception {
        final FixedLayoutSample sample = FixedLayoutSample.open();
        sample.toSecondPage();
        final View video = sample.overlay("steam-clip");
        // The media device: the clip the app downloaded under the article's folder lasts a
        // minute and prepares at once.
        Uri clip = ((VideoOverlayView) video).getData().uri;
        assertTrue(clip.getPath(), clip.getPath().endsWith("/assets/video.mp4") && new File(clip.getPath()).isFile());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sample.activity, clip), new ShadowMediaPlayer.MediaInfo(60000, 0));
        final CustomVideoView videoView = (CustomVideoView) video.findViewById(R.id.videoView);
        final View controls = video.findViewById(R.id.videoControls);

        // A tap plays the clip inline; a tap on the playing clip shows its controls.
        sample.tap(448, 48);
        assertTrue(AppDriver.runUntil(20000, videoView::isPlaying));
        sample.tap(448, 48);
        assertTrue(AppDriver.runUntil(20000, () -> controls.isShown()));

        // Play/pause toggles.
        AppDriver.tap(sample.activity, video.findViewById(R.id.buttonTogglePlay));
        assertTrue(AppDriver.runUntil(20000, () -> !videoView.isPlaying()));
        AppDriver.tap(sample.activity, video.findViewById(R.id.buttonTogglePlay));
        assertTrue(AppDriver.runUntil(20000, videoView::isPlaying));

        // A drag of the seek bar to the clip's half (reported to the controls as a user's change:
        // in the overlay's 180 px the two 48dp buttons leave the bar no width to touch) seeks it.
        SeekBar seekBar = (SeekBar) video.findViewById(R.id.seekBar);
        seekBar.setProgress(30000);
        ((SeekBar.OnSeekBarChangeListener) controls).onProgressChanged(seekBar, 30000, true);
        long touched = SystemClock.uptimeMillis();
        assertTrue(AppDriver.runUntil(20000, () -> videoView.isPlaying() && videoView.getProgress() >= 25000));

        // Left alone while playing, the controls hide four seconds after the last touch.
        assertTrue(AppDriver.runUntil(60000, () -> !controls.isShown()));
        assertTrue(SystemClock.uptimeMillis() - touched >= 4000);

        // The fullscreen control starts FullscreenVideoActivity; its collapse control comes back.
        sample.tap(448, 48);
        assertTrue(AppDriver.runUntil(20000, () -> controls.isShown()));
        AppDriver.tap(sample.activity, video.findViewById(R.id.buttonFullscreen));
        Intent fullscreen = shadowOf(sample.activity).getNextStartedActivity();
        assertEquals(FullscreenVideoActivity.class.getName(), fullscreen.getComponent().getClassName());
        // As Android starts it over the article and later comes back.
        sample.controller.pause();
        ActivityController<FullscreenVideoActivity> controller = Robolectric.buildActivity(FullscreenVideoActivity.class, fullscreen).setup();
        sample.controller.stop();
        final FullscreenVideoActivity activity = controller.get();
        final CustomVideoView fullscreenView = (CustomVideoView) activity.findViewById(R.id.videoView);
        assertTrue(AppDriver.runUntil(20000, () -> fullscreenView.isPlaying() && fullscreenView.getProgress() >= 25000));
        AppDriver.tap(activity, fullscreenView);
        AppDriver.tap(activity, activity.findViewById(R.id.buttonFullscreen));
        assertTrue(activity.isFinishing());
        controller.pause();
        sample.controller.restart().start().resume();
        controller.stop().destroy();
        // Back in the article, the clip plays on inline from where the fullscreen view left it.
        assertTrue(AppDriver.runUntil(20000, () -> videoView.isShown() && videoView.isPlaying() && videoView.getProgress() >= 25000));
    }
}
