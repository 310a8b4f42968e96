/*
 * Looks up one catalogue item by id through the shared SocialApiRequest path, tagged "Inventory"
 * and "Bank.Inventory". The result goes to the callback type fixed by getItem's signature, which
 * receives either an ItemData or an Error.
 */
package com.ralnevan.android.bank;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.utils.SocialApiRequest;

/**
 * The game's item catalogue.
 */
public final class Inventory {

    public interface OnGetItemComplete {
        public void onSuccess(ItemData item);
        public void onError(com.ralnevan.android.Error error);
    }

    public static void getItem(String itemId, OnGetItemComplete onComplete) {
        send(JNIProxy.SocialAPIs.BANK_INVENTORY_GET_ITEM, onComplete, "item_id", itemId);
    }

    private static void send(JNIProxy.SocialAPIs method, Object callback, Object... params) {
        SocialApiRequest.send("Inventory", "Bank.Inventory", method, callback, params);
    }
}
