/*
 * Sends the request-token authorization through SocialApiRequest.send with the token under
 * "token". The callback's onSuccess takes a verifier string.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.utils.SocialApiRequest;

/**
 * Authorizes an OAuth request token for this game.
 */
public final class Auth {

    public interface OnAuthorizeTokenComplete {
        public void onSuccess(String verifier);
        public void onError(com.ralnevan.android.Error error);
    }

    public static void authorizeToken(String token, OnAuthorizeTokenComplete onComplete) {
        send(JNIProxy.SocialAPIs.COMMON_AUTH_AUTHORIZE_TOKEN, onComplete, "token", token);
    }

    /**
     * Labels each request with this class's tag and name.
     */
    private static void send(JNIProxy.SocialAPIs method, Object callback, Object... params) {
        SocialApiRequest.send("Auth", "Social.Common.Auth", method, callback, params);
    }
}
