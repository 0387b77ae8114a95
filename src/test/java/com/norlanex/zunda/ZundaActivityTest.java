/*
 * Checks what ZundaActivity does with intents. The URL in its launch intent waits for the
 * deep-link subscriber, and a launch with no data leaves nothing. A later intent goes to the
 * messaging forwarding service as a received message rather than to deep links.
 */
package com.norlanex.zunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.MessageForwardingService;
import com.norlanex.link.deeplink.AimingLinkDeepLink;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ZundaActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> urls = new ArrayList<>();

    @After
    public void unsubscribe() {
        // The deep-link subscriber is static, so each test drops it.
        AimingLinkDeepLink.acceptUrl(false, null);
    }

    private ActivityController<ZundaActivity> launch(Uri data) {
        // Builds the launch as Android would, from the manifest's launcher for this package, and
        // fails early if that launcher isn't ZundaActivity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage("jp.Fenrano.logst");
        assertEquals(ZundaActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(ZundaActivity.class, launcher.setAction(Intent.ACTION_VIEW).setData(data)).setup();
    }

    @Test
    public void launchHandsTheIntentUrlToTheDeepLink() {
        launch(Uri.parse("zunda://open/stage?id=7"));
        // Subscribing after the launch still gets the URL, since it has waited since the launch.
        AimingLinkDeepLink.acceptUrl(true, urls::add);
        assertEquals(List.of("zunda://open/stage?id=7"), urls);
    }

    @Test
    public void launchWithoutDataIsIgnored() {
        launch(null);
        AimingLinkDeepLink.acceptUrl(true, urls::add);
        assertTrue(urls.isEmpty());
    }

    @Test
    public void newIntentIsForwardedAsAReceivedMessage() {
        ActivityController<ZundaActivity> controller = launch(null);
        AimingLinkDeepLink.acceptUrl(true, urls::add);
        // When sent to the running activity, the intent is forwarded with its data and extras but
        // takes the RECEIVE action.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zunda://push/gift")).putExtra("message", "gift"));

        Intent forwarded = shadowOf(app).getNextStartedService();
        assertEquals(MessageForwardingService.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals(Uri.parse("zunda://push/gift"), forwarded.getData());
        assertEquals("gift", forwarded.getStringExtra("message"));
        // The forwarded URL never reaches the deep-link subscriber.
        assertTrue(urls.isEmpty());
    }
}
