package com.bosch.kitchenexperience.droid.content.overlays;

import static org.junit.Assert.assertTrue;

import android.net.Uri;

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
    public void playButtonPlaysAndPausesTheInlineVideo() throws Exception {
        final SampleArticle sample = new SampleArticle();
        // The media device: the sample clip lasts two seconds and prepares at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sample.activity, Uri.fromFile(new File(SampleArticle.ROOT, "assets/video.mp4").getAbsoluteFile())),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        final IOverlayView video = sample.show("steam-clip");
        final CustomVideoView videoView = (CustomVideoView) video.getView().findViewById(R.id.videoView);
        AppDriver.run(500);
        video.getView().findViewById(R.id.buttonTogglePlay).performClick();
        assertTrue(AppDriver.runUntil(3000, videoView::isPlaying));
        video.getView().findViewById(R.id.buttonTogglePlay).performClick();
        assertTrue(AppDriver.runUntil(3000, () -> !videoView.isPlaying()));
    }
}
