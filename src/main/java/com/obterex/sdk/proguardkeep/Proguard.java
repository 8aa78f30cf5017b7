package com.obterex.sdk.proguardkeep;

/**
 * Marker interface: classes that implement it keep their names and members when the game is
 * obfuscated.
 */
public interface Proguard {
}
