package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Test-only access to the billing stand-in: switch it to paid (always switch it back), record a
 * purchase as another client would, and list what the device owns.
 */
public final class BillingTestAccess {
    private BillingTestAccess() {
    }

    public static void setPaid(boolean paid) {
        BillingClient.paysForTests = paid;
    }

    /** A purchase made by another client and left owned; the result arrives on the main looper. */
    public static void buyAsOtherClient(Activity activity, String sku, List<Purchase> into) throws Exception {
        BillingClient client = connectedClient(activity, (code, purchases) -> into.addAll(purchases));
        setPaid(true);
        try {
            client.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                    .setSkuDetails(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"inapp\"}")).build());
        } finally {
            setPaid(false);
        }
    }

    public static List<String> ownedSkus(Context context) {
        List<String> skus = new ArrayList<>();
        for (Purchase p : connectedClient(context, (code, purchases) -> { })
                .queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList()) {
            skus.add(p.getSku());
        }
        return skus;
    }

    private static BillingClient connectedClient(Context context, PurchasesUpdatedListener listener) {
        BillingClient client = BillingClient.newBuilder(context).setListener(listener).build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        return client;
    }
}
