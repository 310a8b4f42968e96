/*
 * Holds the region fixed at construction and a server mode that starts as UNKNOWN until
 * setServerMode changes it.
 */
package com.ralnevan.android.jp;

import com.ralnevan.android.Ralnevan;

/**
 * The region and server mode the SDK was initialized with.
 */
public final class JPSdkConfig {

    private final Ralnevan.Region region;

    private Ralnevan.ServerMode serverMode = Ralnevan.ServerMode.UNKNOWN;

    public JPSdkConfig(Ralnevan.Region region) {
        this.region = region;
    }

    public Ralnevan.Region getRegion() {
        return region;
    }

    public Ralnevan.ServerMode getServerMode() {
        return serverMode;
    }

    public void setServerMode(Ralnevan.ServerMode serverMode) {
        this.serverMode = serverMode;
    }
}
