package com.obterex.sdk.social;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexCallback;

import org.json.JSONObject;

/**
 * Base for social sign-in modules. A helper keeps its config section in helperConfig and sets
 * helperInitialized once it is ready.
 */
public abstract class BaseSocialHelper extends BaseModule {
    protected JSONObject helperConfig;
    protected boolean helperInitialized;

    public boolean isHelperInitialized() {
        return helperInitialized;
    }

    public abstract void login(ObterexCallback loginCallback);

    public abstract void logout();

    public abstract boolean isUserLoggedIn();

    public abstract String getPlatformName();
}
