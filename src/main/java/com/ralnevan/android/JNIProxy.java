/*
 * Bridges a native library and the Java side of the SDK in both directions. Native code calls in
 * through callJava, whose JSON "method" field holds a NativeToJavaFunctions ordinal, and through
 * onCompleteSocialAPIRequest, which reports the result of a social API request. Java code calls
 * out through callNative with a JSON command whose "method" is a NativeFunctions ordinal.
 * Callbacks wait in CallbackRegistry under a request id. A handler table indexed by SocialAPIs
 * ordinal turns each JSON result into a typed callback call and decides whether that callback is
 * removed. The static initializer loads the library and builds the table before any member can
 * run.
 */
package com.ralnevan.android;

import android.util.Log;

import com.ralnevan.android.bank.Debit;
import com.ralnevan.android.bank.Inventory;
import com.ralnevan.android.bank.ItemData;
import com.ralnevan.android.jp.AlertDialogPresenter;
import com.ralnevan.android.jp.JPLoginController;
import com.ralnevan.android.jp.JPSdkConfig;
import com.ralnevan.android.jp.JPWebDialogController;
import com.ralnevan.android.jp.widget.JPBalanceButton;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;
import com.ralnevan.android.social.common.Appdata;
import com.ralnevan.android.social.common.Auth;
import com.ralnevan.android.social.common.Blacklist;
import com.ralnevan.android.social.common.Leaderboard;
import com.ralnevan.android.social.common.LeaderboardResponse;
import com.ralnevan.android.social.common.LeaderboardTopScore;
import com.ralnevan.android.social.common.People;
import com.ralnevan.android.social.common.Profanity;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationResponse;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.social.jp.Textdata;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything apart from the private constructor is static, and the only instance is created by the
 * static initializer.
 */
public class JNIProxy {

	/**
	 * Takes a JSON command whose "method" key holds a NativeFunctions ordinal. The dialog
	 * callbacks in callJava send such commands together with the "delegate" or "callback" id they
	 * were given, so the native side can match each reply to its pending request.
	 */
	public static native String callNative(String command);

	public static native String getTextJp(String key);

	public static native void tick();

	public static native String callNativeJPLogin(String commandData);

	public static native void sendSocialAPIRequest(String contentsJson);

	/**
	 * Private, so the assignment in the static initializer is the only place an instance is made.
	 */
	private JNIProxy() {
		Logger.debug("JNIProxy", "constructor of JNIProxy called");
	}
	
	/**
	 * Final and assigned exactly once, in the static initializer, after the native library is
	 * loaded. Calling getInstance first initializes the class, so it returns this object and never
	 * an unset field.
	 */
	final private static JNIProxy instance;
	
	/**
	 * Returns the single instance; every other member is static and works without it.
	 */
	public static JNIProxy getInstance(){
		return instance;
	}

	/**
	 * Reached from callJava for INITIALIZE_JAVA. Only the JP and KR region ordinals get an SDK
	 * config and the login, confirm-dialog and web-dialog controllers; any other region goes
	 * straight to markReady. For example, region = Region.KR.ordinal() builds a JPSdkConfig for KR
	 * with Ralnevan.ServerMode.fromInt(serverMode) as its server mode.
	 */
	public static void initialize(int region, int serverMode,
			String consumerKey, String consumerSecret, String appId) {
		if (region == Ralnevan.Region.JP.ordinal() || region == Ralnevan.Region.KR.ordinal()) {
			JPSdkConfig config = new JPSdkConfig(
					Ralnevan.Region.fromInt(region));
			config.setServerMode(Ralnevan.ServerMode.fromInt(serverMode));
			// The endpoint config is installed before and outside the try, so it stays set even
			// when building the controllers throws afterwards.
			ApiEndpoints.setSdkConfig(config);
			try {
				// If a step throws, the instances set before it stay in place and the ones after
				// it are not set by this call. For example, a failure in showSplashScreen leaves
				// all three controller singletons as they were.
				JPLoginController jpController = new JPLoginController();
				jpController.setConsumerInfo(consumerKey, consumerSecret);
				jpController.showSplashScreen(Platform.getInstance()
						.getSplashLayoutId());
				LoginController.setInstance(jpController);
				// Installs the presenter that the SHOW_CONFIRM_DIALOG and
				// SHOW_CONFIRM_YES_NO_DIALOG branches of callJava obtain through
				// ConfirmDialogController.getInstance.
				ConfirmDialogController.setInstance(new AlertDialogPresenter());
				JPWebDialogController jpWebDialogController = new JPWebDialogController();
				// The close button image id is read from Platform at this point and applied before
				// the controller is published as the WebDialogController instance.
				jpWebDialogController.setCloseButtonImage(Platform.getInstance()
						.getCloseButtonImageId());
				WebDialogController.setInstance(jpWebDialogController);
			} catch (SDKException e) {
				// The SDKException is logged and swallowed, so initialize still returns normally
				// and the platform is still marked ready.
				Logger.error("JNIProxy", "initialize error:", e);
			}
		}
		// Runs for every region and whether or not controller setup threw, so a ready platform
		// does not by itself mean the login or dialog controllers were replaced.
		Platform.getInstance().markReady();
	}

	/**
	 * Thin wrapper over the current LoginController singleton. An SDKException from the lookup or
	 * from the call is printed, not rethrown, and the debug line is written in both cases.
	 */
	public static void showLoginDialog() {
		try {
			LoginController.getInstance().showLoginDialog();
		} catch (SDKException e) {
			e.printStackTrace();
		}
		Logger.debug("JNIProxy", "show login called");
	}

	/**
	 * Same pattern as showLoginDialog: the SDKException is printed and the method returns
	 * normally.
	 */
	public static void checkLoginStatus() {
		try {
			LoginController.getInstance().checkLoginStatus();
		} catch (SDKException e) {
			e.printStackTrace();
		}
		Logger.debug("JNIProxy", "check login status called");
	}

	/**
	 * Hands the URL unchanged to the current WebDialogController; errors are printed, not
	 * rethrown.
	 */
	public static void loadUrlWebviewDialog(String url) {
		try {
			WebDialogController.getInstance().openUrl(url);
		} catch (SDKException e) {
			e.printStackTrace();
		}
		Logger.debug("JNIProxy", "show webview dialog called");
	}

	/**
	 * Shows whatever the current web dialog controller holds, with the same print-and-continue
	 * handling for SDKException.
	 */
	public static void showWebviewDialog() {
		try {
			WebDialogController.getInstance().show();
		} catch (SDKException e) {
			e.printStackTrace();
		}
		Logger.debug("JNIProxy", "show webview dialog called");
	}

	/**
	 * Dismisses the current web dialog; an SDKException is printed and the debug line is still
	 * written.
	 */
	public static void dismissWebviewDialog() {
		try {
			WebDialogController.getInstance().dismiss();
		} catch (SDKException e) {
			e.printStackTrace();
		}
		Logger.debug("JNIProxy", "dismiss webview dialog called");
	}

	/**
	 * Receives the outcome of a social API request as JSON with "request_id", "method" and
	 * "result". The callback is looked up first, so a request id with nothing registered, such as
	 * one whose callback was already popped, is dropped before "method" is even read. The method
	 * ordinal then selects a handler, and the callback is popped only when that handler returns
	 * true.
	 */
	public static void onCompleteSocialAPIRequest(String resultRaw) {
		Logger.debug("JNIProxy", "onCompleteSocialAPIRequest:" + resultRaw);

		try {
			JSONObject resultJson = new JSONObject(resultRaw);
			// getString throws JSONException when the key is missing; the outer catch prints it
			// and the method returns without touching the registry.
			String requestId = resultJson.getString("request_id");
			Object callback = CallbackRegistry.getInstance().get(requestId);
			if (callback == null) {
				return;
			}

			// The method number must be a SocialAPIs ordinal, since it is used as a direct index
			// into handlers.
			int method = resultJson.getInt("method");
			boolean success = resultJson.getBoolean("result");
			// Both bounds are exclusive. BEGIN is 0 and END is 46, so only 1 to 45 are dispatched,
			// which matches the 46-slot handlers array whose slot 0 is null. A method of 0 or 46
			// is logged as unknown and its callback stays registered.
			if ((SocialAPIs.BEGIN.ordinal() < method)
					&& (method < SocialAPIs.END.ordinal())) {
				ResponseHandler handler = handlers[method];
				// For example, method 26 (COMMON_SERVICE_OPEN_FRIEND_PICKER) selects
				// FriendPickerHandler. That handler returns false for a pick, so the same callback
				// is still found for the next result under this request id.
				boolean result = handler.handle(success, resultJson, callback);
				if (result) {
					CallbackRegistry.getInstance().pop(requestId);
				}
			} else {
				// The callback is not popped on this path, so it remains registered under its
				// request id.
				Log.e("JNIProxy", "unknown method:" + resultRaw);
			}
		} catch (JSONException e) {
			// Malformed JSON or a missing key is printed and dropped; no callback is called and
			// none is removed.
			e.printStackTrace();
		}
	}

	/**
	 * Entry point for commands from native code. "method" holds a NativeToJavaFunctions ordinal
	 * and selects one branch, and each branch reads only its own keys. Login listener events use
	 * get, so the PlatformListener stays registered for later events. Logout results use pop, so
	 * each OnLogoutComplete is reached at most once through this path.
	 */
	public static void callJava(String jsonTxt) {
		// the payload may carry consumer and token secrets, so it is not logged
		Logger.debug("JNIProxy", "callJava");
		try {
			final JSONObject jsonObj = new JSONObject(jsonTxt);
			int method = jsonObj.getInt("method");
			// All five keys must be present. A missing one throws JSONException before initialize
			// runs, so in that case neither the config nor the controllers are set up and the
			// platform is not marked ready.
			if (method == NativeToJavaFunctions.INITIALIZE_JAVA.ordinal()) {
				int region = jsonObj.getInt("region");
				int serverMode = jsonObj.getInt("server_mode");
				String consumerKey = jsonObj.getString("consumer_key");
				String consumerSecret = jsonObj.getString("consumer_secret");
				String appId = jsonObj.getString("app_id");
				initialize(region, serverMode, consumerKey, consumerSecret,
						appId);
			} else if (method == NativeToJavaFunctions.ON_LOGIN_COMPLETE
					.ordinal()) {
				String requestId = jsonObj.getString("request_id");
				String userId = jsonObj.getString("user_id");

				// The registry entry for request_id has to be a Ralnevan.PlatformListener. It is
				// read with get, so it stays in place for the next login event.
				Ralnevan.PlatformListener l = (Ralnevan.PlatformListener) CallbackRegistry
						.getInstance().get(requestId);
				l.onLoginComplete(userId);
			} else if (method == NativeToJavaFunctions.ON_LOGIN_REQUIRED
					.ordinal()) {
				String requestId = jsonObj.getString("request_id");

				Ralnevan.PlatformListener l = (Ralnevan.PlatformListener) CallbackRegistry
						.getInstance().get(requestId);
				l.onLoginRequired();
			} else if (method == NativeToJavaFunctions.ON_LOGIN_ERROR.ordinal()) {
				String requestId = jsonObj.getString("request_id");
				// The Error is built from the whole command object, not from a nested key.
				Error error = Error.createFromJson(jsonObj);

				Ralnevan.PlatformListener l = (Ralnevan.PlatformListener) CallbackRegistry
						.getInstance().get(requestId);
				l.onLoginError(error);
			} else if (method == NativeToJavaFunctions.ON_LOGIN_CANCEL
					.ordinal()) {
				String requestId = jsonObj.getString("request_id");

				Ralnevan.PlatformListener l = (Ralnevan.PlatformListener) CallbackRegistry
						.getInstance().get(requestId);
				l.onLoginCancel();
			} else if (method == NativeToJavaFunctions.ON_SPLASH_COMPLETE
					.ordinal()) {
				String requestId = jsonObj.getString("request_id");

				Ralnevan.PlatformListener l = (Ralnevan.PlatformListener) CallbackRegistry
						.getInstance().get(requestId);
				l.onSplashComplete();
			} else if (method == NativeToJavaFunctions.ON_LOGOUT_SUCCESS.ordinal()) {
				String requestId = jsonObj.getString("request_id");

				// pop removes the entry, so a second logout result with the same request id no
				// longer finds this callback.
				Ralnevan.OnLogoutComplete c = (Ralnevan.OnLogoutComplete) CallbackRegistry
						.getInstance().pop(requestId);
				c.onSuccess();
			} else if (method == NativeToJavaFunctions.ON_LOGOUT_CANCEL.ordinal()) {
				String requestId = jsonObj.getString("request_id");

				Ralnevan.OnLogoutComplete c = (Ralnevan.OnLogoutComplete) CallbackRegistry
						.getInstance().pop(requestId);
				c.onCancel();
			} else if (method == NativeToJavaFunctions.ON_SET_AUTH_TOKEN.ordinal()) {
				// The token, its secret and expires_in (read as an int) are handed to the current
				// LoginController. An SDKException from it is printed and the command is dropped.
				String token = jsonObj.getString("token");
				String tokenSecret = jsonObj.getString("token_secret");
				int expiresIn = jsonObj.getInt("expires_in");

				try {
					LoginController.getInstance().setAuthToken(token,
							tokenSecret, expiresIn);
				} catch (SDKException e) {
					e.printStackTrace();
				}
			} else if (method == NativeToJavaFunctions.SHOW_CONFIRM_DIALOG
					.ordinal()) {

				String title = jsonObj.getString("title");
				String message = jsonObj.getString("message");
				String okText = jsonObj.getString("ok_text");
				// The delegate id names the native-side owner of the dialog. It is echoed back in
				// the CONFIRM_DIALOG_ON_CLICK_OK command when the dialog is dismissed.
				final String delegateId = jsonObj.getString("delegate");

				try {
					ConfirmDialogController.getInstance().showConfirmDialog(
							title, message, okText, new ConfirmDialogController.DismissCallback() {
								// The id is copied into a mutable field so onDismiss can clear it
								// after the first dismissal. A second dismissal then only logs a
								// warning and sends nothing to native code.
								private String delegate = delegateId;

								@Override
								public void onDismiss() {
									if (this.delegate == null) {
										Logger
												.warn("JNIProxy",
														"Ignoring ConfirmDialog.onClick."
																+ "  The delegate is null.  Are you double-tapped?");
									} else {
										// Builds {"method": CONFIRM_DIALOG_ON_CLICK_OK ordinal,
										// "delegate": id} and passes its string form to
										// callNative.
										JSONObject command = new JSONObject();
										try {
											command
													.put(
															"method",
															NativeFunctions.CONFIRM_DIALOG_ON_CLICK_OK
																	.ordinal());
											command.put("delegate",
													this.delegate);
										} catch (JSONException e) {
											e.printStackTrace();
										}
										JNIProxy.callNative(command.toString());
										// Clearing the field after sending is what makes later
										// dismissals take the warning branch.
										this.delegate = null; // Prevent future
																// calls
									}
								}
							});
				} catch (SDKException e) {
					e.printStackTrace();
				}
			} else if (method == NativeToJavaFunctions.SHOW_CONFIRM_YES_NO_DIALOG
					.ordinal()) {

				String title = jsonObj.getString("title");
				String message = jsonObj.getString("message");
				String yesText = jsonObj.getString("yes_text");
				String noText = jsonObj.getString("no_text");
				// The delegate id is sent back with the YES or NO ordinal, depending on which
				// button is pressed.
				final String delegateId = jsonObj.getString("delegate");

				try {
					ConfirmDialogController.getInstance()
							.showConfirmDialog(
									title,
									message,
									yesText,
									noText,
									new ConfirmDialogController.ConfirmCallbacks() {
										// One delegate field is shared by onCancel and onConfirm.
										// Whichever button fires first uses it up, and any later
										// click of either kind is ignored with a warning.
										private String delegate = delegateId;

										@Override
										public void onCancel() {
											if (this.delegate == null) {
												Logger
														.warn("JNIProxy",
																"Ignoring ConfirmDialog.onClickNo."
																		+ "  The delegate is null.  Are you double-tapped?");
											} else {
												// Sends the CONFIRM_DIALOG_ON_CLICK_NO ordinal;
												// apart from the method value it is the same command
												// that onConfirm sends.
												JSONObject command = new JSONObject();
												try {
													command
															.put(
																	"method",
																	NativeFunctions.CONFIRM_DIALOG_ON_CLICK_NO
																			.ordinal());
													command
															.put(
																	"delegate",
																	this.delegate);
												} catch (JSONException e) {
													e.printStackTrace();
												}
												JNIProxy.callNative(command
														.toString());
												this.delegate = null; // Prevent
																		// future
																		// calls
											}
										}

										@Override
										public void onConfirm() {
											if (this.delegate == null) {
												Logger
														.warn("JNIProxy",
																"Ignoring ConfirmDialog.onClickYes."
																		+ "  The delegate is null.  Are you double-tapped?");
											} else {
												// Sends the CONFIRM_DIALOG_ON_CLICK_YES ordinal with
												// the same delegate id, then clears the shared
												// field.
												JSONObject command = new JSONObject();
												try {
													command
															.put(
																	"method",
																	NativeFunctions.CONFIRM_DIALOG_ON_CLICK_YES
																			.ordinal());
													command
															.put(
																	"delegate",
																	this.delegate);
												} catch (JSONException e) {
													e.printStackTrace();
												}
												JNIProxy.callNative(command
														.toString());
												this.delegate = null; // Prevent
																		// future
																		// calls
											}
										}

									});
				} catch (SDKException e) {
					e.printStackTrace();
				}
			} else if (method == NativeToJavaFunctions.ON_LOGOUT.ordinal()) {
				try {
					// The command carries no keys beyond "method"; logout goes straight to the
					// current LoginController.
					LoginController.getInstance().logout();
				} catch (SDKException e) {
					e.printStackTrace();
				}
			} else if (method == NativeToJavaFunctions.LAUNCH_PORTAL_APP
					.ordinal()) {
				// The callback id is captured by the listener and echoed back with
				// LAUNCH_PORTAL_APP_ON_DISMISS when the portal dialog is dismissed, so native code
				// can find its own pending callback.
				final String callbackId = jsonObj.getString("callback");

				try {
					Platform.getInstance().launchPortalApp(
							new Service.OnDialogComplete() {
								@Override
								public void onDismiss() {
									JSONObject command = new JSONObject();
									try {
										command
												.put(
														"method",
														NativeFunctions.LAUNCH_PORTAL_APP_ON_DISMISS
																.ordinal());
										command.put("callback",
												callbackId);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									JNIProxy.callNative(command.toString());
								}
							});
				} catch (SDKException e) {
					e.printStackTrace();
				}
			} else if (method == NativeToJavaFunctions.OPEN_USER_PROFILE
					.ordinal()) {
				// Opens the profile for user_id and, on dismissal, sends
				// OPEN_USER_PROFILE_ON_DISMISS with the captured callback id.
				String userId = jsonObj.getString("user_id");
				final String callbackId = jsonObj.getString("callback");

				try {
					Platform.getInstance().openUserProfile(userId,
							new Service.OnDialogComplete() {
								@Override
								public void onDismiss() {
									JSONObject command = new JSONObject();
									try {
										command
												.put(
														"method",
														NativeFunctions.OPEN_USER_PROFILE_ON_DISMISS
																.ordinal());
										command.put("callback", callbackId);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									JNIProxy.callNative(command.toString());
								}
							});
				} catch (SDKException e) {
					e.printStackTrace();
				}
			} else if (method == NativeToJavaFunctions.CHECK_ORPHANED_RECEIPT
					.ordinal()) {
				// No further keys are read from the command; the billing controller resends its
				// orphaned data.
				GoogleBillingController.getInstance().resendOrphanedData();
			} else if (method == NativeToJavaFunctions.HANDLE_SSO_RESPONSE
					.ordinal()) {
				try {
					// The URL is read inside the SDKException try, but a missing "url" throws
					// JSONException, which is handled by the outer catch.
					String url = jsonObj.getString("url");
					LoginController.getInstance().handleSessionResponse(url);
				} catch (SDKException e) {
					e.printStackTrace();
				}
			} else if (method == NativeToJavaFunctions.ON_RESUME_LOGIN.ordinal()) {
				try {
					// Asks the current LoginController to resume its session; the command carries
					// no other data.
					LoginController.getInstance().resumeSession();
				} catch (SDKException e) {
					e.printStackTrace();
				}
			} else {
				// Any number without a branch, including the BEGIN and END ordinals, is logged and
				// ignored.
				Log.e("JNIProxy", "unknown method:" + jsonTxt);
			}
		} catch (JSONException e) {
			// A parse error or a missing key in any branch ends the call here; whatever that
			// branch did before the failing read has already happened.
			e.printStackTrace();
		}
	}
	
	/**
	 * callJava compares against the ordinals, not the names, so inserting or reordering constants
	 * changes which branch a given number selects. BEGIN and END only bracket the range and have
	 * no branch of their own.
	 */
	public enum NativeToJavaFunctions {
		BEGIN, INITIALIZE_JAVA, ON_LOGIN_COMPLETE, ON_LOGIN_REQUIRED, ON_LOGIN_ERROR, ON_LOGIN_CANCEL, ON_SPLASH_COMPLETE, ON_LOGOUT_SUCCESS, ON_LOGOUT_CANCEL, ON_SET_AUTH_TOKEN, SHOW_CONFIRM_DIALOG, SHOW_CONFIRM_YES_NO_DIALOG, ON_LOGOUT, LAUNCH_PORTAL_APP, OPEN_USER_PROFILE, CHECK_ORPHANED_RECEIPT, HANDLE_SSO_RESPONSE, ON_RESUME_LOGIN, END
	}

	// java --> native
	public enum NativeFunctions {
		/**
		 * Ordinals from this enum go out in the "method" field of commands passed to callNative.
		 * In this class, the confirm-dialog OK, YES and NO clicks and the portal-app and
		 * user-profile dismissals are sent this way.
		 */
		BEGIN, GET_SDK_VERSION, LOGIN_WITH_USERNAME_AND_PASSWORD, REQUEST_INITIALIZE, ADD_PLATFORM_LISTENER, REMOVE_PLATFORM_LISTENER, CHECK_LOGIN_STATUS, SHOW_LOGIN_DIALOG, SHOW_LOGOUT_DIALOG, LOGIN_DIALOG_ON_ERROR, LOGIN_DIALOG_ON_CANCEL, CONFIRM_DIALOG_ON_CLICK_OK, CONFIRM_DIALOG_ON_CLICK_YES, CONFIRM_DIALOG_ON_CLICK_NO, WEBVIEW_DIALOG_ON_NG_COMMAND, WEBVIEW_DIALOG_ON_ERROR, WEBVIEW_DIALOG_ON_DISMISS, GET_WEB_HOST, GET_WEB_URL, GET_SSL_WEB_URL, GET_IAB_API_URL, SET_HOST_CONFIG, ON_PAUSE, ON_RESUME, ON_STOP, ON_RESTART, LAUNCH_PORTAL_APP_ON_DISMISS, OPEN_USER_PROFILE_ON_DISMISS, IS_DEBUG_BUILD, SET_DEBUG_LOG_ENABLED, SET_VERBOSE_LOG_ENABLED, END
	}

	// ordinals index the handlers table below
	public enum SocialAPIs {
		/**
		 * BEGIN takes ordinal 0, so the first real API gets ordinal 1 and lines up with
		 * handlers[1].
		 */
		BEGIN,

		/**
		 * Ordinals 1 to 29 cover the common social APIs. The constant order here must match the
		 * order of the handler slots in the static initializer.
		 */
		COMMON_APPDATA_GET_ENTRIES, COMMON_APPDATA_UPDATE_ENTRIES, COMMON_APPDATA_DELETE_ENTRIES, COMMON_AUTH_AUTHORIZE_TOKEN, COMMON_BLACKLIST_CHECK_BLACKLIST, COMMON_CONFIG_GET_SERVER_ENVIRONMENT, COMMON_PEOPLE_GET_USER, COMMON_PEOPLE_GET_CURRENT_USER, COMMON_PEOPLE_GET_USERS, COMMON_PEOPLE_GET_FRIENDS, COMMON_PEOPLE_GET_FRIENDS_WITH_GAME, COMMON_PROFANITY_CHECK_PROFANITY, COMMON_REMOTENOTIFICATION_SEND, COMMON_REMOTENOTIFICATION_UPDATE_TOKEN, COMMON_REMOTENOTIFICATION_GET_REMOTENOTIFICATIONS_ENABLED, COMMON_REMOTENOTIFICATION_SET_REMOTENOTIFICATIONS_ENABLED, COMMON_LEADERBOARD_GET_LEADERBOARD, COMMON_LEADERBOARD_GET_LEADERBOARDS, COMMON_LEADERBOARD_GET_ALL_LEADERBOARDS, COMMON_LEADERBOARD_GET_TOP_SCORES_LIST, COMMON_LEADERBOARD_GET_FRIENDS_SCORES_LIST, COMMON_LEADERBOARD_GET_SCORE, COMMON_LEADERBOARD_UPDATE_CURRENT_USER_SCORE, COMMON_LEADERBOARD_DELETE_CURRENT_USER_SCORE, COMMON_SERVICE_OPEN_USER_PROFILE, COMMON_SERVICE_OPEN_FRIEND_PICKER, COMMON_SERVICE_SHOW_BANK_UI, COMMON_SERVICE_SHOW_BALANCE_DIALOG, COMMON_SERVICE_LAUNCH_PORTAL_APP,

		/**
		 * Ordinals 30 to 35 cover the JP avatar, document and text data APIs.
		 */
		JP_AVATAR_GET_AVATAR, JP_SERVICE_OPEN_DOCUMENT, JP_TEXTDATA_GET_ENTRIES, JP_TEXTDATA_CREATE_ENTRY, JP_TEXTDATA_UPDATE_ENTRY, JP_TEXTDATA_DELETE_ENTRY,

		/**
		 * Ordinals 36 to 45 cover the bank debit, inventory and balance APIs.
		 */
		BANK_DEBIT_CREATE_TRANSACTION, BANK_DEBIT_CONTINUE_TRANSACTION, BANK_DEBIT_CANCEL_TRANSACTION, BANK_DEBIT_GET_TRANSACTION, BANK_DEBIT_GET_PENDING_TRANSACTIONS, BANK_DEBIT_OPEN_TRANSACTION, BANK_DEBIT_CLOSE_TRANSACTION, BANK_INVENTORY_GET_ITEM, BANK_JP_BALANCE_GET_BALANCE, BANK_KR_BALANCE_GET_BALANCE,

		/**
		 * END is ordinal 46, the exclusive upper bound checked in onCompleteSocialAPIRequest.
		 */
		END
	}

	// jp login
	public enum JPLoginFunctions {
		BEGIN, ON_TOKEN_UPDATED, ON_LOGIN_REQUIRED, ON_LOGIN_COMPLETE, ON_LOGIN_CANCEL, ON_ALREADY_LOGGED_IN, PARSE_CREDENTIALS_INFO, PARSE_APP_INFO, SET_USER_ID, DELETE_USER_SESSION, PARSE_ALLOWED_HOSTS, IS_ALLOWED_HOST, END
	}

	/**
	 * Filled once in the static initializer. Slot i handles SocialAPIs ordinal i, and slot 0 stays
	 * null because BEGIN is never dispatched.
	 */
	private static ResponseHandler handlers[];

	/**
	 * Each implementation casts the callback to the interface it expects, so the callback
	 * registered for a request must match the handler in that request's slot.
	 */
	private static interface ResponseHandler {
		// returns true when the callback can be removed from the registry
		public boolean handle(boolean success, JSONObject resultJson,
				Object callback);
	}

	/**
	 * Copies every key of the "entries" object into a HashMap. Each value is read with optString,
	 * so non-string values arrive in their string form. On failure an Error built from the whole
	 * result is passed instead. The callback is popped in both cases.
	 */
	private static final class AppdataGetHandler implements ResponseHandler {
		public boolean handle(boolean success, JSONObject resultJson,
				Object callback) {
			Logger.debug("JNIProxy", "onGetEntriesComplete:");

			Appdata.OnGetEntriesComplete getEntriesCallback = (Appdata.OnGetEntriesComplete) callback;

			if (success) {
				Logger.debug("JNIProxy", "\tsuccess.");
				HashMap<String, String> entries = new HashMap<String, String>();
				JSONObject jsonEntries = resultJson.optJSONObject("entries");
				@SuppressWarnings("unchecked")
				Iterator<String> keyIterator = jsonEntries.keys();
				while (keyIterator.hasNext()) {
					String key = keyIterator.next();
					entries.put(key, jsonEntries.optString(key));
				}
				getEntriesCallback.onSuccess(entries);
			} else {
				Logger.debug("JNIProxy", "\terror.");
				getEntriesCallback.onError(Error.createFromJson(resultJson));
			}

			return true;
		}
	}

	/**
	 * On success, passes the strings of the "keys" array in array order, for example ["a","b"]
	 * gives the list [a, b]. On failure, passes an Error built from the result.
	 */
	private static final class AppdataUpdateHandler implements ResponseHandler {
		public boolean handle(boolean success, JSONObject resultJson,
				Object callback) {
			Logger.debug("JNIProxy", "onUpdateEntriesComplete:");

			Appdata.OnUpdateEntriesComplete updateEntriesCallback = (Appdata.OnUpdateEntriesComplete) callback;

			if (success) {
				Logger.debug("JNIProxy", "\tsuccess.");
				ArrayList<String> keys = new ArrayList<String>();
				JSONArray jsonKeys = resultJson.optJSONArray("keys");
				for (int i = 0; i < jsonKeys.length(); ++i) {
					keys.add(jsonKeys.optString(i));
				}
				updateEntriesCallback.onSuccess(keys);
			} else {
				Logger.debug("JNIProxy", "\terror.");
				updateEntriesCallback.onError(Error.createFromJson(resultJson));
			}
			return true;
		}
	}

	/**
	 * Same parsing as AppdataUpdateHandler, "keys" read in array order, but it calls the
	 * delete-entries callback type.
	 */
	private static final class AppdataDeleteHandler implements ResponseHandler {
		public boolean handle(boolean success, JSONObject resultJson,
				Object callback) {
			Logger.debug("JNIProxy", "onDeleteEntriesComplete:");

			Appdata.OnDeleteEntriesComplete deleteEntriesDelegate = (Appdata.OnDeleteEntriesComplete) callback;

			if (success) {
				Logger.debug("JNIProxy", "\tsuccess.");
				ArrayList<String> keys = new ArrayList<String>();
				JSONArray jsonKeys = resultJson.optJSONArray("keys");
				for (int i = 0; i < jsonKeys.length(); ++i) {
					keys.add(jsonKeys.optString(i));
				}
				deleteEntriesDelegate.onSuccess(keys);
			} else {
				Logger.debug("JNIProxy", "\terror.");
				deleteEntriesDelegate.onError(Error.createFromJson(resultJson));
			}
			return true;
		}
	}

	/**
	 * On success, passes the "verifier" string; optString turns a missing key into an empty
	 * string.
	 */
	private static final class AuthorizeTokenHandler implements ResponseHandler {
		public boolean handle(boolean success, JSONObject resultJson,
				Object callback) {
			Logger.debug("JNIProxy", "onAuthorizeTokenComplete:");

			Auth.OnAuthorizeTokenComplete authoriseTokenCallback = (Auth.OnAuthorizeTokenComplete) callback;

			if (success) {
				Logger.debug("JNIProxy", "\tsuccess.");
				authoriseTokenCallback.onSuccess(resultJson
						.optString("verifier"));
			} else {
				Logger.debug("JNIProxy", "\terror.");
				authoriseTokenCallback.onError(Error.createFromJson(resultJson));
			}
			return true;
		}
	}

	/**
	 * On success, passes the "listed_users" strings together with a PagingResult built from the
	 * nested "paging_result" object.
	 */
	private static final class BlacklistHandler implements ResponseHandler {
		public boolean handle(boolean success, JSONObject resultJson,
				Object callback) {
			Logger.debug("JNIProxy", "onComplete:");

			Blacklist.OnCheckBlacklistComplete checkBlacklistComplete = (Blacklist.OnCheckBlacklistComplete) callback;

			if (success) {
				Logger.debug("JNIProxy", "\tsuccess.");
				ArrayList<String> listedUsers = new ArrayList<String>();
				JSONArray jsonListedUsers = resultJson
						.optJSONArray("listed_users");
				for (int i = 0; i < jsonListedUsers.length(); ++i) {
					listedUsers.add(jsonListedUsers.optString(i));
				}
				checkBlacklistComplete.onSuccess(listedUsers, PagingResult
						.createFromJson(resultJson
								.optJSONObject("paging_result")));
			} else {
				Logger.debug("JNIProxy", "\terror.");
				checkBlacklistComplete.onError(Error.createFromJson(resultJson));
			}
			return true;
		}
	}

	/**
	 * The User is built from the whole result object, not from a nested key. The table uses this
	 * handler for both get-user and get-current-user.
	 */
	private static final class GetUserHandler implements ResponseHandler {
		public boolean handle(boolean success, JSONObject resultJson,
				Object callback) {
			Logger.debug("JNIProxy", "onGetUserComplete:");

			People.OnGetUserComplete getUserComplete = (People.OnGetUserComplete) callback;

			if (success) {
				Logger.debug("JNIProxy", "\tsuccess.");
				getUserComplete.onSuccess(User.createFromJson(resultJson));
			} else {
				Logger.debug("JNIProxy", "\terror.");
				getUserComplete.onError(Error.createFromJson(resultJson));
			}
			return true;
		}
	}

	/**
	 * Shared by get-users, get-friends and get-friends-with-game. Each element of "users" becomes
	 * a User, and the page info comes from "paging_result".
	 */
	private static final class GetUsersHandler implements ResponseHandler {
		public boolean handle(boolean success, JSONObject resultJson,
				Object callback) {
			Logger.debug("JNIProxy", "onGetUsersComplete:");

			People.OnGetUsersComplete getUsersComplete = (People.OnGetUsersComplete) callback;

			if (success) {
				Logger.debug("JNIProxy", "\tsuccess.");
				ArrayList<User> users = new ArrayList<User>();
				JSONArray jsonUsers = resultJson.optJSONArray("users");
				for (int i = 0; i < jsonUsers.length(); ++i) {
					users.add(User.createFromJson(jsonUsers.optJSONObject(i)));
				}
				getUsersComplete.onSuccess(users, PagingResult
						.createFromJson(resultJson
								.optJSONObject("paging_result")));
			} else {
				Logger.debug("JNIProxy", "\terror.");
				getUsersComplete.onError(Error.createFromJson(resultJson));
			}
			return true;
		}
	}

	/**
	 * On success, passes "profane"; optBoolean gives false when the key is missing or not a
	 * boolean.
	 */
	private static final class ProfanityHandler implements ResponseHandler {
		public boolean handle(boolean success, JSONObject resultJson,
				Object callback) {
			Logger.debug("JNIProxy", "onComplete:");

			Profanity.OnCheckProfanityComplete checkProfanityComplete = (Profanity.OnCheckProfanityComplete) callback;

			if (success) {
				Logger.debug("JNIProxy", "\tsuccess.");
				checkProfanityComplete
						.onSuccess(resultJson.optBoolean("profane"));
			} else {
				Logger.debug("JNIProxy", "\terror.");
				checkProfanityComplete
						.onError(Error.createFromJson(resultJson));
			}
			return true;
		}
	}

	/**
	 * On success, wraps the entire result object in a RemoteNotificationResponse for the callback.
	 */
	private static final class RemoteNotificationSendHandler implements
			ResponseHandler {
		public boolean handle(boolean success, JSONObject resultJson,
				Object callback) {
			Logger.debug("JNIProxy", "onSendComplete:");

			RemoteNotification.OnSendComplete sendComplete = (RemoteNotification.OnSendComplete) callback;
			if (success) {
				Logger.debug("JNIProxy", "\tsuccess.");
				sendComplete.onSuccess(new RemoteNotificationResponse(
						resultJson));
			} else {
				Logger.debug("JNIProxy", "\terror.");
				sendComplete.onError(Error.createFromJson(resultJson));
			}
			return true;
		}
	}

	/**
	 * The callback is never cast or called; success or failure is only logged. Returning true
	 * still removes the registry entry.
	 */
	private static final class RemoteNotificationUpdateTokenHandler implements
			ResponseHandler {
		public boolean handle(boolean success, JSONObject resultJson,
				Object callback) {
			Logger.debug("JNIProxy", "onUpdateTokenComplete:");

			if (success) {
				Logger.debug("JNIProxy", "\tsuccess.");
				Logger.debug("RemoteNotificationOnUpdateTokenComplete",
						"Updated remote notification token.");
			} else {
				Logger.debug("JNIProxy", "\terror.");
				Logger
						.error("RemoteNotificationOnUpdateTokenComplete", Error
								.createFromJson(resultJson).toString());
			}
			return true;
		}
	}

	/**
	 * On success, passes "state"; optBoolean yields false when it is missing or not a boolean.
	 */
	private static final class RemoteNotificationGetEnabledHandler implements
			ResponseHandler {
		public boolean handle(boolean success, JSONObject resultJson,
				Object callback) {
			Logger.debug("JNIProxy", "onGetRemoteNotificationsEnabledComplete:");

			RemoteNotification.OnGetRemoteNotificationsEnabledComplete getRemoteNotificationsEnabledComplete = (RemoteNotification.OnGetRemoteNotificationsEnabledComplete) callback;

			if (success) {
				Logger.debug("JNIProxy", "\tsuccess.");
				getRemoteNotificationsEnabledComplete.onSuccess(resultJson
						.optBoolean("state"));
			} else {
				Logger.debug("JNIProxy", "\terror.");
				getRemoteNotificationsEnabledComplete
						.onError(Error.createFromJson(resultJson));
			}
			return true;
		}
	}

	/**
	 * Success carries no data, so onSuccess takes no arguments; failure passes the Error.
	 */
	private static final class RemoteNotificationSetEnabledHandler implements
			ResponseHandler {
		public boolean handle(boolean success, JSONObject resultJson,
				Object callback) {
			Logger.debug("JNIProxy", "onSetRemoteNotificationsEnabledComplete:");

			RemoteNotification.OnSetRemoteNotificationsEnabledComplete setRemoteNotificationsEnabledComplete = (RemoteNotification.OnSetRemoteNotificationsEnabledComplete) callback;

			if (success) {
				Logger.debug("JNIProxy", "\tsuccess.");
				setRemoteNotificationsEnabledComplete.onSuccess();
			} else {
				Logger.debug("JNIProxy", "\terror.");
				setRemoteNotificationsEnabledComplete
						.onError(Error.createFromJson(resultJson));
			}
			return true;
		}
	}

	/**
	 * On success, wraps the whole result in one LeaderboardResponse.
	 */
	private static final class LeaderboardHandler implements ResponseHandler {
		public boolean handle(boolean success, JSONObject resultJson,
				Object callback) {
			Logger.debug("JNIProxy", "onGetLeaderboardComplete:");

			Leaderboard.OnGetLeaderboardComplete getLeaderboardComplete = (Leaderboard.OnGetLeaderboardComplete) callback;

			if (success) {
				Logger.debug("JNIProxy", "\tsuccess.");
				getLeaderboardComplete.onSuccess(new LeaderboardResponse(
						resultJson));
			} else {
				Logger.debug("JNIProxy", "\terror.");
				getLeaderboardComplete.onError(Error.createFromJson(resultJson));
			}
			return true;
		}
	}

	/**
	 * Reads the "entry" array. A missing or non-array value gives an empty list, and elements that
	 * are not objects are skipped; for example [{...}, 5, {...}] yields two responses.
	 */
	private static final class LeaderboardsHandler implements ResponseHandler {
		public boolean handle(boolean success, JSONObject resultJson,
				Object callback) {
			Logger.debug("JNIProxy", "onGetLeaderboardsComplete:");

			Leaderboard.OnGetLeaderboardsComplete getLeaderboardsComplete = (Leaderboard.OnGetLeaderboardsComplete) callback;

			if (success) {
				Logger.debug("JNIProxy", "\tsuccess.");
				ArrayList<LeaderboardResponse> leaderboards = new ArrayList<LeaderboardResponse>();
				JSONArray jsonLeaderboards = resultJson.optJSONArray("entry");
				if (jsonLeaderboards != null) {
					for (int i = 0; i < jsonLeaderboards.length(); ++i) {
						JSONObject jTmp = jsonLeaderboards.optJSONObject(i);
						if (jTmp != null) {
							leaderboards.add(new LeaderboardResponse(jTmp));
						}
					}
				}
				getLeaderboardsComplete.onSuccess(leaderboards);
			} else {
				Logger.debug("JNIProxy", "\terror.");
				getLeaderboardsComplete.onError(Error.createFromJson(resultJson));
			}
			return true;
		}
	}

	/**
	 * Parses "entry" exactly like LeaderboardsHandler, but delivers the list to the
	 * get-all-leaderboards callback type.
	 */
	private static final class AllLeaderboardsHandler implements
			ResponseHandler {
		public boolean handle(boolean success, JSONObject resultJson,
				Object callback) {
			Logger.debug("JNIProxy", "onGetAllLeaderboardsComplete:");

			Leaderboard.OnGetAllLeaderboardsComplete getAllLeaderboardsComplete = (Leaderboard.OnGetAllLeaderboardsComplete) callback;

			if (success) {
				Logger.debug("JNIProxy", "\tsuccess.");
				ArrayList<LeaderboardResponse> allLeaderboards = new ArrayList<LeaderboardResponse>();
				JSONArray jsonLeaderboards = resultJson.optJSONArray("entry");
				if (jsonLeaderboards != null) {
					for (int i = 0; i < jsonLeaderboards.length(); ++i) {
						JSONObject jTmp = jsonLeaderboards.optJSONObject(i);
						if (jTmp != null) {
							allLeaderboards.add(new LeaderboardResponse(jTmp));
						}
					}
				}
				getAllLeaderboardsComplete.onSuccess(allLeaderboards);
			} else {
				Logger.debug("JNIProxy", "\terror.");
				getAllLeaderboardsComplete
						.onError(Error.createFromJson(resultJson));
			}
			return true;
		}
	}

	/**
	 * Turns each object in "entry" into a LeaderboardTopScore. A missing array gives an empty
	 * list, and non-object elements are skipped.
	 */
	private static final class TopScoresHandler implements ResponseHandler {
		public boolean handle(boolean success, JSONObject resultJson,
				Object callback) {
			Logger.debug("JNIProxy", "onGetTopScoresListComplete:");

			Leaderboard.OnGetTopScoresListComplete getTopScoresListComplete = (Leaderboard.OnGetTopScoresListComplete) callback;

			if (success) {
				Logger.debug("JNIProxy", "\tsuccess.");
				ArrayList<LeaderboardTopScore> topScores = new ArrayList<LeaderboardTopScore>();
				JSONArray jsonTopScores = resultJson.optJSONArray("entry");
				if (jsonTopScores != null) {
					for (int i = 0; i < jsonTopScores.length(); ++i) {
						JSONObject jTmp = jsonTopScores.optJSONObject(i);
						if (jTmp != null) {
							topScores.add(new LeaderboardTopScore(jTmp));
						}
					}
				}
				getTopScoresListComplete.onSuccess(topScores);
			} else {
				Logger.debug("JNIProxy", "\terror.");
				getTopScoresListComplete
						.onError(Error.createFromJson(resultJson));
			}
			return true;
		}
	}

	/**
	 * Same tolerant "entry" parsing as TopScoresHandler, delivered to the friends-scores callback.
	 */
	private static final class FriendsScoresHandler implements ResponseHandler {
		public boolean handle(boolean success, JSONObject resultJson,
				Object callback) {
			Logger.debug("JNIProxy", "onGetFriendsScoresListComplete:");

			Leaderboard.OnGetFriendsScoresListComplete getFriendsScoresListComplete = (Leaderboard.OnGetFriendsScoresListComplete) callback;

			if (success) {
				Logger.debug("JNIProxy", "\tsuccess.");
				ArrayList<LeaderboardTopScore> friendsScores = new ArrayList<LeaderboardTopScore>();
				JSONArray jsonFriendsScores = resultJson.optJSONArray("entry");
				if (jsonFriendsScores != null) {
					for (int i = 0; i < jsonFriendsScores.length(); ++i) {
						JSONObject jTmp = jsonFriendsScores.optJSONObject(i);
						if (jTmp != null) {
							friendsScores.add(new LeaderboardTopScore(jTmp));
						}
					}
				}
				getFriendsScoresListComplete.onSuccess(friendsScores);
			} else {
				Logger.debug("JNIProxy", "\terror.");
				getFriendsScoresListComplete.onError(Error
						.createFromJson(resultJson));
			}
			return true;
		}
	}

	/**
	 * A single LeaderboardTopScore is built from the whole result object rather than from an
	 * "entry" array.
	 */
	private static final class LeaderboardGetScoreHandler implements
			ResponseHandler {
		public boolean handle(boolean success, JSONObject resultJson,
				Object callback) {
			Logger.debug("JNIProxy", "onGetScoreCompleteComplete:");

			Leaderboard.OnGetScoreComplete getScoreComplete = (Leaderboard.OnGetScoreComplete) callback;

			if (success) {
				Logger.debug("JNIProxy", "\tsuccess.");
				getScoreComplete.onSuccess(new LeaderboardTopScore(
						resultJson));
			} else {
				Logger.debug("JNIProxy", "\terror.");
				getScoreComplete.onError(Error
						.createFromJson(resultJson));
			}
			return true;
		}
	}

	/**
	 * On success, reports the stored score back as a LeaderboardTopScore built from the whole
	 * result.
	 */
	private static final class LeaderboardUpdateScoreHandler implements
			ResponseHandler {
		public boolean handle(boolean success, JSONObject resultJson,
				Object callback) {
			Logger.debug("JNIProxy", "onUpdateCurrentUserScoreComplete:");

			Leaderboard.OnUpdateCurrentUserScoreComplete updateCurrentUserScoreComplete = (Leaderboard.OnUpdateCurrentUserScoreComplete) callback;

			if (success) {
				Logger.debug("JNIProxy", "\tsuccess.");
				updateCurrentUserScoreComplete.onSuccess(new LeaderboardTopScore(resultJson));
			} else {
				Logger.debug("JNIProxy", "\terror.");
				updateCurrentUserScoreComplete.onError(Error.createFromJson(resultJson));
			}
			return true;
		}
	}

	/**
	 * Success carries no data; failure passes an Error built from the result.
	 */
	private static final class LeaderboardDeleteScoreHandler implements ResponseHandler {
		public boolean handle(boolean success, JSONObject resultJson,
				Object callback) {
			Logger.debug("JNIProxy", "onDeleteCurrentUserScoreComplete:");

			Leaderboard.OnDeleteCurrentUserScoreComplete deleteCurrentUserScoreComplete = (Leaderboard.OnDeleteCurrentUserScoreComplete) callback;

			if (success) {
				Logger.debug("JNIProxy", "\tsuccess.");
				deleteCurrentUserScoreComplete.onSuccess();
			} else {
				Logger.debug("JNIProxy", "\terror.");
				deleteCurrentUserScoreComplete.onError(Error.createFromJson(resultJson));
			}
			return true;
		}
	}

	/**
	 * Ignores both the success flag and the payload. Any result for the four service dialogs
	 * mapped to it is treated as a dismissal.
	 */
	private static final class ServiceDialogHandler implements ResponseHandler {
		public boolean handle(boolean success, JSONObject resultJson,
				Object callback) {
			Logger.debug("JNIProxy", "onComplete:");

			Service.OnDialogComplete dialogComplete = (Service.OnDialogComplete) callback;

			dialogComplete.onDismiss();
			return true;
		}
	}

	/**
	 * Dispatches on the "case" string rather than the success flag. optString returns an empty
	 * string for a missing "case", which falls to the final branch, logs a warning and removes the
	 * callback.
	 */
	private static final class FriendPickerHandler implements ResponseHandler {
		public boolean handle(boolean success, JSONObject resultJson,
				Object callback) {
			Logger.debug("JNIProxy", "onComplete:");

			Service.OnFriendPickerComplete onFriendPickerComplete = (Service.OnFriendPickerComplete) callback;
			String type = resultJson.optString("case");
			if (type.equals("on_picked")) {
				Logger.debug("JNIProxy", "\tonPicked().");
				CallbackRegistry.getInstance();
				ArrayList<String> userIds = new ArrayList<String>();
				JSONArray userIdsJson = resultJson.optJSONArray("picked_user_ids");
				for (int i = 0; i < userIdsJson.length(); ++i) {
					userIds.add(userIdsJson.optString(i));
				}
				onFriendPickerComplete.onPicked(userIds);
				// keep the callback registered until the picker is dismissed
				return false;
			} else if (type.equals("on_invite_sent")) {
				Logger.debug("JNIProxy", "\toInviteSent().");
				ArrayList<String> userIds = new ArrayList<String>();
				JSONArray userIdsJson = resultJson.optJSONArray("user_ids");
				for (int i = 0; i < userIdsJson.length(); ++i) {
					userIds.add(userIdsJson.optString(i));
				}
				// Invite results also keep the callback, so one picker session can report several
				// picks and invites before it is dismissed.
				onFriendPickerComplete.onInviteSent(userIds);
				return false;
			} else if (type.equals("dismiss")) {
				Logger.debug("JNIProxy", "\tonDismiss().");
				onFriendPickerComplete.onDismiss();
				// Only "dismiss" or an unrecognised case ends the registration.
				return true;
			} else {
				Logger.warn("JNIProxy", "unknown onFriendPickerComplete type:" + type);
				return true;
			}
		}
	}

	/**
	 * Same dismissal-only behaviour as ServiceDialogHandler, but for the JP Service dialog
	 * callback type.
	 */
	private static final class JPServiceDialogHandler implements
			ResponseHandler {
		public boolean handle(boolean success, JSONObject resultJson,
				Object callback) {
			Logger.debug("JNIProxy", "onComplete:");

			com.ralnevan.android.social.jp.Service.OnDialogComplete dialogComplete = (com.ralnevan.android.social.jp.Service.OnDialogComplete) callback;

			dialogComplete.onDismiss();
			return true;
		}
	}

	/**
	 * The region check comes before the cast. Outside JP and KR the callback is removed without
	 * ever being called.
	 */
	private static final class JPBalanceHandler implements ResponseHandler {
		public boolean handle(boolean success, JSONObject resultJson,
				Object callback) {
			Logger.debug("JNIProxy", "onComplete:");

			if (!Platform.isJapan()
					&& !Platform.isKorea()) {
				Logger.error("JNIProxy", "Only Region.JP and KR available in this SDK version.");
				return true;
			}

			JPBalanceButton.OnGetBalanceComplete getBalanceComplete = (JPBalanceButton.OnGetBalanceComplete) callback;

			if (success) {
				Logger.debug("JNIProxy", "\tsuccess.");
				// On success, the Balance is built from the whole result object.
				getBalanceComplete.onSuccess(JPBalanceButton.Balance
						.createFromJson(resultJson));
			} else {
				Logger.debug("JNIProxy", "\terror.");
				getBalanceComplete.onError(Error.createFromJson(resultJson));
			}
			return true;
		}
	}

	/**
	 * Used for the server-environment and avatar APIs. Their registered callback is removed
	 * without being called.
	 */
	private static final class NoOpHandler implements ResponseHandler {
		public boolean handle(boolean success, JSONObject resultJson,
				Object callback) {
			Logger.debug("JNIProxy", "onComplete:");
			// do nothing.
			return true;
		}
	}

	/**
	 * Each object in "entries" becomes a TextdataEntry, in array order.
	 */
	private static final class TextdataGetEntriesHandler implements
			ResponseHandler {
		public boolean handle(boolean success, JSONObject resultJson,
				Object callback) {
			Logger.debug("JNIProxy", "onComplete:");

			Textdata.OnGetEntriesComplete getEntriesComplete = (Textdata.OnGetEntriesComplete) callback;

			if (success) {
				Logger.debug("JNIProxy", "\tsuccess.");
				ArrayList<Textdata.TextdataEntry> entries = new ArrayList<Textdata.TextdataEntry>();
				JSONArray jsonEntries = resultJson.optJSONArray("entries");
				for (int i = 0; i < jsonEntries.length(); ++i) {
					entries.add(Textdata.TextdataEntry
							.createFromJson(jsonEntries.optJSONObject(i)));
				}
				getEntriesComplete.onSuccess(entries);
			} else {
				Logger.debug("JNIProxy", "\terror.");
				getEntriesComplete.onError(Error.createFromJson(resultJson));
			}
			return true;
		}
	}

	/**
	 * On success, the entry is built from the nested "entry" object, not from the whole result.
	 */
	private static final class TextdataCreateHandler implements
			ResponseHandler {
		public boolean handle(boolean success, JSONObject resultJson,
				Object callback) {
			Logger.debug("JNIProxy", "onComplete:");

			Textdata.OnCreateEntryComplete createEntryComplete = (Textdata.OnCreateEntryComplete) callback;

			if (success) {
				Logger.debug("JNIProxy", "\tsuccess.");
				createEntryComplete.onSuccess(Textdata.TextdataEntry
						.createFromJson(resultJson.optJSONObject("entry")));
			} else {
				Logger.debug("JNIProxy", "\terror.");
				createEntryComplete.onError(Error.createFromJson(resultJson));
			}
			return true;
		}
	}

	/**
	 * The table uses this handler for both update and delete, since neither passes data on
	 * success.
	 */
	private static final class TextdataUpdateHandler implements
			ResponseHandler {
		public boolean handle(boolean success, JSONObject resultJson,
				Object callback) {
			Logger.debug("JNIProxy", "onComplete:");

			Textdata.OnUpdateEntryComplete updateEntryComplete = (Textdata.OnUpdateEntryComplete) callback;

			if (success) {
				Logger.debug("JNIProxy", "\tsuccess.");
				updateEntryComplete.onSuccess();
			} else {
				Logger.debug("JNIProxy", "\terror.");
				updateEntryComplete.onError(Error.createFromJson(resultJson));
			}
			return true;
		}
	}

	/**
	 * On success, the ItemData is built from the whole result object.
	 */
	private static final class ItemHandler implements ResponseHandler {
		public boolean handle(boolean success, JSONObject resultJson,
				Object callback) {
			Logger.debug("JNIProxy", "onComplete:");

			Inventory.OnGetItemComplete getItemComplete = (Inventory.OnGetItemComplete) callback;

			if (success) {
				Logger.debug("JNIProxy", "\tsuccess.");
				getItemComplete.onSuccess(ItemData.createFromJson(resultJson));
			} else {
				Logger.debug("JNIProxy", "\terror.");
				getItemComplete.onError(Error.createFromJson(resultJson));
			}
			return true;
		}
	}

	/**
	 * Shared by cancel, get, get-pending, open and close transactions. Each builds one Transaction
	 * from the whole result.
	 */
	private static final class DebitHandler implements ResponseHandler {
		public boolean handle(boolean success, JSONObject resultJson,
				Object callback) {
			Logger.debug("JNIProxy", "onComplete:");

			Debit.OnProcessTransactionComplete complete = (Debit.OnProcessTransactionComplete) callback;

			if (success) {
				Logger.debug("JNIProxy", "\tsuccess.");
				complete.onSuccess(Debit.Transaction.createFromJson(resultJson));
			} else {
				Logger.debug("JNIProxy", "\terror.");
				complete.onError(Error.createFromJson(resultJson));
			}
			return true;
		}
	}

	/**
	 * Used for create and continue. On failure, a "case" of "cancel" calls onCancel. Any other
	 * case, including a missing one that optString turns into an empty string, calls onError with
	 * an Error built from the result.
	 */
	private static final class DebitWithDialogHandler implements
			ResponseHandler {
		public boolean handle(boolean success, JSONObject resultJson,
				Object callback) {
			Logger.debug("JNIProxy", "onComplete:");

			Debit.OnProcessTransactionWithDialogComplete complete = (Debit.OnProcessTransactionWithDialogComplete) callback;

			if (success) {
				Logger.debug("JNIProxy", "\tsuccess.");
				complete.onSuccess(Debit.Transaction.createFromJson(resultJson));
			} else {
				String errorCase = resultJson.optString("case");
				if (errorCase.equals("cancel")) {
					Logger.debug("JNIProxy", "\terror.");
					complete.onCancel();
				} else {
					Logger.debug("JNIProxy", "\terror.");
					complete.onError(Error.createFromJson(resultJson));
				}
			}
			return true;
		}
	}

	static {
		// Loads the native library before anything else runs. The static block runs on first use
		// of the class, so even getInstance or initialize triggers it ahead of any native call.
		System.loadLibrary("ralnevan");
		// Assigned here because the field is final and static; the constructor only logs.
		instance = new JNIProxy();
		// Order must follow SocialAPIs exactly: 46 slots for ordinals 0 to 45, END excluded.
		// Adding an API constant without a slot here would pair later ordinals with the wrong
		// handler, whose cast would then fail, or index past the end of the array.
		handlers = new ResponseHandler[] {
				null, // BEGIN
				new AppdataGetHandler(), // COMMON_APPDATA_GET_ENTRIES
				new AppdataUpdateHandler(), // COMMON_APPDATA_UPDATE_ENTRIES
				new AppdataDeleteHandler(), // COMMON_APPDATA_DELETE_ENTRIES
				new AuthorizeTokenHandler(), // COMMON_AUTH_AUTHORIZE_TOKEN
				new BlacklistHandler(), // COMMON_BLACKLIST_CHECK_BLACKLIST
				new NoOpHandler(), // COMMON_CONFIG_GET_SERVER_ENVIRONMENT
				new GetUserHandler(), // COMMON_PEOPLE_GET_USER
				new GetUserHandler(), // COMMON_PEOPLE_GET_CURRENT_USER
				new GetUsersHandler(), // COMMON_PEOPLE_GET_USERS
				new GetUsersHandler(), // COMMON_PEOPLE_GET_FRIENDS
				new GetUsersHandler(), // COMMON_PEOPLE_GET_FRIENDS_WITH_GAME
				new ProfanityHandler(), // COMMON_PROFANITY_CHECK_PROFANITY
				new RemoteNotificationSendHandler(), // COMMON_REMOTENOTIFICATION_SEND
				new RemoteNotificationUpdateTokenHandler(), // COMMON_REMOTENOTIFICATION_UPDATE_TOKEN
				new RemoteNotificationGetEnabledHandler(), // COMMON_REMOTENOTIFICATION_GET_REMOTENOTIFICATIONS_ENABLED
				new RemoteNotificationSetEnabledHandler(), // COMMON_REMOTENOTIFICATION_SET_REMOTENOTIFICATIONS_ENABLED
				new LeaderboardHandler(), // COMMON_LEADERBOARD_GET_LEADERBOARD
				new LeaderboardsHandler(), // COMMON_LEADERBOARD_GET_LEADERBOARDS
				new AllLeaderboardsHandler(), // COMMON_LEADERBOARD_GET_ALL_LEADERBOARDS
				new TopScoresHandler(), // COMMON_LEADERBOARD_GET_TOP_SCORES_LIST
				new FriendsScoresHandler(), // COMMON_LEADERBOARD_GET_FRIENDS_SCORES_LIST
				new LeaderboardGetScoreHandler(), // COMMON_LEADERBOARD_GET_SCORE
				new LeaderboardUpdateScoreHandler(), // COMMON_LEADERBOARD_UPDATE_CURRENT_USER_SCORE
				new LeaderboardDeleteScoreHandler(), // COMMON_LEADERBOARD_DELETE_CURRENT_USER_SCORE
				new ServiceDialogHandler(), // COMMON_SERVICE_OPEN_USER_PROFILE
				new FriendPickerHandler(), // COMMON_SERVICE_OPEN_FRIEND_PICKER
				new ServiceDialogHandler(), // COMMON_SERVICE_SHOW_BANK_UI
				new ServiceDialogHandler(), // COMMON_SERVICE_SHOW_BALANCE_DIALOG
				new ServiceDialogHandler(), // COMMON_SERVICE_LAUNCH_PORTAL_APP
				new NoOpHandler(), // JP_AVATAR_GET_AVATAR
				new JPServiceDialogHandler(), // JP_SERVICE_OPEN_DOCUMENT
				new TextdataGetEntriesHandler(), // JP_TEXTDATA_GET_ENTRIES
				new TextdataCreateHandler(), // JP_TEXTDATA_CREATE_ENTRY
				new TextdataUpdateHandler(), // JP_TEXTDATA_UPDATE_ENTRY
				new TextdataUpdateHandler(), // JP_TEXTDATA_DELETE_ENTRY
				new DebitWithDialogHandler(), // BANK_DEBIT_CREATE_TRANSACTION
				new DebitWithDialogHandler(), // BANK_DEBIT_CONTINUE_TRANSACTION
				new DebitHandler(), // BANK_DEBIT_CANCEL_TRANSACTION
				new DebitHandler(), // BANK_DEBIT_GET_TRANSACTION
				new DebitHandler(), // BANK_DEBIT_GET_PENDING_TRANSACTIONS
				new DebitHandler(), // BANK_DEBIT_OPEN_TRANSACTION
				new DebitHandler(), // BANK_DEBIT_CLOSE_TRANSACTION
				new ItemHandler(), // BANK_INVENTORY_GET_ITEM
				new JPBalanceHandler(), // BANK_JP_BALANCE_GET_BALANCE
				new JPBalanceHandler() // BANK_KR_BALANCE_GET_BALANCE
		};
	}
}
