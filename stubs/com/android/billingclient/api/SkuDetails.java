/*
 * Stand-in for the Google Play Billing Library 1.x in this project.
 * One product of the stand-in's catalogue (catalogue.json); the original JSON is the catalogue
 * entry and every getter reads from it.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final String originalJson;
    private final JSONObject parsedJson;

    public SkuDetails(String originalJson) throws JSONException {
        this.originalJson = originalJson;
        this.parsedJson = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }

    public String getType() {
        return parsedJson.optString("type");
    }

    public String getPriceCurrencyCode() {
        return parsedJson.optString("price_currency_code");
    }

    public long getPriceAmountMicros() {
        return parsedJson.optLong("price_amount_micros");
    }
}
