/*
 * Holds the fields of a remote notification and turns them into the JSON object that
 * RemoteNotification.send puts under "payload". extractPayloadFromIntent fills one from a received
 * message.
 */
package com.ralnevan.android.social.common;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a remote notification carries: its text and how to show it.
 */
public class RemoteNotificationPayload {
    private String message;
    private String sound;
    private String collapseKey;
    private String style;
    private String iconUrl;
    /**
     * Starts as an empty map, so toJsonObject writes an "extras" object, {} when nothing was set.
     */
    private Map<String, String> extras = new HashMap<String, String>();

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public void setCollapseKey(String collapseKey) {
        this.collapseKey = collapseKey;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    /**
     * @return {message, sound, collapseKey, style, iconUrl, extras: {...}}; unset fields are left
     *         out
     */
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put with a null value removes the name, which is how unset fields drop
            // out. The catch only prints, so the object is returned as far as it was built.
            json.put("message", message);
            json.put("sound", sound);
            json.put("collapseKey", collapseKey);
            json.put("style", style);
            json.put("iconUrl", iconUrl);
            json.put("extras", new JSONObject(extras));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
