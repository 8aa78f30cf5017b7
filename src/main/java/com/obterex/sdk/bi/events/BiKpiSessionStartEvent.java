/*
 * Core-tagged BiEvent named session_start that adds no properties.
 */
package com.obterex.sdk.bi.events;

import com.obterex.sdk.proguardkeep.Proguard;

public class BiKpiSessionStartEvent extends BiEvent implements Proguard {

    public BiKpiSessionStartEvent() {
        super("session_start", EventTag.Core);
    }
}
