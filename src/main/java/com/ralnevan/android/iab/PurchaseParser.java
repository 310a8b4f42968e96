/*
 * Turns the market's signed data, a JSON object with an "orders" array, into a list of
 * PurchaseRecord values. parse reads each order's fields with defaults: a missing string becomes
 * null and a missing state becomes CANCELED. keyOf pulls the "key" out of the developer payload,
 * which is itself JSON text. Input that fails to parse gives null.
 */
package com.ralnevan.android.iab;

import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the orders out of the market's signed data.
 */
public final class PurchaseParser {

    /** One order of the signed data. */
    public static final class PurchaseRecord {
        public String orderId;
        /** The "key" of the order's developer payload: the order id the purchase was requested with. */
        public String key;
        public String productId;
        public Consts.PurchaseState state;
        public String notificationId;

        @Override
        public String toString() {
            return "{orderId=" + orderId + ", key=" + key + ", productId=" + productId
                    + ", state=" + state + ", notificationId=" + notificationId + "}";
        }
    }

    private PurchaseParser() {
    }

    /**
     * @return the orders of {"orders": [...]}, or null when the data is missing or not that JSON
     */
    public static ArrayList<PurchaseRecord> parse(String signedData) {
        if (signedData == null) {
            return null;
        }
        ArrayList<PurchaseRecord> records = new ArrayList<PurchaseRecord>();
        try {
            // optJSONArray gives null when "orders" is absent or not an array, and the loop guard
            // then skips, so {} parses to an empty list rather than null.
            JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
            for (int i = 0; orders != null && i < orders.length(); i++) {
                // Throws when an element is not an object, which discards the whole list and
                // returns null.
                JSONObject order = orders.getJSONObject(i);
                PurchaseRecord record = new PurchaseRecord();
                record.orderId = order.optString("orderId", null);
                record.key = keyOf(order.optString("developerPayload", null));
                record.productId = order.optString("productId", null);
                // -1 is out of range, so a missing purchaseState goes through valueOf to CANCELED.
                record.state = Consts.PurchaseState.valueOf(order.optInt("purchaseState", -1));
                record.notificationId = order.optString("notificationId", null);
                records.add(record);
            }
        } catch (JSONException e) {
            Logger.error("PurchaseParser", "signed data is not valid:" + signedData, e);
            return null;
        }
        return records;
    }

    /** The "key" of a JSON developer payload; null when there is none. */
    static String keyOf(String developerPayload) {
        if (developerPayload == null) {
            return null;
        }
        try {
            // A payload of {"key":"A1"} gives "A1". A payload without "key", or one that is not
            // JSON, gives null.
            return new JSONObject(developerPayload).optString("key", null);
        } catch (JSONException e) {
            return null;
        }
    }
}
