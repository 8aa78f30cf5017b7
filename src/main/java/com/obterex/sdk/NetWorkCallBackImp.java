/*
 * Reacts to each connectivity broadcast it receives by reading the active network from
 * ConnectivityManager, logging the result and passing a single available/unavailable flag to
 * ObterexSdk.onNetworkChanged, so the SDK hears of both gains and losses.
 */
package com.obterex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.SystemUtil;

public class NetWorkCallBackImp extends BroadcastReceiver {

    public static String connectivityChangeAction = "android.net.conn.CONNECTIVITY_CHANGE.dd";

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isNetWorkAvailable = false;
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, so it is handled the same as an
        // unavailable one.
        if (info != null && info.isAvailable()) {
            isNetWorkAvailable = true;
            LogUtil.terminal(LogUtil.LogType.d, null, "network_change", "onAvailed");
        }else {
            SystemUtil.isNetWorkAvailable = false;
            LogUtil.terminal(LogUtil.LogType.e, null, "network_change", "123onLost");
        }

        ObterexSdk.onNetworkChanged(isNetWorkAvailable);
    }
}
