/*
 * Sends the bank's debit requests through SocialApiRequest and defines the data they carry. Each
 * public call packs its arguments as alternating key/value pairs, and send tags them with "Debit",
 * "Bank.Debit" and the chosen SocialAPIs method. The callback goes on as a plain Object; only each
 * public method's signature fixes its type. createTransaction and continueTransaction take the
 * dialog callback with onCancel, while the others take the plain one. Transaction.createFromJson
 * turns a reply into BillingItems, each built with ItemData.createFromJson.
 */
package com.ralnevan.android.bank;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.utils.SocialApiRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paying for items with the user's coins. A transaction is created (the user confirms it in a
 * dialog), opened, then closed once the game has given the items, or cancelled.
 */
public final class Debit {

    /**
     * A quantity of one item.
     */
    public static class BillingItem {
        private int quantity;
        /**
         * Starts as a fresh ItemData, so getItem returns null only after setItem(null).
         */
        private ItemData item = new ItemData();

        public int getQuantity() {
            return quantity;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }

        public ItemData getItem() {
            return item;
        }

        public void setItem(ItemData item) {
            this.item = item;
        }
    }

    /**
     * A transaction as the platform keeps it.
     */
    public static class Transaction {
        private String id;
        /**
         * Filled only by createFromJson. getItems returns this live list, so a caller that edits
         * it edits the transaction.
         */
        private ArrayList<BillingItem> items = new ArrayList<BillingItem>();
        private String comment;
        private String state;
        private String published;
        private String updated;

        public String getId() {
            return id;
        }

        public ArrayList<BillingItem> getItems() {
            return items;
        }

        public String getComment() {
            return comment;
        }

        public String getState() {
            return state;
        }

        public String getPublished() {
            return published;
        }

        public String getUpdated() {
            return updated;
        }

        /**
         * Reads id, items [{quantity, item: {...}}], comment, state, published and updated; a
         * missing key gives "" or no items.
         */
        public static Transaction createFromJson(JSONObject json) {
            Transaction transaction = new Transaction();
            transaction.id = json.optString("id");
            JSONArray items = json.optJSONArray("items");
            // The null check sits in the loop condition, so a missing or non-array "items" gives
            // an empty list. Entries that are not objects are skipped:
            // [{"quantity":2,"item":{...}}, 5] yields one item.
            for (int i = 0; items != null && i < items.length(); ++i) {
                JSONObject jsonItem = items.optJSONObject(i);
                if (jsonItem != null) {
                    BillingItem item = new BillingItem();
                    item.setQuantity(jsonItem.optInt("quantity"));
                    JSONObject data = jsonItem.optJSONObject("item");
                    // An entry without an "item" object still gets an ItemData, read from an empty
                    // object, so its fields take ItemData's missing-key defaults.
                    item.setItem(ItemData.createFromJson(data == null ? new JSONObject() : data));
                    transaction.items.add(item);
                }
            }
            transaction.comment = json.optString("comment");
            transaction.state = json.optString("state");
            transaction.published = json.optString("published");
            transaction.updated = json.optString("updated");
            return transaction;
        }
    }

    public interface OnProcessTransactionComplete {
        public void onSuccess(Transaction transaction);
        public void onError(com.ralnevan.android.Error error);
    }

    /**
     * For the calls that show the user a dialog, which the user may cancel.
     */
    public interface OnProcessTransactionWithDialogComplete {
        public void onSuccess(Transaction transaction);
        public void onCancel();
        public void onError(com.ralnevan.android.Error error);
    }

    public static void createTransaction(ArrayList<BillingItem> items, String comment,
            OnProcessTransactionWithDialogComplete onComplete) {
        JSONArray jsonItems = new JSONArray();
        // items must not be null, since the for-each dereferences it. Each entry becomes
        // {"quantity": n, "item": {...}}, the same shape Transaction.createFromJson reads back.
        for (BillingItem item : items) {
            JSONObject jsonItem = new JSONObject();
            try {
                jsonItem.put("quantity", item.getQuantity());
                jsonItem.put("item", item.getItem().toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonItems.put(jsonItem);
        }
        // Parameters go as a flat vararg list, key then value; the comment is passed on as given.
        send(JNIProxy.SocialAPIs.BANK_DEBIT_CREATE_TRANSACTION, onComplete,
                "items", jsonItems, "comment", comment);
    }

    public static void continueTransaction(String transactionId,
            OnProcessTransactionWithDialogComplete onComplete) {
        send(JNIProxy.SocialAPIs.BANK_DEBIT_CONTINUE_TRANSACTION, onComplete,
                "transaction_id", transactionId);
    }

    public static void cancelTransaction(String transactionId,
            OnProcessTransactionComplete onComplete) {
        send(JNIProxy.SocialAPIs.BANK_DEBIT_CANCEL_TRANSACTION, onComplete,
                "transaction_id", transactionId);
    }

    public static void getTransaction(String transactionId,
            OnProcessTransactionComplete onComplete) {
        send(JNIProxy.SocialAPIs.BANK_DEBIT_GET_TRANSACTION, onComplete,
                "transaction_id", transactionId);
    }

    public static void getPendingTransactions(OnProcessTransactionComplete onComplete) {
        // Takes no parameters, so send receives an empty vararg array.
        send(JNIProxy.SocialAPIs.BANK_DEBIT_GET_PENDING_TRANSACTIONS, onComplete);
    }

    public static void openTransaction(String transactionId,
            OnProcessTransactionComplete onComplete) {
        send(JNIProxy.SocialAPIs.BANK_DEBIT_OPEN_TRANSACTION, onComplete,
                "transaction_id", transactionId);
    }

    public static void closeTransaction(String transactionId,
            OnProcessTransactionComplete onComplete) {
        send(JNIProxy.SocialAPIs.BANK_DEBIT_CLOSE_TRANSACTION, onComplete,
                "transaction_id", transactionId);
    }

    /**
     * Every public call funnels through here, so all of them share the request names and the
     * callback handling. params must come in key, value order.
     */
    private static void send(JNIProxy.SocialAPIs method, Object callback, Object... params) {
        SocialApiRequest.send("Debit", "Bank.Debit", method, callback, params);
    }
}
