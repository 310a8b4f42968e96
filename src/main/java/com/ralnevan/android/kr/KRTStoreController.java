package com.ralnevan.android.kr;

import android.app.Activity;

import com.ralnevan.android.ActivityLifecycle;
import com.ralnevan.android.ActivityProvider;
import com.ralnevan.android.ApiEndpoints;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Logger;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * Forwards calls to the KR T store implementation class, which is loaded by reflection.
 */
public class KRTStoreController implements ActivityLifecycle {
    private static String TAG = "KRTStoreController";
    private Object impl = null;
    private Class<?> implClass = null;
    private static KRTStoreController instance = null;

    /**
     * The first call creates the controller and every later call returns that same object. Because
     * the constructor reads the current activity, one must already be available when this is first
     * called.
     */
    public static KRTStoreController getInstance() {
        if (instance == null) {
            instance = new KRTStoreController();
        }

        return instance;
    }

    /**
     * Constructor.
     */
    private KRTStoreController() {
        // The implementation class is looked up through the current activity's class loader, not
        // through this class's own loader.
        ClassLoader classLoader = ActivityProvider.getInstance().getActivity().getClassLoader();
        try {
            implClass = classLoader.loadClass("com.ralnevan.android.kr.KRTStoreControllerImpl");
        } catch (ClassNotFoundException ex) {
            Logger.error(TAG, "Implementation class is not found.", ex);
        }

        // Each failed step is logged and leaves impl null. Every forwarding method then logs and
        // returns without throwing, so a missing implementation never reaches the caller as an
        // exception.
        if (implClass != null) {
            Method getInstMethod = null;
            try {
                getInstMethod = implClass.getMethod("getInstance");
            } catch (Exception e) {
                Logger.error(TAG, "cannot get \"getInstance\" method.", e);
                return;
            }

            try {
                // getInstance is invoked as a static method, with a null receiver. If it returns
                // null, this counts as having no implementation.
                impl = getInstMethod.invoke(null);
            } catch (Exception e) {
                Logger.error(TAG, "cannot invoke \"getInstance\" method.", e);
            }
        }
    }

    /**
     * Only impl is checked. implClass can be set while impl is still null.
     */
    private boolean hasImpl() {
        return impl != null;
    }


    @Override
    public void initialize(Activity activity){
        if (!hasImpl()) {
            Logger.error(TAG, "There is no impl at initialize()");
            return;
        }

        Method method = null;
        try {
            // Methods are looked up by name and exact parameter types on every call. A changed
            // signature in the implementation class shows up only as a logged error at call time.
            method = implClass.getMethod("initialize", Activity.class);
        } catch (Exception e) {
            Logger.error(TAG, "cannot get \"initialize\" method.", e);
            return;
        }

        try {
            method.invoke(impl, activity);
        } catch (Exception e) {
            Logger.error(TAG, "cannot invoke \"initialize\" method.", e);
        }
    }



    /**
     * This nested type is part of the reflective lookup in purchaseItem, so the implementation's
     * parameter must be declared with exactly this type.
     */
    public interface OnPurchaseComplete {
        public void onSuccess(int status);

        public void onError(com.ralnevan.android.Error error);
    }

    /**
     * The following is a wrapper to the Activity Lifecycle callbacks
     */
    @Override
    public void onRestart() {
        if (!hasImpl()) {
            Logger.error(TAG, "There is no impl at onRestart()");
            return;
        }

        Method method = null;
        try {
            method = implClass.getMethod("onRestart");
        } catch (Exception e) {
            Logger.error(TAG, "cannot get \"onRestart\" method.", e);
            return;
        }

        try {
            method.invoke(impl);
        } catch (Exception e) {
            Logger.error(TAG, "cannot invoke \"onRestart\" method.", e);
        }
    }



    @Override
    public void onStop() {
        if (!hasImpl()) {
            Logger.error(TAG, "There is no impl at onStop()");
            return;
        }

        Method method = null;
        try {
            method = implClass.getMethod("onStop");
        } catch (Exception e) {
            Logger.error(TAG, "cannot get \"onStop\" method.", e);
            return;
        }

        try {
            method.invoke(impl);
        } catch (Exception e) {
            Logger.error(TAG, "cannot invoke \"onStop\" method.", e);
        }
    }



    public void purchaseItem(String appId, String productId,
                              String tId, String price, String bpIp, int bpPort,
                              OnPurchaseComplete onPurchaseComplete) {

        if (!hasImpl()) {
            Logger.error(TAG, "There is no impl at purchaseItem()");
            return;
        }

        Method method = null;
        try {
            // The parameter list must match the implementation exactly, including the primitive
            // int. If lookup or invocation fails, onPurchaseComplete is not called from here.
            method = implClass.getMethod("purchaseItem", String.class, String.class,
                    String.class, String.class, String.class, int.class, OnPurchaseComplete.class);
        } catch (Exception e) {
            Logger.error(TAG, "cannot get \"purchaseItem\" method.", e);
            return;
        }

        try {
            method.invoke(impl, appId, productId, tId, price, bpIp, bpPort, onPurchaseComplete);
        } catch (Exception e) {
            Logger.error(TAG, "cannot invoke \"purchaseItem\" method.", e);
        }
    }



    public static String getIabApiUrl() throws SDKException {
        return ApiEndpoints.getInstance().getIabApiUrl();
    }

    /**
     * Handles pushing callbacks to CallbackRegistry and returning an opaque int
     * identifier to be used when retrieving the callback
     *
     * @param callback callback object to be stored
     */
    public static int pushCallback(OnPurchaseComplete callback) {
        // Ids come back as int, but popCallback and getCallback take a String. Callers therefore
        // pass the id in decimal string form, as Integer.toString does for request_id.
        return CallbackRegistry.getInstance().push(callback);
    }

    /**
     * Handles popping callbacks from CallbackRegistry. The callback is
     * also removed from the CallbackRegistry
     *
     * @param callbackId callback id of a previously stored callback
     * @return the callback if one was found
     */
    public static Object popCallback(String callbackId) {
        return CallbackRegistry.getInstance().pop(callbackId);
    }

    /**
     * Handles retrieving callbacks from CallbackRegistry. The callback is not
     * removed from the CallbackRegistry
     *
     * @param callbackId callback id of a previously stored callback
     * @return the callback if one was found
     */
    public static Object getCallback(String callbackId) {
        return CallbackRegistry.getInstance().get(callbackId);
    }

    /**
     * @param id The identifier of a text resource.
     * @return The text string.
     */
    public static String getText(String id) {
        return JNIProxy.getTextJp(id);
    }


    /**
     * This method returns the current activity
     *
     * @return Current activity
     */
    public static Activity getCurrentActivity() {
        return ActivityProvider.getInstance().getActivity();
    }

    public static JSONObject loadDevelopmentConfig() {
        return Ralnevan.loadInternalConfig();
    }

    public static void loge(String tag, String msg) {
        Logger.error(tag, msg);
    }

    /**
     * @param exception
     *            Any exception that occurred
     */
    public static void loge(String tag, String msg, Exception exception) {
        Logger.error(tag, msg, exception);
    }

    public static void logw(String tag, String msg) {
        Logger.warn(tag, msg);
    }

    public static void logw(String tag, String msg, Exception exception) {
        Logger.warn(tag, msg, exception);
    }

    public static void logi(String tag, String msg) {
        Logger.info(tag, msg);
    }

    public static void logd(String tag, String msg) {
        Logger.debug(tag, msg);
    }

    public static void logv(String tag, String msg) {
        Logger.verbose(tag, msg);
    }
}
