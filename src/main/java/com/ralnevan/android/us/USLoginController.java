/*
 * Implements every LoginController hook as a no-op: the void methods have empty bodies and ignore
 * their arguments, getCredentials yields null and isAllowedHost yields false. No state is kept, so
 * calls may come in any order and repeating one changes nothing. The declared SDKException is
 * never thrown here.
 */
package com.ralnevan.android.us;

import com.ralnevan.android.Error;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Credentials;

public class USLoginController extends LoginController{

    @Override
    public void setConsumerInfo(String key, String secret) {
    }

    @Override
    public void setAuthToken(String token, String secret, int expires_in) {
    }

    @Override
    public void setSDKCookies() {
    }

    @Override
    public void checkLoginStatus() throws SDKException {
    }

    @Override
    public void showLoginDialog() throws SDKException {
    }

    @Override
    public void handleSessionResponse(String response) throws SDKException {
    }
    
    @Override
    public Credentials getCredentials() {
        // Always null, so any caller reading credentials from this controller must cope with
        // having none.
        return null;
    }

    @Override
    public void logout() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onRestart() {
    }

    /**
     * The resource id is ignored, and no splash screen is shown or hidden.
     */
    @Override
    public void showSplashScreen(int resource_id) {
    }

    @Override
    public void hideSplashScreen() {
    }
    
    @Override
    public void handleSsoLoginResponse(String tid) {        
    }
    
    @Override
    public void onLoginComplete(String uid) {
    }
    
    @Override
    public void handleTokenUpdateResponse(String msg) {
    }

    @Override
    public void handleLaunchingResponse(String msg) {
    }

    @Override
    public void handleOutgoingResponse(String msg) {
    }

    @Override
    public void handleLoginCancelResponse(String msg) {
    }
    
    @Override
    public boolean isAllowedHost(String host) {
        // Returns false for every host, null included, since the argument is never read.
        return false;
    }
    
    @Override
    public void onLoginError(Error error) {
    }
    
    @Override
    public void onLoginCancel() {
    }
}
