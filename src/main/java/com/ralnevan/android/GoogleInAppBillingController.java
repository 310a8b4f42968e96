/*
 * Drives in-app purchases for the Google and Daum markets. A lazily created singleton checks
 * whether billing is supported, sends purchase requests carrying a JSON developer payload, and
 * runs the registered completion callback when the billing service reports a purchase state
 * change. Each signed receipt is then queued and posted, one at a time, to a server API by an
 * AsyncTask. The queue head stays in the queue until the server's status decides whether to drop
 * it. Receipts are saved to SharedPreferences before sending and removed only on a final server
 * answer, so unsent ones can be offered again through checkOrphanedReceipt. initialize must run
 * before purchasing, and onStop and onRestart tear down and rebuild the billing service.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.WindowManager;

import com.ralnevan.android.iab.BillingService;
import com.ralnevan.android.iab.RalnevanBillingService;
import com.ralnevan.android.iab.RalnevanPurchaseObserver;
import com.ralnevan.android.iab.ResponseHandler;
import com.ralnevan.android.iab.Security;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.MLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleInAppBillingController implements PurchaseController {
	private static final int CALLBACK_TIMING = 1;
	private static final int CALLBACK_TIMING_EARLY = 0;
	private static final int CALLBACK_TIMING_ON_BACK_FROM_AMP = 1;
	private static final int CALLBACK_TIMING_ON_COMPLETE = 2;
	/**
	 * Shared instance, created on the first getInstance call and reused afterwards.
	 */
	private static GoogleInAppBillingController sInstance = null;
	private static String TAG = GoogleInAppBillingController.class
			.getSimpleName();
	/**
	 * SharedPreferences file of receipts not yet accepted by the server; each entry uses the
	 * signed data as key and the signature as value.
	 */
	private static String ORPHANED_PREFS_NAME = "RalnevanNativeSdkOrphanedData";
	private RalnevanBillingService mBillingService;
	/**
	 * Meaningful only once mCheckBillingSupported is true; both flags are reset to false at the
	 * start of every new support check.
	 */
	private boolean mBillingSupported;
	private RalnevanPurchaseObserver mPurchaseObserver;
	private Handler mPurchaseHandler;
	private boolean mIsReady;
	/**
	 * Time in milliseconds of the last support check that was actually started, used to allow at
	 * most one check per 10 seconds.
	 */
	private long mLastCheckingBillingSupported = 0;
	/**
	 * True once onBillingSupported has delivered an answer for the current check.
	 */
	private boolean mCheckBillingSupported;

	/**
	 * Purchase callbacks keyed by order id; each is removed when it runs, so it fires at most
	 * once.
	 */
	private Map<String, Service.OnDialogComplete> mOnPurchaseCompleteMap = new HashMap<String, Service.OnDialogComplete>();

	/**
	 * Receipts waiting to be posted; the head is the one being sent, and later entries wait until
	 * the head's task completes.
	 */
	private Queue<Receipt> mTaskQueue = new LinkedList<Receipt>();

    /**
     * Creates the instance on first use; every caller gets the same object and so shares its queue
     * and callback map.
     */
    public static GoogleInAppBillingController getInstance() {
        if (null == sInstance) {
        	sInstance = new GoogleInAppBillingController();
        }
        return sInstance;
    }

    private GoogleInAppBillingController() {
    }

    /**
     * All user-visible text passes through JNIProxy.getTextJp before display.
     */
    private String getText(String text) {
    	return JNIProxy.getTextJp(text);
    }

    /**
     * Only these two market codes trigger the billing support check and the orphaned receipt
     * prompt.
     */
    private boolean isValidMarket() {
    	Ralnevan.MarketCode marketCode = Platform.getInstance().getMarketCode();
    	return (marketCode == Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET ||
    			marketCode == Ralnevan.MarketCode.DAUM);
    }

	@Override
	public void initialize(Activity activity) {
        mPurchaseHandler = new Handler();
        mPurchaseObserver = new RalnevanPurchaseObserver(activity, mPurchaseHandler);
        mBillingService = new RalnevanBillingService();
        mBillingService.setContext(activity);

        ResponseHandler.register(mPurchaseObserver);
        mIsReady = true;

        kickCheckBillingSupported();
	}

	@Override
	public void onRestart() {
		if (!mIsReady) {
			Activity activity = ActivityStorage.getInstance().getCurrent();
			initialize(activity);
		}
	}

	@Override
	public void onStop() {
		mIsReady = false;

        ResponseHandler.unregister(mPurchaseObserver);
        mBillingService.unbind();
	}

	/**
	 * Throttles checks: with the last check at 5000 ms, a call at 12000 ms is skipped (5000 is not
	 * below 2000), while a call at 16000 ms starts a new check. Resetting both flags makes
	 * purchaseItem show the checking dialog until onBillingSupported answers. For other markets no
	 * request is sent, so the flags stay false.
	 */
	private void kickCheckBillingSupported() {
		long currentTime = System.currentTimeMillis();
		if (mLastCheckingBillingSupported < currentTime - 10000) {
			mLastCheckingBillingSupported = currentTime;

			MLog.d(TAG, "kicking checkBillingSupported.");
			mCheckBillingSupported = false;
			mBillingSupported = false;
			if (isValidMarket() && !mBillingService.checkBillingSupported()) {
				MLog.e(TAG, "Cannot start checkBillingSupported.");
			}
		} else {
			MLog.d(TAG, "skip checkBillingSupported at this time.");
		}
	}
	/**
	 * Receives the support answer; the answered flag is set last, after mBillingSupported holds
	 * the result.
	 */
	public void onBillingSupported(boolean supported) {
		mBillingSupported = supported;
		if (mBillingSupported) {
			MLog.i(TAG, "Google in-app billing is supported.");
		} else {
			MLog.w(TAG, "Google in-app billing is not supported in this terminal.");
		}
		mCheckBillingSupported = true;
	}

	/**
	 * Purchases only when a check has answered yes. An answer of no shows the unsupported dialog,
	 * and no answer yet shows a retry-later dialog that also starts a new check.
	 */
	public void purchaseItem(String orderId, String productId, String type, String unitPrice, Service.OnDialogComplete callback) {
		if (mCheckBillingSupported && mBillingSupported) {
			requestPurchase(mBillingService, orderId, productId, type, unitPrice, callback);
		} else if (mCheckBillingSupported) {
			showDialogCannotPurchaseItem(callback);
		} else {
			showDialogCheckingBillingSupported(callback);
		}
	}

	/**
	 * @param orderId : order key, stored in the developer payload and used to register the callback.
	 * @param productId : item id requested from the billing service.
	 * @param type : purchase type.
	 * @param unitPrice : currency value (such as "0.99")
	 * @param callback : callback on purchase is finished.
	 */
	public void requestPurchase(BillingService billingService, String orderId, String productId, String type, String unitPrice, Service.OnDialogComplete callback) {
		// orderId goes into the payload as "key" and also serves as the map key for the callback.
		// The callback is registered before the request is sent, so it is in place when the
		// billing response arrives.
		String developerPayload = makeDeveloperPayload(orderId, type, unitPrice);
		registerOnPurchaseComplete(orderId, callback);
		MLog.d(TAG,"requestPurchase:" + developerPayload);
		billingService.requestPurchase(productId, developerPayload);
	}

	/**
	 * Builds the payload holding only key and unitPrice; for example, orderId "A1" and unitPrice
	 * "0.99" give {"key":"A1","unitPrice":"0.99"}. A put failure is logged, and the partly filled
	 * object is still returned.
	 */
	private String makeDeveloperPayload(String orderId, String type, String unitPrice) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("key", orderId);
			jsonObject.put("unitPrice", unitPrice);
		} catch (JSONException e) {
			MLog.e(TAG, "json serialize error:", e);
		}

		String developerPayload = jsonObject.toString();
		return developerPayload;
	}

	/**
	 * Tells the user that in-app billing is unavailable on this device. A non-null callback gets
	 * onDismiss after OK, or at once if the dialog cannot be shown, so the caller is always
	 * released.
	 */
	private void showDialogCannotPurchaseItem(final Service.OnDialogComplete onComplete) {
		final String text = getText("この端末ではIn App Billing決済を利用できません。管理者にお問い合わせください。");
		String title = "";
		String ok = getText("OK");
		try {
			ConfirmDialogController.getInstance().showConfirmOkDialog(title, text, ok,
					new ConfirmDialogController.ConfirmOnClickListener() {
				@Override
				public void onClick() {
					MLog.i(TAG, "confirmed:" + text);
					if (onComplete != null) {
						MLog.w(TAG, "BillingService is not supported in this console.");
						onComplete.onDismiss();
					}
				}
			});
		} catch (SDKException e) {
			MLog.e(TAG, "showing confirm dialog error:", e);
			if (onComplete != null) {
				onComplete.onDismiss();
			}
		}
	}

	/**
	 * Starts another support check, which is subject to the 10-second throttle, and asks the user
	 * to press the purchase button again later; the callback is released the same way as in the
	 * unsupported dialog.
	 */
	private void showDialogCheckingBillingSupported(final Service.OnDialogComplete onComplete) {
		kickCheckBillingSupported();
		final String text = getText("購入できませんでした。\n\nしばらくしてから\n再度購入ボタンを押して下さい。");
		String title = "";
		String ok = getText("OK");
		try {
			ConfirmDialogController.getInstance().showConfirmOkDialog(title, text, ok,
					new ConfirmDialogController.ConfirmOnClickListener() {
				@Override
				public void onClick() {
					MLog.i(TAG, "confirmed:" + text);
					if (onComplete != null) {
						MLog.w(TAG, "checkBillingSupported is running.");
						onComplete.onDismiss();
					}
				}
			});
		} catch (SDKException e) {
			MLog.e(TAG, "showing confirm dialog error:", e);
			if (onComplete != null) {
				onComplete.onDismiss();
			}
		}
	}

    /**
     * Loads the saved receipts and, when there are any, asks the user whether to send them now.
     * Yes enqueues every loaded receipt; No leaves them stored for the next call.
     */
    public void checkOrphanedReceipt() {
    	if (isValidMarket()) {
    		final ArrayList<OrphanedData> orphanedList = loadOrphanedDataList();
    		if (!orphanedList.isEmpty()) {
    			final String title = getText("送信確認");
    			final String message = getText("処理が完了していない注文データがあります。いますぐデータを送信し、注文処理を完了させますか？");
    			final String yesCaption = getText("送信");
    			final String noCaption = getText("キャンセル");
    			ConfirmDialogController.YesNoOnClickListener dialogListener = new ConfirmDialogController.YesNoOnClickListener() {
					@Override
					public void onClickYes() {
						MLog.i(TAG, "Resend orphaned receipt.");
						resendOrphanedReceipt(orphanedList);
					}

					@Override
					public void onClickNo() {
						MLog.i(TAG, "Resending orphaned receipt is canceled.");
					}
    			};
		    	try {
		    		ConfirmDialogController.getInstance().showConfirmYesNoDialog(title, message,
		    				yesCaption, noCaption, dialogListener);
		    	} catch (SDKException e) {
		    		MLog.e(TAG, "show resending dialog failed.", e);
		    	}
    		}
    	}
    }

    private void resendOrphanedReceipt(ArrayList<OrphanedData> orphanedList) {
    	if (orphanedList == null) {
    		MLog.w(TAG, "orphaned receipt list is empty.");
    	}

    	// Invalid or null entries are skipped. Each valid entry is enqueued with an empty startId,
    	// so only the first one starts a task when the queue was empty.
    	for (OrphanedData orphaned : orphanedList) {
    		if (orphaned != null && orphaned.isValid()) {
    			MLog.d(TAG, "orphaned:" + orphaned.signedData + ":" + orphaned.signature);
    			enqueueTask("", orphaned.signedData, orphaned.signature);
    		} else {
    			MLog.d(TAG, "skip null/invalid orphaned data.");
    		}
    	}
	}

    /**
     * Saves the receipt under its signed data, so saving the same data again overwrites its
     * signature. commit writes synchronously, and a failure is only logged.
     */
    public void storeOrphanedData(String signedData, String signature, Context context) {
		SharedPreferences settings = context.getSharedPreferences(ORPHANED_PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		MLog.d(TAG, "Writing orphanedData:" + signedData + ":" + signature);
		editor.putString(signedData, signature);
		if (!editor.commit()) {
			MLog.e(TAG, "Writing orphanedData failed:" + signedData + ":" + signature);
		}
    }

    /**
     * Uses the current activity as the Context for the preferences file.
     */
    private void storeOrphanedData(String signedData, String signature) {
		Activity activity = ActivityStorage.getInstance().getCurrent();
		storeOrphanedData(signedData, signature, activity);
    }

    /**
     * Deletes the entry keyed by this signed data; it is called after the server gives a final
     * answer.
     */
    private void clearOrphanedData(String signedData) {
		Activity activity = ActivityStorage.getInstance().getCurrent();
		SharedPreferences settings = activity.getSharedPreferences(ORPHANED_PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		MLog.d(TAG, "Clearing orphanedData:" + signedData);
		editor.remove(signedData);
		if (!editor.commit()) {
			MLog.e(TAG, "Clearing orphanedData failed:" + signedData);
		}
    }

    /**
     * Turns every stored key and its string value into an OrphanedData. An entry with both parts
     * goes to the list, one with neither is logged as blank, and a half-filled one is logged as
     * broken and left in storage.
     */
    private ArrayList<OrphanedData> loadOrphanedDataList() {
		Activity activity = ActivityStorage.getInstance().getCurrent();
		SharedPreferences settings = activity.getSharedPreferences(ORPHANED_PREFS_NAME, 0);
		ArrayList<OrphanedData> orphanedList = new ArrayList<OrphanedData>();
		Set<String> signedDataListSet = settings.getAll().keySet();
		Iterator <String> ite = signedDataListSet.iterator();
		while (ite.hasNext()) {
			OrphanedData orphaned = new OrphanedData();
			orphaned.signedData = ite.next();
			orphaned.signature = settings.getString(orphaned.signedData, null);
			if (orphaned.isValid()) {
				orphanedList.add(orphaned);
			} else if (orphaned.isBlank()) {
				MLog.i(TAG, "Stored orphanedData is blank");
			} else {
				MLog.e(TAG, "Stored orphanedData is broken:"+ orphaned);
			}
		}
    	return orphanedList;
    }

	/**
	 * A signed-data and signature pair read back from the preferences file.
	 */
	public static class OrphanedData {
		public String signedData = null;
		public String signature = null;

		public OrphanedData() {
		}

		/**
		 * Both parts must be present for the receipt to be sent.
		 */
		public boolean isValid() {
			return (signedData != null && signature != null);
		}

		/**
		 * Neither part is present, which is distinguished from a half-filled entry only for
		 * logging.
		 */
		public boolean isBlank() {
			return (signedData == null && signature == null);
		}
	}

	/**
	 * A second registration under the same key replaces the earlier callback.
	 */
	private void registerOnPurchaseComplete(String key, Service.OnDialogComplete callback) {
		MLog.d(TAG, "OnPurchaseComplete callback registering:" + key);
		mOnPurchaseCompleteMap.put(key, callback);
	}

    private void onPurchaseComplete(String key) {
    	if (mOnPurchaseCompleteMap == null) {
    		MLog.w(TAG, "OnPurchaseComplete map is not initialized:" + key);
		} else {
			// remove both fetches the callback and unregisters it, so a repeated notification for
			// the same key finds nothing and only logs a warning.
			Service.OnDialogComplete callback = mOnPurchaseCompleteMap.remove(key);
			if (callback == null) {
	    		MLog.w(TAG, "OnPurchaseComplete callback is not registered:" + key);
	    	} else {
	    		MLog.d(TAG, "Call OnPurchaseComplete callback:" + key);
	    		callback.onDismiss();
	    	}
		}
	}

	/**
	 * Runs the callback for each decoded purchase that has an orderId, looking it up by
	 * purchase.key; a null list or a purchase without an orderId is only logged.
	 */
	private void notifyPurchaseCompletion(ArrayList<Security.VerifiedPurchase> purchaseList) {
		MLog.d(TAG, "notifyPurchaseCompletion:");
		if (purchaseList == null) {
			MLog.w(TAG, "There is no purchase data.");
		} else {
			for (Security.VerifiedPurchase purchase : purchaseList) {
				if (purchase.orderId != null) {
					MLog.d(TAG, "complete:" + purchase.orderId);
					onPurchaseComplete(purchase.key);
				} else {
					MLog.e(TAG, "There is no orderId:" + purchase.toString());
				}
			}
		}
	}

	/**
	 * Asks RalnevanBillingService to confirm the given notification ids by starting it with a
	 * CONFIRM_NOTIFICATION intent carrying the ids under "notification_id".
	 */
	private void confirmNotifications(int startId, String[] notifyIds) {
        Activity activity = ActivityStorage.getInstance().getCurrent();
        Context context = activity.getApplicationContext();
        Intent intent = new Intent("com.ralnevan.android.iab.CONFIRM_NOTIFICATION");
        intent = intent.setClass(context, RalnevanBillingService.class);
        intent.putExtra("notification_id", notifyIds);
        context.startService(intent);
	}

    /**
     * Does nothing until Ralnevan is initialized. Otherwise completion callbacks run first, and
     * then the receipt is queued for the server.
     */
    public void purchaseStateChanged(String signedData, String signature) {
    	MLog.d(TAG, "purchaseStateChanged called back with data: " + signedData);
        if (!Ralnevan.isInitialized()){
        	MLog.i(TAG, "Ralnevan system is not ready.");
        } else {
        	MLog.d(TAG, "send onPurchaseComplete callback");
        	ArrayList<Security.VerifiedPurchase> purchaseList = Security.decodePurchase(signedData);
        	notifyPurchaseCompletion(purchaseList);

        	//report receipt to Ralnevan server asynchronously.
    		enqueueTask("",signedData, signature);
        }
    }

    /**
     * One queued receipt: the signed data and signature posted to the server, plus a start id.
     */
    public class Receipt {
    	public String startId = null;
    	public String signedData = null;
    	public String signature = null;
    	public Receipt() {
    	}
    }

    /**
     * Synchronized so that concurrent calls see a consistent queue. Only a call that finds the
     * queue empty starts a task. For example, enqueuing A on an empty queue starts A's task;
     * enqueuing B then gives [A, B] without a new task, and B runs when A's completion polls A and
     * kicks the queue.
     */
    public synchronized void enqueueTask(String startId, String signedData, String signature) {
    	Receipt receipt = new Receipt();
    	receipt.startId = startId;
    	receipt.signedData = signedData;
    	receipt.signature = signature;
    	boolean wasEmpty = mTaskQueue.isEmpty();
    	mTaskQueue.add(receipt);
    	if (wasEmpty) {
    		kickTask();
    	}
	}

	/**
	 * peek rather than poll keeps the receipt at the head while it is sent, so a retry can send
	 * the same receipt again.
	 */
	private void kickTask() {
		Receipt receipt = mTaskQueue.peek();
    	if (receipt != null) {
    		new PurchaseTask(getText("購入データを\n送信中です...")).execute(receipt.startId, receipt.signedData, receipt.signature);
		}
	}

	/**
	 * Drops the head once its task has decided the receipt is finished.
	 */
	private void pollTask() {
    	mTaskQueue.poll();
    	MLog.i(TAG,"purchase task queue size is " + mTaskQueue.size());
	}

    /**
     * Sends one receipt. The progress dialog runs on the UI thread, the HTTP post runs in the
     * background, and onPostExecute maps the server status to storage and queue actions.
     */
    public class PurchaseTask extends AsyncTask<String, Integer, String> {
		private ProgressDialog mProgress;
		private int mStartId = 0;
		private String mSignedData = null;
		private String mSignature = null;
		private String mProgressMessage = null;

		public PurchaseTask(String progressMessage) {
			super();
    		mProgressMessage = progressMessage;
		}

		/**
		 * Any earlier dialog is dismissed first. The dialog cannot be cancelled, so the user waits
		 * until the send finishes.
		 */
		private void showProgressDialog() {
			dismissProgressDialog();
			Activity activity = ActivityStorage.getInstance().getCurrent();
			if (activity != null) {
				mProgress = new ProgressDialog(activity);
				mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgress.setMessage(mProgressMessage);
				mProgress.setCancelable(false);
				mProgress.show();
			}
		}

		private void dismissProgressDialog() {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		}

		@Override
		protected void onPreExecute() {
			Activity activity = ActivityStorage.getInstance().getCurrent();
			MLog.i(TAG, "sending purchase data...");
			if (activity != null) {
				showProgressDialog();
			}
		}

		/**
		 * Http request(send purchase data to Ralnevan server) & response handling.
		 * Do not use UI component on doInBackGround()
		 * @param objects {startId, signedData, signature}
		 * @return json string if HttpResponse is normal. return null if the http is fail.
		 */
		@Override
		protected String doInBackground (String... objects) {
			// Arguments are read by position: index 1 is the signed data and index 2 the
			// signature.
			mStartId = 0;
			mSignedData = objects[1];
			mSignature = objects[2];
			MLog.d(TAG, "purchase data:" + mSignedData);

			// The receipt is stored before sending, so a failed or interrupted send leaves it for
			// checkOrphanedReceipt.
			storeOrphanedData(mSignedData, mSignature);

			String httpRequestBody = createPostBody(mSignedData, mSignature);

			MLog.d(TAG, "Http request body is " + httpRequestBody);
			HttpResponse response;
			try {
				response = doSendRequest(httpRequestBody);
			} catch (ClientProtocolException e){
				MLog.e(TAG, "doSendRequest error",e);
				return null;
			} catch (IOException e){
				MLog.e(TAG, "doSendRequest error",e);
				return null;
			}

			String httpResponseJsonString = null;

			// A null response, which doSendRequest returns when the server URL is unavailable, or
			// any status other than 200 logs the headers and yields null, which onPostExecute
			// treats as a network error.
			if (response == null ||	response.getStatusLine().getStatusCode() != 200) {
				StringBuffer sbHeaders = new StringBuffer();
				if (response != null) {
					for (Header header : response.getAllHeaders()) {
						sbHeaders.append(header.getName() + ":" + header.getValue() + "\n");
					}
				}
				MLog.e(TAG, "sendPurchseRequest network error:\n" + (response != null ? response.getStatusLine() : null) + "\n" + sbHeaders);
				httpResponseJsonString = null;
			} else {
				MLog.d(TAG, "sendPurchseRequest networking is ok.");
				HttpEntity entity = response.getEntity();
				// The response body is decoded as UTF-8; a read failure also yields null.
				String characterSet = "UTF-8";
		    	try {
		    		httpResponseJsonString = EntityUtils.toString(entity, characterSet);
		    	} catch (Exception ex) {
		    		MLog.e(TAG, "internal error", ex);
		    		httpResponseJsonString = null;
		    		return null;
		    	}
		    	MLog.d(TAG, "Http response is " + httpResponseJsonString);
			}
			return httpResponseJsonString;
		}

		/**
		 * Builds the JSON body from the platform's app and user ids, a fixed method name, and the
		 * receipt pair.
		 */
		private String createPostBody(String signedData, String signature) {
			Platform platform = Platform.getInstance();
			String appId = platform.getAppId();
			String userId = platform.getUserId();
			String method = "google_checkout";

			JSONObject post = new JSONObject();
			try {
				post.put("method", method);
				post.put("app_id", appId);
				post.put("user_id", userId);
				post.put("signed_data", signedData);
				post.put("signature", signature);
			} catch (JSONException e) {
				MLog.e(TAG, "json serialize error:", e);
			}
			return post.toString();
		}

		/**
		 * Builds a new client for every call. The request carries only the API path, and the host,
		 * port and scheme come from the configured URL. A URL without a port gives -1, which
		 * HttpHost treats as the scheme's default port.
		 */
		private HttpResponse doSendRequest(String httpRequestBody) throws ClientProtocolException, IOException {
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(
					new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

			SSLSocketFactory sslSf = SSLSocketFactory.getSocketFactory();
			schemeRegistry.register(
					new Scheme("https", sslSf, 443));

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			Uri.Builder builder = new Uri.Builder();
			String path = "/_api_currency_purchase";
		    builder.path(path);
			String contentType = "application/json";
			String urlString;
			DefaultHttpClient httpClient = new DefaultHttpClient(
					new ThreadSafeClientConnManager(params, schemeRegistry), params);
			HttpPost postRequest = new HttpPost(builder.build().toString());
			postRequest.setHeader("Content-Type",contentType);
			HttpHost targetHost;
			try {
				urlString = ServerConfig.getInstance().getIabApiUrl();
			} catch (SDKException e) {
				MLog.e(TAG, "SDK is not initialize yet", e);
				return null;
			}
			MLog.d(TAG, "IAB API URL is " + urlString);
			Uri iabApiUrl = Uri.parse(urlString);
			targetHost = new HttpHost(iabApiUrl.getHost(), iabApiUrl.getPort(), iabApiUrl.getScheme());
			setupBasicAuthCredentialsForDevelopment(targetHost, httpClient, postRequest);
			StringEntity httpRequestEntity = new StringEntity(httpRequestBody,"UTF-8");
			postRequest.setEntity(httpRequestEntity);

			MLog.d(TAG, "HTTP Post is " + postRequest);

			HttpResponse response = httpClient.execute(targetHost, postRequest);
			return response;
		}

		/**
		 * Uses the first entry of the development config's "basicAuth" array whose host equals the
		 * target host, and scopes its credentials to that host, port and realm. A missing array or
		 * field ends the search without credentials, and a null config adds none.
		 */
		private void setupBasicAuthCredentialsForDevelopment(HttpHost targetHost,
				DefaultHttpClient httpClient, HttpPost postRequest) {
			final JSONObject jsonConfig = Ralnevan.loadDevelopmentConfig();
			if (jsonConfig != null) {
				try {
					final JSONArray jsonBasicAuthArray = jsonConfig.getJSONArray("basicAuth");
					for (int i = 0; i < jsonBasicAuthArray.length(); ++ i) {
						JSONObject jsonAuth = jsonBasicAuthArray.getJSONObject(i);
						MLog.v(TAG, "Auth Candidate:" + jsonAuth.optString("host"));
						final String host = jsonAuth.getString("host");
						final String realm = jsonAuth.getString("realm");
						final String id = jsonAuth.getString("id");
						final String password = jsonAuth.getString("password");
						if (host.equals(targetHost.getHostName())) {

			                httpClient.getCredentialsProvider().setCredentials(
			                		new AuthScope(targetHost.getHostName(), targetHost.getPort(), realm),
			                        new UsernamePasswordCredentials(id, password));
			                break;
						}
					}
				} catch (JSONException e) {
					// You do not need basic auth. Do nothing.
					return;
				}
			}
		}

		/**
		 * Only logs; the task never publishes progress.
		 */
		@Override
		protected void onProgressUpdate(Integer... progressArray) {
			MLog.v(TAG, "PurchaseTask progress:" + progressArray[0]);
		}

		/**
		 * Handle the purchase API response from the server.
		 */
		@Override
		protected void onPostExecute(String httpResponseJsonString) {
			dismissProgressDialog();
			if (httpResponseJsonString == null) {
				onNetworkError();
			} else {
				JSONObject json;
				int errorCode = 0;
				try {
					json = new JSONObject(httpResponseJsonString);
				} catch (JSONException e) {
					MLog.e(TAG, "Http response is not right json:"+httpResponseJsonString);
					onNetworkError();
					return;
				}
				errorCode = json.optInt("status", 500);

				switch(errorCode){
					case 0:
						MLog.i(TAG, "This purchase data was processed successfully.");
						onSuccess();
						clearOrphanedData(mSignedData);
						break;
					case 100:
						MLog.e(TAG, "This purchase request was failed:" + mSignedData);
						onPurchaseError(errorCode);
						break;
					case 103:
						MLog.e(TAG, "This purchase signature was invalid:"+mSignedData);
						onPurchaseError(errorCode);
						clearOrphanedData(mSignedData);
						MLog.e(TAG, "Illegal data was removed.");
						break;
					case 200:
						MLog.w(TAG, "This purchase data was already processed.");
						onSuccess();
						clearOrphanedData(mSignedData);
						break;
					default:
						MLog.e(TAG, "Unknown purchase api response:"+ json.toString());
						onPurchaseError(errorCode);
						break;
				}
			}
		}

		/**
		 * removeTask decides whether the head is dropped and nextTask whether the head is kicked
		 * next. (false, true) therefore resends the same receipt, and (true, true) moves on to the
		 * next receipt.
		 */
		private void onCompleteTask(boolean removeTask, boolean nextTask) {
			if (removeTask) {
				pollTask();
				MLog.i(TAG, "remove completed task from queue.");
			} else {
				MLog.i(TAG, "remain uncompleted task to queue.");
			}
			if (nextTask) {
				kickTask();
				MLog.i(TAG, "kick next purchase task.");
			} else {
				MLog.i(TAG, "don't kick next purchase task.");
			}
		}

		/**
		 * Drops the finished receipt and starts the next queued one.
		 */
		private void onSuccess() {
			MLog.i(TAG, "Purchase finished successfully.");
			onCompleteTask(true, true);
		}

		private void sendConfirmNotifications(ArrayList<Security.VerifiedPurchase> purchaseList) {
			MLog.d(TAG, "sendConfirmNotifications:");
			if (purchaseList != null && !purchaseList.isEmpty()) {
				ArrayList<String> notifyList = new ArrayList<String>();
				for (Security.VerifiedPurchase purchase : purchaseList) {
					if (purchase != null) {
						if (purchase.notificationId != null) {
							notifyList.add(purchase.notificationId);
							MLog.d(TAG, "verified purchase:" + purchase.notificationId);
						}
					}
				}
				if (!notifyList.isEmpty()) {
					String[] notifyIds = notifyList.toArray(new String[notifyList.size()]);
					confirmNotifications(mStartId, notifyIds);
				} else
					MLog.w(TAG, "no valid purchase in signedData:"+mSignedData);
			} else {
				MLog.w(TAG, "But no purchase in the data.");
			}
		}

		/**
		 * Without a current activity the receipt stays at the head and nothing is kicked. Retry
		 * sends the same receipt again. Cancel shows a second dialog whose OK also keeps the
		 * receipt queued and stored without kicking.
		 */
		private void onNetworkError() {
			MLog.e(TAG, "network error:" + mSignedData);

			final Activity activity = ActivityStorage.getInstance().getCurrent();
			if (activity == null) {
				onCompleteTask(false, false);
			} else {
				DialogInterface.OnClickListener onClickRetry = new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						MLog.d(TAG,"network error:retry.");
						onCompleteTask(false, true);
					}
				};
				DialogInterface.OnClickListener onClickCancel = new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						MLog.d(TAG,"network error:cancel.");
						final String msg = getText("購入データが送信\nできませんでした。\n\n再送するため、\nネットワーク接続を確認して\n再度購入ボタンを押して下さい。");
				    	try {
							final AlertDialog alert= new AlertDialog.Builder(activity).create();
							DialogInterface.OnClickListener onClickOk = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									alert.dismiss();
									onCompleteTask(false, false);
								}
							};
							alert.setTitle(getText("ネットワークエラー"));
							alert.setMessage(msg);
							alert.setButton(AlertDialog.BUTTON_POSITIVE, getText("OK"), onClickOk);
							alert.setCancelable(false);
							alert.show();
				    	} catch (WindowManager.BadTokenException e){
				    		MLog.w(TAG, "cannot show AlertDialog: is your activity running?\n" + msg, e);
				    	}
					}
				};
				final String msg = getText("購入データが送信\nできませんでした。\n\nネットワーク接続を確認して\n再試行してください。");
				try {
					new AlertDialog.Builder(activity)
						.setTitle(getText("ネットワークエラー"))
						.setMessage(msg)
						.setPositiveButton(getText("再試行"), onClickRetry)
						.setNegativeButton(getText("キャンセル"), onClickCancel)
						.setCancelable(false)
						.show();
				} catch (WindowManager.BadTokenException e){
					MLog.w(TAG, "cannot show AlertDialog: is your activity running?\n" + msg, e);
				}
			}
		}

		/**
		 * The receipt is dropped from the queue and the next one kicked, either after OK or
		 * immediately when there is no activity. The message appends the error code in
		 * parentheses, for example "(100)".
		 */
		private void onPurchaseError(int errorCode) {
			MLog.e(TAG, "purchase error:" + errorCode + ":" + mSignedData);
			ArrayList<Security.VerifiedPurchase> purchaseList = Security.decodePurchase(mSignedData);

			Activity activity = ActivityStorage.getInstance().getCurrent();
			if (activity == null) {
				onCompleteTask(true, true);
			} else {
				final String msg = getText("購入情報が正しくないか、\n既に購入済みです。\n(") + errorCode + getText(")");
		    	try {
		    		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener(){
		    			public void onClick(DialogInterface dialog, int which) {
		    				MLog.w(TAG,"invalid purchase data or already processed");
		    				onCompleteTask(true, true);
		    			}
		    		};
		    		new AlertDialog.Builder(activity)
		    		.setTitle(getText("購入エラー"))
		    		.setMessage(msg)
		    		.setPositiveButton(getText("OK"), onClick)
		    		.setCancelable(false)
		    		.show();
		    	} catch (WindowManager.BadTokenException e){
		    		MLog.w(TAG, "cannot show AlertDialog: is your activity running?\n" + msg, e);
		    	}
			}
		}

		/**
		 * Dismisses the progress dialog so it does not outlive a cancelled task.
		 */
		@Override
		protected void onCancelled() {
			MLog.v(TAG, "PurchaseTask cancelled.");
			dismissProgressDialog();
		}
	}
}
