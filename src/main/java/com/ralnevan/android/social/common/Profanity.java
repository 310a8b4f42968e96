package com.ralnevan.android.social.common;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Logger;

import org.json.JSONObject;

/**
 * Asks whether a text holds profane words.
 */
public final class Profanity {

    public interface OnCheckProfanityComplete {
        public void onSuccess(boolean profane);
        public void onError(com.ralnevan.android.Error error);
    }

    public static void checkProfanity(String text, OnCheckProfanityComplete onComplete) {
        send(JNIProxy.SocialAPIs.COMMON_PROFANITY_CHECK_PROFANITY, onComplete, "text", text);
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
            js.put("namespace", "Social.Common.Profanity");
            js.put("method", method.ordinal());
            for (int i = 0; i < params.length; i += 2) {
                js.put((String) params[i], params[i + 1]);
            }
            Logger.verbose("Profanity", "sending social api request:" + js.toString());
            JNIProxy.sendSocialAPIRequest(js.toString());
        } catch (Exception ex) {
            Logger.error("Profanity", "json serialize error:", ex);
        }
    }
}
