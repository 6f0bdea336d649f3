package com.bosch.kitchenexperience.droid.analytics;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;
import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.library.settings.AcknowledgementActivity;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Opting in through the usage-tracking prompt lets the app's events reach analytics with their
 * dps.* keys; opted out, nothing is tracked. An install referrer broadcast reaches analytics.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest
{
    @After
    public void stopServer()
    {
        StandInServer.stop();
    }

    @Test
    public void optedInEventsAreTrackedAndOptedOutNone() throws Exception
    {
        StandInServer.start(StandInServer.DEFAULT_PORT);
        ActivityController<Activity> controller = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), AcknowledgementActivity.class));
        AnalyticsTracker tracker = MainApplication.getApplication().getApplicationGraph().get(AnalyticsTracker.class);

        tracker.showEnableUsageTrackerPrompt(controller.get());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppDriver.runUntil(2000, () -> Config.getPrivacyStatus() == MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN));
        assertFalse(tracker.isOptInDialogRequired());

        Analytics.clearRecordedHits();
        controller.pause().stop().start().resume();
        assertTrue(AppDriver.runUntil(2000, () -> find("AppStartup") != null));
        Analytics.Hit startup = find("AppStartup");
        assertEquals("Online", startup.data.get("dps.app.network"));
        assertEquals(tracker.getDeviceId(), startup.data.get("dps.app.visitorId"));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("referrer", "utm_source=kitchen-newsletter"));
        assertTrue(AppDriver.runUntil(2000, () -> find("utm_source=kitchen-newsletter") != null));

        tracker.setPrivacyStatus(false);
        assertTrue(AppDriver.runUntil(2000, () -> Config.getPrivacyStatus() == MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT));
        Analytics.clearRecordedHits();
        controller.pause().stop().start().resume();
        AppDriver.run(300);
        assertEquals(0, Analytics.getRecordedHits().size());
    }

    private static Analytics.Hit find(String name)
    {
        for (Analytics.Hit hit : Analytics.getRecordedHits())
        {
            if (name.equals(hit.name))
            {
                return hit;
            }
        }
        return null;
    }
}
