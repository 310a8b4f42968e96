/*
 * Sends the three key-value data requests. Each public method turns its Java collection into JSON:
 * a list of keys into an array, or a map of entries into an object. It passes that under its
 * parameter name, with the matching request constant and the caller's callback, to
 * SocialApiRequest.send together with this class's tag and name.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.utils.SocialApiRequest;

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
     * params alternate between a parameter name and its value, as every caller here passes them.
     * The callback goes on as a plain Object, so it must be the interface that matches the method.
     */
    private static void send(JNIProxy.SocialAPIs method, Object callback, Object... params) {
        SocialApiRequest.send("Appdata", "Social.Common.Appdata", method, callback, params);
    }
}
