/*
 * Receives billing observer callbacks and, apart from the billing-supported flag, only logs them.
 * onBillingSupported forwards its flag to the GoogleBillingController singleton, which is the only
 * outside state this observer changes. Purchase state changes and purchase results go only to the
 * log, with the log level chosen by the response code.
 */
package com.ralnevan.android.iab;

import android.app.Activity;
import android.os.Handler;

import com.ralnevan.android.GoogleBillingController;
import com.ralnevan.android.utils.Logger;

/**
 * 決済サーバ状態通知用オブザーバ.<br>
 */
public final class RalnevanPurchaseObserver extends BillingObserver
{

    /**
     * The activity and handler are passed straight to BillingObserver; this observer keeps no
     * fields of its own.
     */
    public RalnevanPurchaseObserver(final Activity activity, final Handler handler)
    {
        super(activity, handler);
    }

    /*
     * (non-Javadoc)
     * @see com.ralnevan.android.iab.BillingObserver#onBillingSupported(boolean)
     */
    @Override
    public final void onBillingSupported(final boolean supported)
    {
        Logger.info("RalnevanPurchaseObserver",
                "onBillingSupported:" +
                        (supported ? "true" : "false"));

        GoogleBillingController.getInstance()
                .setBillingSupported(supported);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.ralnevan.android.iab.BillingObserver#onPurchaseStateChanged(com.ralnevan.android.iab.Consts.PurchaseState ,
     * java.lang.String )
     */
    @Override
    public final void onPurchaseStateChanged(final Consts.PurchaseState purchaseState,
            final String itemId)
    {
        // Only logged. Purchase state changes reach the controller through
        // RalnevanBillingService.onPurchaseNotification, not through this method.
        Logger.info("RalnevanPurchaseObserver", "onPurchaseStateChange() itemId: " + itemId + " "
                + purchaseState);
    }

    /*
     * (non-Javadoc)
     * @see com.ralnevan.android.iab.BillingObserver#onPurchaseResult(com.ralnevan.android.iab.BillingService.PurchaseRecord ,
     * com.ralnevan.android.iab.Consts.ResponseCode)
     */
    @Override
    public final void onPurchaseResult(final BillingService.PurchaseRecord record, final Consts.ResponseCode res)
    {

        // record must be non-null, since its orderId is read before the response code is examined.
        Logger.info("RalnevanPurchaseObserver", record.orderId + ": " + res);

        // RESULT_OK and RESULT_USER_CANCELED are logged at info level; every other code is logged
        // at error level as a failed purchase.
        if (res == Consts.ResponseCode.RESULT_OK)
        {
            Logger.info("RalnevanPurchaseObserver",
                    "purchase was successfully sent to server:" + record.orderId);
        }
        else if (res == Consts.ResponseCode.RESULT_USER_CANCELED)
        {
            Logger.info("RalnevanPurchaseObserver", "user canceled purchase:" + record.orderId);
        }
        else
        {
            Logger.error("RalnevanPurchaseObserver", "purchase failed:" + record.orderId);
        }
    }

}
