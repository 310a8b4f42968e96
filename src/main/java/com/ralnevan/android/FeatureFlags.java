package com.ralnevan.android;

/**
 * Mutable flags. Ticking and logging default on, debug and test modes off.
 */
public final class FeatureFlags {
    public boolean debugMode = false;
    public boolean autoTick = true;
    public boolean logEnabled = true;
    public boolean testMode = false;
}
