// Stand-in for the Play Store's billing interface, with the five calls that InAppBillingHelper
// makes under the names it calls them by. Only a service in this process is reached: no Play
// Store runs here to be bound across processes.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    /** Is billing of this type supported at this API version: 0 when it is. */
    int a(int apiVersion, String packageName, String type) throws RemoteException;

    /** Product details: DETAILS_LIST for the ids in ITEM_ID_LIST. */
    Bundle a(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /** A buy intent (BUY_INTENT) for one product, carrying the developer payload. */
    Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload,
            Bundle extraParams) throws RemoteException;

    /** One page of owned purchases, from continuationToken (null for the first). */
    Bundle a(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /** Consumes an owned purchase: 0 when it is consumed. */
    int b(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind a binder that the billing service's connection hands over. */
        public static IInAppBillingService a(IBinder binder) {
            return binder == null ? null : (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
