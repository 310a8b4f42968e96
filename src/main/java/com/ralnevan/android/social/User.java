/*
 * Stores a user's profile in a private JSONObject that holds only the keys listed in Field.
 * createFromJson copies those keys from a server object, and toJson gives them back.
 */
package com.ralnevan.android.social;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's profile: the fields the platform sent, under their keys.
 */
public class User {
    /**
     * The profile fields a request may ask for.
     */
    public enum Field {
        ID("id"), DISPLAY_NAME("displayName"), NICKNAME("nickname"), ABOUT_ME("aboutMe"),
        AGE("age"), BIRTHDAY("birthday"), GENDER("gender"), HAS_APP("hasApp"),
        THUMBNAIL_URL("thumbnailUrl"), JOB_TYPE("jobType"), BLOOD_TYPE("bloodType"),
        AGE_RESTRICTED("ageRestricted"), IS_VERIFIED("isVerified");

        private final String key;

        Field(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    private final JSONObject fields = new JSONObject();

    /**
     * Keeps the known fields present in the object, with their JSON types.
     */
    public static User createFromJson(JSONObject json) {
        User user = new User();
        for (Field field : Field.values()) {
            // opt returns null only for an absent key; a JSON null is JSONObject.NULL and is kept.
            // Keys outside Field are dropped, and json itself must not be null.
            Object value = json.opt(field.getKey());
            if (value != null) {
                try {
                    user.fields.put(field.getKey(), value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return user;
    }

    /**
     * @return the fields this user has, under their keys
     */
    public JSONObject toJson() {
        try {
            // Round-trips through text to build a separate object, so edits to the result leave
            // this user unchanged.
            return new JSONObject(fields.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
