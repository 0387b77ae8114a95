// Stand-in for the Play Store's billing service, in this process: it keeps a catalogue, the owned
// purchases and the buy flow in progress, and answers from them. No money moves: a buy flow ends
// unpaid (cancelled) unless the caller's own setPaying(true) makes it pay.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {
    private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
            ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;
    private static final int PAGE_SIZE = 2;

    private final Context context;
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    /** Owned purchases by token: product id, purchase data and its signature. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private final KeyPair signingKey;
    private Intent buyFlow;
    private boolean paying;

    public InAppBillingService(Context context) {
        this.context = context;
        try {
            // A key pair made per instance signs the purchase data here, whereas the Play Store
            // signs with the key tied to the app in the Play Console, so these signatures don't
            // verify against an app's real public key.
            signingKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void addProduct(String productId, String title, String description, String price,
            String priceCurrencyCode, long priceAmountMicros) {
        catalogue.put(productId, json("productId", productId, "type", "inapp", "title", title,
                "description", description, "price", price, "price_currency_code", priceCurrencyCode,
                "price_amount_micros", priceAmountMicros));
    }

    /** Whether the buy flows that end from now on are paid. */
    public synchronized void setPaying(boolean paying) {
        this.paying = paying;
    }

    /**
     * Ends the buy flow that was started last, as the Play Store's purchase screen does, with the
     * result that it hands back to the activity that launched it.
     */
    public synchronized ActivityResult finishBuyFlow() {
        Intent flow = buyFlow;
        buyFlow = null;
        if (!paying) {
            return new ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", USER_CANCELED));
        }
        String token = UUID.randomUUID().toString();
        String productId = flow.getStringExtra("productId");
        String data = json("orderId", "GPA." + UUID.randomUUID(), "packageName", flow.getStringExtra("packageName"),
                "productId", productId, "purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
                "developerPayload", flow.getStringExtra("developerPayload"), "purchaseToken", token).toString();
        String signature = sign(data);
        owned.put(token, new String[] {productId, data, signature});
        return new ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature));
    }

    /** A JSON object of the given keys and values; a null value leaves its key out. */
    private static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    private String sign(String data) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(signingKey.getPrivate());
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" is supported here, whereas Google Play's billing service also supports
        // "subs" where subscriptions are available.
        return "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(productId)) {
                details.add(catalogue.get(productId).toString());
            }
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
            String developerPayload, Bundle extraParams) {
        if (!catalogue.containsKey(sku)) {
            return response(ITEM_UNAVAILABLE);
        }
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(sku)) {
                return response(ITEM_ALREADY_OWNED);
            }
        }
        buyFlow = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("packageName", packageName).putExtra("productId", sku)
                .putExtra("developerPayload", developerPayload);
        Bundle bundle = response(OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyFlow, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Subscriptions are never listed here, while the real service lists owned subscriptions
        // for "subs".
        List<String[]> purchases = "inapp".equals(type) ? new ArrayList<>(owned.values()) : List.of();
        int from = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
        int to = Math.min(from + PAGE_SIZE, purchases.size());
        ArrayList<String> items = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (String[] purchase : purchases.subList(from, to)) {
            items.add(purchase[0]);
            data.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        if (to < purchases.size()) {
            bundle.putString("INAPP_CONTINUATION_TOKEN", String.valueOf(to));
        }
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    // The interface's other calls, which the billing helper doesn't make: billing is unavailable.
    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return BILLING_UNAVAILABLE;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return response(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku,
            String type, String developerPayload) {
        return response(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken,
            Bundle extraParams) {
        return response(BILLING_UNAVAILABLE);
    }
}
