package com.obterex.sdk.payment;

import com.obterex.sdk.BaseModule;

/**
 * Base for payment modules. A helper sets helperInitialized once its config is read.
 */
public abstract class BasePaymentHelper extends BaseModule {
    protected boolean helperInitialized;

    public boolean canMakePurchases() {
        return helperInitialized;
    }
}
