package com.bosch.kitchenexperience.droid.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.InAppBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ButtonOverlaysTest {

    @Test
    public void tapOnInAppHyperlinkOpensTheInAppBrowser() throws Exception {
        final SampleArticle sample = new SampleArticle();
        sample.show("oven-link");
        sample.tap(48, 108);
        final Intent[] started = new Intent[1];
        assertTrue(AppDriver.runUntil(3000, () -> (started[0] = shadowOf(sample.activity).getNextStartedActivity()) != null));
        assertEquals(InAppBrowserActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("https://kitchen.example/ovens", started[0].getStringExtra("url"));
    }
}
