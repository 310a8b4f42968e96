/*
 * Base class for the app's receiver of in-app billing outcomes. Subclasses implement the three
 * callbacks; startBuyPage and post are package-private. The activity given at construction
 * launches the market's buy page, and post queues a Runnable on the given handler, so work wrapped
 * in it runs on that handler's looper thread.
 */
package com.ralnevan.android.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import com.ralnevan.android.utils.Logger;

/**
 * Receives the market's answers on the handler's thread, and opens the market's buy page from the
 * activity.
 */
public abstract class BillingObserver {
    private final Activity activity;
    private final Handler handler;

    public BillingObserver(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    /** The answer to BillingService.checkBillingSupported. */
    public abstract void onBillingSupported(boolean supported);

    /** An order of the item changed to this state. */
    public abstract void onPurchaseStateChanged(Consts.PurchaseState purchaseState, String itemId);

    /** The market's answer to a purchase request. */
    public abstract void onPurchaseResult(BillingService.PurchaseRecord record, Consts.ResponseCode res);

    /** Starts the market's buy page. */
    void startBuyPage(PendingIntent pendingIntent, Intent intent) {
        try {
            // Flags and extra flags are all zero. A failure to send is only logged, so none of the
            // observer's callbacks hears of it.
            activity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Logger.error("BillingObserver", "cannot start the buy page.", e);
        }
    }

    final void post(Runnable runnable) {
        handler.post(runnable);
    }
}
