/*
 * Runs the request/response exchange with the market's billing service. Each PendingRequest
 * subclass adds its own parameters, and run either sends at once or parks the request in
 * waitingRequests until onServiceConnected sends or fails the queued requests in order. A request
 * whose immediate answer carries an id goes into the static sentRequests, so a later RESPONSE_CODE
 * broadcast can find it from any instance. Broadcasts arriving through onStart fetch purchase
 * data, report state changes and confirm notifications. The service stops itself once nothing is
 * parked or awaiting an answer.
 */
package com.ralnevan.android.iab;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.ralnevan.android.utils.Logger;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Talks to the market's billing service (version 2 of the in-app billing protocol). The app makes
 * one with new and setContext to send requests; the market's broadcasts start it as a service
 * (see BillingReceiver). Each binds the market itself; they share the requests waiting for the
 * market's answer.
 * A market that cannot be bound, or binds to nothing, means billing is unsupported.
 */
public abstract class BillingService extends Service implements ServiceConnection {
    private static final String TAG = "BillingService";

    /** Requests the market took, by its request id, until their response code arrives. */
    private static final HashMap<Long, PendingRequest> sentRequests = new HashMap<Long, PendingRequest>();
    private static final SecureRandom random = new SecureRandom();

    /**
     * Null until onServiceConnected, and null again after unbind, a RemoteException or a
     * disconnect; run checks it to choose between sending now and queueing.
     */
    private IMarketBillingService marketService = null;
    /** Requests of this instance waiting for its bind. */
    private final LinkedList<PendingRequest> waitingRequests = new LinkedList<PendingRequest>();
    /**
     * True from a successful bindService until unbind. It can be true while marketService is still
     * null, and then run only queues.
     */
    private boolean bound = false;

    /** A purchase asked of the market through requestPurchase. */
    public static final class PurchaseRecord {
        /** The order id: the "key" of the developer payload. */
        public final String orderId;
        public final String productId;
        public final String developerPayload;

        PurchaseRecord(String productId, String developerPayload) {
            // orderId is derived from the payload at construction, so records built from the same
            // payload share an order id.
            this.orderId = PurchaseParser.keyOf(developerPayload);
            this.productId = productId;
            this.developerPayload = developerPayload;
        }
    }

    /** A request to the market and the handling of its answers. */
    public abstract class PendingRequest {
        private final String method;
        /**
         * Stays -1 until the market's immediate answer supplies an id; -1 is also the fallback
         * when the answer has none.
         */
        private long requestId = -1;

        PendingRequest(String method) {
            this.method = method;
        }

        /** Sends now if bound, else once bound; false when the market cannot be reached. */
        final boolean run() {
            if (marketService != null) {
                return send();
            }
            // Queued before binding because onServiceConnected drains the queue. If binding fails,
            // the request is taken back out, failed through onNoMarket, and run returns false.
            // While a bind is pending (bound true, marketService null), later requests only queue.
            waitingRequests.add(this);
            if (bound || bindToMarket()) {
                return true;
            }
            waitingRequests.remove(this);
            onNoMarket();
            return false;
        }

        /**
         * Sets the method, API version and package name keys, lets the subclass add its own, and
         * calls the market synchronously, so onResponse runs on the calling thread.
         */
        final boolean send() {
            Bundle request = new Bundle();
            request.putString(Consts.BILLING_REQUEST_METHOD, method);
            request.putInt(Consts.BILLING_REQUEST_API_VERSION, Consts.API_VERSION);
            request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
            addParams(request);
            Bundle response;
            try {
                response = marketService.sendBillingRequest(request);
            } catch (RemoteException e) {
                Logger.error(TAG, "the market is gone: " + method, e);
                marketService = null;
                onNoMarket();
                return false;
            }
            // A null reply is treated as a RESULT_ERROR reply with no id, so onResponse still runs
            // and nothing is tracked.
            if (response == null) {
                response = new Bundle();
                response.putInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal());
            }
            requestId = response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, -1);
            // Only a non-negative id can be matched by a later RESPONSE_CODE broadcast. For
            // example, id 42 maps to this request until onResponseCode removes it.
            if (requestId >= 0) {
                sentRequests.put(requestId, this);
            }
            onResponse(response);
            return true;
        }

        /**
         * A missing code reads as RESULT_ERROR's ordinal before being mapped back through
         * ResponseCode.valueOf.
         */
        final Consts.ResponseCode responseCodeOf(Bundle response) {
            return Consts.ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE,
                    Consts.ResponseCode.RESULT_ERROR.ordinal()));
        }

        void addParams(Bundle request) {
        }

        /** The market's immediate answer. */
        void onResponse(Bundle response) {
        }

        /** The market's later answer, from its RESPONSE_CODE broadcast. */
        void onResponseCode(Consts.ResponseCode responseCode) {
            Logger.info(TAG, method + " " + requestId + ": " + responseCode);
        }

        void onNoMarket() {
            Logger.warn(TAG, "no market for " + method);
        }
    }

    private final class CheckBillingSupported extends PendingRequest {
        CheckBillingSupported() {
            super(Consts.CHECK_BILLING_SUPPORTED);
        }

        @Override
        void onResponse(Bundle response) {
            // Any code other than RESULT_OK reports billing as unsupported.
            PurchaseObserverRegistry.billingSupported(responseCodeOf(response) == Consts.ResponseCode.RESULT_OK);
        }

        @Override
        void onNoMarket() {
            super.onNoMarket();
            PurchaseObserverRegistry.billingSupported(false);
        }
    }

    private final class RequestPurchase extends PendingRequest {
        private final PurchaseRecord record;

        RequestPurchase(PurchaseRecord record) {
            super(Consts.REQUEST_PURCHASE);
            this.record = record;
        }

        @Override
        void addParams(Bundle request) {
            request.putString(Consts.BILLING_REQUEST_ITEM_ID, record.productId);
            request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, record.developerPayload);
        }

        @Override
        void onResponse(Bundle response) {
            PendingIntent buyPage = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
            if (buyPage != null) {
                // With a buy page, the request stays in sentRequests and the final outcome arrives
                // through onResponseCode. The Intent passed along is empty.
                PurchaseObserverRegistry.buyPageIntentResponse(buyPage, new Intent());
            } else {
                // Without a buy page, no broadcast is awaited, so the id that send just stored is
                // dropped and the immediate code is reported as the purchase result.
                sentRequests.remove(response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, -1));
                PurchaseObserverRegistry.purchaseResult(record, responseCodeOf(response));
            }
        }

        @Override
        void onResponseCode(Consts.ResponseCode responseCode) {
            PurchaseObserverRegistry.purchaseResult(record, responseCode);
        }

        @Override
        void onNoMarket() {
            super.onNoMarket();
            // An unreachable market is reported as RESULT_SERVICE_UNAVAILABLE, so the registry
            // receives a purchase result in this case too.
            PurchaseObserverRegistry.purchaseResult(record, Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
        }
    }

    private final class GetPurchaseInformation extends PendingRequest {
        private final String[] notifyIds;

        GetPurchaseInformation(String[] notifyIds) {
            super(Consts.GET_PURCHASE_INFORMATION);
            this.notifyIds = notifyIds;
        }

        @Override
        void addParams(Bundle request) {
            request.putLong(Consts.BILLING_REQUEST_NONCE, random.nextLong());
            request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, notifyIds);
        }
    }

    private final class ConfirmNotifications extends PendingRequest {
        private final String[] notifyIds;

        ConfirmNotifications(String[] notifyIds) {
            super(Consts.CONFIRM_NOTIFICATIONS);
            this.notifyIds = notifyIds;
        }

        @Override
        void addParams(Bundle request) {
            request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, notifyIds);
        }
    }

    /** For an instance made with new: the context it binds and sends from. */
    public void setContext(Context context) {
        // Gives an instance made with new, which the system never attaches, a context for
        // bindService and getPackageName. It must be called before any request; a second call
        // throws IllegalStateException.
        attachBaseContext(context);
    }

    /** The answer goes to the observer's onBillingSupported. */
    public boolean checkBillingSupported() {
        return new CheckBillingSupported().run();
    }

    /** Opens the market's buy page; the answer goes to the observer's onPurchaseResult. */
    public boolean requestPurchase(String productId, String developerPayload) {
        return new RequestPurchase(new PurchaseRecord(productId, developerPayload)).run();
    }

    public void unbind() {
        if (bound) {
            try {
                // unbindService throws IllegalArgumentException for a connection that is not
                // registered. That is only logged, and the state is reset either way.
                unbindService(this);
            } catch (IllegalArgumentException e) {
                Logger.warn(TAG, "the market was not bound.");
            }
            bound = false;
            marketService = null;
        }
    }

    private boolean bindToMarket() {
        Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
        intent.setPackage(Consts.MARKET_PACKAGE);
        try {
            // bindService returns false when no service matches, and a SecurityException is
            // treated the same way.
            bound = bindService(intent, this, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Logger.error(TAG, "cannot bind the market's billing service.", e);
            bound = false;
        }
        if (!bound) {
            Logger.warn(TAG, "the market's billing service is not found.");
        }
        return bound;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        marketService = IMarketBillingService.Stub.asInterface(binder);
        // asInterface gives null for a null binder. unbind then clears the state, so the loop
        // below fails every queued request through onNoMarket.
        if (marketService == null) {
            // bound to nothing: no market here
            unbind();
        }
        // Drains in arrival order. Each send is synchronous, so every parked request gets its
        // immediate answer before this callback returns.
        while (!waitingRequests.isEmpty()) {
            PendingRequest request = waitingRequests.removeFirst();
            if (marketService == null) {
                request.onNoMarket();
            } else {
                request.send();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the binder is cleared and bound stays true, so later runs queue until
        // onServiceConnected is called again.
        marketService = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Handles the market's broadcasts, which BillingReceiver hands over. */
    @Override
    public void onStart(Intent intent, int startId) {
        String action = intent.getAction();
        if (Consts.ACTION_IN_APP_NOTIFY.equals(action)) {
            // Each IN_APP_NOTIFY carries a single notification id, and the request asks for the
            // signed purchase data of that one id.
            new GetPurchaseInformation(new String[] { intent.getStringExtra(Consts.NOTIFICATION_ID) }).run();
        } else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            purchaseStateChanged(startId, intent.getStringExtra(Consts.INAPP_SIGNED_DATA),
                    intent.getStringExtra(Consts.INAPP_SIGNATURE));
        } else if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
            // A missing request id gives -1, which never matches a tracked request; a missing code
            // reads as RESULT_ERROR.
            onResponseCode(intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1),
                    Consts.ResponseCode.valueOf(intent.getIntExtra(Consts.INAPP_RESPONSE_CODE,
                            Consts.ResponseCode.RESULT_ERROR.ordinal())));
        }
        // sentRequests is shared by all instances, so answers awaited by an app-side instance also
        // keep this one running. stopSelf(startId) stops nothing if a later start has arrived.
        if (sentRequests.isEmpty() && waitingRequests.isEmpty()) {
            stopSelf(startId);
        }
    }

    @Override
    public void onDestroy() {
        unbind();
        super.onDestroy();
    }

    private void purchaseStateChanged(int startId, String signedData, String signature) {
        ArrayList<PurchaseParser.PurchaseRecord> records = PurchaseParser.parse(signedData);
        // Null or empty parse results end here, with nothing reported or confirmed.
        if (records == null || records.isEmpty()) {
            return;
        }
        ArrayList<String> notifyIds = new ArrayList<String>();
        for (PurchaseParser.PurchaseRecord record : records) {
            if (record.notificationId != null) {
                notifyIds.add(record.notificationId);
            }
            // Every record is reported, whether or not it carries a notification id.
            PurchaseObserverRegistry.purchaseStateChanged(record.state, record.productId);
        }
        // Called synchronously before confirmation, so the subclass must store what it needs
        // during this call. For example, records with ids n1 and n2 are then confirmed together in
        // one request.
        onPurchaseNotification(startId, signedData, signature);
        if (!notifyIds.isEmpty()) {
            new ConfirmNotifications(notifyIds.toArray(new String[notifyIds.size()])).run();
        }
    }

    /** The market's answer to a request, from its RESPONSE_CODE broadcast. */
    protected void onResponseCode(long requestId, Consts.ResponseCode responseCode) {
        // remove both finds and forgets the request, so a duplicate broadcast for the same id only
        // logs a warning.
        PendingRequest request = sentRequests.remove(requestId);
        if (request == null) {
            Logger.warn(TAG, "no request " + requestId + " for " + responseCode);
        } else {
            request.onResponseCode(responseCode);
        }
    }

    protected PendingRequest getPendingRequest(long requestId) {
        return sentRequests.get(requestId);
    }

    /** Signed data of orders that changed state; confirmed to the market once this returns. */
    protected abstract void onPurchaseNotification(int startId, String signedData, String signature);
}
