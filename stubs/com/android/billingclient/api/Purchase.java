/*
 * Stand-in for the Google Play Billing Library 1.x in this project.
 * A purchase as the stand-in's BillingClient records it: the purchase JSON, the signature made
 * over that JSON, and the fields read from it.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {

    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String productId;
    private final long purchaseTime;
    private final String purchaseToken;

    public Purchase(String originalJson, String signature) throws JSONException {
        JSONObject json = new JSONObject(originalJson);
        this.originalJson = originalJson;
        this.signature = signature;
        this.orderId = json.optString("orderId");
        this.productId = json.optString("productId");
        this.purchaseTime = json.optLong("purchaseTime");
        this.purchaseToken = json.optString("purchaseToken");
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSignature() {
        return signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public String toString() {
        return "Purchase{orderId=" + orderId + ", productId=" + productId
                + ", purchaseTime=" + purchaseTime + ", purchaseToken=" + purchaseToken + "}";
    }

    /**
     * Answer of BillingClient.queryPurchases.
     */
    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
