/*
 * Launches SettingsActivity, reads the visible texts and then clicks preferences by title. After
 * each click it checks the effect: the analytics privacy status, the PushService opt-in, the
 * started intents and the activity that acknowledgements opens. A StandInServer on DEFAULT_PORT
 * runs for each test, so the privacy page the VIEW intent names can be fetched.
 */
package com.bosch.kitchenexperience.droid.library.settings;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.widget.ListView;

import com.adobe.mobile.MobilePrivacyStatus;
import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.push.PushService;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen: the usage-tracking and push check boxes change the analytics privacy
 * status and the push opt-in, Privacy policy (a page the stand-in serves) and Acknowledgements
 * open their screens, version and build show.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class SettingsActivityTest
{
    @Before
    public void startServer() throws Exception
    {
        // The server starts before every test and stops in @After, which runs even when an
        // assertion fails, so the port is free for the next test.
        StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    @After
    public void stopServer()
    {
        StandInServer.stop();
    }

    @Test
    public void preferencesChangeTrackingAndPushAndOpenTheirScreens() throws Exception
    {
        Activity settings = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).get();
        AppDriver.run(100);
        List<String> texts = AppDriver.visibleTexts(settings.getWindow().getDecorView());
        // Both the plain version text and the version text with a build suffix must show; the list
        // itself is the failure message.
        assertTrue(texts.toString(), texts.contains("2016.1.0") && texts.contains("2016.1.0 (0000000)"));

        ListView list = (ListView) settings.findViewById(android.R.id.list);
        click(list, "Share usage data");
        // The privacy status change is awaited with runUntil, which returns whether the condition
        // held within the limit, rather than checked at once after the click.
        assertTrue(AppDriver.runUntil(20000, () -> com.adobe.mobile.Config.getPrivacyStatus() == MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN));

        PushService push = MainApplication.getApplication().getApplicationGraph().get(PushService.class);
        // The opt-in is read first, so the test holds whichever way it starts: the click must flip
        // it.
        boolean pushWasOn = push.isUserOptedIn();
        click(list, "Notifications");
        assertEquals(!pushWasOn, push.isUserOptedIn());

        click(list, "Privacy policy");
        // getNextStartedActivity takes the intent the click recorded; no browser is started.
        Intent browser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:18080/privacy.html", browser.getDataString());
        assertTrue(AppDriver.fetch(browser.getDataString()).contains("<h1>Privacy policy</h1>"));

        click(list, "Acknowledgements");
        Intent acknowledgement = shadowOf(settings).getNextStartedActivity();
        // The recorded intent is launched through AppDriver so that its screen's texts can be
        // read.
        Activity shown = AppDriver.launch(acknowledgement).get();
        assertTrue(AppDriver.visibleTexts(shown.getWindow().getDecorView()).toString().contains("Apache Cordova"));
    }

    /**
     * Finds the preference whose title matches exactly, clicks its row as a user would and lets
     * the app run briefly before returning.
     */
    private static void click(ListView list, String title)
    {
        for (int position = 0; position < list.getCount(); position++)
        {
            Object item = list.getItemAtPosition(position);
            if (item instanceof Preference && title.equals(String.valueOf(((Preference) item).getTitle())))
            {
                // getChildAt counts from the first visible row, so the adapter position is shifted
                // by getFirstVisiblePosition to reach the row's view.
                list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
                AppDriver.run(50);
                return;
            }
        }
        throw new AssertionError("no preference " + title);
    }
}
