/*
 * Runs the real launcher flow against StandInServer and inspects the hits that the analytics
 * library records, which find looks up by name or by dps.event value. The test is a single
 * sequence. First it clears the hits, launches the app, taps an article and checks startup,
 * collection and article data, then sends a referrer broadcast. After that it declines and then
 * allows tracking through the prompt's dialog buttons, cycling the activity through pause, stop,
 * start and resume after each choice so that lifecycle tracking gets a chance to fire.
 */
package com.bosch.kitchenexperience.droid.analytics;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;
import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * App start, the browse page's collection view and the tapped article's view reach analytics with their
 * dps.* keys; declining in the usage-tracking prompt stops all tracking (lifecycle included),
 * allowing resumes it. An
 * install referrer broadcast reaches analytics.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest
{
    /**
     * Runs even when an assertion fails partway through, so the server on DEFAULT_PORT never stays
     * up into later tests.
     */
    @After
    public void stopServer()
    {
        StandInServer.stop();
    }

    @Test
    public void eventsAreTrackedOnlyWhileOptedIn() throws Exception
    {
        StandInServer.start(StandInServer.DEFAULT_PORT);
        // Hits left over from earlier runs could match find and give false passes, so the list is
        // emptied before the app starts.
        Analytics.clearRecordedHits();
        ActivityController<Activity> controller = AppDriver.launch(AppDriver.launcherIntent());
        View screen = controller.get().getWindow().getDecorView();
        // The condition waits for the CollectionView hit and for browse_view to exist, and it also
        // performs the tap. It is evaluated again until tapText reports that the title was tapped
        // or 60000 ms have passed.
        assertTrue(AppDriver.runUntil(60000, () -> find("CollectionView") != null && screen.findViewById(R.id.browse_view) != null && AppDriver.tapText(screen.findViewById(R.id.browse_view), "Steamed salmon with herbs")));
        assertTrue(AppDriver.runUntil(60000, () -> find("ArticleView") != null));
        // The visitor id sent with the AppStartup hit must equal the device id of the tracker held
        // in the application graph.
        assertEquals(MainApplication.getApplication().getApplicationGraph().get(AnalyticsTracker.class).getDeviceId(),
                find("AppStartup").data.get("dps.app.visitorId"));
        assertEquals("home", find("CollectionView").data.get("dps.col.name"));
        assertEquals("Steamed salmon with herbs", find("ArticleView").data.get("dps.article.title"));

        // setPackage limits the broadcast to the app's own package. The hit is then matched when
        // the raw referrer string appears as its name or as its dps.event value.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("referrer", "utm_source=kitchen-newsletter"));
        assertTrue(AppDriver.runUntil(20000, () -> find("utm_source=kitchen-newsletter") != null));

        AnalyticsTracker tracker = MainApplication.getApplication().getApplicationGraph().get(AnalyticsTracker.class);
        tracker.showEnableUsageTrackerPrompt(controller.get());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The privacy status is polled rather than read once, so a change that lands later on the
        // looper still counts.
        assertTrue(AppDriver.runUntil(20000, () -> Config.getPrivacyStatus() == MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT));
        // Hits are cleared after opting out, so any hit counted below can only come from the
        // lifecycle cycle. Running the looper for 300 ms lets tracking fire before the count is
        // checked for zero.
        Analytics.clearRecordedHits();
        controller.pause().stop().start().resume();
        AppDriver.run(300);
        assertEquals(0, Analytics.getRecordedHits().size());

        tracker.showEnableUsageTrackerPrompt(controller.get());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppDriver.runUntil(20000, () -> Config.getPrivacyStatus() == MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN));
        controller.pause().stop().start().resume();
        // After opting in, the same lifecycle cycle must produce a hit named start, or one tagged
        // start in dps.event.
        assertTrue(AppDriver.runUntil(20000, () -> find("start") != null));
    }

    /**
     * Returns the first recorded hit whose name, or failing that whose dps.event entry, equals the
     * given name, and null when none does. hit.data is read whenever the name differs, so every
     * such hit needs a non-null data map.
     */
    private static Analytics.Hit find(String name)
    {
        for (Analytics.Hit hit : Analytics.getRecordedHits())
        {
            if (name.equals(hit.name) || name.equals(hit.data.get("dps.event")))
            {
                return hit;
            }
        }
        return null;
    }
}
