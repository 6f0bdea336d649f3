package com.bosch.kitchenexperience.droid.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.InAppBrowserActivity;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.articlemodel.HyperlinkOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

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

    @Test
    public void tapOnExternalHyperlinkAsksForConfirmationFirst() throws Exception {
        final SampleArticle sample = new SampleArticle();
        HyperlinkOverlay link = (HyperlinkOverlay) sample.overlay("oven-link");
        link.openInApplication = false;
        link.requestNavigationConfirmation = true;
        sample.show("oven-link");
        sample.tap(48, 108);
        assertTrue(AppDriver.runUntil(3000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        assertNull(shadowOf(sample.activity).getNextStartedActivity());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.openExternalLinkDialogTitle), shadowOf(dialog).getTitle().toString());
    }
}
