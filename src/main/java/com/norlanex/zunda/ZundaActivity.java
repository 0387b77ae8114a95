/*
 * Game entry Activity that sends each new Intent to the Firebase messaging forwarding service and
 * restarts Unity cleanly on creation.
 */
package com.norlanex.zunda;

import android.content.Intent;
import android.os.Bundle;

import com.norlanex.unity.CustomUnityPlayerActivity;
import com.google.firebase.messaging.MessageForwardingService;

public class ZundaActivity extends CustomUnityPlayerActivity {

    @Override
    protected void onNewIntent(Intent intent) {
        // Repackages the Intent as a message receive action so a notification tap is processed as
        // a push message. super.onNewIntent is not called, so deep-link handling in the parent is
        // skipped here.
        Intent forwardIntent = new Intent(this, MessageForwardingService.class);
        forwardIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
        forwardIntent.putExtras(intent);
        forwardIntent.setData(intent.getData());
        startService(forwardIntent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Quits any leftover player before super.onCreate builds a new one.
        if (this.mUnityPlayer != null) {
            this.mUnityPlayer.quit();
            this.mUnityPlayer = null;
        }
        super.onCreate(bundle);
    }
}
