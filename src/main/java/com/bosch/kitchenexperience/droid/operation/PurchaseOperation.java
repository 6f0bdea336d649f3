/*
 * Runs one store purchase of a product ID from an activity and turns the store's answer into
 * entitlements. doWork maps each failing response to a ViewerExceptionCode and throws. For
 * already-owned items it searches all receipts for a matching one, then registers the receipt and
 * refreshes entitlements for that product. Failures that need the user's notice also post an alert
 * dialog on the activity's UI thread before the exception propagates.
 */
package com.bosch.kitchenexperience.droid.operation;

import android.app.AlertDialog;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.ViewerExceptionCode;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementException;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.purchasing.PurchasingService;
import com.bosch.kitchenexperience.droid.purchasing.Receipt;
import com.bosch.kitchenexperience.droid.utils.DpsActivity;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

public class PurchaseOperation extends Operation<Void> {

    /**
     * Both are field-injected, so they stay null until injection runs; doWork rejects a missing
     * purchasing service first.
     */
    @Inject PurchasingService _purchasingService;
    @Inject  EntitlementService _entitlementService;

    private final String _productId;
    private final DpsActivity _activity;

    protected PurchaseOperation(String productId, DpsActivity activity) {
        super(true);
        _productId = productId;
        _activity = activity;
    }

    @Override
    protected void doWork() throws Throwable {

        if (_purchasingService == null) {
            throw new IllegalStateException("Attempting to purchase without a purchasing service");
        }

        PurchasingService.PurchaseResponse purchaseResponse = _purchasingService.doPurchase(_activity, _productId);

        if (purchaseResponse == null) {
            throw new EntitlementException(ViewerExceptionCode.STORE_ERROR, "Null purchase response");
        }

        // Only OK and ITEM_ALREADY_OWNED go on. Every other response ends in an
        // EntitlementException named after it, and only BILLING_UNAVAILABLE also shows an alert.
        if (purchaseResponse.response != PurchasingService.Response.ITEM_ALREADY_OWNED &&
                purchaseResponse.response != PurchasingService.Response.OK) {

            ViewerExceptionCode errorCode;

            if (purchaseResponse.response == PurchasingService.Response.ITEM_UNAVAILABLE) {
                errorCode = ViewerExceptionCode.PRODUCT_NOT_AVAILABLE;

            } else if (purchaseResponse.response == PurchasingService.Response.USER_CANCELLED) {
                errorCode = ViewerExceptionCode.PAYMENT_CANCELLED;

            } else if (purchaseResponse.response == PurchasingService.Response.SERVICE_UNAVAILABLE) {
                errorCode = ViewerExceptionCode.NETWORK_UNAVAILABLE;

            } else if (purchaseResponse.response == PurchasingService.Response.BILLING_UNAVAILABLE) {
                errorCode = ViewerExceptionCode.STORE_ERROR;
                alert(MainApplication.getResourceString(R.string.alert_billing_unavailable));

            } else {
                errorCode = ViewerExceptionCode.STORE_ERROR;
            }

            throw new EntitlementException(errorCode, purchaseResponse.response.toString());
        }

        // The first receipt whose product ID matches replaces the response's receipt. With no
        // match or a null list the existing receipt is kept, and if that is null the purchase
        // fails with STORE_ERROR and an alert.
        if (purchaseResponse.response == PurchasingService.Response.ITEM_ALREADY_OWNED) {

            DpsLog.w(DpsLogCategory.PURCHASING, "Item already owned but no store receipt yet. Calling getReceipts()...");
            List<Receipt> allReceipts = _purchasingService.getReceipts();

            if (allReceipts != null) {

                for (Receipt receipt : allReceipts) {
                    if (_productId.equals(receipt.productId)) {
                        purchaseResponse.receipt = receipt;
                        DpsLog.d(DpsLogCategory.PURCHASING, "Found receipt for %s after ITEM_ALREADY_OWNED response", _productId);
                        break;
                    }
                }
            }

            if (purchaseResponse.receipt == null) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found for %s", _productId);
                alert(MainApplication.getResourceString(R.string.alert_no_receipt));
                throw new EntitlementException(ViewerExceptionCode.STORE_ERROR, purchaseResponse.response.toString());
            }
        }

        try {
            _entitlementService.addReceipt(purchaseResponse.receipt);

        } catch (EntitlementException e) {

            // PROJECT_CONFIGURATION and INVALID_PURCHASE show the exception's own user-facing
            // message, and other codes show the generic invalid-purchase text. The exception is
            // rethrown in every case.
            switch (e.getErrorCode()) {

                case PROJECT_CONFIGURATION:
                case INVALID_PURCHASE:
                    alert(e.getUserFacingErrorMessage());
                    break;

                default:
                    alert(MainApplication.getResourceString(R.string.alert_invalid_purchase));
                    break;
            }

            throw e;

        } catch (IOException e) {
            alert(MainApplication.getResourceString(R.string.alert_invalid_purchase));
            throw e;
        }

        // Reached only after addReceipt succeeds, and the refresh covers this one product ID
        // alone.
        _entitlementService.clearNonEntitlements();
        _entitlementService.refreshEntitlements(Arrays.asList(_productId));
    }

    @Override
    protected String getThreadDescription() {
        return "product#" + _productId;
    }

    /**
     * A null message shows nothing. The dialog is posted to the activity's UI thread because
     * doWork may run on any thread.
     */
    private void alert(final String message) {

        if (message != null) {

            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(_activity)
                            .setMessage(message)
                            .setPositiveButton(R.string.alert_ok, null)
                            .show();
                }
            });
        }
    }

}
