package com.ralnevan.android;

/**
 * Options for loading a page into the login or web dialog. The progress spinner and the load
 * timeout default on; showing the web view and waiting for an ngcore command default off.
 */
public final class FeatureFlags {
    public boolean showWebView = false;
    public boolean showProgress = true;
    public boolean checkTimeout = true;
    public boolean waitingForNgCommand = false;
}
