/*
 * Sends remote-notification requests to the native core and handles the messages this device
 * receives. send and the two enabled-setting calls all pass through the private send, which hands
 * the SocialAPIs method, the callback and name-value params to SocialApiRequest. A received
 * message travels as Intent extras. extractPayloadFromIntent rebuilds a RemoteNotificationPayload
 * from them, and displayStatusBarNotification uses that payload to post a status-bar entry whose
 * touch reopens the app with the same extras.
 */
package com.ralnevan.android.social.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.SocialApiRequest;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Remote (push) notifications: sending one to a user, the user's setting, and the messages this
 * device receives (C2DMBaseReceiver hands them to the listener).
 */
public final class RemoteNotification {

    public interface OnSendComplete {
        public void onSuccess(RemoteNotificationResponse response);
        public void onError(com.ralnevan.android.Error error);
    }

    public interface OnGetRemoteNotificationsEnabledComplete {
        public void onSuccess(boolean canBeNotified);
        public void onError(com.ralnevan.android.Error error);
    }

    public interface OnSetRemoteNotificationsEnabledComplete {
        public void onSuccess();
        public void onError(com.ralnevan.android.Error error);
    }

    /**
     * Receives each remote notification while the game runs.
     */
    public interface RemoteNotificationListener {
        public void handleReceive(Context context, Intent intent);
    }

    /**
     * Static, so one listener serves the whole process. Setting another replaces it, and it stays
     * null until setListener is called.
     */
    private static RemoteNotificationListener listener;

    public static void setListener(RemoteNotificationListener listener) {
        RemoteNotification.listener = listener;
    }

    /** The listener set, or null. */
    public static RemoteNotificationListener getListener() {
        return listener;
    }

    public static void send(String recipientId, RemoteNotificationPayload payload,
            OnSendComplete onComplete) {
        // payload must not be null, because toJsonObject is called on it here, so a null payload
        // throws before any request is sent.
        send(JNIProxy.SocialAPIs.COMMON_REMOTENOTIFICATION_SEND, onComplete,
                "recipient_id", recipientId, "payload", payload.toJsonObject());
    }

    public static void getRemoteNotificationsEnabled(
            OnGetRemoteNotificationsEnabledComplete onComplete) {
        send(JNIProxy.SocialAPIs.COMMON_REMOTENOTIFICATION_GET_REMOTENOTIFICATIONS_ENABLED,
                onComplete);
    }

    public static void setRemoteNotificationsEnabled(boolean enabled,
            OnSetRemoteNotificationsEnabledComplete onComplete) {
        // The flag travels under the name "state".
        send(JNIProxy.SocialAPIs.COMMON_REMOTENOTIFICATION_SET_REMOTENOTIFICATIONS_ENABLED,
                onComplete, "state", enabled);
    }

    /**
     * Reads the payload from a received message's extras: message, sound, collapseKey, style,
     * iconUrl, and extras as JSON object text.
     */
    public static RemoteNotificationPayload extractPayloadFromIntent(Intent intent) {
        RemoteNotificationPayload payload = new RemoteNotificationPayload();
        Bundle extras = intent.getExtras();
        // With no extras, the result has every string null and an empty extras map.
        if (extras == null) {
            return payload;
        }
        payload.setMessage(extras.getString("message"));
        payload.setSound(extras.getString("sound"));
        payload.setCollapseKey(extras.getString("collapseKey"));
        payload.setStyle(extras.getString("style"));
        payload.setIconUrl(extras.getString("iconUrl"));
        // extras arrives as JSON object text, e.g. {"k":"v"}, and is read into a string-to-string
        // map.
        String json = extras.getString("extras");
        if (json != null) {
            HashMap<String, String> map = new HashMap<String, String>();
            try {
                JSONObject object = new JSONObject(json);
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, object.getString(key));
                }
            } catch (Exception e) {
                // Bad JSON is only logged. The pairs read before the failure stay in the map, and
                // the map is still set on the payload below.
                Logger.error("RemoteNotification", "bad extras:" + json, e);
            }
            payload.setExtras(map);
        }
        return payload;
    }

    /**
     * Shows the message in the status bar; touching it opens the app with the message's extras.
     */
    public static void displayStatusBarNotification(Context context, Intent intent) {
        String message = extractPayloadFromIntent(intent).getMessage();
        // The app's launch intent is used first. A package with no launcher activity gets null, so
        // the fallback is a bare intent limited to this package.
        Intent open = context.getPackageManager().getLaunchIntentForPackage(
                context.getPackageName());
        if (open == null) {
            open = new Intent();
            open.setPackage(context.getPackageName());
        }
        if (intent.getExtras() != null) {
            // Every received extra is copied, not only the message, so the opened activity can
            // rebuild the whole payload with extractPayloadFromIntent.
            open.putExtras(intent.getExtras());
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes each new message update the extras of one
        // pending intent instead of creating another.
        PendingIntent pending = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // icon is 0 when the app declares none, and the system chat icon is used then.
        int icon = context.getApplicationInfo().icon;
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(message)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build();
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is 0 every time, so a new message replaces the previous entry instead of adding
        // one.
        manager.notify(0, notification);
    }

    private static void send(JNIProxy.SocialAPIs method, Object callback, Object... params) {
        SocialApiRequest.send("RemoteNotification", "Social.Common.RemoteNotification", method, callback, params);
    }
}
