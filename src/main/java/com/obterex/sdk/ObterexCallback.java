package com.obterex.sdk;

import com.obterex.sdk.proguardkeep.Proguard;

/**
 * Result of an asynchronous SDK call: a JSON text on success, an ObterexError otherwise.
 */
public interface ObterexCallback extends Proguard {
    void onSuccess(String result);

    void onError(ObterexError error);
}
