/*
 * Sends store purchase receipts to a server endpoint one at a time and tells callers when their
 * own purchase request has finished. A single lazily created controller first asks the billing
 * service whether purchases are supported. Then requestPurchase records one callback per order id
 * and hands the product to the billing service. Each reported purchase state fires the matching
 * callback and joins a FIFO queue; only the queue head is sent by a PurchaseTask, and the head is
 * popped or kept when the server answers. Each receipt is stored in shared preferences before it
 * is sent and removed only on some server statuses, so resendOrphanedData can offer leftover
 * receipts again later.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.WindowManager;

import com.ralnevan.android.iab.RalnevanBillingService;
import com.ralnevan.android.iab.RalnevanPurchaseObserver;
import com.ralnevan.android.iab.PurchaseObserverRegistry;
import com.ralnevan.android.iab.PurchaseParser;
import com.ralnevan.android.iab.PurchaseParser.PurchaseRecord;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service.OnDialogComplete;
import com.ralnevan.android.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Google billing state:
 * not checked -> checked, not supported -> purchases fail with a dialog
 *             -> checked, supported     -> normal purchase flow
 */
public final class GoogleBillingController implements ActivityLifecycle {
    /**
     * Tag passed to every Logger call here, including those made from the inner PurchaseTask.
     */
    static String logTag = "GoogleInAppBillingController";

    /**
     * The single controller that getInstance returns; it is created on first use and then reused.
     */
    private static GoogleBillingController instance      = null;
    /**
     * Name of the private shared-preferences file that holds unsent receipts, keyed by purchase
     * data with the signature as value.
     */
    private static String ORPHANED_DATA_PREFERENCE_NAME = "RalnevanNativeSdkOrphanedData";

    /**
     * True between initialize and onStop; onRestart uses it to tell whether the billing objects
     * must be rebuilt.
     */
    private boolean                      started         = false;
    /**
     * Created in initialize, so it is tied to the looper of the thread that calls initialize; it
     * is given to the purchase observer.
     */
    private Handler                      handler         = null;

    /**
     * Only meaningful once billingChecked is true; requestPurchase reads it only in that case.
     */
    private boolean                      billingSupported  = false;
    /**
     * Reset to false at the start of each check and set back to true only by setBillingSupported,
     * so a check that is still running makes requestPurchase show the retry dialog.
     */
    private boolean                      billingChecked    = false;
    private RalnevanBillingService         billingService    = null;
    /**
     * Wall-clock time of the last check that ran; it starts at 0, so the first check is never
     * throttled.
     */
    private long                         lastCheckTime     = 0;
    private RalnevanPurchaseObserver       purchaseObserver  = null;

    /**
     * Order id to caller callback; entries are added in requestPurchase and removed as they fire
     * in notifyPurchaseCompletion.
     */
    private Map<String, OnDialogComplete> pendingCallbacks = null;
    /**
     * Receipts waiting to be sent; the head stays in the queue while its PurchaseTask runs and is
     * removed only by finishTask.
     */
    private Queue<PurchaseRequest>       purchaseQueue     = null;

    /**
     * Lazy singleton: the first call builds the controller with its empty map and queue, and later
     * calls return that same object.
     */
    public static GoogleBillingController getInstance() {
        if (instance == null) {
            instance = new GoogleBillingController();
        }
        return instance;
    }

    /**
     * Private so instances come only from getInstance; the billing service and observer are built
     * later in initialize, not here.
     */
    private GoogleBillingController() {
        pendingCallbacks = new HashMap<String, OnDialogComplete>();
        purchaseQueue    = new LinkedList<PurchaseRequest>();
    }

    /**
     * Both market codes checked here take the in-app billing path; for any other market the
     * billing check is skipped and orphaned receipts are not resent.
     */
    private static boolean isGoogleMarket() {
        Ralnevan.MarketCode currentMarket = Platform.getInstance().getMarketCode();
        return currentMarket == Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET
            || currentMarket == Ralnevan.MarketCode.DAUM;
    }

    /**
     * Builds fresh billing objects on each start, registers the observer, and then starts a
     * support check whose answer arrives later through setBillingSupported.
     */
    @Override
    public final void initialize(Activity activity) {
        handler = new Handler();
        purchaseObserver = new RalnevanPurchaseObserver(activity, handler);
        billingService = new RalnevanBillingService();
        billingService.setContext(activity);

        PurchaseObserverRegistry.register(purchaseObserver);

        started = true;
        checkBillingSupported();
    }

    /**
     * Re-runs initialize only if onStop ran before, so a restart does not register a second
     * observer.
     */
    @Override
    public final void onRestart() {
        if (!started) {
            initialize(ActivityProvider.getInstance().getActivity());
        }
    }

    /**
     * Clears started so the next onRestart rebuilds the observer and service; billingService must
     * already exist, meaning initialize has to run before this.
     */
    @Override
    public final void onStop() {
        started = false;
        PurchaseObserverRegistry.unregister();
        billingService.unbind();
    }

    // Checks run at most once every 10 seconds.
    private void checkBillingSupported() {
        long current = System.currentTimeMillis();
        // Throttle example: after a check at 100000 ms, a call at 105000 sees 100000 < 95000 as
        // false and is skipped, while a call at 110001 sees 100000 < 100001 and runs.
        if (lastCheckTime < (current - 10 * 1000)) {
            lastCheckTime = current;
            Logger.debug(logTag, "kicking checkBillingSupported.");
            // Both flags are cleared before the request goes out, so purchases made while the
            // answer is pending go through the not-checked branch of requestPurchase.
            billingChecked  = false;
            billingSupported = false;
            // On other markets the flags stay false and billingChecked never turns true unless
            // setBillingSupported is called.
            if (isGoogleMarket()) {
                if (!billingService.checkBillingSupported()) {
                    Logger.error(logTag, "Cannot start checkBillingSupported.");
                }
            }
        } else {
            Logger.debug(logTag, "skip checkBillingSupported at this time.");
        }
    }
    /**
     * Receives the result of the support check and marks it as done; after this, requestPurchase
     * takes either the purchase branch or the unsupported-dialog branch.
     */
    public final void setBillingSupported(boolean isSupported) {
        billingSupported = isSupported;
        if (billingSupported) {
            Logger.info(logTag, "Google in-app billing is supported.");
        } else {
            Logger.warn(logTag, "Google in-app billing is not supported in this terminal.");
        }
        billingChecked = true;
    }

    /**
     * Chooses one of three paths from the check flags. While the check is still pending it starts
     * a new check and shows a dialog. When billing is supported it sends the request. When it is
     * not supported it shows a different dialog. In both dialog cases complete is called on
     * dismiss, or at once if the dialog cannot be shown, so the caller is released even though
     * nothing was bought.
     */
    public final void requestPurchase(
            final String orderId,
            final String productId,
            final String unitPrice,
            final OnDialogComplete complete) {
        // checkBillingSupported is throttled, so repeated taps within 10 seconds show the dialog
        // without starting another check.
        if (!billingChecked) {
            checkBillingSupported();
            final String text = JNIProxy.getTextJp("購入できませんでした。\n\nしばらくしてから\n再度購入ボタンを押して下さい。");
            final String okText = JNIProxy.getTextJp("OK");
            try {
                ConfirmDialogController.getInstance().showConfirmDialog("",
                    text,
                    okText,
                    new ConfirmDialogController.DismissCallback() {
                        @Override
                        public void onDismiss() {
                            Logger.info(logTag, "confirmed:" + text);
                            if (complete != null) {
                                Logger.warn(logTag, "checkBillingSupported is running.");
                                complete.onDismiss();
                            }
                        }
                    });
            } catch (SDKException sex) {
                Logger.info(logTag, "showing confirm dialog error:", sex);
                if (complete != null) {
                    complete.onDismiss();
                }
            }
        } else if (billingSupported) {
            // Example: order id A1 and price 100 give a JSON object with key A1 and unitPrice 100;
            // that key is what notifyPurchaseCompletion later reads back as record.key.
            String purchaseJson = buildPurchaseJson(orderId, unitPrice);
            Logger.debug(logTag, "OnPurchaseComplete callback registering:" + orderId);
            // There is one callback per order id. A second request for the same order before
            // completion replaces the first, which then never fires.
            pendingCallbacks.put(orderId, complete);
            Logger.debug(logTag, "requestPurchase:" + purchaseJson);
            // Only the request starts here; completion comes back through onPurchaseStateChanged.
            billingService.requestPurchase(productId, purchaseJson);
        } else {
            // Unsupported path: the same dialog pattern as the pending path, but no new check is
            // started.
            final String text = JNIProxy.getTextJp("この端末ではIn App Billing決済を利用できません。管理者にお問い合わせください。");
            final String okText = JNIProxy.getTextJp("OK");
            try {
                ConfirmDialogController.getInstance().showConfirmDialog("",
                    text,
                    okText,
                    new ConfirmDialogController.DismissCallback() {
                        @Override
                        public void onDismiss() {
                            Logger.info(logTag, "confirmed:" + text);
                            if (complete != null) {
                                Logger.warn(logTag, "BillingService is not supported in this console.");
                                complete.onDismiss();
                            }
                        }
                    });
            } catch (SDKException sex) {
                Logger.info(logTag, "showing confirm dialog error:", sex);
                if (complete != null) {
                    complete.onDismiss();
                }
            }
        }
    }

    /**
     * The unit price is passed through as a string without parsing; under org.json, a null
     * argument removes its name from the object instead of storing null.
     */
    private static String buildPurchaseJson(String orderId, String unitPriceWithJpy) {
        JSONObject purchaseData = new JSONObject();
        try {
            purchaseData.put("key", orderId);
            purchaseData.put("unitPrice", unitPriceWithJpy);
        } catch (JSONException jex) {
            Logger.info(logTag, "json serialize error:", jex);
        }
        return purchaseData.toString();
    }

    /**
     * Collects every stored receipt that has both a key and a value. If any exist, it asks the
     * user once whether to send them all, and on confirm it enqueues each one with an empty order
     * id. Markets other than the two billing ones return at once. An empty preference file shows
     * no dialog.
     */
    public final void resendOrphanedData() {
        if (!isGoogleMarket()) {
            return;
        }
        // Needs a current activity from ActivityProvider both for the preferences and for the
        // dialog that follows.
        SharedPreferences prefs =
                ActivityProvider.getInstance().getActivity().getSharedPreferences(ORPHANED_DATA_PREFERENCE_NAME, Context.MODE_PRIVATE);
        final ArrayList<OrphanedData> orphaned = new ArrayList<OrphanedData>();
        for (Iterator<String> i = prefs.getAll().keySet().iterator(); i.hasNext(); ) {
            OrphanedData d = new OrphanedData();
            d.key  = (String)i.next();
            // A missing value gives null, which fails isValid and is logged as broken rather than
            // blank, since the key is present.
            d.data = prefs.getString(d.key, null);
            if (d.isValid()) {
                orphaned.add(d);
            } else if (!(d.key == null && d.data == null)) {
                Logger.error(logTag, "Stored orphanedData is broken:" + d);
            } else {
                Logger.info(logTag, "Stored orphanedData is blank");
            }
        }

        // When nothing is valid, the dialog is skipped and nothing is sent.
        if (!orphaned.isEmpty()) {
            final String title       = JNIProxy.getTextJp("送信確認");
            final String description = JNIProxy.getTextJp("処理が完了していない注文データがあります。いますぐデータを送信し、注文処理を完了させますか？");
            final String okText      = JNIProxy.getTextJp("送信");
            final String cancelText  = JNIProxy.getTextJp("キャンセル");

            ConfirmDialogController.ConfirmCallbacks callbacks = new ConfirmDialogController.ConfirmCallbacks() {
                @Override
                public void onConfirm() {
                    Logger.info(logTag, "Resend orphaned receipt.");
                    if (orphaned == null) {
                        Logger.warn(logTag, "orphaned receipt list is empty.");
                    }
                    // Each receipt goes through enqueuePurchase, so only the first one starts a
                    // send and the rest wait their turn in the queue.
                    for (OrphanedData orphan : orphaned) {
                        if (orphan != null && orphan.isValid()) {
                            Logger.debug(logTag, "orphaned:" + orphan.key + ":" + orphan.data);
                            // The receipt's key is the purchase data and its value the signature,
                            // matching how doInBackground stores them.
                            GoogleBillingController.this.enqueuePurchase("", orphan.key, orphan.data);
                        } else {
                            Logger.debug(logTag, "skip null/invalid orphaned data.");
                        }
                    }
                }

                @Override
                public void onCancel() {
                    Logger.info(logTag, "Resending orphaned receipt is canceled.");
                }
            };

            // If the dialog cannot be shown, the receipts stay stored and can be offered on a
            // later call.
            try {
                ConfirmDialogController.getInstance().showConfirmDialog(
                        title,
                        description,
                        okText,
                        cancelText,
                        callbacks);
            } catch (SDKException sex) {
                Logger.info(logTag, "show resending dialog failed.", sex);
            }
        }
    }

    /**
     * Static so the background task can call it with any Context. The same purchase data string
     * always maps to one entry, so storing it again overwrites the signature instead of adding a
     * second copy.
     */
    public static void storeOrphanedData(String orphanedKey, String orphanedData, Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences(ORPHANED_DATA_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Logger.debug(logTag, "Writing orphanedData:" + orphanedKey + ":" + orphanedData);
        editor.putString(orphanedKey, orphanedData);
        // commit writes synchronously and returns false on failure; a failure is only logged and
        // the send still goes ahead.
        boolean ok = editor.commit();
        if (!ok) {
            Logger.error(logTag, "Writing orphanedData failed:" + orphanedKey + ":" + orphanedData);
        }
    }

    /**
     * Fires and removes the caller callback for each parsed record that has an order id. Records
     * without a callback, or with a null list, are only logged.
     */
    private void notifyPurchaseCompletion(ArrayList<PurchaseRecord> records) {
        Logger.debug(logTag, "notifyPurchaseCompletion:");
        if (records == null) {
            Logger.warn(logTag, "There is no purchase data.");
        } else {
            for (PurchaseRecord record : records) {
                // A record with no order id is skipped, even when its key would match a pending
                // callback.
                if (record.orderId != null) {
                    Logger.debug(logTag, "complete:" + record.orderId);
                    String orderId = record.key;
                    if (pendingCallbacks == null) {
                        Logger.warn(logTag, "OnPurchaseComplete map is not initialized:" + orderId);
                        continue;
                    }
                    // remove makes each callback fire at most once. The match is made on
                    // record.key against the orderId used in requestPurchase, not on the market's
                    // record.orderId.
                    OnDialogComplete callback = pendingCallbacks.remove(orderId);
                    if (callback == null) {
                        Logger.warn(logTag, "OnPurchaseComplete callback is not registered:" + orderId);
                    } else {
                        Logger.debug(logTag, "Call OnPurchaseComplete callback:" + orderId);
                        callback.onDismiss();
                    }
                } else {
                    Logger.error(logTag, "There is no orderId:" + record.toString());
                }
            }
        }
    }

    /**
     * Entry point for purchase data and its signature. When no session is active the data is
     * neither matched to callbacks nor queued nor stored by this method.
     */
    public final void onPurchaseStateChanged(String jp, String sp) {
        Logger.debug(logTag, "purchaseStateChanged called back with data: " + jp);
        if (!Ralnevan.isSessionActive()) {
            Logger.info(logTag, "Ralnevan system is not ready.");
        } else {
            Logger.debug(logTag, "send onPurchaseComplete callback");
            // Callbacks fire before the receipt is sent to the server, so callers are released
            // whatever the server later answers.
            notifyPurchaseCompletion(PurchaseParser.parse(jp));
            // The empty order id fills the first task argument, which doInBackground never reads.
            enqueuePurchase("", jp, sp);
        }
    }

    /**
     * Appends a receipt and starts a send only if the queue was empty before. Otherwise the task
     * now running will kick the next one when finishTask pops its head.
     */
    private synchronized void enqueuePurchase(String orderId, String jp, String sp) {
        PurchaseRequest task = new PurchaseRequest();
        task.key = orderId;
        task.purchaseData = jp;
        task.signature = sp;
        // Example: with one receipt already sending, the queue size is 1, so needKick is false and
        // the new receipt waits; starting from an empty queue, the size is 0, so it is sent at
        // once.
        boolean needKick = purchaseQueue.isEmpty();
        purchaseQueue.add(task);
        if (needKick) {
            kickNextPurchase();
        }
    }

    /**
     * Starts a task for the current head without removing it; an empty queue does nothing, which
     * ends the send chain.
     */
    private void kickNextPurchase() {
        PurchaseRequest task = purchaseQueue.peek();
        if (task != null) {
            String message = JNIProxy.getTextJp("購入データを\n送信中です...");
            // A new AsyncTask is made each time because an AsyncTask can be executed only once;
            // the arguments are order id, purchase data and signature in that order.
            new PurchaseTask(message).execute(task.key, task.purchaseData, task.signature);
        }
    }

    /**
     * One queued receipt. key holds the order id passed to enqueuePurchase, and the other two
     * fields become arguments 1 and 2 of PurchaseTask.
     */
    public final class PurchaseRequest {
        public String key = null;
        public String purchaseData = null;
        public String signature = null;
    }

    /**
     * Sends one receipt off the UI thread and then decides on the UI thread whether the queue head
     * is popped, retried or kept. A spinner is shown from onPreExecute until onPostExecute or
     * onCancelled.
     */
    public final class PurchaseTask extends AsyncTask<String, Integer, String> {
        /**
         * Outer controller, used by finishTask to reach the shared queue.
         */
        private GoogleBillingController owner = null;
        private ProgressDialog progressDialog = null;

        private int attempts = 0;
        private String purchaseData = null;
        private String signature = null;

        /**
         * Text for the progress spinner, supplied by kickNextPurchase.
         */
        private String message = null;

        public PurchaseTask(String message) {
            owner = GoogleBillingController.this;
            this.message = message;
        }

        /**
         * Idempotent, so onPreExecute, onPostExecute and onCancelled can each call it without
         * checking.
         */
        private void dismissProgress() {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        /**
         * Runs on the UI thread and shows a spinner the user cannot cancel; without a current
         * activity no spinner is shown and the send still goes ahead.
         */
        @Override
        protected final void onPreExecute() {
            final Activity activity = ActivityProvider.getInstance().getActivity();
            Logger.info(logTag, "sending purchase data...");
            if (activity != null) {
                // Dismisses any earlier dialog before the new one is made.
                dismissProgress();

                final Activity dialogActivity = ActivityProvider.getInstance().getActivity();
                if (dialogActivity != null) {
                    progressDialog = new ProgressDialog(dialogActivity);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(message);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            }
        }

        /**
         * Stores the receipt, posts it and returns the response body, or null on any transport
         * failure, non-200 status or unreadable body; onPostExecute treats null as a network
         * error.
         */
        @Override
        protected final String doInBackground(String... purchaseDataAndSignature) {
            attempts = 0;
            // Index 0 is the order id and is not read; indexes 1 and 2 must be present or this
            // throws.
            purchaseData   = purchaseDataAndSignature[1];
            signature      = purchaseDataAndSignature[2];
            Logger.debug(logTag, "purchase data:" + purchaseData);

            // Stored before the network call, so a receipt whose send fails or is cut off stays in
            // preferences for resendOrphanedData.
            storeOrphanedData(purchaseData, signature, ActivityProvider.getInstance().getActivity());

            String requestBody = buildRequestBody(purchaseData, signature);
            Logger.debug(logTag, "Http request body is " + requestBody);

            HttpResponse httpResponse = null;
            try {
                httpResponse = executeHttpPost(requestBody);
            } catch (ClientProtocolException cex) {
                Logger.info(logTag, "doSendRequest error", cex);
                return null;
            } catch (IOException ioex) {
                Logger.info(logTag, "doSendRequest error", ioex);
                return null;
            }

            // Only the HTTP status is checked here; the application status inside the body is
            // judged later in onPostExecute.
            if (httpResponse == null || httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                StringBuffer sb = new StringBuffer();
                if (httpResponse != null) {
                    for (Header header : httpResponse.getAllHeaders()) {
                        sb.append(header.getName() + ":" + header.getValue() + "\n");
                    }
                }
                Logger.error(logTag, "sendPurchseRequest network error:\n"
                        + (httpResponse != null ? httpResponse.getStatusLine() : null) + "\n" + sb);
                return null;
            } else {
                Logger.debug(logTag, "sendPurchseRequest networking is ok.");
            }

            String httpResponseBody = null;
            HttpEntity entity = httpResponse.getEntity();
            try {
                // A body that cannot be read counts as a network failure, not as a server
                // rejection.
                httpResponseBody = EntityUtils.toString(entity, "UTF-8");
            } catch (Exception ex) {
                Logger.info(logTag, "internal error", ex);
                return null;
            }

            Logger.debug(logTag, "Http response is " + httpResponseBody);
            return httpResponseBody;
        }

        /**
         * Wraps the receipt with the platform app and user ids into one JSON object under a fixed
         * method name; null ids or data leave their names out of the object.
         */
        private String buildRequestBody(String purchaseData, String signature) {
            Platform platform = Platform.getInstance();
            String appId = platform.getAppId();
            String userId = platform.getUserId();

            JSONObject osRequestData = new JSONObject();
            try {
                osRequestData.put("method", "google_checkout");
                osRequestData.put("app_id", appId);
                osRequestData.put("user_id", userId);
                osRequestData.put("signed_data", purchaseData);
                osRequestData.put("signature", signature);
            } catch (JSONException jex) {
                Logger.info(logTag, "json serialize error:", jex);
            }
            return osRequestData.toString();
        }

        /**
         * Builds a fresh client for every call, with http on port 80 and https on port 443,
         * HTTP/1.1 and UTF-8 content. The request carries only a path, and the host, port and
         * scheme come from the configured IAB API URL. It returns null when that URL is not
         * available yet.
         */
        private HttpResponse executeHttpPost(String requestBody)
                throws ClientProtocolException, IOException {
            final SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            final SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
            schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
            final HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            DefaultHttpClient client = new DefaultHttpClient(
                    new ThreadSafeClientConnManager(params, schemeRegistry), params);

            // The Uri built here has only a path, so the request line names the endpoint while the
            // target host is passed separately to execute.
            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.path("/_api_currency_purchase");
            Uri uri = uriBuilder.build();
            HttpPost postRequest = new HttpPost(uri.toString());

            postRequest.setHeader("Content-Type", "application/json");
            // This null return reaches doInBackground as a null response and ends in the network
            // error dialog.
            String apiUrl = null;
            try {
                apiUrl = ApiEndpoints.getInstance().getIabApiUrl();
            } catch (SDKException e) {
                Logger.info(logTag, "SDK is not initialize yet", e);
                return null;
            }
            Logger.debug(logTag, "IAB API URL is " + apiUrl);

            uri = Uri.parse(apiUrl);

            // A URL without an explicit port gives -1 here, and HttpClient then uses the scheme
            // default registered above.
            final HttpHost httpHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
            // Credentials are added only if the internal config lists the target host.
            addBasicAuth(httpHost, client);

            StringEntity requestEntity = new StringEntity(requestBody, HTTP.UTF_8);
            postRequest.setEntity(requestEntity);
            Logger.debug(logTag, "HTTP Post is " + postRequest);
            HttpResponse httpResponse = client.execute(httpHost, postRequest);
            return httpResponse;
        }

        /**
         * Looks through the basicAuth array of the internal config and sets credentials for the
         * first entry whose host equals the target host name, scoped to that host, port and realm.
         * Any missing field or missing array throws JSONException, which ends the search with no
         * credentials set.
         */
        private void addBasicAuth(HttpHost httpHost, DefaultHttpClient client) {
            JSONObject json = Ralnevan.loadInternalConfig();
            if (json != null) {
                try {
                    JSONArray auths = json.getJSONArray("basicAuth");
                    for (int i = 0; i < auths.length(); ++i) {
                        JSONObject auth = auths.getJSONObject(i);
                        Logger.verbose(logTag, "Auth Candidate:" + auth.optString("host"));
                        String host  = auth.getString("host");
                        String realm = auth.getString("realm");
                        String id  = auth.getString("id");
                        String pwd = auth.getString("password");
                        // The match is an exact string comparison on the host name only; the port
                        // is not compared here, though it does go into the AuthScope.
                        if (host.equals(httpHost.getHostName())) {
                            client.getCredentialsProvider().setCredentials(
                                    new AuthScope(httpHost.getHostName(), httpHost.getPort(), realm),
                                    new UsernamePasswordCredentials(id, pwd));
                                    break;
                        }
                    }
                } catch (JSONException e) {
                    // ignore
                }
            }
        }

        /**
         * Single place where the queue moves. doPop removes the head that was just sent, and
         * doKick starts whatever is at the head afterwards. So (false, true) resends the same
         * receipt, while (true, true) moves on to the next one.
         */
        private void finishTask(boolean doPop, boolean doKick) {
            if (doPop) {
                owner.purchaseQueue.poll();
                Logger.info(logTag, "purchase task queue size is " + owner.purchaseQueue.size());
                Logger.info(logTag, "remove completed task from queue.");
            } else {
                Logger.info(logTag, "remain uncompleted task to queue.");
            }
            if (doKick) {
                owner.kickNextPurchase();
                Logger.info(logTag, "kick next purchase task.");
            } else {
                Logger.info(logTag, "don't kick next purchase task.");
            }
        }

        /**
         * The head is popped only after a success status, so a receipt stays queued until the
         * server accepts it.
         */
        private void onPurchaseSuccess() {
            Logger.info(logTag, "Purchase finished successfully.");
            finishTask(true, true);
        }

        /**
         * Without an activity, the head is kept and nothing new starts. Otherwise the user picks
         * retry, which resends the same head, or cancel, which leads to a final dialog whose OK
         * empties the whole queue.
         */
        private void showNetworkErrorDialog() {
            Logger.error(logTag, "network error:" + purchaseData);
            final Activity activity = ActivityProvider.getInstance().getActivity();
            if (activity == null) {
                finishTask(false, false);
            } else {
                String message =
                        JNIProxy.getTextJp("購入データが送信\nできませんでした。\n\nネットワーク接続を確認して\n再試行してください。");
                try {
                    final DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int which) {
                            Logger.debug(logTag, "network error:retry.");
                            // Keeping the head and kicking re-runs the send for the same receipt
                            // with a new task.
                            finishTask(false, true);
                        }
                    };
                    // Cancel does not touch the queue itself; only OK on the follow-up dialog
                    // clears it.
                    final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int which) {
                            Logger.debug(logTag, "network error:cancel.");
                            String message = JNIProxy.getTextJp("購入データが送信\nできませんでした。\n\n再送するため、\nネットワーク接続を確認して\n再度購入ボタンを押して下さい。");
                            try {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                final AlertDialog dialog = builder.create();
                                final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dlg, int which) {
                                        dialog.dismiss();
                                        // The queue is emptied so later sends can start. Each receipt
                                        // keeps its stored copy, so resendOrphanedData can offer it again.
                                        owner.purchaseQueue.clear();
                                    }
                                };
                                String title = JNIProxy.getTextJp("ネットワークエラー");
                                String okText = JNIProxy.getTextJp("OK");
                                dialog.setTitle(title);
                                dialog.setMessage(message);
                                dialog.setButton(DialogInterface.BUTTON_POSITIVE, okText, okListener);
                                dialog.setCancelable(false);
                                dialog.show();
                            } catch (WindowManager.BadTokenException e) {
                                Logger.debug(logTag, "cannot show AlertDialog: is your activity running?\n" + message, e);
                            }
                        }
                    };

                    // If the activity is gone, the dialog fails with BadTokenException; this is
                    // only logged and the head stays in the queue.
                    String title = JNIProxy.getTextJp("ネットワークエラー");
                    String retryText = JNIProxy.getTextJp("再試行");
                    String cancelText = JNIProxy.getTextJp("キャンセル");
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(retryText, retryListener)
                        .setNegativeButton(cancelText, cancelListener)
                        .setCancelable(false).show();
                } catch (WindowManager.BadTokenException e) {
                    Logger.debug(logTag, "cannot show AlertDialog: is your activity running?\n" + message, e);
                }
            }
        }

        /**
         * Reports a rejected receipt with the server status in the message and then moves past it:
         * the head is popped and the next send starts on OK, or at once if there is no activity.
         */
        private void showPurchaseError(int androidMarketStatus) {
            Logger.error(logTag, "purchase error:" + androidMarketStatus + ":" + purchaseData);
            ArrayList<PurchaseRecord> purchaseRecords = PurchaseParser.parse(purchaseData);

            final Activity activity = ActivityProvider.getInstance().getActivity();
            // Without an activity there is no one to confirm, so the queue keeps moving instead of
            // stalling on this receipt.
            if (activity == null) {
                finishTask(true, true);
            } else {
                String message = JNIProxy.getTextJp("購入情報が正しくないか、\n既に購入済みです。\n(")
                                + androidMarketStatus
                                + JNIProxy.getTextJp(")");
                try {
                    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int which) {
                            Logger.warn(logTag,
                                    "invalid purchase data or already processed");
                            finishTask(true, true);
                        }
                    };
                    String title = JNIProxy.getTextJp("購入エラー");
                    String okText = JNIProxy.getTextJp("OK");
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(okText, listener)
                        .setCancelable(false).show();
                } catch (WindowManager.BadTokenException e) {
                    Logger.debug(logTag, "cannot show AlertDialog: is your activity running?\n" + message, e);
                }
            }
        }

        @Override
        protected final void onProgressUpdate(Integer... values) {
            Logger.verbose(logTag, "PurchaseTask progress:" + values[0]);
        }

        /**
         * Runs on the UI thread and maps the outcome onto the queue. A null or non-JSON body is
         * treated as a network error and can be retried. Otherwise the status field, which
         * defaults to 500 when absent, chooses between success and a purchase error.
         */
        @Override
        protected final void onPostExecute(String httpResponse) {
            dismissProgress();
            if (httpResponse == null) {
                showNetworkErrorDialog();
            } else {
                JSONObject purchaseResponse = null;
                try {
                    purchaseResponse = new JSONObject(httpResponse);
                } catch (JSONException jex) {
                    Logger.error(logTag, "Http response is not right json:" + httpResponse);
                    // A malformed body gets the retryable path, since the server's verdict on the
                    // receipt is unknown.
                    showNetworkErrorDialog();
                    return;
                }
                // Example: a body of {"status":0} gives 0, the success path; a body with no status
                // gives 500, which falls to the default error branch.
                int status = purchaseResponse.optInt("status", 500);
                switch (status) {
                // Already processed counts as success: the head is popped and the stored copy is
                // removed, so the receipt is not offered again.
                case 200:
                    Logger.warn(logTag, "This purchase data was already processed.");
                    onPurchaseSuccess();
                    GoogleBillingController.this.clearOrphanedData(purchaseData);
                    break;
                case 0:
                    Logger.info(logTag, "This purchase data was processed successfully.");
                    onPurchaseSuccess();
                    GoogleBillingController.this.clearOrphanedData(purchaseData);
                    break;
                // Error shown and head popped, but the stored copy is kept, so resendOrphanedData
                // can offer it again later.
                case 100:
                    Logger.error(logTag, "This purchase request was failed:" + purchaseData);
                    showPurchaseError(status);
                    break;
                // Invalid signature: error shown, head popped and stored copy removed, so this
                // receipt is never resent.
                case 103:
                    Logger.error(logTag, "This purchase signature was invalid:" + purchaseData);
                    showPurchaseError(status);
                    GoogleBillingController.this.clearOrphanedData(purchaseData);
                    Logger.error(logTag, "Illegal data was removed.");
                    break;
                // Unknown statuses pop the head like other errors but keep the stored copy.
                default:
                    Logger.error(logTag, "Unknown purchase api response:" + purchaseResponse.toString());
                    showPurchaseError(status);
                    break;
                }
            }
        }

        /**
         * Only removes the spinner; the head stays queued and no next send is started.
         */
        @Override
        protected final void onCancelled() {
            Logger.verbose(logTag, "PurchaseTask cancelled.");
            dismissProgress();
        }
    };

    /**
     * Removes a stored receipt by its purchase data key; it needs a current activity to open the
     * preferences, and failures are only logged.
     */
    private void clearOrphanedData(String orphanedKey) {
        SharedPreferences prefs =
                ActivityProvider.getInstance().getActivity().getSharedPreferences(ORPHANED_DATA_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Logger.debug(logTag, "Clearing orphanedData:" + orphanedKey);
        editor.remove(orphanedKey);
        boolean ok = editor.commit();
        if (!ok) {
            Logger.error(logTag, "Clearing orphanedData failed:" + orphanedKey);
        }
    }

    /**
     * One stored receipt as read back from preferences: key is the purchase data and data is the
     * signature.
     */
    public final static class OrphanedData {
        public String key = null;
        public String data = null;
        /**
         * Both parts are needed to rebuild a send, since a receipt without a signature cannot be
         * posted.
         */
        public boolean isValid() {
            return key != null && data != null;
        }
    }
}
