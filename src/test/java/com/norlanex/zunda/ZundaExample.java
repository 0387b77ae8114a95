/*
 * Runs one session end to end and prints what each step yields: a launch with a deep link, logging
 * through a listener, and a push intent forwarded to the messaging service. Then come billing
 * setup, a product fetch, a purchase, a restore and teardown. The activity must exist before
 * billing, the billing service must be installed before initialize binds it, and each idle() is
 * what lets posted callbacks print.
 */
package com.norlanex.zunda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.norlanex.link.common.AimingLinkBridgeResult;
import com.norlanex.link.common.AimingLinkLogger;
import com.norlanex.link.deeplink.AimingLinkDeepLink;
import com.norlanex.link.purchase.model.ItemType;
import com.norlanex.link.purchase.model.ProductInfo;
import com.norlanex.link.purchase.service.AimingLinkPurchaseBridge;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start: Robolectric, as Android, launches ZundaActivity with a deep link, and the game's
 * scripts use the link library from it: deep links, logging and Play billing. Run it with
 * `mvn -q test -Dtest=ZundaExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class ZundaExample {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // The host's part: Android launches the manifest's launcher with the link that opened the game.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse("zunda://open/stage?id=7"));
        System.out.println("launching " + launch.getComponent().getClassName() + " with " + launch.getData());
        // setup runs the activity's startup callbacks, after which the link waits for a deep-link
        // subscriber.
        ActivityController<ZundaActivity> controller = Robolectric.buildActivity(ZundaActivity.class, launch).setup();

        // The game's scripts.
        AimingLinkLogger.setDebugEnabled(true);
        // Listeners hear only while debug is on, so the switch comes first.
        AimingLinkLogger.registerLogListener((tag, message) -> System.out.println("log " + tag + ": " + message));
        AimingLinkDeepLink.acceptUrl(true, url -> System.out.println("deep link: " + url));
        AimingLinkLogger.info("Game", "subscribed to deep links");

        // A push notification's intent reaches the running activity.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zunda://push/gift"))
                .putExtra("message", "A gift has arrived"));
        // The push intent went to the forwarding service, not to the deep-link subscriber, so no
        // deep-link line prints for it.
        Intent forwarded = shadowOf(app).getNextStartedService();
        System.out.println("forwarded to " + forwarded.getComponent().getClassName() + ": "
                + forwarded.getAction() + " " + forwarded.getData() + " " + forwarded.getExtras());

        // The host's part of billing: the Play Store stand-in is the bound billing service. Its
        // background work runs at once, and its results come on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        InAppBillingService store = PlayStoreHost.install(app);
        // Only gems is on sale, and 120000000 micros is 120 yen.
        store.addProduct("gems", "Gems", "100 gems", "¥120", "JPY", 120000000L);

        // The game's scripts buy through the link library.
        ZundaActivity activity = controller.get();
        AimingLinkPurchaseBridge bridge = AimingLinkPurchaseBridge.createInstance();
        // The activity must hold the bridge before any purchase, since it routes the buy screen's
        // result to it.
        activity.addPurchaseBridge(bridge);
        bridge.checkStoreAvailable(activity, printing("store check"));
        bridge.initialize(activity, delivery -> System.out.println("delivery: " + delivery), printing("billing ready"));
        // Runs the callbacks posted so far, so the check's and setup's outcomes print here.
        idle();
        // "crowns" isn't in the store, so only gems prints, with no failure.
        bridge.fetchStoreProducts(activity, List.of("gems", "crowns"), new AimingLinkPurchaseBridge.FetchStoreProductsCallback() {
            @Override
            public void onFailure(AimingLinkBridgeResult result, String message) {
                System.out.println("products: " + result + " " + message);
            }

            @Override
            public void onSuccess(List<ProductInfo> products) {
                for (ProductInfo product : products) {
                    System.out.println("product: " + product.getProductId() + " " + product.getTitle() + " ("
                            + product.getDescription() + ") " + product.getPrice() + " " + product.getPriceCurrencyCode());
                }
            }
        });
        idle();
        bridge.storePurchase(activity, "gems", ItemType.INAPP, "link-order-1", printing("purchase"));
        // The store was never set paying, so this flow ends cancelled and reports a user-canceled
        // failure.
        PlayStoreHost.finishBuyFlow(store, activity);
        // With nothing owned, restore succeeds without printing a delivery line.
        bridge.storeRestore(activity, printing("restore"));
        idle();
        controller.destroy();
        // The destroy unbound the billing service connection, so this prints true.
        System.out.println("destroyed; billing service unbound: " + !shadowOf(app).getUnboundServiceConnections().isEmpty());
    }

    /**
     * Runs the callbacks posted to the main looper, where billing outcomes arrive.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A callback that prints each outcome under the given label.
     */
    private static AimingLinkPurchaseBridge.StoreCallback printing(String what) {
        return new AimingLinkPurchaseBridge.StoreCallback() {
            @Override
            public void onFailure(AimingLinkBridgeResult result, String message) {
                System.out.println(what + ": " + result + " " + message);
            }

            @Override
            public void onSuccess(Void result) {
                System.out.println(what + ": success");
            }
        };
    }
}
