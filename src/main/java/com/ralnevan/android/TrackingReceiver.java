/*
 * Persists the install referrer from the broadcast in a private shared-preferences file, so
 * getReferrer can read it in any later process. Only the most recent referrer is kept.
 */
package com.ralnevan.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.utils.Logger;

/**
 * Keeps the install referrer the market broadcasts (INSTALL_REFERRER) after the game is installed.
 */
public class TrackingReceiver extends BroadcastReceiver {

    private static final String PREFERENCES = "ralnevan_tracking";

    private static final String KEY_REFERRER = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        Logger.debug("TrackingReceiver", "referrer=" + referrer);
        // A broadcast without the extra leaves the stored value untouched. commit writes
        // synchronously on the receiving thread.
        if (referrer != null) {
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putString(KEY_REFERRER, referrer).commit();
        }
    }

    /**
     * @return the stored referrer, or null when none was received
     */
    public static String getReferrer(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_REFERRER, null);
    }
}
