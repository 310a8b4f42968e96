/*
 * Builds the leaderboard and score requests and passes each to SocialApiRequest.send. Every public
 * method lays out its arguments as name and value pairs under snake_case names. keys() turns a
 * Field array into a JSON array of keys, and a PagingOption becomes JSON through toJson. The
 * matching On...Complete callback goes along with the request. LeaderboardResponse and
 * LeaderboardTopScore read the same Field keys back from answers, so a key here and its getter
 * there must stay in step.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.utils.SocialApiRequest;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Leaderboards and their scores. A null fields array asks for every field.
 */
public final class Leaderboard {

    /**
     * The fields of a leaderboard (ID to UPDATED) and of a score (USER_ID to RANK).
     */
    public enum Field {
        /**
         * Some JSON keys differ from the constant names, such as FORMAT to "scoreFormat" and
         * PRECISION to "scorePrecision", so requests must use getKey() rather than name().
         */
        ID("id"), APP_ID("appId"), TITLE("title"), FORMAT("scoreFormat"),
        PRECISION("scorePrecision"), ICON_URL("iconUrl"), ALLOW_LOWER_SCORE("allowLowerScore"),
        REVERSE("reverse"), ARCHIVED("archived"), DEFAULT_SCORE("defaultScore"),
        PUBLISHED("published"), UPDATED("updated"), USER_ID("userId"), VALUE("value"),
        DISPLAY_VALUE("displayValue"), RANK("rank");

        private final String key;

        Field(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    public interface OnGetLeaderboardComplete {
        public void onSuccess(LeaderboardResponse leaderboard);
        public void onError(com.ralnevan.android.Error error);
    }

    public interface OnGetLeaderboardsComplete {
        public void onSuccess(ArrayList<LeaderboardResponse> leaderboards);
        public void onError(com.ralnevan.android.Error error);
    }

    public interface OnGetAllLeaderboardsComplete {
        public void onSuccess(ArrayList<LeaderboardResponse> leaderboards);
        public void onError(com.ralnevan.android.Error error);
    }

    public interface OnGetTopScoresListComplete {
        public void onSuccess(ArrayList<LeaderboardTopScore> scores);
        public void onError(com.ralnevan.android.Error error);
    }

    public interface OnGetFriendsScoresListComplete {
        public void onSuccess(ArrayList<LeaderboardTopScore> scores);
        public void onError(com.ralnevan.android.Error error);
    }

    public interface OnGetScoreComplete {
        public void onSuccess(LeaderboardTopScore score);
        public void onError(com.ralnevan.android.Error error);
    }

    public interface OnUpdateCurrentUserScoreComplete {
        public void onSuccess(LeaderboardTopScore score);
        public void onError(com.ralnevan.android.Error error);
    }

    public interface OnDeleteCurrentUserScoreComplete {
        public void onSuccess();
        public void onError(com.ralnevan.android.Error error);
    }

    public static void getLeaderboard(String leaderboardId, Field[] fields,
            OnGetLeaderboardComplete onComplete) {
        send(JNIProxy.SocialAPIs.COMMON_LEADERBOARD_GET_LEADERBOARD, onComplete,
                "leaderboard_id", leaderboardId, "fields", keys(fields));
    }

    public static void getLeaderboards(ArrayList<String> leaderboardIds, Field[] fields,
            OnGetLeaderboardsComplete onComplete) {
        // The ids go as a JSON array in the list's order.
        send(JNIProxy.SocialAPIs.COMMON_LEADERBOARD_GET_LEADERBOARDS, onComplete,
                "leaderboard_ids", new JSONArray(leaderboardIds), "fields", keys(fields));
    }

    public static void getAllLeaderboards(Field[] fields, OnGetAllLeaderboardsComplete onComplete) {
        send(JNIProxy.SocialAPIs.COMMON_LEADERBOARD_GET_ALL_LEADERBOARDS, onComplete,
                "fields", keys(fields));
    }

    /**
     * The board's scores in rank order.
     */
    public static void getTopScoresList(String leaderboardId, Field[] fields, PagingOption paging,
            OnGetTopScoresListComplete onComplete) {
        // paging must not be null, as its toJson is called; the defaults ask for the first 20
        // entries.
        send(JNIProxy.SocialAPIs.COMMON_LEADERBOARD_GET_TOP_SCORES_LIST, onComplete,
                "leaderboard_id", leaderboardId, "fields", keys(fields),
                "paging", paging.toJson());
    }

    /**
     * The scores of the current user and friends in rank order.
     */
    public static void getFriendsScoresList(String leaderboardId, Field[] fields,
            PagingOption paging, OnGetFriendsScoresListComplete onComplete) {
        send(JNIProxy.SocialAPIs.COMMON_LEADERBOARD_GET_FRIENDS_SCORES_LIST, onComplete,
                "leaderboard_id", leaderboardId, "fields", keys(fields),
                "paging", paging.toJson());
    }

    public static void getScore(String leaderboardId, String userId, Field[] fields,
            OnGetScoreComplete onComplete) {
        send(JNIProxy.SocialAPIs.COMMON_LEADERBOARD_GET_SCORE, onComplete,
                "leaderboard_id", leaderboardId, "user_id", userId, "fields", keys(fields));
    }

    public static void updateCurrentUserScore(String leaderboardId, double score,
            OnUpdateCurrentUserScoreComplete onComplete) {
        // The double is autoboxed to a Double in the varargs.
        send(JNIProxy.SocialAPIs.COMMON_LEADERBOARD_UPDATE_CURRENT_USER_SCORE, onComplete,
                "leaderboard_id", leaderboardId, "score", score);
    }

    public static void deleteCurrentUserScore(String leaderboardId,
            OnDeleteCurrentUserScoreComplete onComplete) {
        send(JNIProxy.SocialAPIs.COMMON_LEADERBOARD_DELETE_CURRENT_USER_SCORE, onComplete,
                "leaderboard_id", leaderboardId);
    }

    private static JSONArray keys(Field[] fields) {
        // null passes through as the "fields" value, which asks for every field. An empty array
        // gives [] instead, so the two are not the same request.
        if (fields == null) {
            return null;
        }
        JSONArray keys = new JSONArray();
        for (Field field : fields) {
            // Keeps the caller's order and duplicates, so {ID, FORMAT} becomes
            // ["id","scoreFormat"].
            keys.put(field.getKey());
        }
        return keys;
    }

    /**
     * Labels each request with this class's tag and name.
     */
    private static void send(JNIProxy.SocialAPIs method, Object callback, Object... params) {
        SocialApiRequest.send("Leaderboard", "Social.Common.Leaderboard", method, callback, params);
    }
}
