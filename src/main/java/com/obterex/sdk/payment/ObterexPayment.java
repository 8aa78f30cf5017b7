/*
 * Shares the game's payment delegate with the payment helpers. A single instance is created when
 * the class loads. The delegate is null until the game calls setDelegate, and each call replaces
 * the previous delegate.
 */
package com.obterex.sdk.payment;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.proguardkeep.Proguard;

import org.json.JSONArray;

/**
 * Holds the game's payment delegate, which the payment helpers report to.
 */
public class ObterexPayment implements Proguard {
    private static final ObterexPayment instance = new ObterexPayment();
    private Delegate delegate;

    public static ObterexPayment getInstance() {
        return instance;
    }

    public Delegate getDelegate() {
        return delegate;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The two initialize methods report the product list and the two purchase methods report a
     * buy.
     */
    public interface Delegate extends Proguard {
        void onInitializeSuccess(JSONArray products);

        void onInitializeError(ObterexError error);

        void onPurchaseSuccess(String productId, String throughCargo);

        void onPurchaseError(ObterexError error);
    }
}
