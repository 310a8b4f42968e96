/*
 * Hooks the billing service's start and purchase-notification callbacks. A start with a null
 * intent stops the service, and any other start goes to the superclass. Each purchase notification
 * goes to GoogleBillingController in a fixed order: first it is stored through storeOrphanedData
 * with this service as context, then it is passed to the controller singleton's
 * onPurchaseStateChanged.
 */
package com.ralnevan.android.iab;

import android.content.Intent;

import com.ralnevan.android.GoogleBillingController;
import com.ralnevan.android.utils.Logger;

/**
 * 課金サービスクラス<br>
 */
public class RalnevanBillingService extends BillingService
{

    /*
     * 決済サーバからのレスポンスを処理する.
     */
    @Override
    protected final void onResponseCode(final long requestId, final Consts.ResponseCode responseCode)
    {
        // Gets the pending request.
        final BillingService.PendingRequest pendingRequest = this.getPendingRequest(requestId);

        super.onResponseCode(requestId, responseCode);

        if (pendingRequest != null && responseCode != Consts.ResponseCode.RESULT_OK)
        {
            String result = "failed:" + responseCode.toString();
        }
    }

    @Override
    public void onStart(final Intent intent, final int startId)
    {
        Logger.info("RalnevanBillingService", "Received start id " + startId + ": " + intent);

        // A null intent stops the service instead of reaching the superclass, so the superclass
        // only receives non-null intents from here.
        if (intent == null)
        {
            // Log but don't analyze null intents.
            Logger.warn("RalnevanBillingService", "Stopping self service as null intent was received.");

            // Stop the service.
            this.stopSelf();
        }
        else
        {
            super.onStart(intent, startId);
        }
    }

    /**
     * 決済システム状態更新通知のコールバック.<br>
     * @param anything 通知情報
     */
    @Override
    protected final void onPurchaseNotification(final int startId, final String anything,
            final String signedAnything)
    {
        final GoogleBillingController controller = GoogleBillingController.getInstance();

        // The notification string and its signature are passed unchanged to both calls, storage
        // first and the state change second.
        GoogleBillingController.storeOrphanedData(anything, signedAnything, this);

        controller.onPurchaseStateChanged(anything, signedAnything);
    }
}
