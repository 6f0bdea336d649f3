package com.bosch.kitchenexperience.droid.collectionview.paywall;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.IInAppBillingService;
import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The paywall over protected content, from the launcher against the stand-in server: the offers
 * the entitlement server names, priced by the store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PaywallTest {

    static final String MASTERCLASS = "sample.kitchen.masterclass";

    @Before
    public void startServer() throws Exception {
        StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void theProtectedArticleShowsTheOffersTheSignInLinkAndTheCloseButton() throws Exception {
        PricingStore.bind();
        final Activity activity = AppDriver.launch(AppDriver.launcherIntent()).get();
        final View screen = activity.getWindow().getDecorView();
        assertTrue(AppDriver.runUntil(60000, () -> AppDriver.tapText(screen, "Masterclass: sous-vide")));
        assertTrue(AppDriver.runUntil(20000, () -> shownPaywall(screen) != null
                && AppDriver.visibleTexts(shownPaywall(screen)).contains(activity.getString(R.string.paywall_purchase_options))));

        AppDriver.tapText(shownPaywall(screen), activity.getString(R.string.paywall_purchase_options));
        assertTrue(AppDriver.visibleTexts(screen).toString(), AppDriver.runUntil(10000, () -> AppDriver.visibleTexts(shownPaywall(screen)).contains("4,99 €")));
        List<String> offers = AppDriver.visibleTexts(shownPaywall(screen));
        assertTrue(offers.toString(), offers.contains("Masterclass") && offers.contains(activity.getString(R.string.menu_sign_in)));

        shownPaywall(screen).findViewById(R.id.paywall_close).performClick();
        AppDriver.run(1000);
        assertFalse(AppDriver.visibleTexts(shownPaywall(screen)).contains("Masterclass"));
        assertTrue(AppDriver.visibleTexts(shownPaywall(screen)).contains(activity.getString(R.string.paywall_purchase_options)));
    }

    @Test
    public void aCollectionHiddenByVisibilityShowsTheCollectionPaywall() throws Exception {
        Intent link = new Intent("dps.action.NAVTO", Uri.parse("navto://collection/members?openTo=browsePage"));
        ActivityController<Activity> controller = AppDriver.launch(link);
        final Activity activity = controller.get();
        final View screen = activity.getWindow().getDecorView();
        assertTrue(AppDriver.runUntil(60000, () -> AppDriver.visibleTexts(screen).contains("Steamed salmon with herbs")));

        // Back in the app, the collection's visibility arrives as a new version; taking it closes the collection.
        controller.pause().stop().restart().start().resume();
        assertTrue(AppDriver.visibleTexts(screen).toString(), AppDriver.runUntil(30000, () -> AppDriver.tapText(screen, activity.getString(R.string.update_available))));
        assertTrue(AppDriver.runUntil(20000, () -> shownPaywall(screen) != null));
        PaywallView paywall = shownPaywall(screen);
        assertTrue(paywall.getGlobalVisibleRect(new Rect()));
        assertTrue(AppDriver.visibleTexts(paywall).toString(), AppDriver.visibleTexts(paywall)
                .containsAll(Arrays.asList("Members' corner", activity.getString(R.string.paywall_purchase_options))));
    }

    static PaywallView shownPaywall(View view) {
        if (view instanceof PaywallView) {
            return view.isShown() ? (PaywallView) view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                PaywallView found = shownPaywall(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The test's store: it prices the masterclass; buying is left to the billing stand-in, which
     * answers that billing is unavailable.
     */
    static class PricingStore extends IInAppBillingService.Stub {

        private final IInAppBillingService _unavailable = IInAppBillingService.Stub.asInterface((IBinder) null);

        static void bind() {
            bind(new PricingStore());
        }

        static void bind(IInAppBillingService.Stub store) {
            Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName("com.android.vending", "BillingService"), store);
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) throws android.os.RemoteException {
            return _unavailable.isBillingSupported(apiVersion, packageName, type);
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (MASTERCLASS.equals(productId)) {
                    details.add("{\"productId\":\"" + MASTERCLASS + "\",\"type\":\"inapp\",\"price\":\"4,99 €\",\"title\":\"Masterclass\"}");
                }
            }
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", 0);
            reply.putStringArrayList("DETAILS_LIST", details);
            return reply;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws android.os.RemoteException {
            return _unavailable.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws android.os.RemoteException {
            return _unavailable.getPurchases(apiVersion, packageName, type, continuationToken);
        }
    }
}
