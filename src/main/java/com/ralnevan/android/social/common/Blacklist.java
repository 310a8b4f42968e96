/*
 * Sends one blacklist check through SocialApiRequest.send with the user, the target and a paging
 * object. The callback receives the listed user ids and the paging of the answer.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.utils.SocialApiRequest;

import java.util.ArrayList;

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
        // paging must not be null, since its toJson is called here; a new PagingOption asks for
        // the first 20 entries.
        send(JNIProxy.SocialAPIs.COMMON_BLACKLIST_CHECK_BLACKLIST, onComplete,
                "user_id", userId, "target_user_id", targetUserId, "paging", paging.toJson());
    }

    private static void send(JNIProxy.SocialAPIs method, Object callback, Object... params) {
        SocialApiRequest.send("Blacklist", "Social.Common.Blacklist", method, callback, params);
    }
}
