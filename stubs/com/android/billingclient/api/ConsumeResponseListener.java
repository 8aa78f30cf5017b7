/*
 * Stand-in for the Google Play Billing Library 1.x in this project.
 * Callback that receives the answer of BillingClient.consumeAsync.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(int responseCode, String purchaseToken);
}
