/*
 * Holds the enabled modules keyed by a string and fans each SDK event out to every one of them.
 * Each notify method walks the map's entries and calls the matching BaseModule callback with its
 * own arguments unchanged. Modules hear an event in the map's iteration order, which
 * ConcurrentHashMap does not tie to insertion order. Because the map is concurrent, modules can be
 * added or removed during a notification without an exception, though the loop may or may not see
 * the change.
 */
package com.obterex.sdk.internal;

import android.content.Context;
import android.content.Intent;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.utils.LogUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class EnabledModules extends ConcurrentHashMap<String, BaseModule> {

    /**
     * On User Logout
     */
    public void notifyUserLogout() {
        for (Entry<String, BaseModule> entry : entrySet()) {
            // A module that throws ends the loop, so modules later in the iteration do not receive
            // the event.
            entry.getValue().onUserLogout();
        }
    }

    /**
     * On Activity Result
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void notifyActivityResult(int requestCode, int resultCode, Intent data) {
        for (Entry<String, BaseModule> entry : entrySet()) {
            // Every module sees every result, whatever request code started it, so each must check
            // requestCode itself.
            entry.getValue().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * On Install Receiver
     *
     * @param context
     * @param intent
     */
    public void notifyInstallReferrerReceiver(Context context, Intent intent) {
        for (Entry<String, BaseModule> entry : entrySet()) {
            entry.getValue().onInstallReferrerReceiver(context, intent);
        }
    }

    /**
     * On User Info Update
     *
     * @param userInfo
     */
    public void notifyUserInfoUpdate(UserInfo userInfo) {
        for (Entry<String, BaseModule> entry : entrySet()) {
            // Passes the UserInfo object itself, so a module that keeps it sees later updates and
            // resets made to that object.
            entry.getValue().onUserInfoUpdate(userInfo);
        }
    }

    /**
     * On New User
     *
     * @param fpid
     */
    public void notifyNewUser(String fpid) {
        for (Entry<String, BaseModule> entry : entrySet()) {
            entry.getValue().onNewUser(fpid);
        }
    }

    /**
     * On Payment
     *
     * @param productName
     * @param productSku
     * @param productPrice
     * @param properties
     * @param extras
     */
    public void notifyPayment(String productName, String productSku, String productPrice, JSONObject properties, JSONObject extras) {
        for (Entry<String, BaseModule> entry : entrySet()) {
            entry.getValue().onPayment(productName, productSku, productPrice, properties, extras);
        }
    }

    /**
     * On User Info map Update
     */
    @Deprecated
    public void notifyUserInfoMapUpdate(Map<String, String> userInfoMap) {
        for (Entry<String, BaseModule> entry : entrySet()) {
            // Calls the map overload of onUserInfoUpdate, which is separate from the UserInfo
            // overload used by notifyUserInfoUpdate.
            entry.getValue().onUserInfoUpdate(userInfoMap);
        }
    }

    /**
     * On NetWorkConnection change
     *
     * @param isConnect
     */
    public void notifyNetWorkConnection(boolean isConnect) {
        // The log line is written once per change, before any module is told, even when the map is
        // empty.
        LogUtil.terminal(LogUtil.LogType.d, null, "network_change", "onNetWorkConnect-123:" + isConnect);
        for (Entry<String, BaseModule> entry : entrySet()) {
            entry.getValue().netWorkConnection(isConnect);
        }
    }

    /**
     * On Start
     */
    public void notifyStart() {
        // With an empty map, this and every other notify method does nothing.
        for (Entry<String, BaseModule> entry : entrySet()) {
            entry.getValue().onStart();
        }
    }

    /**
     * On User Login
     */
    public void notifyUserLogin(String fpid) {
        for (Entry<String, BaseModule> entry : entrySet()) {
            // Login carries the fpid, while notifyUserLogout passes no argument.
            entry.getValue().onUserLogin(fpid);
        }
    }

    /**
     * On Resume
     */
    public void notifyResume() {
        for (Entry<String, BaseModule> entry : entrySet()) {
            entry.getValue().onResume();
        }
    }

    /**
     * On Pause
     */
    public void notifyPause() {
        for (Entry<String, BaseModule> entry : entrySet()) {
            entry.getValue().onPause();
        }
    }

    /**
     * On Stop
     */
    public void notifyStop() {
        for (Entry<String, BaseModule> entry : entrySet()) {
            entry.getValue().onStop();
        }
    }

    /**
     * On Destroy
     */
    public void notifyDestroy() {
        for (Entry<String, BaseModule> entry : entrySet()) {
            entry.getValue().onDestroy();
        }
    }
}
