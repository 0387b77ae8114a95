/*
 * Puts the billing service where the bridge finds it under Robolectric, and replays the end of a
 * buy flow into the activity. install must run before the bridge initializes, because setup looks
 * up and binds the service at that point.
 */
package com.norlanex.zunda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.InAppBillingService;
import com.norlanex.unity.CustomUnityPlayerActivity;

import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

/**
 * The Android host's part of billing under Robolectric: the Play Store stand-in is the service
 * that the billing BIND intent resolves and binds to, and its buy flow's result goes back to the
 * activity that launched it.
 */
public final class PlayStoreHost {
    private PlayStoreHost() {
    }

    /** The intent that InAppBillingHelper binds the billing service with. */
    public static Intent bindIntent() {
        return new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    }

    public static InAppBillingService install(Application app) {
        InAppBillingService store = new InAppBillingService(app);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = "com.android.vending";
        resolveInfo.serviceInfo.name = InAppBillingService.class.getName();
        // Makes the bind intent resolve to the service's component; without this entry setup
        // fails, as a test that removes it shows.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bindIntent(), resolveInfo);
        // Binding that component then yields this object as the service binder, so billing calls
        // land in it in-process.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), store);
        return store;
    }

    /** Ends the buy flow that the activity launched last and hands its result to the activity. */
    public static void finishBuyFlow(InAppBillingService store, CustomUnityPlayerActivity activity) {
        // The activity must have launched a buy screen first; otherwise request is null and
        // reading its request code throws.
        IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        ActivityResult result = store.finishBuyFlow();
        // Reusing the launch's request code is what lets the activity route the result to the
        // purchase in progress.
        activity.onActivityResult(request.requestCode, result.getResultCode(), result.getResultData());
    }
}
