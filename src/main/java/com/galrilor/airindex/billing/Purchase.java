/*
 * Parses one purchase's JSON into the fields the app reads, and keeps the raw JSON for toString.
 */
package com.galrilor.airindex.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app billing purchase.
 */
public class Purchase {
    String itemType;
    String originalJson;
    String sku;
    long purchaseTime;
    String developerPayload;
    String token;

    /**
     * Throws JSONException only when the string is not valid JSON. Missing keys leave the string
     * fields as empty strings and purchaseTime as 0.
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(this.originalJson);
        o.optString("orderId");
        o.optString("packageName");
        this.sku = o.optString("productId");
        this.purchaseTime = o.optLong("purchaseTime");
        o.optInt("purchaseState");
        this.developerPayload = o.optString("developerPayload");
        // Uses "token" if it is present and otherwise falls back to "purchaseToken", so either
        // spelling of the key fills the token.
        this.token = o.optString("token", o.optString("purchaseToken"));
        o.optBoolean("autoRenewing");
    }

    public String getDeveloperPayload() { return developerPayload; }
    public String getItemType() { return itemType; }
    public long getPurchaseTime() { return purchaseTime; }
    public String getSku() { return sku; }
    public String getToken() { return token; }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
