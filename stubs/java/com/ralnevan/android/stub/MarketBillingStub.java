/*
 * Stand-in for Google Play's in-app billing service (version 2 of the protocol): the binder of
 * com.android.vending's MarketBillingService that BillingService binds to. It is not Google Play:
 * it takes no money and signs with a key of its own. It says billing is supported, gives a
 * buy-page PendingIntent for each purchase, and answers each purchase through the market's
 * broadcasts as cancelled by the user (unpaid) unless a test has called setUserPays(true). Then
 * the purchase is answered RESULT_OK and delivered: IN_APP_NOTIFY, and GET_PURCHASE_INFORMATION
 * broadcasts PURCHASE_STATE_CHANGED with signed data {"nonce", "orders": [...]} and its signature,
 * until CONFIRM_NOTIFICATIONS takes the order away.
 * Tests hand it to bindService (Robolectric's
 * ShadowApplication.setComponentNameAndServiceForBindServiceForIntent).
 */
package com.ralnevan.android.stub;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.ralnevan.android.iab.Consts;
import com.ralnevan.android.iab.IMarketBillingService;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MarketBillingStub extends IMarketBillingService.Stub {
    private final Context context;
    /**
     * A new key pair is made for each stub. Google Play signs purchase data with the key pair
     * whose public half the app's developer holds, so checking these signatures against the app's
     * own public key fails.
     */
    private final KeyPair keyPair;
    private boolean userPays = false;
    private long lastRequestId = 0;
    /** Orders delivered and not yet confirmed, by notification id. */
    private final Map<String, JSONObject> unconfirmed = new LinkedHashMap<String, JSONObject>();

    /** @param context the context the market's broadcasts are sent from */
    public MarketBillingStub(Context context) {
        this.context = context;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A test's call: later purchases are paid (true) or cancelled by the user (false, the default). */
    public synchronized void setUserPays(boolean pays) {
        userPays = pays;
    }

    @Override
    public synchronized Bundle sendBillingRequest(Bundle request) {
        Bundle response = new Bundle();
        String method = request.getString(Consts.BILLING_REQUEST_METHOD);
        String packageName = request.getString(Consts.BILLING_REQUEST_PACKAGE_NAME);
        int version = request.getInt(Consts.BILLING_REQUEST_API_VERSION);
        if (packageName == null || version < 1 || version > Consts.API_VERSION) {
            return answer(response, Consts.ResponseCode.RESULT_DEVELOPER_ERROR);
        }
        if (Consts.CHECK_BILLING_SUPPORTED.equals(method)) {
            return answer(response, Consts.ResponseCode.RESULT_OK);
        }
        long requestId = ++lastRequestId;
        response.putLong(Consts.BILLING_RESPONSE_REQUEST_ID, requestId);
        if (Consts.REQUEST_PURCHASE.equals(method)) {
            String itemId = request.getString(Consts.BILLING_REQUEST_ITEM_ID);
            if (itemId == null) {
                response.remove(Consts.BILLING_RESPONSE_REQUEST_ID);
                return answer(response, Consts.ResponseCode.RESULT_DEVELOPER_ERROR);
            }
            Intent buyPage = new Intent(Intent.ACTION_VIEW).setPackage(Consts.MARKET_PACKAGE)
                    .putExtra(Consts.BILLING_REQUEST_ITEM_ID, itemId);
            response.putParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT,
                    PendingIntent.getActivity(context, (int) requestId, buyPage, PendingIntent.FLAG_IMMUTABLE));
            // The outcome is chosen and broadcast at once, before anyone starts the buy-page
            // PendingIntent returned above. Google Play sends RESPONSE_CODE and IN_APP_NOTIFY only
            // after the user finishes on its checkout page.
            if (userPays) {
                String notificationId = deliver(requestId, packageName, itemId,
                        request.getString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD));
                sendResponseCode(packageName, requestId, Consts.ResponseCode.RESULT_OK);
                send(new Intent(Consts.ACTION_IN_APP_NOTIFY).setPackage(packageName)
                        .putExtra(Consts.NOTIFICATION_ID, notificationId));
            } else {
                sendResponseCode(packageName, requestId, Consts.ResponseCode.RESULT_USER_CANCELED);
            }
        } else if (Consts.GET_PURCHASE_INFORMATION.equals(method)) {
            sendPurchaseStateChanged(packageName, request.getLong(Consts.BILLING_REQUEST_NONCE),
                    request.getStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS));
            sendResponseCode(packageName, requestId, Consts.ResponseCode.RESULT_OK);
        } else if (Consts.CONFIRM_NOTIFICATIONS.equals(method)) {
            String[] ids = request.getStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS);
            for (int i = 0; ids != null && i < ids.length; i++) {
                unconfirmed.remove(ids[i]);
            }
            sendResponseCode(packageName, requestId, Consts.ResponseCode.RESULT_OK);
        } else {
            response.remove(Consts.BILLING_RESPONSE_REQUEST_ID);
            return answer(response, Consts.ResponseCode.RESULT_DEVELOPER_ERROR);
        }
        return answer(response, Consts.ResponseCode.RESULT_OK);
    }

    private static Bundle answer(Bundle response, Consts.ResponseCode code) {
        response.putInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, code.ordinal());
        return response;
    }

    /** Records a paid order; returns its notification id. */
    private String deliver(long requestId, String packageName, String itemId, String developerPayload) {
        JSONObject order = new JSONObject();
        String notificationId = "notification-" + requestId;
        try {
            order.put("notificationId", notificationId);
            order.put("orderId", "order-" + requestId);
            order.put("packageName", packageName);
            order.put("productId", itemId);
            order.put("purchaseTime", System.currentTimeMillis());
            // Always PURCHASED. This stub never reports a cancelled or refunded order, while
            // Google Play can send those states later through the same PURCHASE_STATE_CHANGED
            // broadcast.
            order.put("purchaseState", Consts.PurchaseState.PURCHASED.ordinal());
            if (developerPayload != null) {
                order.put("developerPayload", developerPayload);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        unconfirmed.put(notificationId, order);
        return notificationId;
    }

    private void sendPurchaseStateChanged(String packageName, long nonce, String[] notifyIds) {
        JSONArray orders = new JSONArray();
        for (int i = 0; notifyIds != null && i < notifyIds.length; i++) {
            JSONObject order = unconfirmed.get(notifyIds[i]);
            if (order != null) {
                orders.put(order);
            }
        }
        String signedData;
        String signature;
        try {
            signedData = new JSONObject().put("nonce", nonce).put("orders", orders).toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keyPair.getPrivate());
            signer.update(signedData.getBytes("UTF-8"));
            signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        send(new Intent(Consts.ACTION_PURCHASE_STATE_CHANGED).setPackage(packageName)
                .putExtra(Consts.INAPP_SIGNED_DATA, signedData)
                .putExtra(Consts.INAPP_SIGNATURE, signature));
    }

    private void sendResponseCode(String packageName, long requestId, Consts.ResponseCode code) {
        send(new Intent(Consts.ACTION_RESPONSE_CODE).setPackage(packageName)
                .putExtra(Consts.INAPP_REQUEST_ID, requestId)
                .putExtra(Consts.INAPP_RESPONSE_CODE, code.ordinal()));
    }

    private void send(Intent broadcast) {
        context.sendBroadcast(broadcast);
    }
}
