/*
 * Caches the server addresses the native core reports, together with the SDK config they belong
 * to. setSdkConfig must run first: it builds the single instance, whose constructor calls reload,
 * and until then getInstance throws SDKException. reload asks the native core once per address
 * through callNative, so the getters return cached strings until reload is called again. Region
 * and server mode are read straight from the config on each call.
 */
package com.ralnevan.android;

import com.ralnevan.android.jp.JPSdkConfig;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The platform's server addresses, as the native core reports them, and the SDK config.
 */
public final class ApiEndpoints {

    /**
     * Null until setSdkConfig runs. Each later call replaces the whole object, so references taken
     * earlier keep the old config and addresses.
     */
    private static ApiEndpoints instance = null;

    private final JPSdkConfig config;

    private String webHost;

    private String webUrl;

    private String sslWebUrl;

    private String iabApiUrl;

    private ApiEndpoints(JPSdkConfig config) {
        this.config = config;
        reload();
    }

    /**
     * Installs the config and reads the addresses from the native core.
     */
    public static void setSdkConfig(JPSdkConfig config) {
        instance = new ApiEndpoints(config);
    }

    /**
     * @exception SDKException
     *                before setSdkConfig
     */
    public static ApiEndpoints getInstance() throws SDKException {
        if (instance == null) {
            throw new SDKException("ApiEndpoints is not initialized yet.");
        }
        return instance;
    }

    /**
     * Reads the addresses again, e.g. after SET_HOST_CONFIG changed them.
     */
    public void reload() {
        webHost = callNative(JNIProxy.NativeFunctions.GET_WEB_HOST);
        webUrl = callNative(JNIProxy.NativeFunctions.GET_WEB_URL);
        sslWebUrl = callNative(JNIProxy.NativeFunctions.GET_SSL_WEB_URL);
        iabApiUrl = callNative(JNIProxy.NativeFunctions.GET_IAB_API_URL);
    }

    /**
     * Builds the request {"method": n}, where n is the enum constant's position, and returns the
     * native reply string as is. Reordering the NativeFunctions constants therefore changes the
     * number that is sent.
     */
    private static String callNative(JNIProxy.NativeFunctions function) {
        JSONObject json = new JSONObject();
        try {
            json.put("method", function.ordinal());
        } catch (JSONException e) {
            Logger.error("ApiEndpoints", "json serialize error:", e);
        }
        return JNIProxy.callNative(json.toString());
    }

    public Ralnevan.Region getRegion() {
        return config.getRegion();
    }

    public Ralnevan.ServerMode getServerMode() {
        return config.getServerMode();
    }

    /** The web server's host name. */
    public String getHost() {
        return webHost;
    }

    /** The same host as getHost. */
    public String getBaseHost() {
        return webHost;
    }

    /** The web server's URL, without a trailing '/'. */
    public String getWebUrl() {
        return webUrl;
    }

    /** The same URL as getWebUrl. */
    public String getServerUrl() {
        return webUrl;
    }

    /** The web server's https URL, for the login and token requests. */
    public String getSdkUrl() {
        return sslWebUrl;
    }

    /** The in-app billing API's URL. */
    public String getIabApiUrl() {
        return iabApiUrl;
    }
}
