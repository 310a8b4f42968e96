/*
 * Wraps the native core's JSON answer for a sent remote notification and writes it back out in the
 * same shape.
 */
package com.ralnevan.android.social.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The platform's record of a sent remote notification.
 */
public class RemoteNotificationResponse {
    private final String id;
    private final String recipientId;
    private final JSONObject payload;

    /**
     * Reads "id", "recipientId" and "payload" from the answer.
     */
    public RemoteNotificationResponse(JSONObject json) {
        // optString yields "" when the name is missing, so neither id field is ever null.
        id = json.optString("id");
        recipientId = json.optString("recipientId");
        JSONObject p = json.optJSONObject("payload");
        // A missing or non-object payload becomes {}. A present one is kept as the same object, so
        // later changes to it show in toJsonObject.
        payload = (p == null ? new JSONObject() : p);
    }

    /**
     * @return {id, recipientId, payload}
     */
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("recipientId", recipientId);
            json.put("payload", payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
