package com.obterex.sdk.rum.events;

import com.obterex.sdk.proguardkeep.Proguard;
import com.obterex.sdk.rum.ObterexRum;

import java.util.HashMap;

/**
 * A RUM event with a name and optional properties, traced through the RUM module.
 */
public class RumTraceNormalEvent extends RumEvent implements Proguard {

    public RumTraceNormalEvent(String eventName) {
        super(eventName, null);
    }

    public RumTraceNormalEvent(String eventName, HashMap<String, Object> properties) {
        super(eventName, properties);
    }

    public void trace() {
        ObterexRum.getInstance().traceEvent(this);
    }
}
