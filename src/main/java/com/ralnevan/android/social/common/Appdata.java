package com.ralnevan.android.social.common;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The current user's key-value data for this game.
 */
public final class Appdata {

    public interface OnGetEntriesComplete {
        public void onSuccess(HashMap<String, String> entries);
        public void onError(com.ralnevan.android.Error error);
    }

    public interface OnUpdateEntriesComplete {
        public void onSuccess(ArrayList<String> keys);
        public void onError(com.ralnevan.android.Error error);
    }

    public interface OnDeleteEntriesComplete {
        public void onSuccess(ArrayList<String> keys);
        public void onError(com.ralnevan.android.Error error);
    }

    public static void getEntries(ArrayList<String> keys, OnGetEntriesComplete onComplete) {
        send(JNIProxy.SocialAPIs.COMMON_APPDATA_GET_ENTRIES, onComplete,
                "keys", new JSONArray(keys));
    }

    public static void updateEntries(Map<String, String> entries,
            OnUpdateEntriesComplete onComplete) {
        send(JNIProxy.SocialAPIs.COMMON_APPDATA_UPDATE_ENTRIES, onComplete,
                "entries", new JSONObject(entries));
    }

    public static void deleteEntries(ArrayList<String> keys, OnDeleteEntriesComplete onComplete) {
        send(JNIProxy.SocialAPIs.COMMON_APPDATA_DELETE_ENTRIES, onComplete,
                "keys", new JSONArray(keys));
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
            js.put("namespace", "Social.Common.Appdata");
            js.put("method", method.ordinal());
            for (int i = 0; i < params.length; i += 2) {
                js.put((String) params[i], params[i + 1]);
            }
            Logger.verbose("Appdata", "sending social api request:" + js.toString());
            JNIProxy.sendSocialAPIRequest(js.toString());
        } catch (Exception ex) {
            Logger.error("Appdata", "json serialize error:", ex);
        }
    }
}
