/*
 * Sends text data requests (get, create, update and delete entries) to the native layer as JSON
 * strings through JNIProxy.sendSocialAPIRequest. Each public method first pushes the caller's
 * callback into CallbackRegistry and puts the returned id, as a string, in "request_id", so a
 * later reply can be matched to that callback. The namespace comes from getNamespace and depends
 * on Platform.isKorea, and "method" is the ordinal of a JNIProxy.SocialAPIs constant.
 * TextdataEntry is the value object turned into JSON for create and update, and built from JSON by
 * createFromJson.
 */
package com.ralnevan.android.social.jp;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.Platform;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static; each call is fire-and-forget and reports only through the registered
 * callback. If building the request throws, the error is only logged and nothing in this class
 * removes the callback it already pushed.
 */
public final class Textdata {

    /**
     * Passed to getEntries; it is stored in CallbackRegistry under the request id sent with the
     * request.
     */
    public interface OnGetEntriesComplete {
        public void onSuccess(ArrayList<TextdataEntry> textdataEntries);
        public void onError(com.ralnevan.android.Error error);
    }

    /**
     * Passed to createEntry; its success form receives a single entry.
     */
    public interface OnCreateEntryComplete {
        public void onSuccess(TextdataEntry textdataEntry);
        public void onError(com.ralnevan.android.Error error);
    }

    /**
     * Used by both updateEntry and deleteEntry, so a success carries no data.
     */
    public interface OnUpdateEntryComplete {
        public void onSuccess();
        public void onError(com.ralnevan.android.Error error);
    }

    /**
     * Mutable holder for one entry; its fields match the JSON keys used by setFromJson and
     * toJsonObject, except that entryId is stored under "id".
     */
    public static class TextdataEntry {
        private String entryId;
        private String groupName;
        private String parentId;
        private String writerId;
        private String ownerId;
        private String data;
        private int status;
        private String publish;
        private String updated;

        /**
         * Every string starts empty and status starts at 0, so an entry that is never set still
         * serializes with every key present.
         */
        public TextdataEntry() {
            entryId = "";
            groupName = "";
            parentId = "";
            writerId = "";
            ownerId = "";
            data = "";
            status = 0;
            publish = "";
            updated = "";
        }

        public String getEntryId() {
            return entryId;
        }

        public void setEntryId(String entryId) {
            this.entryId = entryId;
        }

        public String getGroupName() {
            return groupName;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public String getParentId() {
            return parentId;
        }

        public void setParentId(String parentId) {
            this.parentId = parentId;
        }

        public String getWriterId() {
            return writerId;
        }

        public void setWriterId(String writerId) {
            this.writerId = writerId;
        }

        public String getOwnerId() {
            return ownerId;
        }

        public void setOwnerId(String ownerId) {
            this.ownerId = ownerId;
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public String getPublish() {
            return publish;
        }

        public void setPublish(String publish) {
            this.publish = publish;
        }

        public String getUpdated() {
            return updated;
        }

        public void setUpdated(String updated) {
            this.updated = updated;
        }

        /**
         * Same as a new entry followed by setFromJson.
         */
        public static TextdataEntry createFromJson(JSONObject jsObject) {
            TextdataEntry entry = new TextdataEntry();
            entry.setFromJson(jsObject);
            return entry;
        }

        /**
         * optString and optInt give "" and 0 for a missing key, so absent fields overwrite earlier
         * values with the defaults rather than keeping them.
         */
        public void setFromJson(JSONObject jsObject) {
            setEntryId(jsObject.optString("id"));
            setGroupName(jsObject.optString("groupName"));
            setParentId(jsObject.optString("parentId"));
            setWriterId(jsObject.optString("writerId"));
            setOwnerId(jsObject.optString("ownerId"));
            setData(jsObject.optString("data"));
            setStatus(jsObject.optInt("status"));
            setPublish(jsObject.optString("publish"));
            setUpdated(jsObject.optString("updated"));
        }

        /**
         * If a setter stored null, JSONObject.put drops that key, so the output can lack fields.
         */
        public JSONObject toJsonObject() {
            JSONObject jsObject = new JSONObject();
            try {
                jsObject.put("id", getEntryId());
                jsObject.put("groupName", getGroupName());
                jsObject.put("parentId", getParentId());
                jsObject.put("writerId", getWriterId());
                jsObject.put("ownerId", getOwnerId());
                jsObject.put("data", getData());
                jsObject.put("status", getStatus());
                jsObject.put("publish", getPublish());
                jsObject.put("updated", getUpdated());
            } catch (JSONException e) {
                // The exception is printed and the partly filled object is still returned, so
                // callers get no signal of the failure.
                e.printStackTrace();
            }
            return jsObject;
        }
    }

    /**
     * Textdata Namespace
     * 
     * @return String
     */
    private static String getNamespace() {
        // The choice is made on every call, so each request follows the platform at the time it is
        // sent.
        return (Platform.isKorea() ? "Social.KR.Textdata" : "Social.JP.Textdata");
    }

    /**
     * Get Entries.
     * 
     * @param groupName
     *            The name of the group to retrieve entries from
     * @param ids
     *            The list of entryIds
     * @param onGetEntriesComplete
     *            The callback to report the success / failure of the invocation
     */
    public static void getEntries(String groupName,
            ArrayList<String> ids,
            final OnGetEntriesComplete onGetEntriesComplete) {
        // Register callback
        final int cbId = CallbackRegistry.getInstance().push(onGetEntriesComplete);
        // Everything from building to sending sits in one try, so any exception, including a
        // NullPointerException from a null ids list in the loop below, is logged and the request
        // is not sent.
        try {
            JSONObject js = new JSONObject();
            js.put("request_id", Integer.toString(cbId));
            js.put("namespace", getNamespace());
            // The ordinal is sent, so reordering the SocialAPIs constants changes the number the
            // native side receives.
            js.put("method", JNIProxy.SocialAPIs.JP_TEXTDATA_GET_ENTRIES.ordinal());
            // An empty ids list gives an empty "entry_ids" array. For example, groupName "g", ids
            // ["a","b"] and callback id 7 send request_id "7", group_name "g" and entry_ids
            // ["a","b"].
            JSONArray jsArray = new JSONArray();
            for (String id : ids) {
                jsArray.put(id);
            }
            // A null groupName leaves "group_name" out, as JSONObject.put removes a key given a
            // null value.
            js.put("group_name", groupName);
            js.put("entry_ids", jsArray);
            Logger.verbose("JP::Textdata", "sending social api request:" + js.toString());
            // The request string is also logged in full just before it is sent.
            JNIProxy.sendSocialAPIRequest(js.toString());
        } catch (Exception ex) {
            Logger.error("JP::Textdata", "json serialize error:", ex);
        }
    }

    /**
     * Create Entry.
     * 
     * @param groupName
     *            The name of the group
     * @param entry
     *            The entry to add to the group
     * @param onCreateEntryComplete
     *            The callback
     */
    public static void createEntry(String groupName, TextdataEntry entry,
            final OnCreateEntryComplete onCreateEntryComplete) {
        // Register callback
        final int cbId = CallbackRegistry.getInstance().push(onCreateEntryComplete);
        try {
            JSONObject js = new JSONObject();
            js.put("request_id", Integer.toString(cbId));
            js.put("namespace", getNamespace());
            js.put("method", JNIProxy.SocialAPIs.JP_TEXTDATA_CREATE_ENTRY.ordinal());
            js.put("group_name", groupName);
            // The entry's own fields, including its "id", are nested under "entry"; a null entry
            // throws here and is caught below, so nothing is sent.
            js.put("entry", entry.toJsonObject());
            Logger.verbose("JP::Textdata", "sending social api request:" + js.toString());
            JNIProxy.sendSocialAPIRequest(js.toString());
        } catch (Exception ex) {
            Logger.error("JP::Textdata", "json serialize error:", ex);
        }
    }

    /**
     * Update Entry.
     * 
     * @param groupName
     *            The groupName to update. The proper groupName needs to be
     *            inputted.
     * @param entryId
     *            The entryId to update. The proper entryId needs to be
     *            inputted.
     * @param entry
     *            The entry to update
     * @param onUpdateEntryComplete
     *            The callback
     */
    public static void updateEntry(String groupName, String entryId,
            TextdataEntry entry, final OnUpdateEntryComplete onUpdateEntryComplete) {
        // Register callback
        final int cbId = CallbackRegistry.getInstance().push(onUpdateEntryComplete);
        try {
            JSONObject js = new JSONObject();
            js.put("request_id", Integer.toString(cbId));
            js.put("namespace", getNamespace());
            js.put("method", JNIProxy.SocialAPIs.JP_TEXTDATA_UPDATE_ENTRY.ordinal());
            js.put("group_name", groupName);
            js.put("entry", entry.toJsonObject());
            // The id to update is sent as "entry_id" beside the nested entry, which also carries
            // its own "id", so the two can differ.
            js.put("entry_id", entryId);
            Logger.verbose("JP::Textdata", "sending social api request:" + js.toString());
            JNIProxy.sendSocialAPIRequest(js.toString());
        } catch (Exception ex) {
            Logger.error("JP::Textdata", "json serialize error:", ex);
        }
    }

    /**
     * Delete Entry.
     * 
     * @param groupName
     *            The groupName of the entry to delete.
     * @param entryId
     *            The entryId to delete.
     * @param onUpdateEntryComplete
     *            The callback
     */
    public static void deleteEntry(String groupName, String entryId,
            final OnUpdateEntryComplete onUpdateEntryComplete) {
        // Register callback
        final int cbId = CallbackRegistry.getInstance().push(onUpdateEntryComplete);
        // Same request shape as updateEntry without the nested entry; only group_name and entry_id
        // identify what to delete.
        try {
            JSONObject js = new JSONObject();
            js.put("request_id", Integer.toString(cbId));
            js.put("namespace", getNamespace());
            // Uses the delete constant, while sharing OnUpdateEntryComplete with updateEntry for
            // the reply.
            js.put("method", JNIProxy.SocialAPIs.JP_TEXTDATA_DELETE_ENTRY.ordinal());
            js.put("group_name", groupName);
            js.put("entry_id", entryId);
            Logger.verbose("JP::Textdata", "sending social api request:" + js.toString());
            JNIProxy.sendSocialAPIRequest(js.toString());
        } catch (Exception ex) {
            Logger.error("JP::Textdata", "json serialize error:", ex);
        }
    }
}
