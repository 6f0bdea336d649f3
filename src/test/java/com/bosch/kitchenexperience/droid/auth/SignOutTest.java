/*
 * Signs in through the drawer, pins the techniques collection, and opens the Masterclass article,
 * which loads its index.html in a web view. Signing out must drop the pin and start the app again;
 * in the restarted activity the same article must show the paywall's purchase options and no web
 * view. Drawer lookups reuse DrawerSignInTest.findText and the rest goes through AppDriver
 * helpers.
 */
package com.bosch.kitchenexperience.droid.auth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.collectionview.pinning.PinManager;
import com.bosch.kitchenexperience.droid.model.FilteredCollection;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.collectionview.paywall.PaywallView;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Signing out closes protected content behind the paywall again and removes the pins of content
 * no longer entitled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SignOutTest {

    /**
     * Each test gets its own server, so sign-in state and pins don't carry over.
     */
    @Before
    public void startServer() throws Exception {
        StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void signingOutClosesTheProtectedArticleBehindThePaywall() throws Exception {
        final Activity activity = AppDriver.launch(AppDriver.launcherIntent()).get();
        final View screen = activity.getWindow().getDecorView();
        assertTrue(AppDriver.runUntil(60000, () -> DrawerSignInTest.findText(screen.findViewById(R.id.drawer_list), activity.getString(R.string.menu_sign_in)) != null));
        DrawerSignInTest.findText(screen.findViewById(R.id.drawer_list), activity.getString(R.string.menu_sign_in)).performClick();
        // Fills the dialog that the drawer click opened and submits it.
        AppDriver.signInThroughTheDialog(activity);
        assertTrue(AppDriver.runUntil(60000, () -> DrawerSignInTest.findText(screen.findViewById(R.id.drawer_list), activity.getString(R.string.menu_sign_out)) != null));

        // The member pins the techniques collection, which sells the masterclass (as the HUD's pin does).
        FilteredCollection top = (FilteredCollection) MainApplication.getPublication().getCurrent().getTopLevelContent().getContentElement();
        CollectionElement techniques = null;
        for (CollectionElement element : top.getChunks().getLeadingChunk().getElements()) {
            if ("techniques".equals(element.getContentElement().getName())) {
                techniques = element;
            }
        }
        final FilteredCollection pinned = (FilteredCollection) techniques.getContentElement();
        MainApplication.getApplication().getApplicationGraph().get(PinManager.class).pinCollection(techniques, pinned, false);
        // Pinning completes in the background, so the test waits for the PINNED state.
        assertTrue(AppDriver.runUntil(60000, () -> pinned.isPinStateSet(FilteredCollection.PinState.PINNED)));

        // tapText is retried until the card exists and has been tapped.
        assertTrue(AppDriver.runUntil(60000, () -> AppDriver.tapText(screen, "Masterclass: sous-vide")));
        // The article counts as open once a web view has loaded a URL ending in /index.html.
        assertTrue(AppDriver.runUntil(60000, () -> AppDriver.find(screen, WebView.class) != null
                && String.valueOf(shadowOf(AppDriver.find(screen, WebView.class)).getLastLoadedUrl()).endsWith("/index.html")));

        // Signing out starts the app again at the top-level content, where the article is locked again.
        DrawerSignInTest.findText(screen.findViewById(R.id.drawer_list), activity.getString(R.string.menu_sign_out)).performClick();
        // peekNextStartedActivity leaves the intent in the queue, so launchStartedBy can still
        // take it below.
        assertTrue(AppDriver.runUntil(60000, () -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null));
        // The pin of the collection no longer entitled is removed.
        assertTrue(AppDriver.runUntil(60000, () -> pinned.isPinStateSet(FilteredCollection.PinState.NONE)));
        // Launches the activity that signing out started, standing in for the restart the app
        // asked for.
        final Activity restarted = AppDriver.launchStartedBy(activity).get();
        final View home = restarted.getWindow().getDecorView();
        assertTrue(AppDriver.runUntil(60000, () -> AppDriver.tapText(home, "Masterclass: sous-vide")));
        assertTrue(AppDriver.runUntil(60000, () -> AppDriver.find(home, PaywallView.class) != null
                && AppDriver.visibleTexts(AppDriver.find(home, PaywallView.class)).contains(restarted.getString(R.string.paywall_purchase_options))));
        // A locked article must load no web view at all.
        assertTrue(AppDriver.find(home, WebView.class) == null);
    }
}
