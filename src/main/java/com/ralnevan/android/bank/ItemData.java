/*
 * A mutable catalogue item that converts to and from JSON with the keys id, name, price,
 * description and imageUrl, the same shape Debit nests under "item". createFromJson fills the
 * fields with optString and optInt, so reading never throws, and a missing key gives the default.
 */
package com.ralnevan.android.bank;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item of the game's catalogue.
 */
public class ItemData {
    /**
     * Initialized so that a fresh item has no null strings, which lets toJson keep every key. The
     * setters accept null, and put then drops that key from the output.
     */
    private String id = "";
    private String name = "";
    private int price;
    private String description = "";
    private String imageUrl = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Reads id, name, price, description and imageUrl; a missing key gives "" or 0.
     */
    public static ItemData createFromJson(JSONObject json) {
        ItemData item = new ItemData();
        item.setId(json.optString("id"));
        item.setName(json.optString("name"));
        // optInt also accepts a numeric string or a fractional number and truncates it, so
        // "price": 9.9 gives 9.
        item.setPrice(json.optInt("price"));
        item.setDescription(json.optString("description"));
        item.setImageUrl(json.optString("imageUrl"));
        return item;
    }

    /**
     * @return {id, name, price, description, imageUrl}
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("name", name);
            json.put("price", price);
            json.put("description", description);
            json.put("imageUrl", imageUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
