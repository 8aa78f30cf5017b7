/*
 * Stand-in for the Google Play Billing Library 1.x in this project.
 * Callback that receives the outcome of BillingClient.launchBillingFlow.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
