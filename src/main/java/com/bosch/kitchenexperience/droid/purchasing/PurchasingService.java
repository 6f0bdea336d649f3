/*
 * Base class for in-app purchase backends. Subclasses implement product lookup, purchase,
 * cancellation and receipt queries, while this class supplies the shared Response codes and the
 * PurchaseResponse holder and runs purchases as operations. purchase returns the running
 * PurchaseOperation or creates one through the injected factory and starts it on the injected
 * executor. The OperationOwner methods forward operation tracking to a delegate. Injection runs in
 * the constructor, so _executor and _operationFactory are set before purchase can be called.
 */
package com.bosch.kitchenexperience.droid.purchasing;

import android.content.Intent;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.operation.OperationOwner;
import com.bosch.kitchenexperience.droid.operation.OperationOwnerDelegate;
import com.bosch.kitchenexperience.droid.operation.PurchaseOperation;
import com.bosch.kitchenexperience.droid.utils.DpsActivity;
import com.bosch.kitchenexperience.droid.utils.ModificationKey;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import java.util.List;

import javax.inject.Inject;

/**
 * Helper class to facilitate in-app purchases.
 */
public abstract class PurchasingService implements OperationOwner {

    /**
     * Billing result codes by number; fromInt maps 0 to 8 onto these values, so fromInt(7) gives
     * ITEM_ALREADY_OWNED, and it throws IllegalArgumentException for any other number.
     */
    public enum Response {
        OK(0),
        USER_CANCELLED(1),
        SERVICE_UNAVAILABLE(2),
        BILLING_UNAVAILABLE(3),
        ITEM_UNAVAILABLE(4),
        DEVELOPER_ERROR(5),
        ERROR(6),
        ITEM_ALREADY_OWNED(7),
        ITEM_NOT_OWNED(8);

        private final int _response;

        Response(int response) {
            this._response = response;
        }

        public int toInt() {
            return _response;
        }

        public static Response fromInt(int code) {
            for (Response value : values()) {
                if (value.toInt() == code) {
                    return value;
                }
            }

            throw new IllegalArgumentException("Unknown response");
        }
    }

    /**
     * receipt is set only for a successful purchase; response can be set without a receipt, for
     * example when the user cancels.
     */
    public static class PurchaseResponse {
        public Receipt receipt = null;
        public Response response = null;
    }

    @Inject
    BackgroundExecutor _executor;

    @Inject
    OperationFactory _operationFactory;

    public PurchasingService() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Held by purchase so that checking for a running purchase and creating a new one happen as
     * one step.
     */
    private final Object _purchaseLock = new Object();

    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

    /**
     * Allows sub classes to hook into the activity result when necessary.
     * @return true if the PurchasingService consumed the activity result. False otherwise.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The default consumes every result by returning true; GooglePurchasingService overrides
        // it to accept only its pending request code.
        return true;
    }

    public abstract List<Product> getProducts(List<String> productIds);

    /**
     * Perform a purchase against a given product id.
     * @param activity Activity used to start the purchase flow.
     * @param productId Product Id (aka SKU) to purchase
     */
    public abstract PurchaseResponse doPurchase(DpsActivity activity, String productId);

    /**
     * Cancel any pending, possibly hanging purchases.
     */
    public abstract void cancelPurchases();

    /**
     * Get a list of previous purchases.
     */
    public abstract List<Receipt> getReceipts();

    /**
     * Creates and starts a purchase operation.
     */
    public PurchaseOperation purchase(DpsActivity activity, String productId) {
        PurchaseOperation purchaseOperation;

        synchronized (_purchaseLock) {
            // A state-changing operation that is a PurchaseOperation is returned as is, even if it
            // was started for another product id or activity; an operation of any other kind does
            // not prevent a new purchase.
            Operation<?> currentStateChangingOperation = getCurrentStateChangingOperation();

            if (currentStateChangingOperation instanceof PurchaseOperation) {
                purchaseOperation = (PurchaseOperation) currentStateChangingOperation;
            } else {
                // The factory result is cast to PurchaseOperation, and start hands it to the
                // background executor.
                purchaseOperation = (PurchaseOperation) _operationFactory.createPurchaseOperation(this, productId, activity);

                try {
                    purchaseOperation.start(_executor);
                } catch (Operation.DoubleStartException e) {
                    // A DoubleStartException is only logged, and the operation is still returned.
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }
            }
        }

        return purchaseOperation;
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        // Operation tracking is delegated entirely to _operationOwnerDelegate.
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation) {
        _operationOwnerDelegate.registerOperation(operation);
    }

    @Override
    public void operationComplete(Operation<?> operation) {
        _operationOwnerDelegate.operationComplete(operation);
    }

    @Override
    public boolean validateKey(ModificationKey key) {
        return _operationOwnerDelegate.validateKey(key);
    }
}
