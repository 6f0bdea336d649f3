/*
 * Checks social sharing from an opened article. Two apps are registered as text/plain share
 * targets before launch, and the test taps the sample article's card on the browse page. It then
 * clicks the share menu item until a chooser is started, and checks the chooser's title, its
 * generic text and the customised intent for the first target. It sends the chosen component back
 * through the chooser's result sender and waits for the analytics hit. Recorded hits are cleared
 * first, so only this test's hits are searched.
 */
package com.bosch.kitchenexperience.droid.socialshare;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.view.View;

import com.adobe.mobile.Analytics;
import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The HUD's share button on the opened article starts a chooser whose targets carry the article's
 * share URL and texts; the target the user picks comes back by broadcast and is tracked.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialShareServiceTest
{
    @After
    public void stopServer()
    {
        // The server is started inside the test, and stopping it here frees the port even if an
        // assertion failed.
        StandInServer.stop();
    }

    @Test
    public void shareButtonBuildsTheChooserAndTheChosenTargetIsTracked() throws Exception
    {
        StandInServer.start(StandInServer.DEFAULT_PORT);
        // Clearing first means find() cannot match a SocialShare hit left by another test.
        Analytics.clearRecordedHits();
        Application app = RuntimeEnvironment.getApplication();
        installShareTarget(app, "com.twitter.android", "com.twitter.composer.ComposerActivity");
        // Both apps accept ACTION_SEND with text/plain, so the chooser has real targets; the first
        // package also gets its own customised intent.
        installShareTarget(app, "com.example.notes", "com.example.notes.ShareActivity");
        Activity activity = AppDriver.launch(AppDriver.launcherIntent()).get();
        // The card is tapped while the browse page shows it; the share button acts once the
        // tapped article is the page in focus.
        final Intent[] started = new Intent[1];
        // One-element arrays carry results out of the lambda, which can only capture effectively
        // final locals.
        final boolean[] tapped = new boolean[1];
        // Early passes try the tap once the browse view exists and return false either way. Later
        // passes click share until an activity is started, which happens once the tapped article
        // is in focus, all within 60 s.
        assertTrue(AppDriver.runUntil(60000, () -> {
            View browseView = activity.findViewById(R.id.browse_view);
            if (!tapped[0]) {
                tapped[0] = browseView != null && AppDriver.tapText(browseView, "Steamed salmon with herbs");
                return false;
            }
            shadowOf(activity).clickMenuItem(R.id.social_share_button);
            return (started[0] = shadowOf(activity).getNextStartedActivity()) != null;
        }));
        Intent chooser = started[0];
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent generic = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the article title, one space, then its share URL.
        assertEquals("Steamed salmon with herbs https://kitchen.example/share/html-recipe", generic.getStringExtra(Intent.EXTRA_TEXT));
        // Initial intents are the customised per-target intents; index 0 is expected to be the
        // first installed target.
        Parcelable[] customized = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals("com.twitter.android", ((Intent) customized[0]).getPackage());
        assertEquals("Steamed salmon with herbs https://kitchen.example/share/html-recipe", ((Intent) customized[0]).getStringExtra(Intent.EXTRA_TEXT));

        // Where this platform version keeps the sender handed to createChooser.
        IntentSender chosen = chooser.getParcelableExtra("android.intent.extra.CHOOSER_RESULT_INTENT_SENDER");
        // Sending the chosen component through the chooser's sender plays the user's pick, which
        // reaches the app as a broadcast.
        chosen.sendIntent(app, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("com.twitter.android", "com.twitter.composer.ComposerActivity")), null, null);
        // Tracking happens after the broadcast is handled, so the test polls for up to 20 s.
        assertTrue(AppDriver.runUntil(20000, () -> find("SocialShare") != null));
        // The channel is recorded as a display name mapped from the chosen package, not the
        // package name.
        assertEquals("Twitter", find("SocialShare").data.get("dps.share.channel"));
        assertEquals("Steamed salmon with herbs", find("SocialShare").data.get("dps.article.title"));
    }

    private static void installShareTarget(Application app, String packageName, String activityName) throws Exception
    {
        ComponentName component = new ComponentName(packageName, activityName);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * Matches a hit by its own name or by its "dps.event" value and returns the first match in
     * recording order, or null.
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
