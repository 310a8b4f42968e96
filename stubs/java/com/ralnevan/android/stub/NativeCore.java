/*
 * Stand-in for libralnevan.so, the SDK's native core, together with the platform server it talks
 * to. It is neither: stubs/native/ralnevan.c forwards JNIProxy's five natives to the same-named
 * static methods here, and this class keeps the server's data in memory (set by the example host
 * and the tests through the static data methods below). callNative and callNativeJPLogin act at
 * once; sendSocialAPIRequest queues and tick() answers the queue in order, each answer computed
 * from the request and the data. Without coins from a test the bank refuses every debit.
 *
 * What the server's pages send, in this stand-in's terms: the host config (SET_HOST_CONFIG) is
 * {"webHost", "webUrl", "sslWebUrl", "iabApiUrl"}, a missing key derived from webHost;
 * credentialsInfo is {"oauth_token", "oauth_token_secret", "oauth_expires_in"}; allowed_hosts is
 * a comma-separated list (a host's subdomains are allowed too); the friend picker's page sends
 * ngcore:///friend_picker/picked#user_ids=a,b and ngcore:///friend_picker/invite_sent#user_ids=a,b.
 */
package com.ralnevan.android.stub;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.JNIProxy.NativeFunctions;
import com.ralnevan.android.JNIProxy.NativeToJavaFunctions;
import com.ralnevan.android.JNIProxy.SocialAPIs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in static fields, which reset() clears and the static initializer also runs.
 * Each native entry point parses its JSON and stores it in lastCommands under the enum name at its
 * method ordinal, or drops it when the ordinal is out of range. For a queued social request,
 * answer() has serve() fill the reply, and a Failure thrown there becomes result false with its
 * code and description. Dialog requests return false from serve() and are answered later by send()
 * from the dismiss, error or friend-picker callbacks. During tick(), web-dialog requests met while
 * one dialog is open go back to the front of the queue.
 */
public final class NativeCore {

    public static final String SDK_VERSION = "1.0.0";

    private static final String[] DOCUMENTS = {"legal", "agreement", "contact"};

    /** A refused request: answered with result false, code and description. */
    private static final class Failure extends RuntimeException {
        final int code;

        Failure(int code, String description) {
            super(description);
            this.code = code;
        }
    }

    // the core
    private static final List<JSONObject> queue = Collections.synchronizedList(new ArrayList<JSONObject>());
    private static final Map<String, JSONObject> lastCommands = new ConcurrentHashMap<String, JSONObject>();
    private static final List<String> listeners = new ArrayList<String>();
    private static final List<String> logoutDelegates = new ArrayList<String>();
    private static final Map<String, JSONObject> platformDialogs = new HashMap<String, JSONObject>();
    private static JSONObject webDialogRequest;
    private static JSONObject hostConfig;
    private static final List<String> allowedHosts = new ArrayList<String>();
    private static String appId = "";
    private static boolean initialized;
    private static boolean loginUnderWay;
    private static String userId = "";
    private static String token = "";
    private static int sessions;

    // the server
    private static final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
    private static final Map<String, List<String>> friends = new HashMap<String, List<String>>();
    private static final Map<String, List<String>> blacklists = new HashMap<String, List<String>>();
    private static final List<String> profaneWords = new ArrayList<String>();
    private static final Map<String, Map<String, String>> appdata = new HashMap<String, Map<String, String>>();
    private static final Map<String, JSONObject> leaderboards = new LinkedHashMap<String, JSONObject>();
    private static final Map<String, Map<String, Double>> scores = new HashMap<String, Map<String, Double>>();
    private static final Map<String, List<JSONObject>> textdata = new HashMap<String, List<JSONObject>>();
    private static final Map<String, Boolean> notificationsEnabled = new HashMap<String, Boolean>();
    private static final List<JSONObject> sentNotifications = new ArrayList<JSONObject>();
    private static final Map<String, JSONObject> items = new LinkedHashMap<String, JSONObject>();
    private static final Map<String, Integer> coins = new HashMap<String, Integer>();
    private static final Map<String, JSONObject> transactions = new LinkedHashMap<String, JSONObject>();
    private static final Map<String, String> transactionOwners = new HashMap<String, String>();
    private static int nextId;

    static {
        reset();
    }

    private NativeCore() {
    }

    // ---- data and observation, for the example host and the tests

    /** Empties the server's data and the core's state, as on a fresh install. */
    public static void reset() {
        queue.clear();
        lastCommands.clear();
        listeners.clear();
        logoutDelegates.clear();
        platformDialogs.clear();
        webDialogRequest = null;
        hostConfig = hostConfig(new JSONObject());
        allowedHosts.clear();
        appId = "";
        initialized = false;
        loginUnderWay = false;
        userId = "";
        token = "";
        sessions = 0;
        nextId = 0;
        users.clear();
        friends.clear();
        blacklists.clear();
        profaneWords.clear();
        appdata.clear();
        leaderboards.clear();
        scores.clear();
        textdata.clear();
        notificationsEnabled.clear();
        sentNotifications.clear();
        items.clear();
        coins.clear();
        transactions.clear();
        transactionOwners.clear();
    }

    /** A user who has this game; displayName is the nickname. */
    public static void addUser(String id, String nickname) {
        JSONObject user = new JSONObject();
        put(user, "id", id);
        put(user, "displayName", nickname);
        put(user, "nickname", nickname);
        put(user, "hasApp", true);
        users.put(id, user);
    }

    /** Sets one of the user's profile fields (User.Field keys); "true"/"false" and integers keep their type. */
    public static void setUserField(String id, String key, String value) {
        Object typed = value;
        if (value.equals("true") || value.equals("false")) {
            typed = Boolean.valueOf(value);
        } else if (value.matches("-?\\d+")) {
            typed = Integer.valueOf(value);
        }
        put(knownUser(id), key, typed);
    }

    /** Makes the two users friends of each other. */
    public static void addFriend(String id, String friendId) {
        list(friends, id).add(friendId);
        list(friends, friendId).add(id);
    }

    public static void addBlacklisted(String id, String listedId) {
        list(blacklists, id).add(listedId);
    }

    /** A word that makes a text profane, in any case. */
    public static void addProfaneWord(String word) {
        profaneWords.add(word.toLowerCase(Locale.ROOT));
    }

    /** A leaderboard of this game; higher values rank first unless reverse. */
    public static void addLeaderboard(String id, String title, boolean reverse, boolean allowLowerScore) {
        JSONObject board = new JSONObject();
        put(board, "id", id);
        put(board, "appId", appId);
        put(board, "title", title);
        put(board, "scoreFormat", "numeric");
        put(board, "scorePrecision", 0);
        put(board, "iconUrl", "");
        put(board, "allowLowerScore", allowLowerScore);
        put(board, "reverse", reverse);
        put(board, "archived", false);
        put(board, "defaultScore", 0);
        put(board, "published", now());
        put(board, "updated", now());
        leaderboards.put(id, board);
        scores.put(id, new LinkedHashMap<String, Double>());
    }

    public static void addScore(String leaderboardId, String id, long value) {
        known(scores, leaderboardId, "leaderboard").put(id, (double) value);
    }

    /** A group that Textdata entries can be written to. */
    public static void addTextdataGroup(String name) {
        textdata.put(name, new ArrayList<JSONObject>());
    }

    /** An item of the game's catalogue, at a price of at least one coin. */
    public static void addItem(String id, String name, int price) {
        if (price < 1) {
            throw new IllegalArgumentException("an item costs at least one coin");
        }
        JSONObject item = new JSONObject();
        put(item, "id", id);
        put(item, "name", name);
        put(item, "price", price);
        put(item, "description", "");
        put(item, "imageUrl", "");
        items.put(id, item);
    }

    /** Adds coins to the user's balance (which starts at 0). */
    public static void giveCoins(String id, int amount) {
        coins.put(id, balance(id) + amount);
    }

    /** Whether social requests wait for a tick. */
    public static boolean hasPendingRequests() {
        return !queue.isEmpty();
    }

    /**
     * The last command or request the core received under that NativeFunctions, JPLoginFunctions
     * or SocialAPIs name, or null.
     */
    public static JSONObject lastCommand(String name) {
        return lastCommands.get(name);
    }

    // ---- the five natives

    public static String getTextJp(String key) {
        return key;
    }

    public static void sendSocialAPIRequest(String request) {
        try {
            JSONObject json = new JSONObject(request);
            record(SocialAPIs.values(), json);
            queue.add(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Answers the requests queued before this tick, in order; a web dialog waits for the open one. */
    public static void tick() {
        List<JSONObject> batch;
        synchronized (queue) {
            batch = new ArrayList<JSONObject>(queue);
            queue.clear();
        }
        List<JSONObject> waiting = new ArrayList<JSONObject>();
        for (JSONObject request : batch) {
            if (webDialogRequest != null && webDialogPath(request) != null) {
                waiting.add(request);
            } else {
                answer(request);
            }
        }
        queue.addAll(0, waiting);
    }

    public static String callNative(String command) {
        try {
            JSONObject json = new JSONObject(command);
            NativeFunctions function = (NativeFunctions) record(NativeFunctions.values(), json);
            return function == null ? "" : callNative(function, json);
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String callNativeJPLogin(String command) {
        try {
            JSONObject json = new JSONObject(command);
            JNIProxy.JPLoginFunctions function =
                    (JNIProxy.JPLoginFunctions) record(JNIProxy.JPLoginFunctions.values(), json);
            return function == null ? "" : callNativeJPLogin(function, json);
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    // ---- the core

    private static String callNative(NativeFunctions function, JSONObject json) throws JSONException {
        switch (function) {
        case GET_SDK_VERSION:
            return SDK_VERSION;
        case IS_DEBUG_BUILD:
            return "false";
        case REQUEST_INITIALIZE:
            appId = json.getString("app_id");
            initialized = true;
            callJava(NativeToJavaFunctions.INITIALIZE_JAVA, "region", json.getInt("region"),
                    "server_mode", json.getInt("server_mode"), "consumer_key", json.getString("consumer_key"),
                    "consumer_secret", json.getString("consumer_secret"), "app_id", appId);
            return "";
        case ADD_PLATFORM_LISTENER:
            listeners.add(json.getString("request_id"));
            return json.getString("request_id");
        case REMOVE_PLATFORM_LISTENER:
            listeners.remove(json.getString("pointer"));
            return "";
        case CHECK_LOGIN_STATUS:
            loginUnderWay = true;
            JNIProxy.checkLoginStatus();
            return "";
        case SHOW_LOGIN_DIALOG:
            loginUnderWay = true;
            JNIProxy.showLoginDialog();
            return "";
        case LOGIN_WITH_USERNAME_AND_PASSWORD:
            String name = json.optString("username");
            if (name.isEmpty() || !users.containsKey(name)) {
                toListeners(NativeToJavaFunctions.ON_LOGIN_ERROR, "code", name.isEmpty() ? 400 : 404,
                        "description", name.isEmpty() ? "username is empty" : "unknown user: " + name);
            } else {
                userId = name;
                token = "token-" + name + "-" + (++sessions);
                callJava(NativeToJavaFunctions.ON_SET_AUTH_TOKEN, "token", token,
                        "token_secret", Integer.toHexString(token.hashCode()),
                        "expires_in", 3600);
                completeSession();
            }
            return "";
        case LOGIN_DIALOG_ON_ERROR:
            if (loginUnderWay) {
                loginUnderWay = false;
                JSONObject error = json.optJSONObject("error");
                toListeners(NativeToJavaFunctions.ON_LOGIN_ERROR, "code", error == null ? 0 : error.optInt("code"),
                        "description", error == null ? "" : error.optString("description"));
            }
            return "";
        case LOGIN_DIALOG_ON_CANCEL:
            if (loginUnderWay) {
                loginUnderWay = false;
                toListeners(NativeToJavaFunctions.ON_LOGIN_CANCEL);
            }
            return "";
        case SHOW_LOGOUT_DIALOG:
            logoutDelegates.add(json.getString("request_id"));
            callJava(NativeToJavaFunctions.SHOW_CONFIRM_YES_NO_DIALOG, "title", "Logout",
                    "message", "Do you want to log out?", "yes_text", "Yes", "no_text", "No",
                    "delegate", json.getString("request_id"));
            return "";
        case CONFIRM_DIALOG_ON_CLICK_YES:
            if (logoutDelegates.remove(json.optString("delegate"))) {
                callJava(NativeToJavaFunctions.ON_LOGOUT);
                userId = "";
                token = "";
                callJava(NativeToJavaFunctions.ON_LOGOUT_SUCCESS, "request_id", json.getString("delegate"));
            }
            return "";
        case CONFIRM_DIALOG_ON_CLICK_NO:
            if (logoutDelegates.remove(json.optString("delegate"))) {
                callJava(NativeToJavaFunctions.ON_LOGOUT_CANCEL, "request_id", json.getString("delegate"));
            }
            return "";
        case ON_RESUME:
            if (initialized) {
                callJava(NativeToJavaFunctions.ON_RESUME_LOGIN);
            }
            return "";
        case SET_HOST_CONFIG:
            hostConfig = hostConfig(new JSONObject(json.getString("config")));
            return "";
        case GET_WEB_HOST:
            return hostConfig.getString("webHost");
        case GET_WEB_URL:
            return hostConfig.getString("webUrl");
        case GET_SSL_WEB_URL:
            return hostConfig.getString("sslWebUrl");
        case GET_IAB_API_URL:
            return hostConfig.getString("iabApiUrl");
        case WEBVIEW_DIALOG_ON_DISMISS:
            if (webDialogRequest != null) {
                JSONObject request = webDialogRequest;
                webDialogRequest = null;
                send(request, true, "case", "dismiss");
            }
            return "";
        case WEBVIEW_DIALOG_ON_ERROR:
            if (webDialogRequest != null) {
                JSONObject request = webDialogRequest;
                JSONObject error = json.optJSONObject("error");
                webDialogRequest = null;
                send(request, false, "case", "dismiss", "code", error == null ? 0 : error.optInt("code"),
                        "description", error == null ? "" : error.optString("description"));
                JNIProxy.dismissWebviewDialog();
            }
            return "";
        case WEBVIEW_DIALOG_ON_NG_COMMAND:
            if (webDialogRequest != null
                    && webDialogRequest.getInt("method") == SocialAPIs.COMMON_SERVICE_OPEN_FRIEND_PICKER.ordinal()) {
                pickFriends(json.getString("command"), json.optJSONObject("params"));
            }
            return "";
        case LAUNCH_PORTAL_APP_ON_DISMISS:
        case OPEN_USER_PROFILE_ON_DISMISS:
            JSONObject request = platformDialogs.remove(json.optString("callback"));
            if (request != null) {
                send(request, true);
            }
            return "";
        default:
            return "";
        }
    }

    private static String callNativeJPLogin(JNIProxy.JPLoginFunctions function, JSONObject json)
            throws JSONException {
        switch (function) {
        case SET_USER_ID:
            userId = json.getString("user_id");
            return "true";
        case DELETE_USER_SESSION:
            userId = "";
            token = "";
            return "true";
        case PARSE_ALLOWED_HOSTS:
            allowedHosts.clear();
            for (String host : json.getString("allowed_hosts").split(",")) {
                if (!host.trim().isEmpty()) {
                    allowedHosts.add(host.trim().toLowerCase(Locale.ROOT));
                }
            }
            return "true";
        case IS_ALLOWED_HOST:
            String host = json.optString("host").toLowerCase(Locale.ROOT);
            List<String> allowed = new ArrayList<String>(allowedHosts);
            allowed.add(hostConfig.getString("webHost"));
            for (String entry : allowed) {
                if (!host.isEmpty() && (host.equals(entry) || host.endsWith("." + entry))) {
                    return "true";
                }
            }
            return "false";
        case PARSE_CREDENTIALS_INFO:
            JSONObject credentials;
            try {
                credentials = new JSONObject(json.getString("credentials_info"));
            } catch (JSONException e) {
                return "false";
            }
            callJava(NativeToJavaFunctions.ON_SET_AUTH_TOKEN, "token", credentials.getString("oauth_token"),
                    "token_secret", credentials.getString("oauth_token_secret"),
                    "expires_in", credentials.optInt("oauth_expires_in", 3600));
            return "true";
        case PARSE_APP_INFO:
            return "true";
        case ON_TOKEN_UPDATED:
            token = json.getString("token");
            if (userId.isEmpty()) {
                loginUnderWay = false;
                toListeners(NativeToJavaFunctions.ON_LOGIN_ERROR, "code", 401, "description", "no user in the session");
                return "false";
            }
            callJava(NativeToJavaFunctions.ON_SET_AUTH_TOKEN, "token", token,
                    "token_secret", json.getString("token_secret"), "expires_in", json.getInt("expires_in"));
            completeSession();
            return "true";
        case ON_LOGIN_REQUIRED:
            loginUnderWay = false;
            toListeners(NativeToJavaFunctions.ON_LOGIN_REQUIRED);
            return "true";
        default:
            return "";
        }
    }

    private static void completeSession() throws JSONException {
        loginUnderWay = false;
        toListeners(NativeToJavaFunctions.ON_LOGIN_COMPLETE, "user_id", userId);
        callJava(NativeToJavaFunctions.CHECK_ORPHANED_RECEIPT);
    }

    private static void pickFriends(String command, JSONObject params) throws JSONException {
        List<String> mine = list(friends, userId);
        int max = webDialogRequest.optInt("max_friends");
        JSONArray ids = new JSONArray();
        String given = params == null ? "" : params.optString("user_ids");
        for (String id : given.split(",")) {
            if (mine.contains(id) && (max <= 0 || ids.length() < max)) {
                ids.put(id);
            }
        }
        if (command.equals("friend_picker/picked")) {
            send(webDialogRequest, true, "case", "on_picked", "picked_user_ids", ids);
        } else if (command.equals("friend_picker/invite_sent")) {
            send(webDialogRequest, true, "case", "on_invite_sent", "user_ids", ids);
        }
    }

    /** Answers one social request now, or opens the dialog that answers it later. */
    private static void answer(JSONObject request) {
        int method = request.optInt("method");
        if (method <= SocialAPIs.BEGIN.ordinal() || method >= SocialAPIs.END.ordinal()) {
            return;
        }
        SocialAPIs api = SocialAPIs.values()[method];
        JSONObject answer = new JSONObject();
        try {
            answer.put("request_id", request.getString("request_id"));
            answer.put("method", method);
            try {
                if (!serve(api, request, answer)) {
                    return;
                }
                answer.put("result", true);
            } catch (Failure f) {
                answer.put("result", false);
                answer.put("code", f.code);
                answer.put("description", f.getMessage());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        JNIProxy.onCompleteSocialAPIRequest(answer.toString());
    }

    private static void send(JSONObject request, boolean result, Object... fields) throws JSONException {
        JSONObject answer = object(fields);
        answer.put("request_id", request.getString("request_id"));
        answer.put("method", request.getInt("method"));
        answer.put("result", result);
        JNIProxy.onCompleteSocialAPIRequest(answer.toString());
    }

    /** The web dialog's path for a dialog request, else null. */
    private static String webDialogPath(JSONObject request) {
        int method = request.optInt("method");
        if (method == SocialAPIs.COMMON_SERVICE_OPEN_FRIEND_PICKER.ordinal()) {
            return "/friend_picker?max_friends=" + request.optInt("max_friends");
        } else if (method == SocialAPIs.COMMON_SERVICE_SHOW_BANK_UI.ordinal()) {
            return "/bank";
        } else if (method == SocialAPIs.COMMON_SERVICE_SHOW_BALANCE_DIALOG.ordinal()) {
            return "/bank/balance";
        } else if (method == SocialAPIs.JP_SERVICE_OPEN_DOCUMENT.ordinal()) {
            int type = request.optInt("document_type", -1);
            return "/document/" + (type >= 0 && type < DOCUMENTS.length ? DOCUMENTS[type] : "");
        }
        return null;
    }

    /** Opens the web dialog that answers the request when it closes. */
    private static boolean openWebDialog(JSONObject request) throws JSONException {
        webDialogRequest = request;
        JNIProxy.loadUrlWebviewDialog(hostConfig.getString("webUrl") + webDialogPath(request));
        JNIProxy.showWebviewDialog();
        return false;
    }

    // ---- the server

    /** Fills the answer; false when it comes later (dialogs) or never (APIs the server lacks). */
    private static boolean serve(SocialAPIs api, JSONObject request, JSONObject answer) throws JSONException {
        switch (api) {
        case COMMON_PEOPLE_GET_USER:
            copy(answer, knownUser(request.optString("user_id")), request.optJSONArray("fields"));
            return true;
        case COMMON_PEOPLE_GET_CURRENT_USER:
            copy(answer, knownUser(currentUser()), request.optJSONArray("fields"));
            return true;
        case COMMON_PEOPLE_GET_USERS: {
            List<String> ids = strings(request.optJSONArray("user_ids"));
            JSONArray found = new JSONArray();
            for (String id : ids) {
                found.put(copy(new JSONObject(), knownUser(id), request.optJSONArray("fields")));
            }
            answer.put("users", found);
            answer.put("paging_result", object("start", 0, "count", ids.size(), "total", ids.size()));
            return true;
        }
        case COMMON_PEOPLE_GET_FRIENDS:
        case COMMON_PEOPLE_GET_FRIENDS_WITH_GAME: {
            knownUser(request.optString("user_id"));
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (String id : list(friends, request.optString("user_id"))) {
                JSONObject friend = knownUser(id);
                if (api == SocialAPIs.COMMON_PEOPLE_GET_FRIENDS || friend.optBoolean("hasApp")) {
                    found.add(copy(new JSONObject(), friend, request.optJSONArray("fields")));
                }
            }
            answer.put("users", page(found, request, answer));
            return true;
        }
        case COMMON_APPDATA_GET_ENTRIES: {
            Map<String, String> entries = entries(currentUser());
            List<String> keys = strings(request.optJSONArray("keys"));
            JSONObject found = new JSONObject();
            for (String key : keys.isEmpty() ? new ArrayList<String>(entries.keySet()) : keys) {
                found.put(key, known(entries, key, "key"));
            }
            answer.put("entries", found);
            return true;
        }
        case COMMON_APPDATA_UPDATE_ENTRIES: {
            Map<String, String> entries = entries(currentUser());
            JSONObject given = request.getJSONObject("entries");
            JSONArray keys = given.names() == null ? new JSONArray() : given.names();
            for (int i = 0; i < keys.length(); i++) {
                entries.put(keys.getString(i), given.getString(keys.getString(i)));
            }
            answer.put("keys", keys);
            return true;
        }
        case COMMON_APPDATA_DELETE_ENTRIES: {
            Map<String, String> entries = entries(currentUser());
            List<String> keys = strings(request.optJSONArray("keys"));
            for (String key : keys) {
                known(entries, key, "key");
            }
            entries.keySet().removeAll(keys);
            answer.put("keys", new JSONArray(keys));
            return true;
        }
        case COMMON_AUTH_AUTHORIZE_TOKEN:
            if (request.optString("token").isEmpty()) {
                throw new Failure(400, "token is empty");
            }
            answer.put("verifier", Integer.toHexString((request.getString("token") + ":" + currentUser()).hashCode()));
            return true;
        case COMMON_BLACKLIST_CHECK_BLACKLIST: {
            knownUser(request.optString("user_id"));
            List<String> listed = list(blacklists, request.optString("user_id"));
            String target = request.optString("target_user_id");
            List<String> found = new ArrayList<String>();
            if (target.isEmpty()) {
                found.addAll(listed);
            } else if (listed.contains(knownUser(target).getString("id"))) {
                found.add(target);
            }
            answer.put("listed_users", page(found, request, answer));
            return true;
        }
        case COMMON_PROFANITY_CHECK_PROFANITY: {
            if (!request.has("text")) {
                throw new Failure(400, "no text");
            }
            String text = request.getString("text").toLowerCase(Locale.ROOT);
            boolean profane = false;
            for (String word : profaneWords) {
                profane |= text.contains(word);
            }
            answer.put("profane", profane);
            return true;
        }
        case COMMON_REMOTENOTIFICATION_SEND: {
            String recipient = knownUser(request.optString("recipient_id")).getString("id");
            if (!enabled(recipient)) {
                throw new Failure(403, "remote notifications are off for " + recipient);
            }
            JSONObject payload = request.optJSONObject("payload");
            JSONObject sent = object("id", Integer.toString(sentNotifications.size() + 1), "recipientId", recipient,
                    "payload", payload == null ? new JSONObject() : payload);
            sentNotifications.add(sent);
            copy(answer, sent, null);
            return true;
        }
        case COMMON_REMOTENOTIFICATION_UPDATE_TOKEN:
            currentUser(); // a token is taken only from a logged-in user
            return true;
        case COMMON_REMOTENOTIFICATION_GET_REMOTENOTIFICATIONS_ENABLED:
            answer.put("state", enabled(currentUser()));
            return true;
        case COMMON_REMOTENOTIFICATION_SET_REMOTENOTIFICATIONS_ENABLED:
            notificationsEnabled.put(currentUser(), request.optBoolean("state"));
            return true;
        case COMMON_LEADERBOARD_GET_LEADERBOARD:
            copy(answer, known(leaderboards, request.optString("leaderboard_id"), "leaderboard"),
                    request.optJSONArray("fields"));
            return true;
        case COMMON_LEADERBOARD_GET_LEADERBOARDS:
        case COMMON_LEADERBOARD_GET_ALL_LEADERBOARDS: {
            List<String> ids = api == SocialAPIs.COMMON_LEADERBOARD_GET_ALL_LEADERBOARDS
                    ? new ArrayList<String>(leaderboards.keySet()) : strings(request.optJSONArray("leaderboard_ids"));
            JSONArray found = new JSONArray();
            for (String id : ids) {
                found.put(copy(new JSONObject(), known(leaderboards, id, "leaderboard"), request.optJSONArray("fields")));
            }
            answer.put("entry", found);
            return true;
        }
        case COMMON_LEADERBOARD_GET_TOP_SCORES_LIST:
        case COMMON_LEADERBOARD_GET_FRIENDS_SCORES_LIST: {
            String board = request.optString("leaderboard_id");
            known(leaderboards, board, "leaderboard");
            List<String> who = null;
            if (api == SocialAPIs.COMMON_LEADERBOARD_GET_FRIENDS_SCORES_LIST) {
                who = new ArrayList<String>(list(friends, currentUser()));
                who.add(userId);
            }
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (String id : ranked(board)) {
                if (who == null || who.contains(id)) {
                    found.add(copy(new JSONObject(), score(board, id), request.optJSONArray("fields")));
                }
            }
            answer.put("entry", page(found, request, null));
            return true;
        }
        case COMMON_LEADERBOARD_GET_SCORE: {
            String board = request.optString("leaderboard_id");
            known(leaderboards, board, "leaderboard");
            String id = knownUser(request.optString("user_id")).getString("id");
            known(scores.get(board), id, "score of user");
            copy(answer, score(board, id), request.optJSONArray("fields"));
            return true;
        }
        case COMMON_LEADERBOARD_UPDATE_CURRENT_USER_SCORE: {
            String board = request.optString("leaderboard_id");
            JSONObject leaderboard = known(leaderboards, board, "leaderboard");
            String id = currentUser();
            double value = request.getDouble("score");
            Double old = scores.get(board).get(id);
            boolean better = old == null || (leaderboard.optBoolean("reverse") ? value < old : value > old);
            if (better || leaderboard.optBoolean("allowLowerScore")) {
                scores.get(board).put(id, value);
            }
            copy(answer, score(board, id), null);
            return true;
        }
        case COMMON_LEADERBOARD_DELETE_CURRENT_USER_SCORE: {
            String board = request.optString("leaderboard_id");
            known(leaderboards, board, "leaderboard");
            known(scores.get(board), currentUser(), "score of user");
            scores.get(board).remove(currentUser());
            return true;
        }
        case COMMON_SERVICE_OPEN_USER_PROFILE: {
            String id = request.optString("user_id").isEmpty() ? currentUser() : request.getString("user_id");
            knownUser(id);
            platformDialogs.put(request.getString("request_id"), request);
            callJava(NativeToJavaFunctions.OPEN_USER_PROFILE, "user_id", id, "callback", request.getString("request_id"));
            return false;
        }
        case COMMON_SERVICE_LAUNCH_PORTAL_APP:
            platformDialogs.put(request.getString("request_id"), request);
            callJava(NativeToJavaFunctions.LAUNCH_PORTAL_APP, "callback", request.getString("request_id"));
            return false;
        case JP_SERVICE_OPEN_DOCUMENT:
            if (request.optInt("document_type", -1) < 0 || request.optInt("document_type") >= DOCUMENTS.length) {
                throw new Failure(404, "unknown document type: " + request.opt("document_type"));
            }
            return openWebDialog(request);
        case COMMON_SERVICE_OPEN_FRIEND_PICKER:
            currentUser(); // a token is taken only from a logged-in user
            return openWebDialog(request);
        case COMMON_SERVICE_SHOW_BANK_UI:
        case COMMON_SERVICE_SHOW_BALANCE_DIALOG:
            return openWebDialog(request);
        case JP_TEXTDATA_GET_ENTRIES: {
            List<JSONObject> group = known(textdata, request.optString("group_name"), "group");
            List<String> ids = strings(request.optJSONArray("entry_ids"));
            JSONArray found = new JSONArray();
            for (String id : ids) {
                found.put(entry(group, id));
            }
            answer.put("entries", ids.isEmpty() ? new JSONArray(group) : found);
            return true;
        }
        case JP_TEXTDATA_CREATE_ENTRY: {
            List<JSONObject> group = known(textdata, request.optString("group_name"), "group");
            JSONObject given = request.getJSONObject("entry");
            JSONObject entry = object("id", Integer.toString(++nextId), "groupName", request.getString("group_name"),
                    "parentId", given.optString("parentId"), "writerId", currentUser(),
                    "ownerId", given.optString("ownerId").isEmpty() ? userId : given.getString("ownerId"),
                    "data", given.optString("data"), "status", given.optInt("status"),
                    "publish", now(), "updated", now());
            group.add(entry);
            answer.put("entry", entry);
            return true;
        }
        case JP_TEXTDATA_UPDATE_ENTRY: {
            JSONObject entry = entry(known(textdata, request.optString("group_name"), "group"),
                    request.optString("entry_id"));
            JSONObject given = request.getJSONObject("entry");
            entry.put("data", given.optString("data"));
            entry.put("status", given.optInt("status"));
            entry.put("updated", now());
            return true;
        }
        case JP_TEXTDATA_DELETE_ENTRY: {
            List<JSONObject> group = known(textdata, request.optString("group_name"), "group");
            group.remove(entry(group, request.optString("entry_id")));
            return true;
        }
        case BANK_INVENTORY_GET_ITEM:
            copy(answer, known(items, request.optString("item_id"), "item"), null);
            return true;
        case BANK_JP_BALANCE_GET_BALANCE:
            answer.put("balance", balance(currentUser()));
            answer.put("limitation", 0);
            answer.put("state", "active");
            return true;
        case BANK_DEBIT_CREATE_TRANSACTION: {
            String payer = currentUser();
            JSONArray bought = new JSONArray();
            long total = 0;
            JSONArray given = request.optJSONArray("items") == null ? new JSONArray() : request.getJSONArray("items");
            for (int i = 0; i < given.length(); i++) {
                JSONObject item = given.getJSONObject(i).optJSONObject("item");
                JSONObject known = known(items, item == null ? "" : item.optString("id"), "item");
                int quantity = given.getJSONObject(i).optInt("quantity");
                if (quantity < 1) {
                    throw new Failure(400, "quantity must be positive");
                }
                total += (long) quantity * known.getInt("price");
                bought.put(object("quantity", quantity, "item", known));
            }
            if (bought.length() == 0) {
                throw new Failure(400, "no items");
            }
            if (balance(payer) < total) {
                answer.put("case", "cancel");
                throw new Failure(402, "balance " + balance(payer) + " is below " + total);
            }
            coins.put(payer, (int) (balance(payer) - total));
            JSONObject transaction = object("id", "t" + (++nextId), "items", bought,
                    "comment", request.optString("comment"), "state", "authorized", "published", now(), "updated", now());
            transactions.put(transaction.getString("id"), transaction);
            transactionOwners.put(transaction.getString("id"), payer);
            copy(answer, transaction, null);
            return true;
        }
        case BANK_DEBIT_CONTINUE_TRANSACTION:
            copy(answer, transaction(request, "authorized", "authorized"), null);
            return true;
        case BANK_DEBIT_OPEN_TRANSACTION:
            copy(answer, transaction(request, "authorized", "open"), null);
            return true;
        case BANK_DEBIT_CLOSE_TRANSACTION:
            copy(answer, transaction(request, "open", "closed"), null);
            return true;
        case BANK_DEBIT_CANCEL_TRANSACTION: {
            JSONObject transaction = transaction(request, "authorized|open", "canceled");
            String payer = transactionOwners.get(transaction.getString("id"));
            JSONArray bought = transaction.getJSONArray("items");
            for (int i = 0; i < bought.length(); i++) {
                giveCoins(payer, bought.getJSONObject(i).getInt("quantity")
                        * bought.getJSONObject(i).getJSONObject("item").getInt("price"));
            }
            copy(answer, transaction, null);
            return true;
        }
        case BANK_DEBIT_GET_TRANSACTION:
            copy(answer, transaction(request, ".*", null), null);
            return true;
        case BANK_DEBIT_GET_PENDING_TRANSACTIONS: {
            String payer = currentUser();
            for (JSONObject transaction : transactions.values()) {
                if (payer.equals(transactionOwners.get(transaction.getString("id")))
                        && transaction.getString("state").matches("authorized|open")) {
                    copy(answer, transaction, null);
                    return true;
                }
            }
            throw new Failure(404, "no pending transaction");
        }
        default:
            return false;
        }
    }

    /** The current user's transaction of the request, in a state matching from, moved to state to (if given). */
    private static JSONObject transaction(JSONObject request, String from, String to) throws JSONException {
        String id = request.optString("transaction_id");
        JSONObject transaction = known(transactions, id, "transaction");
        if (!currentUser().equals(transactionOwners.get(id))) {
            throw new Failure(404, "unknown transaction: " + id);
        }
        if (!transaction.getString("state").matches(from)) {
            throw new Failure(409, "transaction " + id + " is " + transaction.getString("state"));
        }
        if (to != null) {
            transaction.put("state", to);
            transaction.put("updated", now());
        }
        return transaction;
    }

    /** User ids of the board, best first. */
    private static List<String> ranked(String board) {
        final Map<String, Double> values = scores.get(board);
        final boolean reverse = leaderboards.get(board).optBoolean("reverse");
        List<String> ids = new ArrayList<String>(values.keySet());
        Collections.sort(ids, (a, b) -> reverse ? Double.compare(values.get(a), values.get(b))
                : Double.compare(values.get(b), values.get(a)));
        return ids;
    }

    /** The user's score: rank is one more than the number of better scores. */
    private static JSONObject score(String board, String id) throws JSONException {
        double value = scores.get(board).get(id);
        JSONObject leaderboard = leaderboards.get(board);
        int rank = 1;
        for (double other : scores.get(board).values()) {
            if (leaderboard.optBoolean("reverse") ? other < value : other > value) {
                rank++;
            }
        }
        String display = String.format(Locale.ROOT, "%." + leaderboard.optInt("scorePrecision") + "f", value);
        return object("userId", id, "value", value, "displayValue", display, "rank", rank);
    }

    /** The part of the list the request's paging asks for; with an answer, its paging_result too. */
    private static JSONArray page(List<?> list, JSONObject request, JSONObject answer) throws JSONException {
        JSONObject paging = request.optJSONObject("paging");
        int start = Math.max(0, paging == null ? 0 : paging.optInt("start"));
        int count = Math.max(0, paging == null ? 20 : paging.optInt("count", 20));
        int end = Math.min(list.size(), start + count);
        JSONArray part = new JSONArray(start < end ? list.subList(start, end) : new ArrayList<Object>());
        if (answer != null) {
            answer.put("paging_result", object("start", start, "count", part.length(), "total", list.size()));
        }
        return part;
    }

    private static String currentUser() {
        if (userId.isEmpty()) {
            throw new Failure(401, "no user is logged in");
        }
        return userId;
    }

    private static JSONObject knownUser(String id) {
        return known(users, id, "user");
    }

    private static <T> T known(Map<String, T> map, String key, String what) {
        T value = map.get(key);
        if (value == null) {
            throw new Failure(404, "unknown " + what + ": " + key);
        }
        return value;
    }

    private static JSONObject entry(List<JSONObject> group, String id) {
        for (JSONObject entry : group) {
            if (entry.optString("id").equals(id)) {
                return entry;
            }
        }
        throw new Failure(404, "unknown entry: " + id);
    }

    private static Map<String, String> entries(String id) {
        if (!appdata.containsKey(id)) {
            appdata.put(id, new LinkedHashMap<String, String>());
        }
        return appdata.get(id);
    }

    private static boolean enabled(String id) {
        return !Boolean.FALSE.equals(notificationsEnabled.get(id));
    }

    private static int balance(String id) {
        Integer balance = coins.get(id);
        return balance == null ? 0 : balance;
    }

    // ---- helpers

    /** The host config with every key, a missing one derived from webHost (default localhost). */
    private static JSONObject hostConfig(JSONObject given) {
        String host = given.optString("webHost", "localhost");
        String webUrl = given.optString("webUrl", "http://" + host);
        String sslWebUrl = given.optString("sslWebUrl", "https://" + host);
        return object("webHost", host, "webUrl", webUrl, "sslWebUrl", sslWebUrl,
                "iabApiUrl", given.optString("iabApiUrl", sslWebUrl + "/iab"));
    }

    private static void callJava(NativeToJavaFunctions function, Object... fields) throws JSONException {
        JSONObject json = object(fields);
        json.put("method", function.ordinal());
        JNIProxy.callJava(json.toString());
    }

    /** Sends the event to every platform listener, under its request_id. */
    private static void toListeners(NativeToJavaFunctions function, Object... fields) throws JSONException {
        for (String listener : new ArrayList<String>(listeners)) {
            JSONObject json = object(fields);
            json.put("method", function.ordinal());
            json.put("request_id", listener);
            JNIProxy.callJava(json.toString());
        }
    }

    /** Keeps the command under its function's name; returns the function, or null when unknown. */
    private static Enum<?> record(Enum<?>[] functions, JSONObject json) {
        int method = json.optInt("method", -1);
        if (method < 0 || method >= functions.length) {
            return null;
        }
        lastCommands.put(functions[method].name(), json);
        return functions[method];
    }

    /** Copies the source's keys (only those named in fields, when given) into the target. */
    private static JSONObject copy(JSONObject target, JSONObject source, JSONArray fields) throws JSONException {
        JSONArray keys = fields == null ? source.names() : fields;
        for (int i = 0; keys != null && i < keys.length(); i++) {
            if (source.has(keys.getString(i))) {
                target.put(keys.getString(i), source.get(keys.getString(i)));
            }
        }
        return target;
    }

    private static JSONObject object(Object... fields) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < fields.length; i += 2) {
            put(json, (String) fields[i], fields[i + 1]);
        }
        return json;
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static List<String> strings(JSONArray array) {
        List<String> strings = new ArrayList<String>();
        for (int i = 0; array != null && i < array.length(); i++) {
            strings.add(array.optString(i));
        }
        return strings;
    }

    private static List<String> list(Map<String, List<String>> map, String key) {
        if (!map.containsKey(key)) {
            map.put(key, new ArrayList<String>());
        }
        return map.get(key);
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
