package com.obterex.sdk;

import android.content.Context;
import android.content.Intent;

import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.proguardkeep.Proguard;

import java.util.Map;

import org.json.JSONObject;

/**
 * Base for SDK modules. Every hook is a no-op by default, so subclasses override only the events
 * they handle.
 */
public abstract class BaseModule implements Proguard {
    /**
     * Subclasses set this flag; the base class never changes it.
     */
    protected boolean moduleInitialized;
    protected JSONObject moduleConfig;

    /**
     * The module name is the simple class name with "Obterex" removed, in lowercase. For example,
     * ObterexPayment becomes "payment".
     */
    public String getModuleName() {
        return this.getClass().getSimpleName().replaceAll("Obterex", "").toLowerCase();
    }

    // ///////////////////////////////////
    // should be overriden by subclass
    // ///////////////////////////////////
    public abstract void initialize(JSONObject config) throws Exception;

    public boolean isModuleInitialized() {
        return moduleInitialized;
    }

    /**
     * By default no helper type is enabled.
     */
    public boolean isHelperEnabled(String helperType) {
        return false;
    }

    // ///////////////////////////////////
    // override this function if the module needs user to login
    // ///////////////////////////////////
    public boolean isUserLoginRequired(){
        // By default a module does not need a logged-in user.
        return false;
    }

    // ///////////////////////////////////
    // please override this function if you want to set userInfo data.
    // ///////////////////////////////////
    public void onUserInfoUpdate(UserInfo userInfo){
    }

    /**
     * Kept alongside the UserInfo overload. Both default to doing nothing, so a subclass may
     * override either one.
     */
    @Deprecated
    public void onUserInfoUpdate(Map<String, String> userInfo) {
        // needs to be overriden by subclass if necessary
    }


    // ///////////////////////////////////
    // called when register new user
    // ///////////////////////////////////
    public void onNewUser(String fpid) {
        // needs to be overriden by subclass if necessary
    }

    // ///////////////////////////////////
    // called when user login
    // ///////////////////////////////////
    public void onUserLogin(String fpid) {
        // needs to be overriden by subclass if necessary
    }

    // ///////////////////////////////////
    // called when user logout
    // ///////////////////////////////////
    public void onUserLogout() {
        // needs to be overriden by subclass if necessary
    }

    // ///////////////////////////////////
    // the callback function for payment complete
    // ///////////////////////////////////
    public void onPayment(String transactionId,
            String productId, String currency, JSONObject receipt,
            JSONObject platformReceipt) {
        // needs to be overriden by subclass if necessary
    }

    // ///////////////////////////////////
    // the callback function for netWork connection to (dis)connect
    // ///////////////////////////////////
    public void netWorkConnection(boolean connect) {
        // needs to be overriden by subclass if necessary
    }

    // ///////////////////////////////////
    // the callback function for activity destroy
    // ///////////////////////////////////
    public void onDestroy() {
        // needs to be overriden by subclass if necessary
    }

    // ///////////////////////////////////
    // the callback function for activity stop
    // ///////////////////////////////////
    public void onStop() {
        // needs to be overriden by subclass if necessary
    }

    // ///////////////////////////////////
    // the callback function for activity start
    // ///////////////////////////////////
    public void onStart() {
        // needs to be overriden by subclass if necessary
    }

    // ///////////////////////////////////
    // the callback function for activity resume
    // ///////////////////////////////////
    public void onResume() {
        // needs to be overriden by subclass if necessary
    }

    // ///////////////////////////////////
    // the callback function for activity pause
    // ///////////////////////////////////
    public void onPause() {
        // needs to be overriden by subclass if necessary
    }

    // ///////////////////////////////////
    // the callback function for activity for result
    // ///////////////////////////////////
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // needs to be overriden by subclass if necessary
    }

    // ///////////////////////////////////
    // If you would like to use referrer url to tracking something, need to
    // overwrite this method
    // ///////////////////////////////////
    public void onInstallReferrerReceiver(Context context, Intent intent) {

    }
}
