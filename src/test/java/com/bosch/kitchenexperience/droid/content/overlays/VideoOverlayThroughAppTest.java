package com.bosch.kitchenexperience.droid.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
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

        // All three controls lie inside the overlay, the seek bar with a track to touch.
        SeekBar seekBar = (SeekBar) video.findViewById(R.id.seekBar);
        Rect overlay = onScreen(video);
        Rect bar = onScreen(seekBar);
        assertTrue(overlay + " " + bar, overlay.contains(bar));
        bar.set(bar.left + seekBar.getPaddingLeft(), bar.top, bar.right - seekBar.getPaddingRight(), bar.bottom);
        assertTrue(bar.toString(), bar.width() > 0);
        assertTrue(overlay.contains(onScreen(video.findViewById(R.id.buttonTogglePlay))));
        assertTrue(overlay.contains(onScreen(video.findViewById(R.id.buttonFullscreen))));

        // Play/pause toggles.
        AppDriver.tap(sample.activity, video.findViewById(R.id.buttonTogglePlay));
        assertTrue(AppDriver.runUntil(20000, () -> !videoView.isPlaying()));
        AppDriver.tap(sample.activity, video.findViewById(R.id.buttonTogglePlay));
        assertTrue(AppDriver.runUntil(20000, videoView::isPlaying));

        // A finger's drag along the seek bar from its start to the middle of its track seeks the
        // clip to its half, and it plays on from there.
        long touched = SystemClock.uptimeMillis();
        sample.touch(new int[] { bar.left, bar.centerY() }, new int[] { bar.centerX(), bar.centerY() }, new int[] { bar.centerX(), bar.centerY() });
        assertTrue(String.valueOf(seekBar.getProgress()), Math.abs(seekBar.getProgress() - 30000) < 2000);
        assertTrue(AppDriver.runUntil(20000, () -> videoView.isPlaying() && videoView.getProgress() >= 28000));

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

        // Leaving the article's screen stops its page, which pauses the clip.
        sample.controller.pause().stop();
        assertTrue(AppDriver.runUntil(20000, () -> !videoView.isPlaying()));
    }

    /** The view's bounds on the screen, whether or not its parent clips it. */
    private static Rect onScreen(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }
}
