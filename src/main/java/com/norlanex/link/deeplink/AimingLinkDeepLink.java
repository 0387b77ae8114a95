/*
 * Passes incoming deep-link URLs to a single subscribed callback. While no callback is set, it
 * holds the latest URL and delivers it on the next subscribe.
 */
package com.norlanex.link.deeplink;

public class AimingLinkDeepLink
{
    private static AcceptUrlCallback acceptUrlCallback;
    private static String            lastUrl;

    public static void acceptUrl(boolean bSubscribe, AcceptUrlCallback acceptUrlCallback)
    {
        if(bSubscribe)
        {
            AimingLinkDeepLink.acceptUrlCallback = acceptUrlCallback;
            if(lastUrl != null)
            {
                pushUrl(lastUrl);
            }
        }
        else
        {
            // Unsubscribing leaves any held URL in place.
            AimingLinkDeepLink.acceptUrlCallback = null;
        }
    }

    public static void onAcceptUrl(String url)
    {
        if(acceptUrlCallback != null)
        {
            pushUrl(url);
        }
        else
        {
            // Only the newest undelivered URL is kept; an earlier one is overwritten.
            lastUrl = url;
        }
    }

    private static void pushUrl(String url)
    {
        acceptUrlCallback.onUrl(url);
        // Clearing after delivery keeps a later subscribe from replaying the same URL.
        lastUrl = null;
    }

    public interface AcceptUrlCallback
    {
        void onUrl(String url);
    }
}
