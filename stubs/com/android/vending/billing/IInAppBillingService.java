// Stand-in for Google Play's in-app billing service (IInAppBillingService, version 3). Whatever
// binder it is given, it answers unpaid: no purchases are owned, and no item details or buy
// intent are offered.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService {

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) throws RemoteException;

    class Stub implements IInAppBillingService {

        /** BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE */
        private static final int BILLING_UNAVAILABLE = 3;

        private Stub() {
        }

        /**
         * Ignores the binder, which the real asInterface wraps in a proxy to the bound service.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            return new Stub();
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type,
                                   String continuationToken) {
            Bundle bundle = new Bundle();
            // Reports success without the purchase lists that Google Play adds, so reading them
            // gives null.
            bundle.putInt("RESPONSE_CODE", 0);
            return bundle;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            return unavailable();
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                   String developerPayload) {
            return unavailable();
        }

        private static Bundle unavailable() {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
            return bundle;
        }
    }
}
