/*
 * Keeps one process-wide BillingObserver in a static field and relays billing events to it.
 * register replaces any earlier observer and unregister clears it; each report method looks the
 * observer up once. The support, result and state-change reports are wrapped in Runnables and
 * handed to the observer's post. The buy-page report calls startBuyPage directly on the reporting
 * thread.
 */
package com.ralnevan.android.iab;

import android.app.PendingIntent;
import android.content.Intent;

import com.ralnevan.android.utils.Logger;

/**
 * Holds the one observer that BillingService reports to; each report runs on the observer's
 * handler. Reports made while none is registered are dropped.
 */
public final class PurchaseObserverRegistry {
    private static final String TAG = "PurchaseObserverRegistry";
    /**
     * Read and written only under the class lock, through register, unregister and current.
     */
    private static BillingObserver observer = null;

    private PurchaseObserverRegistry() {
    }

    public static synchronized void register(BillingObserver billingObserver) {
        observer = billingObserver;
    }

    public static synchronized void unregister() {
        observer = null;
    }

    private static synchronized BillingObserver current() {
        if (observer == null) {
            Logger.warn(TAG, "no purchase observer is registered.");
        }
        return observer;
    }

    static void billingSupported(final boolean supported) {
        // Taken once into a local, so the posted Runnable calls the observer present at report
        // time even if unregister runs before it executes.
        final BillingObserver o = current();
        if (o != null) {
            o.post(new Runnable() {
                public void run() {
                    o.onBillingSupported(supported);
                }
            });
        }
    }

    static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
        BillingObserver o = current();
        if (o != null) {
            // Not posted, so this runs on whichever thread made the report.
            o.startBuyPage(pendingIntent, intent);
        }
    }

    static void purchaseResult(final BillingService.PurchaseRecord record, final Consts.ResponseCode code) {
        final BillingObserver o = current();
        if (o != null) {
            o.post(new Runnable() {
                public void run() {
                    o.onPurchaseResult(record, code);
                }
            });
        }
    }

    static void purchaseStateChanged(final Consts.PurchaseState state, final String itemId) {
        final BillingObserver o = current();
        if (o != null) {
            o.post(new Runnable() {
                public void run() {
                    o.onPurchaseStateChanged(state, itemId);
                }
            });
        }
    }
}
