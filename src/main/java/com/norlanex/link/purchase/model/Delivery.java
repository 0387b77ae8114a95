/*
 * Holds one store purchase built from the store's purchase JSON and its signature, and is handed
 * to purchase listeners and to consume calls. Instances come only from fromJson, since the
 * constructor is private. Fields are public and can be changed after parsing, and each getter
 * returns its field as it stands.
 */
package com.norlanex.link.purchase.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Delivery {
    public String itemType;
    public String linkOrderId;
    public String productId;
    public String purchaseToken;
    public String receipt;
    public String signature;
    public String storeType;

    private Delivery(String itemType, String linkOrderId, String productId, String storeType, String receipt, String signature, String purchaseToken) {
        this.itemType = itemType;
        this.linkOrderId = linkOrderId;
        this.productId = productId;
        this.storeType = storeType;
        this.receipt = receipt;
        this.signature = signature;
        this.purchaseToken = purchaseToken;
    }

    /**
     * Throws JSONException when purchaseData is not a JSON object. Missing keys become empty
     * strings through optString. The developerPayload value becomes linkOrderId, storeType is
     * always "google_play", and receipt keeps the raw JSON for later verification. The token is
     * read from "token" and falls back to "purchaseToken" only when "token" is absent.
     */
    public static Delivery fromJson(String itemType, String purchaseData, String signature) throws JSONException {
        JSONObject jsonObject = new JSONObject(purchaseData);
        String productId = jsonObject.optString("productId");
        String developerPayload = jsonObject.optString("developerPayload");
        return new Delivery(itemType, developerPayload, productId, "google_play", purchaseData, signature, jsonObject.optString("token", jsonObject.optString("purchaseToken")));
    }

    public String getItemType() {
        return this.itemType;
    }

    public String getLinkOrderId() {
        return this.linkOrderId;
    }

    public String getProductId() {
        return this.productId;
    }

    public String getPurchaseToken() {
        return this.purchaseToken;
    }

    public String getReceipt() {
        return this.receipt;
    }

    public String getSignature() {
        return this.signature;
    }

    public String getStoreType() {
        return this.storeType;
    }

    @Override
    public String toString() {
        // Prints the whole raw receipt, so log output carries the full purchase JSON.
        return "Delivery(type:" + getItemType() + "):" + this.receipt;
    }
}
