// Stand-in for the Google Play in-app billing v3 AIDL interface (com.android.vending's billing
// service), written from GooglePurchasingService's calls. Billing is not rebuilt: nothing on this
// machine answers the bind to com.android.vending, so asInterface() hands back a service that
// answers BILLING_UNAVAILABLE to every call and the app stays unpaid. Only a test's own call may
// bind a fake: a Stub subclass, whose queryLocalInterface() finds it, is returned as it is.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Declares only four calls, unlike the billing v3 interface of the Play Store, which also has
 * consumePurchase among others.
 */
public interface IInAppBillingService extends IInterface
{
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    /**
     * Local side of the interface: a service in this process extends it and is found again
     * through queryLocalInterface().
     */
    abstract class Stub extends Binder implements IInAppBillingService
    {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local service behind the binder, or, for any other binder (including null),
         * a service that answers that billing is unavailable.
         */
        public static IInAppBillingService asInterface(IBinder binder)
        {
            if (binder != null)
            {
                IInterface local = binder.queryLocalInterface(DESCRIPTOR);
                if (local instanceof IInAppBillingService)
                {
                    return (IInAppBillingService) local;
                }
            }
            // Here a null binder or one from another process gives a service answering
            // BILLING_UNAVAILABLE, unlike AIDL-generated code, which returns null for null and
            // otherwise a proxy that forwards each call over the binder.
            return new UnavailableBillingService();
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Answers every call with BILLING_UNAVAILABLE (3): no products, no buy intent, no purchases.
         */
        private static final class UnavailableBillingService implements IInAppBillingService
        {
            private static final int BILLING_UNAVAILABLE = 3;

            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type)
            {
                return BILLING_UNAVAILABLE;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            {
                return unavailable();
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            {
                return unavailable();
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            {
                return unavailable();
            }

            @Override
            public IBinder asBinder()
            {
                return null;
            }

            private static Bundle unavailable()
            {
                Bundle reply = new Bundle();
                reply.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
                return reply;
            }
        }
    }
}
