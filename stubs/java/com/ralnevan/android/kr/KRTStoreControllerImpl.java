/*
 * Stand-in for SK T store billing: the implementation class that KRTStoreController loads by
 * reflection and that a Korean build would take from the T store's in-app purchase library. It is
 * not the T store: it takes no money. Every purchase is answered unpaid (onError) unless a test has
 * first called KRTStoreControllerImpl.approvePurchase(productId); that purchase then succeeds once.
 */
package com.ralnevan.android.kr;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.Error;

import java.util.HashMap;
import java.util.Map;

public final class KRTStoreControllerImpl {
    /** The status a paid purchase reports to onSuccess. */
    public static final int STATUS_PAID = 0;
    public static final int ERROR_NOT_STARTED = 1;
    public static final int ERROR_BAD_REQUEST = 2;
    public static final int ERROR_UNPAID = 3;

    private static final String TAG = "KRTStoreControllerImpl";
    private static KRTStoreControllerImpl instance = null;
    /** Purchases a test approved and not yet made, by product id. */
    private static final Map<String, Integer> approved = new HashMap<String, Integer>();

    private Activity activity = null;

    public static KRTStoreControllerImpl getInstance() {
        if (instance == null) {
            instance = new KRTStoreControllerImpl();
        }
        return instance;
    }

    /** A test's call: the next purchase of this product is paid. */
    public static synchronized void approvePurchase(String productId) {
        Integer count = approved.get(productId);
        approved.put(productId, count == null ? 1 : count + 1);
    }

    private static synchronized boolean takeApproval(String productId) {
        Integer count = approved.get(productId);
        if (count == null) {
            return false;
        }
        if (count == 1) {
            approved.remove(productId);
        } else {
            approved.put(productId, count - 1);
        }
        return true;
    }

    private static Error error(int code, String description) {
        Error error = new Error();
        error.setCode(code);
        error.setDescription(description);
        return error;
    }

    public void initialize(Activity activity) {
        this.activity = activity;
    }

    public void onRestart() {
        activity = KRTStoreController.getCurrentActivity();
    }

    public void onStop() {
        activity = null;
    }

    /** Answers on the main thread, as the store's purchase screen would once closed. */
    public void purchaseItem(String appId, String productId, String tId, String price, String bpIp, int bpPort,
            final KRTStoreController.OnPurchaseComplete onPurchaseComplete) {
        KRTStoreController.logi(TAG, "purchase " + productId + " (" + tId + ", " + price + ") of " + appId
                + " via " + bpIp + ":" + bpPort);
        Error error = null;
        if (activity == null) {
            error = error(ERROR_NOT_STARTED, "T store is not started");
        } else if (productId == null || productId.length() == 0 || tId == null || tId.length() == 0) {
            error = error(ERROR_BAD_REQUEST, "product_id and t_id are required");
        } else if (!takeApproval(productId)) {
            error = error(ERROR_UNPAID, "purchase of " + productId + " was not paid");
        }
        final Error result = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (result == null) {
                    onPurchaseComplete.onSuccess(STATUS_PAID);
                } else {
                    onPurchaseComplete.onError(result);
                }
            }
        });
    }
}
