/*
 * Holds three registration values and writes them out as one JSON text.
 */
package com.ralnevan.android.jp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's remote notification registration, as sent to the server with
 * COMMON_REMOTENOTIFICATION_UPDATE_TOKEN.
 */
public final class RemoteNotificationToken {

    private final String registrationId;

    private final String deviceIdHash;

    private final String appIdentifier;

    public RemoteNotificationToken(String registrationId, String deviceIdHash, String appIdentifier) {
        this.registrationId = registrationId;
        this.deviceIdHash = deviceIdHash;
        this.appIdentifier = appIdentifier;
    }

    /**
     * @return JSON text {"registration_id", "device_id", "app_identifier"}
     */
    public String getValue() {
        // Builds a new object on each call; the hash goes under "device_id". org.json's put
        // removes a key whose value is null, so a null value is left out of the text instead of
        // being written as null.
        JSONObject json = new JSONObject();
        try {
            json.put("registration_id", registrationId);
            json.put("device_id", deviceIdHash);
            json.put("app_identifier", appIdentifier);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
