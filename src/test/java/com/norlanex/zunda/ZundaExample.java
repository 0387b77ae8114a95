package com.norlanex.zunda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.norlanex.link.common.AimingLinkLogger;
import com.norlanex.link.deeplink.AimingLinkDeepLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: Robolectric, as Android, launches ZundaActivity with a deep link, and the game's
 * scripts use the link library from it. Run it with `mvn -q test -Dtest=ZundaExample`.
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
        ActivityController<ZundaActivity> controller = Robolectric.buildActivity(ZundaActivity.class, launch).setup();

        // The game's scripts.
        AimingLinkLogger.setDebugEnabled(true);
        AimingLinkLogger.registerLogListener((tag, message) -> System.out.println("log " + tag + ": " + message));
        AimingLinkDeepLink.acceptUrl(true, url -> System.out.println("deep link: " + url));
        AimingLinkLogger.info("Game", "subscribed to deep links");

        // A push notification's intent reaches the running activity.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zunda://push/gift"))
                .putExtra("message", "A gift has arrived"));
        Intent forwarded = shadowOf(app).getNextStartedService();
        System.out.println("forwarded to " + forwarded.getComponent().getClassName() + ": "
                + forwarded.getAction() + " " + forwarded.getData() + " " + forwarded.getExtras());
    }
}
