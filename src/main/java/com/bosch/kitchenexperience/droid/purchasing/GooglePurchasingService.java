/*
 * Implements product lookup, purchase and purchase-history queries against the Google Play in-app
 * billing service through the IInAppBillingService binder. Every billing call first takes
 * _bindLock and runs bindIfNotBound, which binds on demand and blocks until the ServiceConnection
 * callback stores the binder and wakes it, or until the timeout passes. doPurchase starts the Play
 * buy intent from the caller's activity and then blocks on _purchaseLock until
 * handleActivityResult delivers the matching request code or cancelPurchases wakes it. The result
 * fields shared by those three methods are reset by cancelPurchases. Every response code, whether
 * in a Bundle or an Intent, is decoded by getResponseCodeFromIntentOrBundle, and failures are
 * reported to callers by returning null.
 */
package com.bosch.kitchenexperience.droid.purchasing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.utils.DpsActivity;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Purchasing service backed by Google Play in-app billing (API version 3).
 */
public class GooglePurchasingService extends PurchasingService {

    /**
     * Number of milliseconds bindIfNotBound waits for the connection callback before giving up
     * with a RemoteException; it is static and not final, so one assignment changes it for every
     * instance.
     */
    static int BIND_WAIT_TIMEOUT = 5000;

    /**
     * Source of purchase request codes; nextInt(Integer.MAX_VALUE) yields 0 to Integer.MAX_VALUE -
     * 1, so a code never equals the -1 that marks no pending purchase.
     */
    private static final Random _random = new Random();

    Context _appContext = MainApplication.getAppContext();

    /**
     * Guards _billingService; bindIfNotBound waits on it and onServiceConnected notifies it.
     */
    private final Object _bindLock = new Object();
    /**
     * Monitor that doPurchase waits on while the buy activity is showing; handleActivityResult and
     * cancelPurchases notify it.
     */
    private final Object _purchaseLock = new Object();

    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected, which makes
     * the next billing call bind anew.
     */
    private IInAppBillingService _billingService = null;

    /**
     * Request code of the buy flow now in progress, or -1 when there is none; handleActivityResult
     * accepts only results that carry this code.
     */
    private int _pendingRequestCode = -1;
    /**
     * Result code and data handed from handleActivityResult to the waiting doPurchase; -1 is
     * Activity.RESULT_OK, which is also the value cancelPurchases resets it to.
     */
    private int _activityResultCode = -1;
    private Intent _activityData = null;

    private final ServiceConnection _serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            DpsLog.d(DpsLogCategory.PURCHASING, "Google purchasing service connected.");

            // Acquiring _bindLock succeeds once the thread in bindIfNotBound has released it by
            // entering wait().
            synchronized (_bindLock) {
                _billingService = getInAppBillingService(service);

                try {
                    // Checks API version 3 support first for one-time products and then for
                    // subscriptions; the outcome is only logged, and the binder is kept either
                    // way.
                    Response v3Response = Response.fromInt(_billingService.isBillingSupported(3, _appContext.getPackageName(), Product.Type.SINGLE.toString()));
                    if (v3Response != Response.OK) {
                        DpsLog.e(DpsLogCategory.PURCHASING, "v3 in-app billing not supported. Response: %s", v3Response);
                    } else {
                        DpsLog.d(DpsLogCategory.PURCHASING, "v3 in-app billing supported.");
                    }

                    v3Response = Response.fromInt(_billingService.isBillingSupported(3, _appContext.getPackageName(), Product.Type.SUBSCRIPTION.toString()));
                    if (v3Response != Response.OK) {
                        DpsLog.e(DpsLogCategory.PURCHASING, "v3 subscriptions not supported. Response: %s", v3Response);
                    } else {
                        DpsLog.d(DpsLogCategory.PURCHASING, "v3 subscriptions supported.");
                    }
                } catch (RemoteException e) {
                    DpsLog.e(DpsLogCategory.PURCHASING, e, "Error while checking for billing support.");
                }

                // Wakes bindIfNotBound, which then finds _billingService set, even when the
                // support checks failed.
                _bindLock.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            DpsLog.d(DpsLogCategory.PURCHASING, "Google purchasing service disconnected.");

            synchronized (_bindLock) {
                // Clearing the binder makes the next billing call rebind through bindIfNotBound.
                _billingService = null;
            }
        }
    };

    /**
     * Converts the raw binder into the billing interface; it is package-visible and not final, so
     * a subclass can supply a different implementation.
     */
    IInAppBillingService getInAppBillingService(IBinder service) {

        return IInAppBillingService.Stub.asInterface(service);
    }

    @Override
    public List<Product> getProducts(List<String> productIds) {

        try {
            // getSkuDetails is called with at most 20 ids per request, so the ids are split into
            // ceiling(size / 20) batches; 45 ids give 2 + 1 = 3 requests covering indexes 0-19,
            // 20-39 and 40-44, and an empty list makes no request and returns an empty list.
            final int MAX_ITEMS = 20;
            int requests = (productIds.size() / MAX_ITEMS);
            requests += (productIds.size() % MAX_ITEMS > 0) ? 1 : 0;

            List<Product> products = new ArrayList<>();

            for (int i = 0; i < requests; i++) {
                Bundle request = new Bundle();

                int startIdx = i * MAX_ITEMS;
                int endIdx = Math.min(startIdx + MAX_ITEMS, productIds.size());

                // The sublist is copied into a new ArrayList because putStringArrayList takes an
                // ArrayList.
                request.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(productIds.subList(startIdx, endIdx)));

                Bundle skuDetails;
                // Binding and the call happen under one hold of the lock, so onServiceDisconnected
                // cannot clear the binder between the check and the call.
                synchronized (_bindLock) {
                    bindIfNotBound();
                    skuDetails = _billingService.getSkuDetails(3, _appContext.getPackageName(), Product.Type.SINGLE.toString(), request);
                }

                // A failed batch discards the products already collected from earlier batches and
                // returns null.
                Response skuResponse = getResponseCodeFromIntentOrBundle(skuDetails);

                if (skuResponse != Response.OK) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "getSkuDetails() failed with response %s", skuResponse);
                    return null;
                }

                if (!skuDetails.containsKey("DETAILS_LIST")) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "Invalid getSkuDetails() response");
                    return null;
                }

                ArrayList<String> detailsJsonList = skuDetails.getStringArrayList("DETAILS_LIST");
                // An empty details list is logged but is not an error; the batch simply adds
                // nothing, as happens when none of the ids is known.
                if (detailsJsonList.isEmpty()) {
                    DpsLog.d(DpsLogCategory.PURCHASING, "getSkuDetails() returned empty list.");
                }

                for (String productJson : detailsJsonList) {
                    try {

                        Product product = new Product(productJson);
                        DpsLog.d(DpsLogCategory.PURCHASING, "Got sku details: %s", product);
                        products.add(product);

                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.PURCHASING, e, "Error parsing product from getSkuDetails JSON: %s", productJson);
                        // Keep parsing.
                    }
                }
            }

            return products;

        } catch (RemoteException e) {
            // A RemoteException, including a bind timeout or interruption raised by
            // bindIfNotBound, also yields null.
            DpsLog.e(DpsLogCategory.PURCHASING, e,"Billing service error");
        }

        return null;
    }

    @Override
    public PurchaseResponse doPurchase(DpsActivity activity, String productId) {

        // Cancel any pending purchase.
        cancelPurchases();

        // Its response field is filled from getBuyIntent first and later overwritten by the code
        // found in the activity result.
        PurchaseResponse response = new PurchaseResponse();

        try {
            Bundle buyIntentBundle;
            synchronized (_bindLock) {
                bindIfNotBound();

                DpsLog.d(DpsLogCategory.PURCHASING, "Constructing buy intent for %s", productId);

                // Always requests the one-time product type and passes an empty developer payload.
                buyIntentBundle = _billingService.getBuyIntent(3, _appContext.getPackageName(), productId, Product.Type.SINGLE.toString(), "");
            }

            response.response = getResponseCodeFromIntentOrBundle(buyIntentBundle);

            if (response.response != Response.OK) {
                DpsLog.e(DpsLogCategory.PURCHASING, "getBuyIntent() for %s failed with response %s", productId, response.response);
            } else {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                // Set before the activity starts, so handleActivityResult can match a result that
                // arrives quickly.
                _pendingRequestCode = _random.nextInt(Integer.MAX_VALUE);

                // The activity is started while _purchaseLock is held, and wait() releases that
                // lock only once this thread is waiting, so handleActivityResult, which notifies
                // under the same lock, cannot deliver its wake-up before the wait begins.
                synchronized (_purchaseLock) {

                    DpsLog.d(DpsLogCategory.PURCHASING, "Starting buy intent for %s. Request code: %s", productId, _pendingRequestCode);

                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), _pendingRequestCode, new Intent(), 0, 0, 0);

                    try {
                        // Blocks until handleActivityResult or cancelPurchases calls notifyAll, so
                        // this method must not run on the thread that calls handleActivityResult.
                        _purchaseLock.wait();
                    } catch (InterruptedException e) {
                        DpsLog.e(DpsLogCategory.PURCHASING, e, "Purchase wait interrupted");
                        return null;
                    }
                }

                // Data is also null when cancelPurchases woke the wait, because it clears
                // _activityData.
                if (_activityData == null) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "Null data in purchase activity result for %s", productId);
                    response = null;
                } else {
                    response.response = getResponseCodeFromIntentOrBundle(_activityData);
                    String signedData = _activityData.getStringExtra("INAPP_PURCHASE_DATA");
                    String signature = _activityData.getStringExtra("INAPP_DATA_SIGNATURE");

                    // Success needs both Activity.RESULT_OK (-1) from the activity and a
                    // RESPONSE_CODE of OK in its data; only then are the purchase JSON and
                    // signature turned into a Receipt.
                    if (_activityResultCode == -1 &&
                            response.response == Response.OK) {
                        DpsLog.d(DpsLogCategory.PURCHASING, "Got successful purchase response for %s", productId);
                        DpsLog.d(DpsLogCategory.PURCHASING, "Purchase data: %s", signedData);
                        DpsLog.d(DpsLogCategory.PURCHASING, "Signature: %s", signature);

                        if (signedData != null && signature != null) {
                            try {
                                response.receipt = new Receipt(signedData, signature);
                            } catch (IOException e) {
                                DpsLog.e(DpsLogCategory.PURCHASING, e, "Error parsing purchase data JSON: %s", signedData);
                                response = null;
                            }
                        } else {
                            DpsLog.e(DpsLogCategory.PURCHASING, "Null purchase data or signature for %s", productId);
                            response = null;
                        }
                    } else {
                        // 0 is Activity.RESULT_CANCELED; in these branches the returned response
                        // keeps the decoded code and carries no receipt.
                        if (_activityResultCode == -1) {
                            DpsLog.e(DpsLogCategory.PURCHASING, "Purchase result not OK. Response: %s", response.response);
                        } else if (_activityResultCode == 0) {
                            DpsLog.d(DpsLogCategory.PURCHASING, "Purchase cancelled. Response: %s", response.response);
                        } else {
                            DpsLog.e(DpsLogCategory.PURCHASING, "Unknown purchase activity result: %s, response: %s",
                                            _activityResultCode, response.response);
                        }
                    }
                }
            }
        } catch (RemoteException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e,"Billing service error");
            response = null;
        } catch (IntentSender.SendIntentException e) {
            // Failing to send the buy intent's IntentSender also yields null.
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Billing service intent error");
            response = null;
        }

        return response;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

        // A result is consumed only when its code matches the pending purchase; with nothing
        // pending (-1), other results are passed over silently, and a mismatch while a purchase is
        // pending is logged.
        if (requestCode == _pendingRequestCode) {
            DpsLog.d(DpsLogCategory.PURCHASING, "Waking pending purchase with result %s", requestCode);

            // The fields are written before notifying, so the woken doPurchase reads this result.
            _activityResultCode = resultCode;
            _activityData = data;

            synchronized (_purchaseLock) {
                _purchaseLock.notifyAll();
            }

            // Returning true tells the caller the result was consumed.
            return true;

        } else if (_pendingRequestCode != -1) {
            DpsLog.d(DpsLogCategory.PURCHASING, "Disregarding activity result %s: expected %s", requestCode, _pendingRequestCode);
        }

        return false;
    }

    @Override
    public void cancelPurchases() {

        synchronized (_purchaseLock) {
            // Resetting to -1 makes a later result for the old request code be disregarded, and
            // notifyAll releases a doPurchase still waiting, which then sees null data and returns
            // null.
            _pendingRequestCode = -1;
            _activityResultCode = -1;
            _activityData = null;
            _purchaseLock.notifyAll();
        }
    }

    @Override
    public List<Receipt> getReceipts() {

        List<Receipt> receipts = new ArrayList<>();

        try {
            // Starts with a null token for the first page; each response may supply
            // INAPP_CONTINUATION_TOKEN for the next page, and the loop ends when that token is
            // null or empty.
            String continuationToken = null;

            do {
                Bundle purchases;
                synchronized (_bindLock) {
                    bindIfNotBound();
                    purchases = _billingService.getPurchases(3, _appContext.getPackageName(), Product.Type.SINGLE.toString(), continuationToken);
                }

                Response purchasesResponse = getResponseCodeFromIntentOrBundle(purchases);

                if (purchasesResponse != Response.OK) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "getPurchases() failed with response %s", purchasesResponse);
                    return null;
                }

                // All three lists must be present; they are read as parallel lists, where index i
                // of the data list belongs with index i of the signature list.
                if (!purchases.containsKey("INAPP_PURCHASE_ITEM_LIST") ||
                        !purchases.containsKey("INAPP_PURCHASE_DATA_LIST") ||
                        !purchases.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "getPurchases() response doesn't contain required fields.");
                    return null;
                }

                ArrayList<String> productIds = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> signedDataList = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                continuationToken = purchases.getString("INAPP_CONTINUATION_TOKEN");

                DpsLog.d(DpsLogCategory.PURCHASING, "Got purchases with ids: %s", productIds);
                DpsLog.d(DpsLogCategory.PURCHASING, "Purchase data list: %s", signedDataList);
                DpsLog.d(DpsLogCategory.PURCHASING, "Signature list: %s", signatureList);
                DpsLog.d(DpsLogCategory.PURCHASING, "Continuation token: %s", continuationToken);

                // The item id list is only logged; each receipt takes its product id from its own
                // purchase data JSON.
                for (int i = 0; i < signedDataList.size(); i++) {
                    String signedData = signedDataList.get(i);
                    String signature = signatureList.get(i);

                    try {
                        Receipt receipt = new Receipt(signedData, signature);
                        receipts.add(receipt);
                    } catch (IOException e) {
                        // signedData is originalJson in this case, because Receipt throws an IOException when parsing fails.
                        DpsLog.e(DpsLogCategory.PURCHASING, e, "Error parsing purchase data JSON: %s", signedData);
                        // Keep parsing.
                    }
                }
            } while (!Strings.isNullOrEmpty(continuationToken));
        } catch (RemoteException e) {
            // A RemoteException on any page discards the receipts gathered from earlier pages.
            DpsLog.e(DpsLogCategory.PURCHASING, e,"Billing service error");
            return null;
        }

        return receipts;
    }

    /**
     * Binds to the Google in-app billing service, or does nothing if it's already bound.
     * @throws RemoteException if binding is interrupted or times out
     */
    private void bindIfNotBound() throws RemoteException {
        // Reentrant for callers that already hold _bindLock. wait(BIND_WAIT_TIMEOUT) releases the
        // lock so onServiceConnected can set the binder and notify. Because that callback runs on
        // the main thread, calling this method from the main thread always ends in the timeout
        // exception.
        synchronized (_bindLock) {
            if (_billingService == null) {
                // Setting the package makes the intent explicit and limits binding to that
                // package.
                Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                serviceIntent.setPackage("com.android.vending");

                _appContext.bindService(serviceIntent, _serviceConnection, Context.BIND_AUTO_CREATE);

                try {
                    _bindLock.wait(BIND_WAIT_TIMEOUT);
                } catch (InterruptedException e) {
                    throw new RemoteException("_billingService bind interrupted");
                }

                // However the wait returned, only a non-null binder counts as bound; anything else
                // is reported as a timeout.
                if (_billingService == null) {
                    throw new RemoteException("_billingService bind timed out");
                }
            }
        }
    }

    /**
     * Reads the response code, which may be stored as an Integer or a Long.
     * @param responseParent Intent or Bundle containing RESPONSE_CODE extra
     * @return Response enum
     */
    private Response getResponseCodeFromIntentOrBundle(Object responseParent) {

        String parentText;
        Object responseCodeObj;

        // For an Intent, the code is read from its extras bundle.
        if (responseParent instanceof Intent) {
            parentText = "Intent";
            responseCodeObj = ((Intent)responseParent).getExtras().get("RESPONSE_CODE");
        } else if (responseParent instanceof Bundle) {
            parentText = "Bundle";
            responseCodeObj = ((Bundle)responseParent).get("RESPONSE_CODE");
        } else {
            throw new IllegalArgumentException("data must be an Intent or a Bundle.");
        }

        if (responseCodeObj == null) {
            // A missing response code is treated as OK.
            DpsLog.w(DpsLogCategory.PURCHASING, "%s with no response code, assuming OK (known issue)", parentText);
            return Response.OK;
        } else if (responseCodeObj instanceof Integer) {
            int responseInt = (Integer) responseCodeObj;
            return Response.fromInt(responseInt);
        } else if (responseCodeObj instanceof Long) {
            long responseLong = (Long) responseCodeObj;
            // A Long code is narrowed to int before lookup, so 7L becomes 7, which is
            // ITEM_ALREADY_OWNED; a number unknown to Response makes fromInt throw
            // IllegalArgumentException.
            return Response.fromInt((int)responseLong);
        } else {
            DpsLog.e(DpsLogCategory.PURCHASING, "Unexpected type for %s response code: %s", parentText, responseCodeObj.getClass().getName());
            // Any other type, such as a String, ends in an unchecked RuntimeException instead of a
            // Response.
            throw new RuntimeException("Unexpected type for " + parentText + " response code: " + responseCodeObj.getClass().getName());
        }
    }
}
