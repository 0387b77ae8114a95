/*
 * Drives the purchase bridge against the in-process billing service, bound through the activity
 * the bridge is added to. Each callback outcome is recorded by name. take() idles the main looper
 * so posted outcomes land, then drains them in arrival order. initialize() must succeed before
 * fetch, purchase, consume or restore.
 */
package com.norlanex.link.purchase.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.UserManager;

import com.android.vending.billing.InAppBillingService;
import com.norlanex.link.common.AimingLinkBridgeResult;
import com.norlanex.link.purchase.model.Delivery;
import com.norlanex.link.purchase.model.ItemType;
import com.norlanex.link.purchase.model.ProductInfo;
import com.norlanex.zunda.PlayStoreHost;
import com.norlanex.zunda.ZundaActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AimingLinkPurchaseBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test object for each test, so each test gets its own bridge from
     * createInstance.
     */
    private final AimingLinkPurchaseBridge bridge = AimingLinkPurchaseBridge.createInstance();
    private final List<String> results = new ArrayList<>();
    private final List<Delivery> deliveries = new ArrayList<>();
    /**
     * Records a failure by its result's enum name and a success as "success", so tests compare one
     * ordered list of outcomes.
     */
    private final AimingLinkPurchaseBridge.StoreCallback callback = new AimingLinkPurchaseBridge.StoreCallback() {
        @Override
        public void onFailure(AimingLinkBridgeResult result, String message) {
            results.add(result.name());
        }

        @Override
        public void onSuccess(Void result) {
            results.add("success");
        }
    };
    private InAppBillingService store;
    private ActivityController<ZundaActivity> controller;
    private ZundaActivity activity;

    @Before
    public void setUp() {
        // Billing tasks run their background part at once; their results wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        store = PlayStoreHost.install(app);
        // Prices are in micros: 120000000 micros is 120 of the currency, matching the "¥120"
        // display price.
        store.addProduct("gems", "Gems", "100 gems", "¥120", "JPY", 120000000L);
        store.addProduct("coins", "Coins", "500 coins", "¥240", "JPY", 240000000L);
        store.addProduct("stamina", "Stamina", "Full stamina", "¥100", "JPY", 100000000L);
        controller = Robolectric.buildActivity(ZundaActivity.class).setup();
        activity = controller.get();
        // The activity passes its activity results to this bridge and, as the last test shows,
        // releases it when destroyed.
        activity.addPurchaseBridge(bridge);
    }

    private List<String> take() {
        // Runs outcomes still posted to the main looper before the list is read; the copy is taken
        // before clearing, so the next take() starts empty.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> taken = new ArrayList<>(results);
        results.clear();
        return taken;
    }

    private void initialize() {
        bridge.initialize(activity, deliveries::add, callback);
        // Setup binds the billing service; its success is drained here, so later takes show only
        // the test's own calls.
        assertEquals(List.of("success"), take());
    }

    private void buy(String productId, String linkOrderId) {
        bridge.storePurchase(activity, productId, ItemType.INAPP, linkOrderId, callback);
        // Ends the store's flow at once; it ends cancelled unless the test has set the store
        // paying.
        PlayStoreHost.finishBuyFlow(store, activity);
    }

    @Test
    public void storeCheckPassesUnlessTheProfileIsRestricted() {
        bridge.checkStoreAvailable(activity, callback);
        // Setting the "no_modify_accounts" restriction on this user makes the same check fail.
        shadowOf(app.getSystemService(UserManager.class)).setUserRestriction(Process.myUserHandle(), "no_modify_accounts", true);
        bridge.checkStoreAvailable(activity, callback);
        assertEquals(List.of("success", "GOOGLE_PLAY_PURCHASE_RESTRICTED"), take());
    }

    @Test
    public void initializeFailsWithoutABillingService() {
        // With nothing resolving the billing bind intent, setup fails instead of binding.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(PlayStoreHost.bindIntent(), "com.android.vending");
        bridge.initialize(activity, deliveries::add, callback);
        assertEquals(List.of("GOOGLE_PLAY_IAB_SETUP_FAILED"), take());
    }

    @Test
    public void callsBeforeInitializeThrow() {
        // The misuse surfaces as an exception thrown by the call itself, not as a callback
        // outcome, so the null callback here is never touched.
        assertThrows(IllegalStateException.class, () -> bridge.fetchStoreProducts(activity, List.of("gems"), null));
        assertThrows(IllegalStateException.class, () -> bridge.storePurchase(activity, "gems", ItemType.INAPP, "order-1", callback));
        assertThrows(IllegalStateException.class, () -> bridge.storeConsume(activity, null, callback));
        assertThrows(IllegalStateException.class, () -> bridge.storeRestore(activity, callback));
    }

    @Test
    public void fetchReturnsTheProductsThatTheStoreHas() {
        initialize();
        List<ProductInfo> products = new ArrayList<>();
        bridge.fetchStoreProducts(activity, List.of("gems", "unknown"), new AimingLinkPurchaseBridge.FetchStoreProductsCallback() {
            @Override
            public void onFailure(AimingLinkBridgeResult result, String message) {
                results.add(result.name());
            }

            @Override
            public void onSuccess(List<ProductInfo> result) {
                products.addAll(result);
            }
        });
        // An unknown id is simply absent from the result, with no failure outcome.
        assertEquals(List.of(), take());
        assertEquals(1, products.size());
        ProductInfo gems = products.get(0);
        // The micros come back as the string "120000000", not as a number.
        assertEquals(List.of("gems", "Gems", "100 gems", "¥120", "JPY", "120000000"), List.of(gems.getProductId(),
                gems.getTitle(), gems.getDescription(), gems.getPrice(), gems.getPriceCurrencyCode(), gems.getPriceAmountMicros()));
    }

    @Test
    public void paidPurchaseIsDeliveredConsumedAndNoLongerRestored() {
        initialize();
        store.setPaying(true);
        buy("gems", "order-1");
        assertEquals(List.of("success"), take());
        Delivery delivery = deliveries.get(0);
        // The order id given to storePurchase comes back on the delivery after its round trip
        // through the store's purchase data.
        assertEquals(List.of("gems", "order-1", ItemType.INAPP), List.of(delivery.getProductId(), delivery.getLinkOrderId(), delivery.getItemType()));

        bridge.storeConsume(activity, delivery, callback);
        // The second consume fails because the store no longer owns the token after the first.
        bridge.storeConsume(activity, delivery, callback);
        bridge.storeRestore(activity, callback);
        assertEquals(List.of("success", "GOOGLE_PLAY_CONSUME_FAILED", "success"), take());
        // Restore still succeeds but delivers nothing, since the consumed purchase is no longer
        // owned.
        assertEquals(1, deliveries.size());
    }

    @Test
    public void failedPurchasesReportTheirOwnResults() {
        initialize();
        bridge.storePurchase(activity, "unknown", ItemType.INAPP, "order-1", callback);
        // An unknown product fails before any buy screen is launched.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        buy("gems", "order-2");
        store.setPaying(true);
        buy("gems", "order-3");
        bridge.storePurchase(activity, "gems", ItemType.INAPP, "order-4", callback);
        // In order: the unknown product, the unpaid flow that was cancelled, the paid one, then a
        // fourth request for gems that is refused.
        assertEquals(List.of("GOOGLE_PLAY_PURCHASE_FAILED", "GOOGLE_PLAY_PURCHASE_USER_CANCELED", "success",
                "GOOGLE_PLAY_MULTIPLE_BUY_REQUEST_REFUSED"), take());
    }

    @Test
    public void secondPurchaseWhileOneRunsIsRefusedAndTheFirstGoesOn() {
        initialize();
        store.setPaying(true);
        bridge.storePurchase(activity, "gems", ItemType.INAPP, "order-1", callback);
        IntentSenderRequest first = shadowOf(activity).getLastIntentSenderRequest();
        bridge.storePurchase(activity, "coins", ItemType.INAPP, "order-2", callback);
        // The refused request launches no second buy screen; the first one's request stays the
        // last.
        assertSame(first, shadowOf(activity).getLastIntentSenderRequest());

        PlayStoreHost.finishBuyFlow(store, activity);
        // The refusal is reported first, because it came before the first purchase's flow ended.
        assertEquals(List.of("GOOGLE_PLAY_MULTIPLE_BUY_REQUEST_REFUSED", "success"), take());
        assertEquals("order-1", deliveries.get(0).getLinkOrderId());
    }

    @Test
    public void subsAndTokenlessDeliveriesAreNotConsumed() throws Exception {
        initialize();
        // Both consumes fail: one delivery is a subscription, and the other has no purchaseToken
        // in its JSON.
        bridge.storeConsume(activity, Delivery.fromJson(ItemType.SUBS, "{\"productId\":\"gems\",\"purchaseToken\":\"t\"}", "sig"), callback);
        bridge.storeConsume(activity, Delivery.fromJson(ItemType.INAPP, "{\"productId\":\"gems\"}", "sig"), callback);
        assertEquals(List.of("GOOGLE_PLAY_CONSUME_FAILED", "GOOGLE_PLAY_CONSUME_FAILED"), take());
    }

    @Test
    public void restoreHandsOverEveryPage() {
        initialize();
        store.setPaying(true);
        buy("gems", "order-1");
        buy("coins", "order-2");
        buy("stamina", "order-3");
        // Drops what the three buys produced, so that only the restore's outcome and deliveries
        // are checked.
        deliveries.clear();
        results.clear();
        // The store lists two purchases per page, so the three come in two pages of 2 and 1,
        // joined by a continuation token, and all reach the delivery listener in purchase order.
        bridge.storeRestore(activity, callback);
        assertEquals(List.of("success"), take());
        List<String> restored = new ArrayList<>();
        deliveries.forEach(delivery -> restored.add(delivery.getLinkOrderId()));
        assertEquals(List.of("order-1", "order-2", "order-3"), restored);
    }

    @Test
    public void activityRoutesResultsToItsBridgesAndReleasesThemOnDestroy() {
        initialize();
        bridge.storePurchase(activity, "gems", ItemType.INAPP, "order-1", callback);
        // A result under request code 1 ends nothing; only the code that the buy screen was
        // launched with, which finishBuyFlow passes, reaches the pending purchase.
        activity.onActivityResult(1, 0, new Intent());
        assertEquals(List.of(), take());
        PlayStoreHost.finishBuyFlow(store, activity);
        assertEquals(List.of("GOOGLE_PLAY_PURCHASE_USER_CANCELED"), take());

        controller.destroy();
        // Destroying the activity unbinds the billing service once and leaves the bridge
        // uninitialized, so its calls throw again.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertThrows(IllegalStateException.class, () -> bridge.storeRestore(activity, callback));
    }
}
