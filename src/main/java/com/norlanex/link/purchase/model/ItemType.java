/*
 * String values the store expects for one-time products and for subscriptions.
 */
package com.norlanex.link.purchase.model;

public interface ItemType {
    public static final String INAPP = "inapp";
    public static final String SUBS = "subs";
}
