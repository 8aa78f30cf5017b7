/*
 * Stand-in for the Google Play Billing Library 1.x in this project.
 * Callback that BillingClient.startConnection reports the connection outcome to.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
