/*
 * Wraps one leaderboard object from an answer and reads each field on demand with org.json's opt
 * getters. Nothing is parsed up front, and a missing or mistyped value never throws. The object is
 * kept, not copied, so later changes to it show through the getters.
 */
package com.ralnevan.android.social.common;

import org.json.JSONObject;

/**
 * A leaderboard, read from its Leaderboard.Field keys; a missing key gives "", 0 or false.
 */
public class LeaderboardResponse {
    private final JSONObject json;

    public LeaderboardResponse(JSONObject json) {
        this.json = json;
    }

    public String getId() {
        return json.optString(Leaderboard.Field.ID.getKey());
    }

    public String getAppId() {
        return json.optString(Leaderboard.Field.APP_ID.getKey());
    }

    public String getTitle() {
        return json.optString(Leaderboard.Field.TITLE.getKey());
    }

    public String getScoreFormat() {
        return json.optString(Leaderboard.Field.FORMAT.getKey());
    }

    public int getScorePrecision() {
        // optInt also converts a numeric string, so "2" gives 2.
        return json.optInt(Leaderboard.Field.PRECISION.getKey());
    }

    public String getIconUrl() {
        return json.optString(Leaderboard.Field.ICON_URL.getKey());
    }

    public boolean getAllowLowerScore() {
        // The strings "true" and "false" are read as well; anything else gives false.
        return json.optBoolean(Leaderboard.Field.ALLOW_LOWER_SCORE.getKey());
    }

    public boolean getReverse() {
        return json.optBoolean(Leaderboard.Field.REVERSE.getKey());
    }

    public boolean getArchived() {
        return json.optBoolean(Leaderboard.Field.ARCHIVED.getKey());
    }

    public double getDefaultScore() {
        // The explicit 0 replaces optDouble's own default of NaN for a missing key.
        return json.optDouble(Leaderboard.Field.DEFAULT_SCORE.getKey(), 0);
    }

    public String getPublished() {
        return json.optString(Leaderboard.Field.PUBLISHED.getKey());
    }

    public String getUpdated() {
        return json.optString(Leaderboard.Field.UPDATED.getKey());
    }
}
