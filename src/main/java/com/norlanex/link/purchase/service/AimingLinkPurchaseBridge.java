/*
 * Routes purchase calls from the game layer to one billing helper per Activity. initialize must
 * run first for an Activity. It creates and sets up that Activity's helper, and every store call
 * then looks the helper up again through getPurchaseHelper. The host Activity forwards
 * onActivityResult and onDestroy here, so results reach the right helper and the helper is
 * disposed when its Activity goes away.
 */
package com.norlanex.link.purchase.service;

import android.app.Activity;
import android.content.Intent;

import com.norlanex.link.common.AimingLinkBridgeResult;
import com.norlanex.link.purchase.billing.InAppBillingHelper;
import com.norlanex.link.purchase.billing.RestrictionChecker;
import com.norlanex.link.purchase.model.Delivery;
import com.norlanex.link.purchase.model.ProductInfo;

import java.util.HashMap;
import java.util.List;

public class AimingLinkPurchaseBridge {
    /**
     * Keyed by Activity instance, so each Activity has its own helper. An entry stays until
     * onDestroy removes it.
     */
    private final HashMap<Activity, InAppBillingHelper> purchaseHelpers = new HashMap<Activity, InAppBillingHelper>();

    public interface FetchStoreProductsCallback extends StoreCallbackBase<List<ProductInfo>> {

    }

    public interface PurchaseTransactionListener {
        void onResumeDelivery(Delivery delivery);
    }

    public interface StoreCallback extends StoreCallbackBase<Void> {
    }

    public interface StoreCallbackBase<T> {
        public void onFailure(AimingLinkBridgeResult aimingLinkBridgeResult, String message);

        public void onSuccess(T result);
    }

    private AimingLinkPurchaseBridge() {
    }

    /**
     * Fails fast with IllegalStateException when initialize was never called for this Activity, or
     * the Activity was already destroyed.
     */
    private InAppBillingHelper getPurchaseHelper(Activity activity) {
        InAppBillingHelper inAppBillingHelper = this.purchaseHelpers.get(activity);
        if (inAppBillingHelper != null) {
            return inAppBillingHelper;
        }
        throw new IllegalStateException("You must call AimingLinkPurchase.initialize() at first.");
    }

    public static AimingLinkPurchaseBridge createInstance() {
        return new AimingLinkPurchaseBridge();
    }

    /**
     * Does not need initialize, because it builds a fresh checker on each call.
     */
    public void checkStoreAvailable(Activity activity, StoreCallback storeCallback) {
        new RestrictionChecker().check(activity, storeCallback);
    }

    public void fetchStoreProducts(Activity activity, List<String> productIds, FetchStoreProductsCallback fetchStoreProductsCallback) throws IllegalStateException {
        getPurchaseHelper(activity).fetchProducts(productIds, fetchStoreProductsCallback);
    }

    /**
     * Only the first call for an Activity creates a helper and runs setup, which reports to
     * storeCallback. A repeat call only swaps the transaction listener, and storeCallback is never
     * invoked.
     */
    public void initialize(Activity activity, PurchaseTransactionListener purchaseTransactionListener, StoreCallback storeCallback) {
        InAppBillingHelper inAppBillingHelper = this.purchaseHelpers.get(activity);
        if (inAppBillingHelper == null) {
            InAppBillingHelper newHelper = new InAppBillingHelper(activity, purchaseTransactionListener);
            this.purchaseHelpers.put(activity, newHelper);
            newHelper.setup(storeCallback);
            return;
        }
        inAppBillingHelper.listener = purchaseTransactionListener;
    }

    /**
     * Returns false when the Activity has no helper, so the caller can pass the result on to other
     * handlers.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        InAppBillingHelper inAppBillingHelper = this.purchaseHelpers.get(activity);
        return inAppBillingHelper != null && inAppBillingHelper.handleActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The Activity's helper is disposed before its entry is removed. Returns true once no Activity
     * has a helper left, which tells the caller it can drop this bridge.
     */
    public boolean onDestroy(Activity activity) {
        InAppBillingHelper inAppBillingHelper = this.purchaseHelpers.get(activity);
        if (inAppBillingHelper != null) {
            inAppBillingHelper.dispose();
            this.purchaseHelpers.remove(activity);
        }
        return this.purchaseHelpers.isEmpty();
    }

    public void storeConsume(Activity activity, Delivery delivery, StoreCallback storeCallback) throws IllegalStateException {
        getPurchaseHelper(activity).consume(delivery, storeCallback);
    }

    public void storePurchase(Activity activity, String productId, String itemType, String linkOrderId, StoreCallback storeCallback) throws IllegalStateException {
        // The order id is passed first and the product id second.
        getPurchaseHelper(activity).purchase(linkOrderId, productId, null, storeCallback);
    }

    public void storeRestore(Activity activity, StoreCallback storeCallback) throws IllegalStateException {
        getPurchaseHelper(activity).restorePurchases(storeCallback);
    }
}
