package com.obterex.sdk.bi.biException;

import com.obterex.sdk.utils.LogUtil;

/**
 * Thrown when BI is used before ObterexSDK.startGameServer() has been called. It also logs the
 * reason when constructed.
 */
public class UnRunSessionStartExcption extends RuntimeException {

    public UnRunSessionStartExcption() {
        super("ObterexSDK.startGameServer() 方法没有被调用，bi无法使用");
        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, "UnRunSessionStartExcption", "error:ObterexSDK.startGameServer()方法没有被调用，bi无法使用。该方法需要游戏角色进入游戏后调用一次");
    }
}
