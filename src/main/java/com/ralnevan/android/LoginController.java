package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

/**
 * <p>
 * LoginController class is responsible for handling the login/logout state of
 * the user.
 * </p>
 *
 */
public abstract class LoginController {

    /**
     * Only setInstance() fills this. Nothing in this class creates an implementation itself.
     */
    private static LoginController instance = null;

    /**
     * get LoginController instance.
     *
     * @return LoginController
     *
     * @exception SDKException
     *                when the platform is not initialized.
     */
    public static LoginController getInstance() throws SDKException {
        // Throws rather than returning null, so callers such as Ralnevan.onPause catch SDKException
        // until an implementation has been installed.
        if (LoginController.instance != null) {
            return LoginController.instance;
        }

        throw new SDKException("LoginController is not initialized yet.");
    }

    /**
     * set LoginController instance.
     *
     * @param instance
     *            LoginController
     */
    public static void setInstance(LoginController instance) {
        // Replaces any earlier instance. Passing null makes getInstance() throw again.
        LoginController.instance = instance;
    }

    /**
     * report error.
     *
     * @param error
     */
    public abstract void reportError(Error error);

    /**
     * api for the session callback from the login pages.
     *
     * @param url
     *
     * @exception SDKException
     */
    public abstract void handleSessionResponse(String url) throws SDKException;

    /**
     * set the auth token.
     *
     * @param token
     *            access token
     * @param tokenSecret
     *            access token secret
     * @param expiresIn
     *            seconds until the token expires
     */
    public abstract void setAuthToken(String token, String tokenSecret, int expiresIn);

    /**
     * api for checking the login status.
     *
     * @exception SDKException
     */
    public abstract void checkLoginStatus() throws SDKException;

    /**
     * api for the SSO login response.
     *
     * @param url
     *
     * @exception SDKException
     */
    public abstract void handleSsoLoginResponse(String url) throws SDKException;

    /**
     * api for displaying the login dialog
     *
     * @exception SDKException
     */
    public abstract void showLoginDialog() throws SDKException;

    /**
     * api for the token update response
     *
     * @param url
     */
    public abstract void handleTokenUpdateResponse(String url);

    /**
     * api for the login cancel response
     *
     * @exception SDKException
     */
    public abstract void handleLoginCancelResponse() throws SDKException;

    /**
     * api for the query which apps can be launched
     *
     * @param url
     */
    public abstract void handleLaunchingResponse(final String url);

    /**
     * api for setting the SDK cookies
     */
    public abstract void setSDKCookies();

    /**
     * api for opening an outgoing url
     *
     * @param url
     */
    public abstract void handleOutgoingResponse(final String url);

    /**
     * api for hide splash screen
     */
    public abstract void hideSplashScreen();

    /**
     * api for checking that a host is allowed
     *
     * @param host
     */
    public abstract boolean isAllowedHost(String host);

    /**
     * api for logout
     */
    public abstract void logout();

    /**
     * on login cancel
     */
    public abstract void onLoginCancel();

    public abstract void pauseSession();
    public abstract void resumeSession();
    public abstract void onRestart();
    public abstract void onLoginComplete();
}
