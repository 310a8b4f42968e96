package com.ralnevan.android.social.common;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Whom a user has blacklisted.
 */
public final class Blacklist {

    public interface OnCheckBlacklistComplete {
        public void onSuccess(ArrayList<String> listedUsers, PagingResult pagingResult);
        public void onError(com.ralnevan.android.Error error);
    }

    /**
     * @param targetUserId the one user to check for; empty checks the whole list
     */
    public static void checkBlacklist(String userId, String targetUserId, PagingOption paging,
            OnCheckBlacklistComplete onComplete) {
        send(JNIProxy.SocialAPIs.COMMON_BLACKLIST_CHECK_BLACKLIST, onComplete,
                "user_id", userId, "target_user_id", targetUserId, "paging", paging.toJson());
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
            js.put("namespace", "Social.Common.Blacklist");
            js.put("method", method.ordinal());
            for (int i = 0; i < params.length; i += 2) {
                js.put((String) params[i], params[i + 1]);
            }
            Logger.verbose("Blacklist", "sending social api request:" + js.toString());
            JNIProxy.sendSocialAPIRequest(js.toString());
        } catch (Exception ex) {
            Logger.error("Blacklist", "json serialize error:", ex);
        }
    }
}
