/*
 * Unity host Activity that passes deep-link URLs and purchase events on to the link library. Deep
 * links are read both on first launch and when a new Intent arrives. Purchase bridges register
 * through addPurchaseBridge. Each then gets activity results and the destroy event, and is dropped
 * once it has no helpers left.
 */
package com.norlanex.unity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.norlanex.link.deeplink.AimingLinkDeepLink;
import com.norlanex.link.purchase.service.AimingLinkPurchaseBridge;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CustomUnityPlayerActivity extends UnityPlayerActivity {
    private final Set<AimingLinkPurchaseBridge> purchaseBridges = new HashSet<AimingLinkPurchaseBridge>();

    /**
     * Intents without a data Uri, such as a plain launcher start, are ignored.
     */
    private void processDeepLink(Intent intent) {
        Uri data = intent.getData();
        if (data != null)
            AimingLinkDeepLink.onAcceptUrl(data.toString());
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        processDeepLink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processDeepLink(intent);
    }

    public void addPurchaseBridge(AimingLinkPurchaseBridge aimingLinkPurchaseBridge) {
        this.purchaseBridges.add(aimingLinkPurchaseBridge);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Stops at the first bridge that claims the result. Only unclaimed results go on to
        // Unity's own handler.
        for (AimingLinkPurchaseBridge bridge : this.purchaseBridges) {
            if (bridge.onActivityResult(this, requestCode, resultCode, intent)) {
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onDestroy() {
        // Uses the iterator's remove, because removing from the set inside a for-each loop would
        // throw ConcurrentModificationException. Bridges are cleaned up before Unity tears itself
        // down.
        Iterator<AimingLinkPurchaseBridge> iterator = this.purchaseBridges.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().onDestroy(this)) {
                iterator.remove();
            }
        }
        super.onDestroy();
    }
}
