/*
 * Stand-in for the Google Play Billing Library 1.x in this project.
 * Holds the product that BillingClient.launchBillingFlow is asked to sell.
 */
package com.android.billingclient.api;

public class BillingFlowParams {

    private final SkuDetails skuDetails;

    private BillingFlowParams(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public static class Builder {
        private SkuDetails skuDetails;

        private Builder() {
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            // A missing product is not refused here; launchBillingFlow answers ITEM_UNAVAILABLE
            return new BillingFlowParams(skuDetails);
        }
    }
}
