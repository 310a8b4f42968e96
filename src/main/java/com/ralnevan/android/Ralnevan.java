package com.ralnevan.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.webkit.CookieSyncManager;

import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MBGA Android SDK platform class. This class is for initializing MBGA Android
 * SDK procedure. The main MBGA Android SDK functions are delegated from other
 * classes.
 *
 */
public class Ralnevan {
    /**
     * Values crossing to native code come from toInt(), not ordinal(), because UNKNOWN sits at
     * ordinal 2 and must not take a number.
     */
    public enum ServerMode {
        /** ralnevan sandbox server */
        SANDBOX,

        /** ralnevan production */
        PRODUCTION,

        /** unknown */
        UNKNOWN,

        /** reserved mode */
        RESERVED0,

        /** reserved mode */
        RESERVED1,

        /** reserved mode */
        RESERVED2,

        /** reserved mode */
        RESERVED3;

        /**
         * UNKNOWN is the only constant that maps to -1. The reserved modes map to 2..5, one below
         * their ordinals.
         */
        public final int toInt() {
            int retval = -1;

            switch (this) {
            case SANDBOX:
                retval = 0;
                break;
            case PRODUCTION:
                retval = 1;
                break;
            case RESERVED0:
                retval = 2;
                break;
            case RESERVED1:
                retval = 3;
                break;
            case RESERVED2:
                retval = 4;
                break;
            case RESERVED3:
                retval = 5;
                break;
            default:
                break;
            }

            return retval;
        }

        /**
         * Reverses toInt(). The reserved modes are matched at ordinal minus one to skip UNKNOWN,
         * so 2 gives RESERVED0 (ordinal 3) and 5 gives RESERVED3. Any other value, including -1,
         * logs a warning and gives UNKNOWN, never null.
         */
        public static ServerMode fromInt(int i) {
            ServerMode mode = null;

            if (i == SANDBOX.ordinal()) {
                mode = SANDBOX;
            } else if (i == PRODUCTION.ordinal()) {
                mode = PRODUCTION;
            } else if (i == RESERVED0.ordinal() - 1) {
                mode = RESERVED0;
            } else if (i == RESERVED1.ordinal() - 1) {
                mode = RESERVED1;
            } else if (i == RESERVED2.ordinal() - 1) {
                mode = RESERVED2;
            } else if (i == RESERVED3.ordinal() - 1) {
                mode = RESERVED3;
            } else {
                Logger.warn("Ralnevan", "unknown server mode:" + Integer.toString(i));

                mode = UNKNOWN;
            }

            return mode;
        }
    }

    public enum Region {
        /**
         * initialize() sends ordinal() to native code (US=0, JP=1, CN=2, KR=3), so reordering or
         * inserting constants changes what native code receives.
         */
        US, JP, CN, KR;

        @Override
        public final String toString() {
            // JP is the fallback value, the same as fromInt and fromString use for unknown input.
            String result = "JP";
            switch (this) {
            case US:
                result = "US";
                break;
            case JP:
                result = "JP";
                break;
            case CN:
                result = "CN";
                break;
            case KR:
                result = "KR";
                break;
            default:
                Logger.error("Ralnevan", "unknown region:" + this);
                break;
            }
            return result;
        }

        /**
         * An out-of-range value is logged and treated as JP rather than rejected.
         */
        public static Region fromInt(int i) {
            Region[] regions = values();
            for (Region r : regions) {
                if (i == r.ordinal()) {
                    return r;
                }
            }
            Logger.error("Ralnevan", "unknown region:" + i);

            return JP;
        }

        /**
         * The match is exact and case-sensitive against toString(), so "jp" logs an error and
         * falls back to JP. A null argument throws NullPointerException from equals.
         */
        public static Region fromString(String region) {
            Region[] regions = values();
            for (Region r : regions) {
                if (region.equals(r.toString())) {
                    return r;
                }
            }
            Logger.error("Ralnevan", "unknown region:" + region);

            return JP;
        }

    }

    /**
     * toString() and fromString() round-trip on the short codes ("amkt" and back to
     * GOOGLE_ANDROID_MARKET).
     */
    public enum MarketCode {
        RALNEVAN, GOOGLE_ANDROID_MARKET, DAUM, DAUM_DENA, SK_TSTORE;

        @Override
        public final String toString() {
            String retval = "mbga";
            switch (this) {
            case RALNEVAN:
                retval = "mbga";
                break;
            case GOOGLE_ANDROID_MARKET:
                retval = "amkt";
                break;
            case DAUM:
                retval = "daum";
                break;
            case DAUM_DENA:
                retval = "daum_dena";
                break;
            case SK_TSTORE:
                retval = "tstore";
                break;
            default:
                break;
            }
            return retval;
        }

        /**
         * The input is trimmed and lowercased before matching, so " AMKT " also works. Null, blank
         * and unknown codes all give RALNEVAN, and only unknown codes log a warning.
         */
        public static MarketCode fromString(final String market) {
            MarketCode retval = RALNEVAN;
            if ((market != null) && (market.trim().length() != 0)) {
                final String m = market.trim().toLowerCase();
                if (m.equals("amkt")) {
                    retval = GOOGLE_ANDROID_MARKET;
                } else if (m.equals("mbga")) {
                    retval = RALNEVAN;
                } else if (m.equals("daum")) {
                    retval = DAUM;
                } else if (m.equals("daum_dena")) {
                    retval = DAUM_DENA;
                } else if (m.equals("tstore")) {
                    retval = SK_TSTORE;
                } else {
                    Logger.warn("Ralnevan", "unknown market code:" + market);
                }
            }
            return retval;
        }
    }

    public static interface OnLogoutComplete {
        /**
         * this function is called when logout operation is completed.
         *
         */
        public void onSuccess();

        /**
         * this function is called when logout operation is canceled.
         *
         */
        public void onCancel();
    }

    /**
     * Ralnevan platform event listener
     *
     */
    public interface PlatformListener {
        /**
         * this function is called when splash screen is completed.
         */
        public void onSplashComplete();

        /**
         * this function is called when the user is logged in.
         *
         * @param sessionToken
         */
        public void onLoginComplete(String sessionToken);

        /**
         * this function is called whenever the login operation is canceled.
         */
        public void onLoginCancel();

        /**
         * this function is called whenever the login operation fails.
         *
         * @param error
         */
        public void onLoginError(Error error);

        /**
         * this function is called whenever the login is required.
         */
        public void onLoginRequired();
    }

    /**
     * API to get current market code
     *
     * @return market code
     */
    public static MarketCode getMarketCode() {
        return Platform.getInstance().getMarketCode();
    }

    /**
     * API to get current sdk version
     *
     * @return sdk version string
     */
    public static String getSdkVersion() {
        return Platform.getInstance().getSdkVersion();
    }

    /**
     * API for login utility. If this is called, sdk try to login.
     *
     * @param username
     *            username(email address)
     * @param password
     *            password
     */
    public static void loginWithUsernameAndPassword(String username, String password) {
        // Failures while building or sending the request are logged only, so the caller gets no
        // signal that the login was not started.
        try {
            JSONObject json = new JSONObject();

            // for JNIProxy
            json.put("method", JNIProxy.NativeFunctions.LOGIN_WITH_USERNAME_AND_PASSWORD.ordinal());
            json.put("username", username);
            json.put("password", password);

            JNIProxy.callNative(json.toString());
        } catch (Exception e) {
            Logger.exception("Ralnevan", "json serialize error:", e);
        }
    }

    /**
     * API for activity stack. this is for caching activities in order to start
     * platform.
     *
     * @param activity
     */
    public static void pushActivity(Activity activity) {
        // The pushed activity also becomes the provider's current activity.
        ActivityStack.getInstance().push(activity);

        ActivityProvider.getInstance().setActivity(activity);
    }

    /**
     * API for activity stack. this must be called when each activity is
     * finished.
     *
     * @param activity
     */
    public static void popActivity(Activity activity) {
        // The pop has to happen before peek(), so the provider moves to the activity now on top of
        // the stack.
        ActivityStack.getInstance().popIfMe(activity);

        ActivityProvider.getInstance().setActivity(ActivityStack.getInstance().peek());
    }

    /**
     * API for activity stack. Returns current activity.
     *
     * @return activity object.
     */
    public static Context getCurrentActivity() {
        return ActivityProvider.getInstance().getActivity();
    }

    /**
     * API to set current activity
     *
     * @param activity
     */
    public static void setCurrentActivity(Activity activity) {
        ActivityProvider.getInstance().setActivity(activity);
    }

    public static void registerResources(int splashLayoutId, int closeButtonImageId, int orientation, int balanceIconId)
    {
        Platform.getInstance().setResources(splashLayoutId, closeButtonImageId, orientation, balanceIconId);
    }

    /**
     * API for initializing MBGA platform. detail of this function works.
     *
     * <ol>
     * <li>check debug configuration file</li>
     * <li>read properties which are included in XML</li>
     * <li>register for remote notification</li>
     * <li>push the root activity</li>
     * <li>run native ralnevan sdk initialization procedure</li>
     * </ol>
     *
     * @param region
     *            region(JP,US...)
     * @param mode
     *            server mode(sandbox, production)
     * @param consumerKey
     *            consumerKey
     * @param consumerSecret
     *            consumerSecret
     * @param appId
     *            appId
     * @param rootActivity
     *            root activity
     */
    public static void initialize(Region region, ServerMode mode, String consumerKey, String consumerSecret, String appId,
            Activity rootActivity) {
        JSONObject json;

        // load the internal development config, if any
        JSONObject developmentConfig = loadInternalConfig();

        // Boolean.valueOf(String) is true only for "true", ignoring case. A null reply or a failed
        // call leaves debug-build handling off.
        boolean debugBuild = false;
        try {
            json = new JSONObject();

            // for JNIProxy
            json.put("method", JNIProxy.NativeFunctions.IS_DEBUG_BUILD.ordinal());

            debugBuild = Boolean.valueOf(JNIProxy.callNative(json.toString()));
        } catch (Exception e) {
            Logger.exception("Ralnevan", "json serialize error:", e);
        }

        // In a debug build, a development config decides both log flags and the flag file is
        // ignored. Without a config, or in a non-debug build, only the flag file can turn on debug
        // logging, and verbose logging stays off.
        if (debugBuild) {
            if (developmentConfig == null) {
                if (hasDebugFlagFile()) {
                    Logger.setDebugEnabled(true);
                }
            } else {
                Logger.setDebugEnabled(developmentConfig.optBoolean("DebugLogEnabled", false));
                Logger.setVerboseEnabled(developmentConfig.optBoolean("VerboseLogEnabled", false));
            }
        } else {
            if (hasDebugFlagFile()) {
                Logger.setDebugEnabled(true);
            }
        }

        Logger.debug("Ralnevan", "developmentConfig:" + developmentConfig);

        // parse sdk properties included in xml
        String senderId = new String();
        // A c2dm_sender_id entry in ralnevan_config.xml overrides the built-in sender for every
        // region and mode.
        Map<String, String> configMap = Platform.loadStringResources(rootActivity, "ralnevan_config.xml");
        if( configMap != null && configMap.containsKey("c2dm_sender_id") ) {
        	senderId = configMap.get("c2dm_sender_id");
        } else if(mode == ServerMode.SANDBOX) {
            if (region == Region.JP) {
            	senderId = "c2dm-jp-sandbox@sender.example";
            } else if(region == Region.KR) {
            	senderId = "c2dm-kr-sandbox@sender.example";
            }
		 } else {
             if (region == Region.JP) {
            	 senderId = "c2dm-jp@sender.example";
             } else if(region == Region.KR) {
            	 senderId = "c2dm-kr@sender.example";
             }
		 }

        // Registration for remote notifications happens for every region, before the region check,
        // but only when the app holds the receive permission. Without it a warning is logged and
        // initialization continues.
        if (rootActivity.getPackageManager().checkPermission("com.google.android.c2dm.permission.RECEIVE", rootActivity.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
            registrationIntent.setPackage("com.google.android.gsf");
            registrationIntent.putExtra("app", PendingIntent.getBroadcast(rootActivity, 0, new Intent(), 0));
            registrationIntent.putExtra("sender", senderId);

            rootActivity.startService(registrationIntent);
        } else {
            Logger.warn("Ralnevan", "permission for remote notification is not configured.");
        }

        // only japan and korea region are avail
        if ((region == Region.JP) || (region == Region.KR)) {
            // push the root activity
            pushActivity(rootActivity);

            // call CookieSyncManager.createInstance
            Context context = rootActivity.getApplication().getApplicationContext();
            // CookieSyncManager.createInstance must run before any use of
            // CookieSyncManager.getInstance, so it is done here ahead of any web view login flow.
            CookieSyncManager.createInstance(context);

            // Platform.init runs before the native request, which then reads the carrier name from
            // the initialized Platform.
            Platform.getInstance().init(rootActivity, appId, region);

            // initialize sdk
            try {
                json = new JSONObject();

                // for JNIProxy
                json.put("method", JNIProxy.NativeFunctions.REQUEST_INITIALIZE.ordinal());
                json.put("region", region.ordinal());
                // server_mode uses toInt(), so for example RESERVED0 is sent as 2, matching
                // ServerMode.fromInt(2).
                json.put("server_mode", mode.toInt());

                // ralnevan
                json.put("consumer_key", consumerKey);
                json.put("consumer_secret", consumerSecret);
                json.put("app_id", appId);

                // carrier
                json.put("carrier", Platform.getInstance().getCarrierName());

                JNIProxy.callNative(json.toString());
            } catch (Exception e) {
                Logger.exception("Ralnevan", "json serialize error:", e);
            }

            // if RESERVED0 mode's config is exists, apply it.
            if (mode != ServerMode.RESERVED0) {
                Logger.debug("Ralnevan", "loadHostConfigForDevelopment skiped.  servermode is mismatch:" + mode);
            } else if (developmentConfig == null) {
                Logger.debug("Ralnevan", "Internal development config not found.");
            } else {
                try {
                    JSONObject regionConfig = developmentConfig.getJSONObject("regions").getJSONObject(region.toString());
                    JSONObject hostConfig = regionConfig.getJSONObject("hostConfig");
                    json = new JSONObject();

                    // for JNIProxy
                    json.put("method", JNIProxy.NativeFunctions.SET_HOST_CONFIG.ordinal());
                    json.put("config", hostConfig.toString());

                    JNIProxy.callNative(json.toString());

                    try {
                        // The endpoint reload follows SET_HOST_CONFIG. Its failure is logged and
                        // does not abort initialization.
                        ApiEndpoints.getInstance().reload();
                    } catch (SDKException e) {
                        Logger.exception("Ralnevan", "ServerConfig is not initialized.", e);
                    }
                } catch (JSONException e) {
                    Logger.debug("Ralnevan", "loadHostConfigForDevelopment does not complete:", e);
                }
            }
        } else {
            Logger.error("Ralnevan", "Only Region.JP and KR available in this SDK version.");
        }
    }

    /**
     * API to call sdk periodic procedure
     */
    public static void tick() {
        JNIProxy.tick();
    }

    /**
     * API to register tick.
     */
    public static void registerTick() {
        Platform.getInstance().enableTick();
    }

    /**
     * API to add platform listener.
     */
    public static void addPlatformListener(PlatformListener listener) {
        Platform.getInstance().addPlatformListener(listener);
    }

    /**
     * API to remove platform listener.
     */
    public static void removePlatformListener(PlatformListener listener) {
        Platform.getInstance().removePlatformListener(listener);
    }

    /**
     * API to check login status.
     */
    public static void checkLoginStatus() {
        try {
            JSONObject json = new JSONObject();

            // for JNIProxy
            json.put("method", JNIProxy.NativeFunctions.CHECK_LOGIN_STATUS.ordinal());

            JNIProxy.callNative(json.toString());

        } catch (Exception e) {
            Logger.exception("Ralnevan", "json serialize error:", e);
        }
    }

    /**
     * API to show login dialog.
     */
    public static void showLoginDialog() {
        try {
            JSONObject json = new JSONObject();

            // for JNIProxy
            json.put("method", JNIProxy.NativeFunctions.SHOW_LOGIN_DIALOG.ordinal());

            JNIProxy.callNative(json.toString());
        } catch (Exception e) {
            Logger.exception("Ralnevan", "json serialize error:", e);
        }
    }

    /**
     * API to show logout dialog.
     *
     * @param callback call back functions for each case
     */
    public static void showLogoutDialog(OnLogoutComplete callback) {
        // The callback is registered first so the request_id sent to native code can be matched
        // back to it. The id is sent as a string.
        int requestId = CallbackRegistry.getInstance().push(callback);

        try {
            JSONObject json = new JSONObject();
            json.put("request_id", Integer.toString(requestId));
            // for JNIProxy
            json.put("method", JNIProxy.NativeFunctions.SHOW_LOGOUT_DIALOG.ordinal());

            JNIProxy.callNative(json.toString());
        } catch (Exception e) {
            Logger.exception("Ralnevan", "json serialize error:", e);
        }
    }

    /**
     * API to hide splash screen.
     */
    public static void hideSplashScreen() {
        // Before LoginController is set this does nothing apart from printing the stack trace.
        try {
            LoginController.getInstance().hideSplashScreen();
        } catch (SDKException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts out paused. Only onResume() and onRestart() clear it, and onPause() and onStop() set
     * it again.
     */
    private static boolean rootActivityPaused = true;

    /**
     * API to check root activity status.
     *
     * @return true if root activity is paused.
     */
    public static boolean isRootActivityPaused() {
        return rootActivityPaused;
    }

    /**
     * API to notify pause event to ralnevan sdk platform.
     */
    public static void onPause() {
        rootActivityPaused = true;
        Platform.getInstance().onPause();

        try {
        	// Both calls share one try block, so if LoginController is not set yet the web dialog's
        	// timeout is not cancelled either.
        	LoginController.getInstance().pauseSession();

        	WebDialogController.getInstance().cancelTimeout();
        } catch( SDKException e ) {
        	e.printStackTrace();
        }
    }

    /**
     * API to notify resume event to ralnevan sdk platform.
     */
    public static void onResume() {
        rootActivityPaused = false;

        Platform.getInstance().onResume();
    }

    /**
     * API to notify stop event to ralnevan sdk platform.
     */
    public static void onStop() {
        rootActivityPaused = true;

        Platform.getInstance().onStop();
    }

    /**
     * API to notify restart event to ralnevan sdk platform.
     */
    public static void onRestart() {
        rootActivityPaused = false;

        Platform.getInstance().onRestart();
    }

    /**
     * API to check a session is active or not.
     *
     * @return true if a session is active.
     */
    public static boolean isSessionActive() {
        return Platform.getInstance().isReady();
    }

    /* if the MBGA debug flag file exists, then return true. */
    private static boolean hasDebugFlagFile() {
        // Only whether the file exists matters. Its contents are never read.
        String propPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ralnevan.debug";

        File propFile = new File(propPath);
        return propFile.exists();
    }

    /**
     * API to load the internal config json file for development.
     *
     * @return internal config json object.
     */
    public static JSONObject loadInternalConfig() {
        // Returns null when the file is missing, unreadable, empty or not valid JSON. Callers
        // treat null as "no development config".
        JSONObject retval = null;

        String configPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ralnevan.debug.internal.json";

        File configFile = new File(configPath);
        BufferedReader br = null;

        if (!configFile.exists()) {
        	Logger.debug("Ralnevan", "internal config file not found");
        } else {
            StringBuffer sb = new StringBuffer();

            try {
            	br = new BufferedReader(new FileReader(configPath));

            	// Lines are joined with no separator. JSON text tolerates this unless a string
            	// value spans lines.
            	while( br.ready() ) {
            		sb.append(br.readLine());
            	}

            } catch (FileNotFoundException e) {
                Logger.debug("Ralnevan", "file read error:", e);
            } catch (IOException e) {
            	Logger.debug("Ralnevan", "file read error:", e);
            } finally {
            	if( br != null ) {
            		try {
            			br.close();
            		} catch (IOException e) {
            			Logger.debug("Ralnevan", "file read error:", e);
            		}
            	}
            }

            try {
            	// Reached even after a read error, with whatever text was collected. Partial or
            	// empty text fails to parse and gives null.
            	retval = new JSONObject(sb.toString());
            } catch (JSONException e) {
            	Logger.exception("Ralnevan", "json serialize error:", e);
            }
        }

        return retval;
    }
}
