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
     * api for OAuth2 authorized callback.
     *
     * @param redirectUrl
     *
     * @exception SDKException
     */
    public abstract void handleAuthCallback(String redirectUrl) throws SDKException;

    /**
     * on login Result.
     *
     * @param redirectedUrl
     *            authorized url
     * @param accessToken
     *            access token
     * @param status
     *            complete, cancel, error
     */
    public abstract void onLoginResult(String redirectedUrl, String accessToken, int status);

    /**
     * api for start e-mail based login process.
     *
     * @exception SDKException
     */
    public abstract void startLogin() throws SDKException;

    /**
     * api for login with session token.
     *
     * @param token
     *            session token
     *
     * @exception SDKException
     */
    public abstract void loginWithToken(String token) throws SDKException;

    /**
     * api for call logout api
     *
     * @exception SDKException
     */
    public abstract void logout() throws SDKException;

    /**
     * api for doing logout procedure
     *
     * @param transitionUrl
     */
    public abstract void onLogoutResult(String transitionUrl);

    /**
     * api for displaying login screen
     *
     * @exception SDKException
     */
    public abstract void showLoginScreen() throws SDKException;

    /**
     * api for user authorized
     *
     * @param sessionToken
     *            session token
     */
    public abstract void onUserAuthorized(final String sessionToken);

    /**
     * api for hiding login screen
     */
    public abstract void hideLoginScreen();

    /**
     * api for token refresh
     *
     * @param accessToken
     */
    public abstract void onTokenRefresh(final String accessToken);

    /**
     * api for hide splash screen
     */
    public abstract void hideSplashScreen();

    /**
     * api for checking authorized for scope
     *
     * @param scope
     *            oauth scope
     */
    public abstract boolean isAuthorizedFor(String scope);

    /**
     * The pause, stop and restart hooks below are abstract, so every implementation must supply
     * them even when there is nothing to do.
     */
    public abstract void onAppPaused();

    /**
     * clear session
     */
    public abstract void clearSession();

    public abstract void pauseSession();
    public abstract void resumeSession();
    public abstract void onAppStopped();
    public abstract void onAppRestarted();
}
