/*
 * Reads a score object's user id, value, display value and rank on demand from the wrapped JSON.
 */
package com.ralnevan.android.social.common;

import org.json.JSONObject;

/**
 * A user's score on a leaderboard, read from its Leaderboard.Field keys; a missing key gives ""
 * or 0.
 */
public class LeaderboardTopScore {
    private final JSONObject json;

    public LeaderboardTopScore(JSONObject json) {
        this.json = json;
    }

    public String getUserId() {
        return json.optString(Leaderboard.Field.USER_ID.getKey());
    }

    public double getValue() {
        // Passing 0 makes a missing value read as 0 rather than NaN.
        return json.optDouble(Leaderboard.Field.VALUE.getKey(), 0);
    }

    public String getDisplayValue() {
        return json.optString(Leaderboard.Field.DISPLAY_VALUE.getKey());
    }

    public int getRank() {
        return json.optInt(Leaderboard.Field.RANK.getKey());
    }
}
