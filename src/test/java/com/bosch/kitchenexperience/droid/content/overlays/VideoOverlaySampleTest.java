/*
 * Drives the "steam-clip" video overlay of SampleArticle under Robolectric, with ShadowMediaPlayer
 * standing in for playback. The test gives the sample clip a ten-second length, shows the overlay,
 * and then works through its controls in order: play, seek by a user change on the seek bar,
 * auto-hide, pause and fullscreen. Playing, seeking and hiding take effect on the looper after a
 * click, not during it. So each check polls with AppDriver.runUntil instead of asserting at once.
 */
package com.bosch.kitchenexperience.droid.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoOverlaySampleTest {

    @Test
    public void inlineControlsPlaySeekHideAndPauseAndFullscreenGoesBack() throws Exception {
        final SampleArticle sample = new SampleArticle();
        // The media device: the sample clip lasts ten seconds and prepares at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sample.activity, Uri.fromFile(new File(SampleArticle.ROOT, "assets/video.mp4").getAbsoluteFile())),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        final IOverlayView video = sample.show("steam-clip");
        final CustomVideoView videoView = (CustomVideoView) video.getView().findViewById(R.id.videoView);
        // Lets the app run for 500 ms after the overlay is shown and before the first click
        // reaches the play toggle.
        AppDriver.run(500);
        video.getView().findViewById(R.id.buttonTogglePlay).performClick();
        assertTrue(AppDriver.runUntil(20000, videoView::isPlaying));

        // A drag of the seek bar (reported to the controls as a user's change) seeks the clip.
        final View controls = video.getView().findViewById(R.id.videoControls);
        SeekBar seekBar = (SeekBar) video.getView().findViewById(R.id.seekBar);
        // setProgress alone is not reported as a user's change, so the listener is also called
        // directly with fromUser true. The controls view is itself the listener. 5000 of the 10000
        // ms length is the clip's middle.
        seekBar.setProgress(5000);
        ((SeekBar.OnSeekBarChangeListener) controls).onProgressChanged(seekBar, 5000, true);
        // Seeking is asynchronous, so the test polls for up to one second until the playback
        // position reaches 5000 ms.
        assertTrue(AppDriver.runUntil(1000, () -> videoView.getProgress() >= 5000));
        // Left alone while playing, the controls hide after four seconds.
        assertTrue(AppDriver.runUntil(20000, () -> controls.getVisibility() != View.VISIBLE));

        video.getView().findViewById(R.id.buttonTogglePlay).performClick();
        assertTrue(AppDriver.runUntil(20000, () -> !videoView.isPlaying()));

        // The fullscreen button opens the clip in FullscreenVideoActivity; its collapse button goes back.
        video.getView().findViewById(R.id.buttonFullscreen).performClick();
        // The shadow only records the started intent and does not start anything, so the next
        // lines launch the activity by hand from that intent.
        Intent fullscreen = shadowOf(sample.activity).getNextStartedActivity();
        assertEquals(FullscreenVideoActivity.class.getName(), fullscreen.getComponent().getClassName());
        final Activity activity = AppDriver.launch(fullscreen).get();
        final CustomVideoView fullscreenView = (CustomVideoView) activity.findViewById(R.id.videoView);
        activity.findViewById(R.id.buttonTogglePlay).performClick();
        assertTrue(AppDriver.runUntil(20000, fullscreenView::isPlaying));
        activity.findViewById(R.id.buttonFullscreen).performClick();
        // isFinishing returns true once the collapse button has finished the activity, which is
        // how it "goes back".
        assertTrue(activity.isFinishing());
    }
}
