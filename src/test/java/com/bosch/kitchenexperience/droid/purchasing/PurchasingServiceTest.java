/*
 * Tests the purchase flow for one SKU with the StandInServer running. Without a billing binding,
 * the PurchaseOperation is expected to reach FAILED and the billing-unavailable alert to show. A
 * refresh then leaves the SKU unentitled. In the second test a billing service defined here is
 * bound for the store's bind intent. The test waits for the buy intent to be launched and returns
 * a purchase signed with the server's HMAC key through onActivityResult. It then expects the
 * operation to complete and the entitlement to hold. Both tests get their services from the
 * application graph and drive the operation from a SettingsActivity.
 */
package com.bosch.kitchenexperience.droid.purchasing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.entitlement.Entitlement;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.library.settings.SettingsActivity;
import com.bosch.kitchenexperience.droid.operation.OperationState;
import com.bosch.kitchenexperience.droid.operation.PurchaseOperation;
import com.bosch.kitchenexperience.droid.standin.StandInServer;
import com.bosch.kitchenexperience.droid.utils.DpsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Buying an offer: with no billing service the purchase ends in the billing-unavailable alert and
 * grants nothing; a billing binding of the test's own whose receipt the stand-in accepts entitles.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasingServiceTest {

    /**
     * The same SKU is bought, signed into the purchase record and checked for entitlement in both
     * tests.
     */
    private static final String MASTERCLASS = "sample.kitchen.masterclass";

    @Before
    public void startServer() throws Exception {
        StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /**
     * A null entitlement means none is known for the SKU; otherwise isEntitlement decides.
     */
    private static boolean isEntitled(EntitlementService service) {
        Entitlement entitlement = service.getExistingEntitlement(Collections.singletonList(MASTERCLASS));
        return entitlement != null && entitlement.isEntitlement();
    }

    @Test
    public void withoutBillingThePurchaseShowsTheAlertAndGrantsNothing() throws Exception {
        // SettingsActivity serves as the DpsActivity the purchase needs for dialogs and activity
        // results.
        DpsActivity activity = (DpsActivity) AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).get();
        final PurchaseOperation operation = MainApplication.getApplication().getApplicationGraph().get(PurchasingService.class).purchase(activity, MASTERCLASS);

        assertTrue(AppDriver.runUntil(60000, () -> operation.getState() == OperationState.FAILED));
        // The operation fails before the alert is shown, so the looper runs a further 200 ms for
        // the dialog to appear.
        AppDriver.run(200);
        assertTrue(AppDriver.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(activity.getString(R.string.alert_billing_unavailable)));
        EntitlementService entitlementService = MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class);
        // Entitlements for the SKU are refreshed first, so the negative check also covers what the
        // server now reports.
        entitlementService.refreshEntitlements(Collections.singletonList(MASTERCLASS));
        assertFalse(isEntitled(entitlementService));
    }

    @Test
    public void aPurchaseFromTheTestsBillingBindingEntitles() throws Exception {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Robolectric answers any bindService with this intent by connecting to
        // PayingBillingService, with no store installed.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), new PayingBillingService());
        Activity activity = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).get();
        final PurchaseOperation operation = MainApplication.getApplication().getApplicationGraph().get(PurchasingService.class)
                .purchase((DpsActivity) activity, MASTERCLASS);

        // The purchase flow launches the buy intent through startIntentSenderForResult; the shadow
        // records that request, and the test waits for it before answering.
        assertTrue(AppDriver.runUntil(60000, () -> shadowOf(activity).getLastIntentSenderRequest() != null));
        // The purchase JSON is signed verbatim below, so any change to this string changes the
        // signature with it.
        String purchase = "{\"productId\":\"" + MASTERCLASS + "\",\"purchaseToken\":\"token-1\",\"orderId\":\"order-1\","
                + "\"packageName\":\"com.bosch.kitchenexperience.droid\",\"purchaseTime\":1,\"purchaseState\":0,\"developerPayload\":\"\"}";
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase)
                .putExtra("INAPP_DATA_SIGNATURE", sign(purchase));
        // Reusing the request code the flow itself chose makes its result handler accept this
        // answer as the reply to its own buy request.
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, result);

        // Completion requires the server to accept the signed receipt, after which the SKU reads
        // as entitled.
        assertTrue(AppDriver.runUntil(60000, () -> operation.getState() == OperationState.COMPLETED));
        assertTrue(isEntitled(MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class)));
    }

    /** The signature the stand-in checks: Base64(HMAC-SHA256(key, signedData)). */
    private static String sign(String signedData) throws Exception {
        // The path is relative to the test's working directory. Trimming removes a trailing
        // newline that would otherwise become part of the key and change every signature.
        String key = new String(Files.readAllBytes(Paths.get("stubs/server/data/entitlement/receipt-signing-key.txt")), StandardCharsets.UTF_8).trim();
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(signedData.getBytes(StandardCharsets.UTF_8)));
    }

    /** The test's billing binding: every call answers OK and a buy intent is handed out. */
    private static class PayingBillingService extends IInAppBillingService.Stub {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // A response code of 0 reports billing as supported for any version and type.
            return 0;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            // An empty details list lets a SKU lookup succeed without listing any products.
            Bundle reply = new Bundle();
            reply.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return reply;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", 0);
            // The PendingIntent only has to exist for the flow to launch it; the result is
            // delivered by the test itself.
            reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return reply;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // Three empty, parallel lists report that nothing is owned yet, so the purchase is the
            // only source of the entitlement.
            Bundle reply = new Bundle();
            reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return reply;
        }
    }
}
