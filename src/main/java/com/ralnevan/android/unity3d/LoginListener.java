/*
 * Forwards each platform login event to the matching UnityProxy call, passing the session token or
 * error through unchanged. onSplashComplete alone stays on the Java side and hides the splash
 * screen itself.
 */
package com.ralnevan.android.unity3d;

import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan;

/**
 * Passes the platform's login events on to Unity through UnityProxy.
 */
public class LoginListener implements Ralnevan.PlatformListener {

    /**
     * The splash screen has done its part: hide it.
     */
    public void onSplashComplete() {
        Ralnevan.hideSplashScreen();
    }

    public void onLoginComplete(String sessionToken) {
        UnityProxy.LoginProxyLoginComplete(sessionToken);
    }

    public void onLoginCancel() {
        UnityProxy.LoginProxyLoginCancel();
    }

    public void onLoginError(Error error) {
        UnityProxy.LoginProxyLoginError(error);
    }

    public void onLoginRequired() {
        UnityProxy.LoginProxyLoginRequired();
    }
}
