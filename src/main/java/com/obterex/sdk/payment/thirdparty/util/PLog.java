/*
 * Two logging shortcuts for the payment screens, which pass verbose and error messages to LogUtil
 * under the ThirdpartyPayment tag.
 */
package com.obterex.sdk.payment.thirdparty.util;

import com.obterex.sdk.utils.LogUtil;

/**
 * Log of the third-party payment screens.
 */
public class PLog {
    private static final String LOG_TAG = "ThirdpartyPayment";

    public static void v(String message) {
        LogUtil.terminal(LogUtil.LogType.v, null, LOG_TAG, message);
    }

    public static void e(String message) {
        LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, message);
    }
}
