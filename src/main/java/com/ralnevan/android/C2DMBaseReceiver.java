/*
 * Stores the latest C2DM registration id in a static field shared across the process, and routes
 * pushed messages. Only a REGISTRATION broadcast that carries registration_id changes the field,
 * so a failed registration keeps whatever id was held before.
 */
package com.ralnevan.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.utils.Logger;

/**
 * Receives the C2DM broadcasts: REGISTRATION keeps the registration id the login sends to the
 * server; RECEIVE hands the message to RemoteNotification's listener, or shows it in the status
 * bar when none is set.
 */
public class C2DMBaseReceiver extends BroadcastReceiver {

    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static String registrationId = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (REGISTRATION.equals(intent.getAction())) {
            String id = intent.getStringExtra("registration_id");
            // A REGISTRATION broadcast without the id reports a failure in its "error" extra; the
            // previous id is kept rather than cleared.
            if (id != null) {
                registrationId = id;
                Logger.debug("C2DMBaseReceiver", "registered");
            } else {
                Logger.warn("C2DMBaseReceiver", "registration error:" + intent.getStringExtra("error"));
            }
        } else if (RECEIVE.equals(intent.getAction())) {
            // The listener is looked up on every message, so setting or clearing it later takes
            // effect from the next broadcast.
            RemoteNotification.RemoteNotificationListener listener = RemoteNotification.getListener();
            if (listener != null) {
                listener.handleReceive(context, intent);
            } else {
                RemoteNotification.displayStatusBarNotification(context, intent);
            }
        }
    }

    /**
     * @return the registration id, or "" before registration
     */
    public static String getRegistrationId() {
        return registrationId;
    }
}
