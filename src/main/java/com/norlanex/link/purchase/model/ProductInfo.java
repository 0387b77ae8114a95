/*
 * Parses one product listing from store JSON into read-only fields for display and checkout. The
 * only way to build one is fromJson, and the class has no setters.
 */
package com.norlanex.link.purchase.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductInfo {
    private String description;
    private String price;
    private String priceAmountMicros;
    private String priceCurrencyCode;
    private String productId;
    private String title;

    private ProductInfo(String productId, String price, String title, String description, String priceCurrencyCode, String priceAmountMicros) {
        this.productId = productId;
        this.price = price;
        this.title = title;
        this.description = description;
        this.priceCurrencyCode = priceCurrencyCode;
        this.priceAmountMicros = priceAmountMicros;
    }

    /**
     * Each missing key gives an empty string rather than null, so callers cannot tell an absent
     * field from a blank one. Price values stay strings: price is the formatted display text, and
     * price_amount_micros is the amount in millionths of a unit, so "1990000" means 1.99 in
     * priceCurrencyCode.
     */
    public static ProductInfo fromJson(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        return new ProductInfo(jsonObject.optString("productId"), jsonObject.optString("price"), jsonObject.optString("title"), jsonObject.optString("description"), jsonObject.optString("price_currency_code"), jsonObject.optString("price_amount_micros"));
    }

    public String getDescription() {
        return this.description;
    }

    public String getPrice() {
        return this.price;
    }

    public String getPriceAmountMicros() {
        return this.priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return this.priceCurrencyCode;
    }

    public String getProductId() {
        return this.productId;
    }

    public String getTitle() {
        return this.title;
    }
}
