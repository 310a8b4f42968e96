/*
 * Serves every social class's private send. It registers the callback in CallbackRegistry, builds
 * one JSON request carrying that id, and hands the text to JNIProxy.sendSocialAPIRequest.
 */
package com.ralnevan.android.utils;

import com.ralnevan.android.JNIProxy;

import org.json.JSONObject;

/**
 * Sends a social or bank API request to the native core, as social.common.Service builds them.
 */
public final class SocialApiRequest {

    private SocialApiRequest() {
    }

    /**
     * Registers the callback and sends {request_id, namespace, method, params...}; params are
     * name, value pairs, and a null value leaves its name out.
     */
    public static void send(String tag, String namespace, JNIProxy.SocialAPIs method,
            Object callback, Object... params) {
        final int cbId = CallbackRegistry.getInstance().push(callback);
        try {
            JSONObject js = new JSONObject();
            js.put("request_id", Integer.toString(cbId));
            js.put("namespace", namespace);
            // The method travels as its enum ordinal, so the native side depends on the order of
            // SocialAPIs.
            js.put("method", method.ordinal());
            for (int i = 0; i < params.length; i += 2) {
                // params alternate name and value, so ("text", t) gives "text": t. Each name must
                // be a String.
                js.put((String) params[i], params[i + 1]);
            }
            Logger.verbose(tag, "sending social api request:" + js.toString());
            JNIProxy.sendSocialAPIRequest(js.toString());
        } catch (Exception ex) {
            Logger.error(tag, "json serialize error:", ex);
        }
    }
}
