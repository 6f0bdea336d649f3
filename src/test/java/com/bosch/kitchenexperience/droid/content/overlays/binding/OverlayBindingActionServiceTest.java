/*
 * Rewrites the sample's overlays.xml text so the button's click action becomes an enter-view
 * sequence of next state, a 500 ms sleep and next state again. SampleArticle is built from that
 * text. Showing "programmes" and then "next-programme" triggers the sequence. State changes are
 * observed by drawing the page into a bitmap and sampling one pixel's colour.
 */
package com.bosch.kitchenexperience.droid.content.overlays.binding;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.content.overlays.SampleArticle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayBindingActionServiceTest {

    private static int programmeColor(SampleArticle sample) {
        // Draws the whole page into a 768x512 ARGB bitmap, then drops alpha with the 0xFFFFFF
        // mask. An opaque 0xFFFFB300 pixel becomes 0xFFB300, comparable with the RGB constants
        // used.
        Bitmap bitmap = Bitmap.createBitmap(768, 512, Bitmap.Config.ARGB_8888);
        sample.page.draw(new Canvas(bitmap));
        return bitmap.getPixel(60, 168) & 0xFFFFFF;
    }

    @Test
    public void enterViewRunsTheButtonsActionSequence() throws Exception {
        // The sample's button, bound to entering the view instead of a click: a sequence of next
        // state, a pause and next state again.
        String overlays = new String(Files.readAllBytes(new File(SampleArticle.ROOT, "overlays.xml").toPath()), StandardCharsets.UTF_8)
                .replace("<onEvent type=\"click\"><nextState target=\"programmes\" isForwardDirection=\"true\" stopAtEnd=\"false\"/></onEvent>",
                        "<onEvent type=\"enterview\"><group type=\"sequence\">"
                        + "<nextState target=\"programmes\"/><sleep timeInMs=\"500\"/><nextState target=\"programmes\"/>"
                        + "</group></onEvent>");
        final SampleArticle sample = new SampleArticle(overlays);
        sample.show("programmes");
        // Waits until the sampled pixel shows the colour the page has before the sequence runs.
        assertTrue(AppDriver.runUntil(20000, () -> programmeColor(sample) == 0xFFB300));

        sample.show("next-programme");
        // The first next state changes the sampled colour, and after the sleep the second next
        // state brings back the first colour.
        assertTrue(AppDriver.runUntil(20000, () -> programmeColor(sample) == 0xFB8C00));
        assertTrue(AppDriver.runUntil(20000, () -> programmeColor(sample) == 0xFFB300));
    }
}
