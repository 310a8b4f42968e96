/*
 * Reads the paging part of an answer into three public ints.
 */
package com.ralnevan.android.social;

import org.json.JSONObject;

/**
 * Which part of a list an answer holds: count items from the start-th of total.
 */
public class PagingResult {
    public int start;
    public int count;
    public int total;

    /**
     * Reads "start", "count" and "total"; a missing object or key gives 0.
     */
    public static PagingResult createFromJson(JSONObject json) {
        PagingResult result = new PagingResult();
        if (json != null) {
            // optInt also gives 0 for a value that is not a number, so {"start":20,"count":"x"}
            // yields start 20, count 0 and total 0.
            result.start = json.optInt("start");
            result.count = json.optInt("count");
            result.total = json.optInt("total");
        }
        return result;
    }
}
