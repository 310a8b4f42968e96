/*
 * Forwards only the three billing actions, each as an explicit intent to RalnevanBillingService
 * with the same action and extras. Any other action is logged and dropped.
 */
package com.ralnevan.android.iab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.utils.Logger;

/**
 * Receives the market's billing broadcasts and hands each to RalnevanBillingService as a service
 * start with the same action and extras.
 */
public class BillingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Consts.ACTION_IN_APP_NOTIFY.equals(action)
                || Consts.ACTION_RESPONSE_CODE.equals(action)
                || Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            Intent service = new Intent(action);
            service.setClass(context, RalnevanBillingService.class);
            // putExtras copies every extra of the incoming intent, but not its data URI or flags.
            service.putExtras(intent);
            context.startService(service);
        } else {
            Logger.warn("BillingReceiver", "unexpected action: " + action);
        }
    }
}
