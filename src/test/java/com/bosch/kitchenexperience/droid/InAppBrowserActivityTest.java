/*
 * Launches AcknowledgementActivity only so that some activity is in front when the URI is handled.
 * Its shadow then reports which activity was started next. That intent is launched again through
 * AppDriver to get the browser, and the web view is read back from the browser's container.
 */
package com.bosch.kitchenexperience.droid;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bosch.kitchenexperience.droid.library.settings.AcknowledgementActivity;
import com.bosch.kitchenexperience.droid.utils.UriUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A link opened in the app starts InAppBrowserActivity, whose fragment loads the URL in its web
 * view; Back closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppBrowserActivityTest
{
    @Test
    public void aLinkOpenedInTheAppLoadsInTheBrowserAndBackClosesIt() throws Exception
    {
        // Whatever handleUri starts is looked for through this activity's shadow with
        // getNextStartedActivity, so the link must be handled while this activity is current.
        Activity current = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), AcknowledgementActivity.class)).get();
        // The same URL string is compared with the web view's last loaded URL below, so a change
        // here must be made there as well.
        UriUtils.handleUri(null, null, Uri.parse("http://127.0.0.1:18080/recipes/index.html"), true);

        Intent started = shadowOf(current).getNextStartedActivity();
        assertEquals(InAppBrowserActivity.class.getName(), started.getComponent().getClassName());
        Activity browser = AppDriver.launch(started).get();
        // The web view is taken as child 0 of in_app_webview_container; if another view is added
        // to the container ahead of it, the cast fails.
        WebView webView = (WebView) ((ViewGroup) browser.findViewById(R.id.in_app_webview_container)).getChildAt(0);
        assertEquals("http://127.0.0.1:18080/recipes/index.html", shadowOf(webView).getLastLoadedUrl());

        browser.onBackPressed();
        // isFinishing is checked straight after onBackPressed without running the looper, so the
        // finish must be requested while Back is being handled.
        assertTrue(browser.isFinishing());
    }
}
