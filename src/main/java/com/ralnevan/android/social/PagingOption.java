/*
 * Holds a start offset and page size, 0 and 20 by default, and writes them as a JSON object.
 */
package com.ralnevan.android.social;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Which part of a list to ask for: count items from the start-th (0-based).
 */
public class PagingOption {
    public int start = 0;
    public int count = 20;

    /**
     * @return {"start": start, "count": count}, as sent under "paging"
     */
    public JSONObject toJson() {
        // With the defaults this gives {"start":0,"count":20}.
        JSONObject json = new JSONObject();
        try {
            json.put("start", start);
            json.put("count", count);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
