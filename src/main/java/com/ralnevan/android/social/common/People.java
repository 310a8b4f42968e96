/*
 * Builds the user and friend requests and passes each to SocialApiRequest.send. Single-user calls
 * answer through OnGetUserComplete, and list calls through OnGetUsersComplete with paging. The
 * fields asked for are User.Field keys, the same ones that User.createFromJson keeps from an
 * answer.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;
import com.ralnevan.android.utils.SocialApiRequest;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Users and friends. A null fields array asks for every field.
 */
public final class People {

    public interface OnGetUserComplete {
        public void onSuccess(User user);
        public void onError(com.ralnevan.android.Error error);
    }

    public interface OnGetUsersComplete {
        public void onSuccess(ArrayList<User> users, PagingResult pagingResult);
        public void onError(com.ralnevan.android.Error error);
    }

    public static void getUser(String userId, User.Field[] fields, OnGetUserComplete onComplete) {
        send(JNIProxy.SocialAPIs.COMMON_PEOPLE_GET_USER, onComplete,
                "user_id", userId, "fields", keys(fields));
    }

    public static void getCurrentUser(User.Field[] fields, OnGetUserComplete onComplete) {
        send(JNIProxy.SocialAPIs.COMMON_PEOPLE_GET_CURRENT_USER, onComplete,
                "fields", keys(fields));
    }

    public static void getUsers(ArrayList<String> userIds, User.Field[] fields,
            OnGetUsersComplete onComplete) {
        // The ids go as a JSON array in the list's order.
        send(JNIProxy.SocialAPIs.COMMON_PEOPLE_GET_USERS, onComplete,
                "user_ids", new JSONArray(userIds), "fields", keys(fields));
    }

    public static void getFriends(String userId, User.Field[] fields, PagingOption paging,
            OnGetUsersComplete onComplete) {
        // paging must not be null, as its toJson is called; a default PagingOption asks for the
        // first 20 friends.
        send(JNIProxy.SocialAPIs.COMMON_PEOPLE_GET_FRIENDS, onComplete,
                "user_id", userId, "fields", keys(fields), "paging", paging.toJson());
    }

    /**
     * The user's friends who have this game.
     */
    public static void getFriendsWithGame(String userId, User.Field[] fields, PagingOption paging,
            OnGetUsersComplete onComplete) {
        send(JNIProxy.SocialAPIs.COMMON_PEOPLE_GET_FRIENDS_WITH_GAME, onComplete,
                "user_id", userId, "fields", keys(fields), "paging", paging.toJson());
    }

    private static JSONArray keys(User.Field[] fields) {
        // null stays null as the "fields" value, asking for every field. An empty array gives []
        // instead, which is a different request.
        if (fields == null) {
            return null;
        }
        JSONArray keys = new JSONArray();
        for (User.Field field : fields) {
            // Order and duplicates are kept, so {ID, DISPLAY_NAME} becomes ["id","displayName"].
            keys.put(field.getKey());
        }
        return keys;
    }

    private static void send(JNIProxy.SocialAPIs method, Object callback, Object... params) {
        // Labels each request with this class's tag and name.
        SocialApiRequest.send("People", "Social.Common.People", method, callback, params);
    }
}
