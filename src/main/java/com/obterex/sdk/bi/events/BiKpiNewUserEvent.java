/*
 * Core-tagged BiEvent named new_user that adds no properties.
 */
package com.obterex.sdk.bi.events;

import com.obterex.sdk.proguardkeep.Proguard;

public class BiKpiNewUserEvent extends BiEvent implements Proguard {

    public BiKpiNewUserEvent() {
        super("new_user", EventTag.Core);
    }
}
