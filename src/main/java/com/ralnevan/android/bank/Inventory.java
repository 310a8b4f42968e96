package com.ralnevan.android.bank;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Logger;

import org.json.JSONObject;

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

    /**
     * Registers the callback and sends {request_id, namespace, method, params...}; params are
     * name, value pairs, and a null value leaves its name out.
     */
    private static void send(JNIProxy.SocialAPIs method, Object callback, Object... params) {
        final int cbId = CallbackRegistry.getInstance().push(callback);
        try {
            JSONObject js = new JSONObject();
            js.put("request_id", Integer.toString(cbId));
            js.put("namespace", "Bank.Inventory");
            js.put("method", method.ordinal());
            for (int i = 0; i < params.length; i += 2) {
                js.put((String) params[i], params[i + 1]);
            }
            Logger.verbose("Inventory", "sending social api request:" + js.toString());
            JNIProxy.sendSocialAPIRequest(js.toString());
        } catch (Exception ex) {
            Logger.error("Inventory", "json serialize error:", ex);
        }
    }
}
