/*
 * Core-tagged session_end event carrying the session length from ContextUtils as the string
 * property session_length.
 */
package com.obterex.sdk.bi.events;

import com.obterex.sdk.proguardkeep.Proguard;
import com.obterex.sdk.utils.ContextUtils;

import org.json.JSONException;

/**
 * kpi事件结束
 *
 */
public class BiKpiSessionEndEvent extends BiEvent implements Proguard {
    public BiKpiSessionEndEvent() {
        super("session_end", EventTag.Core);
        try {
            // The length is read when the event is constructed, not when it is uploaded.
            properties.put("session_length", "" + ContextUtils.getSessionLength());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
