package com.ralnevan.android.social.common;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Logger;

import org.json.JSONObject;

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
     * Registers the callback and sends {request_id, namespace, method, params...}; params are
     * name, value pairs, and a null value leaves its name out.
     */
    private static void send(JNIProxy.SocialAPIs method, Object callback, Object... params) {
        final int cbId = CallbackRegistry.getInstance().push(callback);
        try {
            JSONObject js = new JSONObject();
            js.put("request_id", Integer.toString(cbId));
            js.put("namespace", "Social.Common.Auth");
            js.put("method", method.ordinal());
            for (int i = 0; i < params.length; i += 2) {
                js.put((String) params[i], params[i + 1]);
            }
            Logger.verbose("Auth", "sending social api request:" + js.toString());
            JNIProxy.sendSocialAPIRequest(js.toString());
        } catch (Exception ex) {
            Logger.error("Auth", "json serialize error:", ex);
        }
    }
}
