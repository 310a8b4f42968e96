/*
 * A mutable error value with a JSON round trip. toJson writes code and description; createFromJson
 * reads them back with optInt and optString, so a missing or wrongly typed field never throws.
 */
package com.ralnevan.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error reported by the platform: a code and a description.
 */
public class Error {

    private int code;

    private String description;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return {"code": code, "description": description}
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            // A null description makes put drop the key, so the object then holds only "code", and
            // createFromJson on it yields "" instead of null.
            json.put("description", description);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Reads "code" and "description" from the object; a missing field gives 0 or "".
     */
    public static Error createFromJson(JSONObject json) {
        Error error = new Error();
        error.setCode(json.optInt("code"));
        error.setDescription(json.optString("description"));
        return error;
    }

    @Override
    public String toString() {
        return "Error " + code + ": " + description;
    }
}
