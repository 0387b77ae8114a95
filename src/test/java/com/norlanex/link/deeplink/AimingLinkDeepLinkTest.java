/*
 * Checks the static deep-link inbox: while nothing subscribes, only the newest URL waits. A
 * subscription first gets that URL, then each later one as it comes, and unsubscribing makes URLs
 * wait again.
 */
package com.norlanex.link.deeplink;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class AimingLinkDeepLinkTest {
    private final List<String> urls = new ArrayList<>();

    @After
    public void unsubscribe() {
        // The subscriber is static, so each test drops it afterwards.
        AimingLinkDeepLink.acceptUrl(false, null);
    }

    @Test
    public void subscriberGetsTheLatestWaitingUrlThenLaterOnes() {
        AimingLinkDeepLink.onAcceptUrl("zunda://first");
        AimingLinkDeepLink.onAcceptUrl("zunda://second");
        AimingLinkDeepLink.acceptUrl(true, urls::add);
        AimingLinkDeepLink.onAcceptUrl("zunda://third");
        assertEquals(List.of("zunda://second", "zunda://third"), urls);
    }

    @Test
    public void unsubscribingStopsDeliveryAndTheUrlWaits() {
        AimingLinkDeepLink.acceptUrl(true, urls::add);
        AimingLinkDeepLink.acceptUrl(false, null);
        AimingLinkDeepLink.onAcceptUrl("zunda://later");
        assertEquals(List.of(), urls);

        AimingLinkDeepLink.acceptUrl(true, urls::add);
        // The waiting URL is handed over once, and the repeated subscription gets nothing more.
        AimingLinkDeepLink.acceptUrl(true, urls::add);
        assertEquals(List.of("zunda://later"), urls);
    }
}
