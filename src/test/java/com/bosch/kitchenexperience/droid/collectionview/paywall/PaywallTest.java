package com.bosch.kitchenexperience.droid.collectionview.paywall;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.vending.billing.IInAppBillingService;
import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.browseview.view.CardView;
import com.bosch.kitchenexperience.droid.collectionview.DrawerTest;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The paywall over protected content, from the launcher against the stand-in server: the offers
 * the entitlement server names, priced by the store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PaywallTest {

    /**
     * The product id the fake store prices and the simulated purchase names; of the requested ids,
     * only this one gets a price.
     */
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
        // Registered before the launch, so the store is in place when the app binds to billing.
        PricingStore.bind();
        final Activity activity = openTheMasterclassOffers();
        final View screen = activity.getWindow().getDecorView();
        List<String> offers = AppDriver.visibleTexts(shownPaywall(screen));
        // The price text comes from PricingStore.getSkuDetails, so it shows only once the app has
        // asked the fake store for this product.
        assertTrue(offers.toString(), offers.containsAll(Arrays.asList("Masterclass", "4,99 €", activity.getString(R.string.menu_sign_in))));

        // The close button lies below the app bar, and a touch at its centre closes the offers (once
        // the screen has drawn the offers' transition: the paywall takes no touch while it runs).
        AppDriver.runDrawing(activity, 1000);
        View close = shownPaywall(screen).findViewById(R.id.paywall_close);
        Rect closeOnScreen = new Rect();
        Rect appBar = new Rect();
        // Both views must be at least partly on screen, because getGlobalVisibleRect returns false
        // for a view that is clipped away entirely.
        assertTrue(close.getGlobalVisibleRect(closeOnScreen) && activity.findViewById(R.id.app_bar_layout).getGlobalVisibleRect(appBar));
        // In screen coordinates, the close button's top at or below the app bar's bottom means the
        // bar cannot cover it.
        assertTrue(closeOnScreen + " under " + appBar, closeOnScreen.top >= appBar.bottom);
        AppDriver.tap(activity, close);
        AppDriver.run(1000);
        // Closing removes the offer list but leaves the paywall showing its purchase options
        // entry.
        assertFalse(AppDriver.visibleTexts(shownPaywall(screen)).contains("Masterclass"));
        assertTrue(AppDriver.visibleTexts(shownPaywall(screen)).contains(activity.getString(R.string.paywall_purchase_options)));
    }

    @Test
    public void theMembersCollectionOpenedFromTheDrawerWhileSignedOutShowsTheCollectionPaywall() throws Exception {
        final Activity activity = AppDriver.launch(AppDriver.launcherIntent()).get();
        final View screen = activity.getWindow().getDecorView();
        assertTrue(AppDriver.runUntil(60000, () -> AppDriver.visibleTexts(screen).contains("Steamed salmon with herbs")));

        // The drawer's third entry is the members' corner, shown to signed-in readers only.
        assertTrue(DrawerTest.entryRow((ViewGroup) screen.findViewById(R.id.drawer_list), 2).performClick());
        // The pages scroll to it in the frames the screen draws.
        AppDriver.runDrawing(activity, 3000);
        // Waits for the paywall, with the visible texts as the failure message.
        assertTrue(AppDriver.visibleTexts(screen).toString(), AppDriver.runUntil(60000, () -> shownPaywall(screen) != null));
        assertTrue(AppDriver.visibleTexts(shownPaywall(screen)).toString(), AppDriver.visibleTexts(shownPaywall(screen))
                .containsAll(Arrays.asList("Members' corner", activity.getString(R.string.paywall_purchase_options))));
    }

    @Test
    public void tappingAnOfferWithoutBillingShowsTheAlertAndGrantsNothing() throws Exception {
        PricingStore.bind();
        final Activity activity = openTheMasterclassOffers();

        // With a plain PricingStore, the buy request goes on to the billing interface the store
        // delegates to.
        assertTrue(AppDriver.tapText(shownPaywall(activity.getWindow().getDecorView()), "Masterclass"));
        assertTrue(AppDriver.runUntil(60000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertTrue(AppDriver.visibleTexts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())
                .contains(activity.getString(R.string.alert_billing_unavailable)));
        // After 2 s the offer is still listed: nothing was granted, so the paywall stays.
        AppDriver.run(2000);
        assertTrue(AppDriver.visibleTexts(shownPaywall(activity.getWindow().getDecorView())).contains("Masterclass"));
    }

    @Test
    public void aPurchaseTheStoreReceiptsOpensTheArticle() throws Exception {
        // PayingStore answers the buy request with a pending intent, which the activity then
        // launches for a result.
        PricingStore.bind(new PayingStore());
        final Activity activity = openTheMasterclassOffers();

        assertTrue(AppDriver.tapText(shownPaywall(activity.getWindow().getDecorView()), "Masterclass"));
        // Waits for the activity to start the intent sender, because its request code is needed to
        // deliver the result.
        assertTrue(AppDriver.runUntil(60000, () -> shadowOf(activity).getLastIntentSenderRequest() != null));
        String purchase = "{\"productId\":\"" + MASTERCLASS + "\",\"purchaseToken\":\"token-1\",\"orderId\":\"order-1\","
                + "\"packageName\":\"com.bosch.kitchenexperience.droid\",\"purchaseTime\":1,\"purchaseState\":0,\"developerPayload\":\"\"}";
        // The extras carry response code 0, the purchase JSON and a signature over exactly that
        // string.
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase)
                .putExtra("INAPP_DATA_SIGNATURE", sign(purchase));
        // Delivered under the request code the app used, so the app handles it as the answer to
        // its own request.
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, result);

        // The article counts as open once no paywall shows and its web view has loaded the index
        // page.
        assertTrue(AppDriver.runUntil(60000, () -> {
            WebView article = AppDriver.find(activity.getWindow().getDecorView(), WebView.class);
            return shownPaywall(activity.getWindow().getDecorView()) == null && article != null
                    && String.valueOf(shadowOf(article).getLastLoadedUrl()).endsWith("/index.html");
        }));
    }

    @Test
    public void signingInRefreshesTheHudsOffersAndEntitledState() throws Exception {
        PricingStore.bind();
        final AppCompatActivity activity = (AppCompatActivity) AppDriver.launch(AppDriver.launcherIntent()).get();
        final View screen = activity.getWindow().getDecorView();
        // The techniques card, found by its collection: the card may show no title, as it is bound
        // before its collection's refresh and not again.
        assertTrue(AppDriver.runUntil(60000, () -> {
            CardView card = cardOf(screen, "techniques");
            // performClick returns false while nothing handles the click, so the poll keeps
            // retrying until the card exists and takes the click.
            return card != null && card.performClick();
        }));
        // The techniques page sells the masterclass: the HUD offers it and shows no pin.
        assertTrue(AppDriver.runUntil(60000, () -> offersShown(activity) && !pinShown(activity)));

        // The drawer is closed, so its row is found by text without requiring it to be shown, and
        // is clicked directly.
        drawerRow(screen.findViewById(R.id.drawer_list), activity.getString(R.string.menu_sign_in)).performClick();
        AppDriver.signInThroughTheDialog(activity);

        // The refreshed entitlements make the member entitled: no offers, the pin instead.
        assertTrue(AppDriver.runUntil(60000, () -> !offersShown(activity) && pinShown(activity)));
    }

    /** The closed drawer's row with the text (laid out, not shown); a paywall holds a "Sign In" too. */
    private static View drawerRow(View view, String text) {
        // Returns the first match in child order, depth first, comparing the whole text exactly.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = drawerRow(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Matches a shown card whose bound content element has this name; a card with no card bound
     * yet is skipped rather than failing.
     */
    static CardView cardOf(View view, String name) {
        if (view instanceof CardView && view.isShown() && ((CardView) view).getCard() != null
                && name.equals(((CardView) view).getCard().getContentElement().getName())) {
            return (CardView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CardView found = cardOf(((ViewGroup) view).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean offersShown(AppCompatActivity activity) {
        // A toolbar menu with no offers item at all counts as offers not shown.
        MenuItem offers = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.offers_button);
        return offers != null && offers.isVisible();
    }

    private static boolean pinShown(AppCompatActivity activity) {
        // The pin counts as shown when the action bar displays its custom view.
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) != 0;
    }

    /** Opens the masterclass article from the launcher and its paywall's purchase options. */
    private static Activity openTheMasterclassOffers() throws Exception {
        final Activity activity = AppDriver.launch(AppDriver.launcherIntent()).get();
        final View screen = activity.getWindow().getDecorView();
        // tapText returns false until the title is on screen, so the poll retries the tap.
        assertTrue(AppDriver.runUntil(60000, () -> AppDriver.tapText(screen, "Masterclass: sous-vide")));
        // Both in one poll: the paywall must show before its purchase options entry can be tapped.
        assertTrue(AppDriver.runUntil(60000, () -> shownPaywall(screen) != null
                && AppDriver.tapText(shownPaywall(screen), activity.getString(R.string.paywall_purchase_options))));
        // The price appears only after the store's details arrive, which marks the offers as
        // loaded.
        assertTrue(AppDriver.runUntil(60000, () -> AppDriver.visibleTexts(shownPaywall(screen)).contains("4,99 €")));
        return activity;
    }

    /** The signature the stand-in checks: Base64(HMAC-SHA256(key, signedData)). */
    private static String sign(String signedData) throws Exception {
        // The path is relative to the working directory; trim drops a trailing newline that would
        // otherwise become part of the key and change every signature.
        String key = new String(Files.readAllBytes(Paths.get("stubs/server/data/entitlement/receipt-signing-key.txt")), StandardCharsets.UTF_8).trim();
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The HMAC covers the UTF-8 bytes of the exact purchase string and is encoded as standard
        // Base64 with padding.
        return Base64.getEncoder().encodeToString(mac.doFinal(signedData.getBytes(StandardCharsets.UTF_8)));
    }

    /** The paywall on the screen (not one on a neighbouring page beside it), or null. */
    static PaywallView shownPaywall(View view) {
        if (view instanceof PaywallView) {
            // A paywall that is not shown, or is fully clipped, yields null without its children
            // being searched. The parent loop then tries the next sibling, so a paywall on an
            // off-screen page beside the current one is passed over.
            return view.isShown() && view.getGlobalVisibleRect(new Rect()) ? (PaywallView) view : null;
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

    /** The test's store that sells: a buy intent is handed out and the purchase list is empty. */
    static class PayingStore extends PricingStore {

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            // Response code 0 marks success; the pending intent wraps an empty intent, since the
            // test only needs the activity to launch it.
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", 0);
            reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return reply;
        }
    }

    /**
     * The test's store: it prices the masterclass; buying is left to the billing stand-in, which
     * answers that billing is unavailable.
     */
    static class PricingStore extends IInAppBillingService.Stub {

        /**
         * Calls that this store does not answer itself go to this interface.
         */
        private final IInAppBillingService _unavailable = IInAppBillingService.Stub.asInterface((IBinder) null);

        static void bind() {
            bind(new PricingStore());
        }

        static void bind(IInAppBillingService.Stub store) {
            // The intent the app binds billing with. The shadow hands back the given store as the
            // bound service for it, so a later bind replaces an earlier one.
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
            // Only the masterclass among the requested ids gets a details entry. Other ids are
            // left out, so a request without it yields an empty list with response code 0.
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
