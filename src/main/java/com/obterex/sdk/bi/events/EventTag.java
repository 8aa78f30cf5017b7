/*
 * Two event categories; getDottedName returns a dot plus the lowercased name.
 */
package com.obterex.sdk.bi.events;

public enum  EventTag {

    Core,
    Custom;

    public String getDottedName() {
        return "." + name().toLowerCase();
    }
}
