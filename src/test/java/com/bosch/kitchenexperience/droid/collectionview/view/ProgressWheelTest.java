package com.bosch.kitchenexperience.droid.collectionview.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The download progress wheel moves toward the progress it is given, frame by frame.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgressWheelTest {

    @Test
    public void progressArrivingEveryFrameStillAdvancesTheWheel() {
        ProgressWheel wheel = new ProgressWheel(RuntimeEnvironment.getApplication(), null);
        wheel.layout(0, 0, 100, 100);
        final float[] drawn = new float[1];
        wheel.setCallback(new ProgressWheel.ProgressCallback() {
            @Override
            public void onStartedDrawingDeterminateProgress() {
            }

            @Override
            public void onProgressUpdate(float progress) {
                drawn[0] = progress;
            }
        });
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));

        // A second of frames, each after a new progress value: the wheel moves at one turn a second.
        for (int frame = 0; frame < 63; frame++) {
            wheel.setProgress(1f);
            wheel.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertEquals(1f, drawn[0], 0.05f);
    }
}
