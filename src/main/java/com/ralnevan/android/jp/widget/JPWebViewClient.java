/*
 * Wraps a WebView to intercept navigation. URLs with the ngcore scheme are dispatched as commands,
 * and links to hosts the login controller does not allow are redirected through the base host's
 * _sdk_out endpoint. Page loads show a progress dialog, and when a positive timeout is set they
 * are watched by a Timer whose task posts back to the thread that started it; on expiry the load
 * is stopped and a connection alert is shown. timeout, timer, handler and waitingForNgCommand are
 * shared by the page callbacks and the reset paths, which all return them to idle together.
 */
package com.ralnevan.android.jp.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.ActivityProvider;
import com.ralnevan.android.ApiEndpoints;
import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.JPLoginController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the handlers for the individual ngcore commands; this class does the routing
 * and keeps the timeout state.
 */
public abstract class JPWebViewClient extends WebViewClient {
	public static interface AlertCallback {
		public void onAccepted();
	}

	public final class OuterRef {
		private JPWebViewClient outer = JPWebViewClient.this;
	}

	/**
	 * Localized once, when the class is initialized, and shared by every instance.
	 */
	private static String alertTitle = JNIProxy.getTextJp("サーバー接続エラー");
	private static String alertMessage = JNIProxy
			.getTextJp("インターネット接続を確認してください。インターネット接続が有効な場合、時間をおいてからお試しください。");

	private JSONObject pendingJson = null;
	/**
	 * Milliseconds to wait for a page; zero or less means startTimeout arms no timer.
	 */
	private int timeout = 0;
	AlertCallback timeoutCallback = null;
	/**
	 * Created by startTimeout on the calling thread and set to null by stopTimeout; a fired timer
	 * task posts its work to this handler.
	 */
	Handler handler = null;
	private Timer timer = null;
	/**
	 * When set, onPageFinished keeps waiting up to 3000 ms for an ngcore command after the page
	 * loads.
	 */
	private boolean waitingForNgCommand = false;
	WebView webView;
	private String userAgent;
	private boolean showProgress;
	private ProgressDialog progressDialog;

	@Override
	public void onReceivedHttpAuthRequest(WebView view,
			HttpAuthHandler handler, String host, String realm) {
		Logger.verbose("JPWebViewClient", "onReceivedHttpAuthRequest:" + host + ":" + realm);
		// Credentials the WebView already stores for this host and realm are used directly; the
		// config file is consulted only when none are stored.
		String[] auth = view.getHttpAuthUsernamePassword(host, realm);
		if (auth == null) {
			Logger.info("JPWebViewClient", "Http Auth is required");
			boolean authenticated = false;
			JSONObject config = Ralnevan.loadInternalConfig();

			if (config == null) {
				handler.cancel();
				Logger.verbose("JPWebViewClient", "There is no development config");
				return;
			} else {
				try {
					// Expects entries with host, realm, id and password, and uses the first exact
					// match on both host and realm.
					JSONArray arr = config.getJSONArray("basicAuth");
					for (int i = 0; i < arr.length(); ++i) {
						JSONObject obj = arr.getJSONObject(i);
						Logger.verbose("JPWebViewClient", "Auth Candidate:" + obj.optString("host")
								+ ":" + obj.optString("realm"));
						// getString throws on a missing key, so one incomplete entry cancels the
						// whole request, even if a later entry would have matched.
						String h = obj.getString("host");
						String r = obj.getString("realm");
						String u = obj.getString("id");
						String p = obj.getString("password");
						if (h.equals(host) && r.equals(realm)) {
							handler.proceed(u, p);
							authenticated = true;
							break;
						}
					}
					if (!authenticated) {
						handler.cancel();
						Logger
								.verbose("JPWebViewClient",
										"There is no auth info in file.  cannot process HTTP Auth");
					}
					return;
				} catch (JSONException e) {
					handler.cancel();
					Logger.verbose("JPWebViewClient", "cannot process HTTP Auth:", e);
					return;
				}
			}
		}
		handler.proceed(auth[0], auth[1]);
	}

	/**
	 * Returns an empty string when the endpoint configuration has not been initialized, after
	 * logging.
	 */
	private static String getBaseHost() {
		String baseHost = "";
		try {
			baseHost = ApiEndpoints.getInstance().getBaseHost();
		} catch (SDKException e) {
			Logger.info("JPWebViewClient", "ServerConfig is not initialized.",
					e);
		}
		return baseHost;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Logger.verbose("JPWebViewClient", "webView.loadUrl=" + url);

		CookieManager mng = CookieManager.getInstance();

		Logger.verbose("JPWebViewClient", "baseHost=" + getBaseHost());
		// only the presence of the session cookie is logged, never its value
		Logger
				.verbose("JPWebViewClient", "CookieManager.getCookie(baseUrl + \"/\")="
						+ (mng.getCookie(getBaseHost() + "/") != null ? "(set)" : "null"));
		Logger.verbose("JPWebViewClient", "CookieManager.hasCookies()=" + mng.hasCookies());

		// Returning true stops the WebView from loading the URL itself, so ngcore URLs never reach
		// the network.
		if (url != null && url.startsWith("ngcore://")) {
			try {
				handleNgcoreCommand(url, null);
			} catch (SDKException e1) {
				e1.printStackTrace();
			}
			Logger.verbose("JPWebViewClient", "shouldOverrideUrlLoading return true `" + url);
			return true;
		}
		// A URL without a host is checked as the empty string; an SDKException from the controller
		// leaves it unauthorized.
		String host = Uri.parse(url).getHost();
		if (host == null)
			host = "";

		boolean authorized = false;
		try {
			authorized = JPLoginController.getInstance().isAllowedHost(host);
		} catch (SDKException e) {
		}

		if (authorized == false) {
			try {
				String redirectUrl = null;
				String baseHost = getBaseHost();
				if (Platform.isKorea()) {
					redirectUrl = "http://" + baseHost + "/_sdk_out?url="
							+ URLEncoder.encode(url, "UTF-8");
				} else {
					redirectUrl = "http://sp." + baseHost + "/_sdk_out?url="
							+ URLEncoder.encode(url, "UTF-8");
				}
				Logger.info("JPWebViewClient", "REDIRECTING by CLIENT SIDE:\n" + url + " to "
						+ redirectUrl);
				loadUrl(redirectUrl);
				return true;
			} catch (UnsupportedEncodingException e) {
			}
		}

		Logger.verbose("JPWebViewClient", "shouldOverrideUrlLoading return false" + url);
		return false;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Logger.verbose("JPWebViewClient", "onPageStarted=" + url);
		// With timeout at zero this only cancels a running timer and arms nothing new.
		startTimeout(timeout);
		Logger.verbose("JPWebViewClient", "showProgressDialog()");

		if (showProgress) {
			showProgressDialog();
		}

		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);

		// Flushes cookies set by the page so the session cookie persists for later requests.
		CookieSyncManager.getInstance().sync();
		Logger.verbose("JPWebViewClient", "onPageFinished.url=" + url);

		disableProgressDialog();
		stopTimeout();

		// This 3000 ms wait is armed only while the timeout field is still positive, because
		// startTimeout checks the field, not its argument.
		if (waitingForNgCommand == true) {
			startTimeout(3000);
			waitingForNgCommand = false;
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		Logger.error("JPWebViewClient", "onReceivedError" + errorCode + ":" + description + ":"
				+ failingUrl);
		disableProgressDialog();
		stopTimeout();
		// Clearing timeout means later page loads go unwatched until setTimeout is called again.
		timeout = 0;
		waitingForNgCommand = false;
	}

	public final void setShowProgress(boolean flag) {
		Logger.verbose("JPWebViewClient", "showProgressDialog()");
		showProgress = flag;
	}

	protected void showProgressDialog() {
		progressDialog.show();
	}

	protected void disableProgressDialog() {
		Logger.verbose("JPWebViewClient", "disableProgressDialog()");
		progressDialog.dismiss();
	}

	/**
	 * Shows a one-button dialog and calls the callback when the dialog is dismissed. If the dialog
	 * cannot be created, the callback is never called.
	 */
	final void showConnectionAlert(final AlertCallback callback) {
		try {
			ConfirmDialogController.getInstance().showConfirmDialog(alertTitle,
					alertMessage, "OK",
					new ConfirmDialogController.DismissCallback() {
						@Override
						public void onDismiss() {
							if (callback != null) {
								callback.onAccepted();
							}
						}
					});
		} catch (SDKException e) {
			Logger.info("JPWebViewClient", "ConnectionAlertDialog initialize error:", e);
		}
	}

	public JPWebViewClient(WebView view) throws SDKException {
		webView = view;
		userAgent = webView.getSettings().getUserAgentString();

		Logger.verbose("JPWebViewClient", "mUserAgent=" + userAgent);
		Activity activity = ActivityProvider.getInstance().getActivity();
		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(JNIProxy
				.getTextJp("読み込み中\nしばらくお待ちください"));
		// Not cancelable, so the user cannot dismiss the spinner; only onPageFinished,
		// onReceivedError or the reset paths close it.
		progressDialog.setCancelable(false);
		showProgress = true;
		// before API 17 a page's script could reach any public method of the object through reflection
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			view.addJavascriptInterface(new OuterRef(), "jsi");
		}

		// No timeout watch is armed until setTimeout supplies a positive value.
		timeout = 0;
	}

	public final void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public final void setTimeoutCallback(AlertCallback cb) {
		timeoutCallback = cb;
	}

	/**
	 * If the WebView throws, every piece of load state is reset and the alert is shown with no
	 * callback.
	 */
	public final void loadUrl(String url) {
		try {
			Logger.verbose("JPWebViewClient", "loadUrl.url=" + url);
			webView.loadUrl(url);
		} catch (Exception e) {
			Logger.info("JPWebViewClient", "loadUrl Error", e);
			disableProgressDialog();
			stopTimeout();
			timeout = 0;
			waitingForNgCommand = false;
			showConnectionAlert(null);
		}
	}

	public final void cancelLoading() {
		disableProgressDialog();
		stopTimeout();
		timeout = 0;
		waitingForNgCommand = false;

		if (webView != null) {
			webView.stopLoading();
		}
	}

	/**
	 * Same reset as cancelLoading, but the page already loading is left running.
	 */
	public final void reset() {
		disableProgressDialog();
		stopTimeout();
		timeout = 0;
		waitingForNgCommand = false;

	}

	/**
	 * Any running timer is cancelled first, so at most one timeout task is pending at a time.
	 */
	private synchronized void startTimeout(int msec) {
		Logger.debug("JPWebViewClient", "kick Webview timeout:"
				+ msec + "msec");

		if (timer != null) {
			stopTimeout();
		}
		if (timeout > 0) {

			// new Handler() binds to the calling thread's Looper, so this must run on a thread
			// that has one, such as the UI thread in the WebView callbacks.
			handler = new Handler();
			timer = new Timer(false);
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					// stopTimeout may have run on the UI thread since the task fired
					final Handler timeoutHandler = handler;
					if (timeoutHandler == null) {
						return;
					}
					timeoutHandler.post(new Runnable() {

						@Override
						public void run() {
							Logger.debug("JPWebViewClient",
									"Checking webview timeout.");
							Logger
									.warn(
											"JPWebViewClient",
											"Webview timeout:"
													+ webView.getUrl());
							// Runs on the handler's thread. It stops the page, alerts with the
							// caller's callback, and clears the timeout and the wait flag so later
							// loads go unwatched.
							webView.stopLoading();
							showConnectionAlert(timeoutCallback);
							stopTimeout();
							setTimeout(0);
							setWaitingForNgCommand(false);
						}
					});
				}
			}, msec);
		}
	}

	/**
	 * Setting handler to null stops a task that has already fired from posting, as its run method
	 * checks the field.
	 */
	final synchronized void stopTimeout() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			handler = null;
			timer = null;
		}
	}

	public final void setWaitingForNgCommand(boolean b) {
		waitingForNgCommand = b;
	}

	protected void handleNgcoreCommand(String url, Bundle data)
			throws SDKException {
		Logger.verbose("JPWebViewClient", "handleNgcoreCommand command=" + url);
		// Receiving any command ends the wait that onPageFinished or the page timeout started.
		stopTimeout();
		waitingForNgCommand = false;

		// Matched by prefix in this order, so a command that begins with an earlier prefix is
		// handled by that earlier branch.
		if (url.startsWith("ngcore:///session_callback")) {
			handleSessionCallback(url);
		} else if (url.startsWith("ngcore:///oauth_callback")) {
			handleOauthCallback(url);
		} else if (url.startsWith("ngcore:///login_session")) {
			handleLoginSession(url);
		} else if (url.startsWith("ngcore:///login_cancel")) {
			handleLoginCancel(url);
		} else if (url.startsWith("ngcore:///out")) {
			handleOut(url);
		} else if (url.startsWith("ngcore:///can_launch")) {
			handleCanLaunch(url);
		} else if (url.startsWith("ngcore:///iab_purchase")) {
			handleIabPurchase(url);
		} else if (url.startsWith("ngcore:///kr_tstore_purchase")) {
			handleKrTstorePurchase(url);
		} else if (url.startsWith("ngcore:///webview_api")) {
			Uri commandUrl = Uri.parse(url);
			HashMap<String, String> map = parseQuery(commandUrl
					.getEncodedFragment());
			String commandName = map.get("command");
			// This is the only webview_api command answered; the page is told yes through a
			// javascript URL that passes 1.
			if (commandName != null
					&& commandName.equals("can_execute_onetime_command")) {
				webView
						.loadUrl("javascript: recv_can_execute_onetime_command(1)");
			}
		} else if (url.startsWith("ngcore:///open_with_new_view")) {
			HashMap<String, String> params = parseQuery(Uri.parse(url)
					.getEncodedFragment());
			String redirectUrl = params.get("url");

			// When shouldOverrideUrlLoading returns true it has already dispatched or redirected
			// the URL itself; only an allowed, ordinary URL is loaded here in the same view.
			if (redirectUrl != null
					&& !shouldOverrideUrlLoading(webView, redirectUrl)) {
				loadUrl(redirectUrl);
			}
		}
	}

	protected abstract void handleSessionCallback(String url)
			throws SDKException;

	protected abstract void handleOauthCallback(String url) throws SDKException;

	protected abstract void handleLoginSession(String url) throws SDKException;

	protected abstract void handleLoginCancel(String url) throws SDKException;

	protected abstract void handleOut(String url) throws SDKException;

	protected abstract void handleCanLaunch(String url) throws SDKException;

	protected abstract void handleIabPurchase(String url) throws SDKException;

	protected abstract void handleKrTstorePurchase(String url)
			throws SDKException;

	/**
	 * Splits on & and =, keeping only pairs with exactly one =. Given a=1&flag&b=x=y&c=%20, it
	 * returns {a=1, c=" "}. Keys and values are decoded with Uri.decode, and a repeated key keeps
	 * its last value.
	 */
	protected static HashMap<String, String> parseQuery(String queryString) {
		HashMap<String, String> map = new HashMap<String, String>();
		String[] pairs = queryString.split("&");
		for (String item : pairs) {
			String elems[] = item.split("=");
			if (elems.length == 2) {
				map.put(Uri.decode(elems[0]), Uri.decode(elems[1]));
			}
		}
		return map;
	}
}
