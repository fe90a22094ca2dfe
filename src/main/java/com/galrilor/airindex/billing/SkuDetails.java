/*
 * Parses one product listing's JSON and keeps the product ID, the price string and the raw JSON.
 */
package com.galrilor.airindex.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class SkuDetails {
    private final String price;
    private final String sku;
    private final String itemType;
    private final String originalJson;

    /**
     * Invalid JSON throws JSONException. A missing productId or price leaves that field as an
     * empty string rather than null.
     */
    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        originalJson = jsonSkuDetails;
        JSONObject o = new JSONObject(originalJson);
        sku = o.optString("productId");
        o.optString("type");
        // The price is kept as the raw string value of "price" and is not parsed into a number
        // here.
        price = o.optString("price");
        o.optLong("price_amount_micros");
        o.optString("price_currency_code");
        o.optString("title");
        o.optString("description");
    }

    public String getPrice() { return price; }
    public String getSku() { return sku; }

    @Override
    public String toString() {
        return "SkuDetails(type:" + itemType + "):" + originalJson;
    }
}
