/*
 * Runs a WebView-based login and OAuth token lifecycle. It builds signed GET requests to SDK
 * endpoints (check-and-auth, auth, token update, chk2) and loads them, and the login pages,
 * through one LoginDialog. It then handles the callback URLs it receives, parsed into Bundles, and
 * forwards results to native code as JSON messages whose "method" field is an enum ordinal. All
 * signing shares one credentials object. loginSequence tracks progress from STARTED through
 * CALLBACK_RECEIVED to LOGIN_DONE and gates both the no_reload check and the resume-time refresh.
 * A Timer/Handler pair started by setAuthToken re-requests the token periodically, and identity
 * cookies are written before pages load.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.LinearLayout;

import com.ralnevan.android.ActivityProvider;
import com.ralnevan.android.ApiEndpoints;
import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.Error;
import com.ralnevan.android.FeatureFlags;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.TrackingReceiver;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.HashUtil;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.OAuthCredentials;
import com.ralnevan.android.utils.OAuthSigner;
import com.ralnevan.android.utils.UserAgentConfig;
import com.ralnevan.android.utils.UrlUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LoginController Japan-specific implementation
 */
public final class JPLoginController extends LoginController {

  /**
   * Every URL goes through this dialog via loadUrl. It is built in the constructor from the
   * current activity, so ActivityProvider must already hold an activity when this controller is
   * created.
   */
  private LoginDialog loginDialog;

  /**
   * Shared by every signed request. setConsumerInfo fills the consumer pair. The token pair is
   * filled by setAuthToken and reset to empty strings by clearAuthToken, logout and the
   * credentialsInfo callback.
   */
  private OAuthCredentials credentials;

  /**
   * Set to true by handleFeedbacks when the server sends a remote_notification_token_update
   * feedback. setAuthToken consumes it only once a push registration id exists, so it stays true
   * across calls until then.
   */
  private boolean pendingTokenUpdate;

  /**
   * Picks which of the on_launch/on_resume parameters buildStateParams sets to "1". ON_LOGIN,
   * DEFAULT and ON_INIT leave both empty.
   */
  enum State {
    DEFAULT,
    ON_LOGIN,
    ON_LAUNCH,
    ON_RESUME,
    ON_INIT;

  }

  public JPLoginController() throws SDKException {
    Logger.info("JPLoginController", "constructor of JPLoginController called");
    // The dialog cannot be dismissed by touching outside it, so leaving the login page depends on
    // the page's own cancel or complete callbacks.
    loginDialog = new LoginDialog(ActivityProvider.getInstance().getActivity());
    loginDialog.setCanceledOnTouchOutside(false);
    credentials = new OAuthCredentials();
    pendingTokenUpdate = false;
    this.loginSequence = LoginSequence.NOT_IN_SEQUENCE;
  }

  /**
   * The constant order matters, because resumeSession compares ordinals against CALLBACK_RECEIVED.
   * Reordering the constants changes which states trigger the chk2 refresh.
   */
  private enum LoginSequence {
    /** Not in a login sequence */
    NOT_IN_SEQUENCE,
    /** Login started */
    STARTED,
    /** Login callback received */
    CALLBACK_RECEIVED,
    /** Login done */
    LOGIN_DONE;
  }

  /** Keep track of the login sequence */
  private LoginSequence loginSequence;

  /**
   * False only while native code parses credentials info in handleSessionResponse. Any
   * kickTokenUpdater call made in that window only logs a warning, and the running timer is left
   * as it is.
   */
  private boolean tokenUpdateEnabled = true;

  /**
   * Set consumer key, consumer secret pair used for signing auth request.
   */
  public void setConsumerInfo(String consumerKey, String consumerSecret) {
    // Only the key is logged; the secret is masked.
    Logger.info("JPLoginController", "on setConsumerInfo(" + consumerKey + ",***)");
    credentials.setConsumerKey(consumerKey);
    credentials.setConsumerSecret(consumerSecret);
  }

  /**
   * Clears auth token associated with user.
   */
  private void clearAuthToken() {
    Logger.debug("JPLoginController", "on clearAuthToken()");
    credentials.setToken("");
    credentials.setTokenSecret("");
  }

  /**
   * Sets auth token for API calls.
   */
  @Override
  public void setAuthToken(String authToken, String authSecret, int expiresIn) {
    // Stores the token pair first, so the update request and the timer below sign with the new
    // token.
    Logger.debug("JPLoginController", "on setAuthToken(" + authToken + ",***)");
    credentials.setToken(authToken);
    credentials.setTokenSecret(authSecret);

    // getRegistrationId must return non-null here, because length() is called on it directly.
    String registrationId = C2DMBaseReceiver.getRegistrationId();

    // Both conditions are required. With an empty registration id the flag stays true, so a later
    // setAuthToken call sends the update once an id exists.
    if (registrationId.length() > 0 && pendingTokenUpdate) {

      // The device id is hashed before it is put into the token payload, the same way
      // setSDKCookies hashes it for its cookie.
      String deviceIdHash = HashUtil.hash(Platform.getInstance().getDeviceId());
      Platform.getInstance();

      String appIdentifier = Platform.getPackageName();

      RemoteNotificationToken tokenUpdate =
          new RemoteNotificationToken(registrationId, deviceIdHash, appIdentifier);
      OuterReference callback = new OuterReference();
      // push returns the id placed in request_id. The registered OuterReference carries this
      // controller along with the request.
      int request_id = CallbackRegistry.getInstance().push(callback);

      try {
        JSONObject json = new JSONObject();
        json.put("request_id", Integer.toString(request_id));
        json.put("namespace", "Social.Common.RemoteNotification");
        // The method is sent as an enum ordinal, so the native side must keep the same constant
        // order in SocialAPIs.
        json.put("method", JNIProxy.SocialAPIs.COMMON_REMOTENOTIFICATION_UPDATE_TOKEN.ordinal());
        json.put("token", tokenUpdate.getValue());

        Logger.info("JPLoginController", "sending social api request:" + json.toString());
        JNIProxy.sendSocialAPIRequest(json.toString());

      } catch (Exception e) {
        Logger.error("JPLoginController", "json serialize error:", e);
      }

      Logger.info("JPLoginController", "Sending registration id to send to the server.");
      // Reset after the attempt whether or not the JSON send above threw, so the update is not
      // repeated on the next setAuthToken.
      pendingTokenUpdate = false;

    } else {
      Logger.info("JPLoginController", "registration_id length=" + registrationId.length() +
          " isPendingUpdateToken=" + pendingTokenUpdate);
    }
    // Always restarts the refresh timer with the new expiry. For example, expiresIn 3600 gives a
    // refresh every 2,700,000 ms.
    kickTokenUpdater(expiresIn);
  }

  /**
   * Holds a reference to the enclosing controller. setAuthToken creates an instance and pushes it
   * into CallbackRegistry.
   */
  public final class OuterReference {
    private JPLoginController outer = JPLoginController.this;
  }

  /**
   * This method is called by ngcore to launch WebView and start authentication process.
   */
  @Override
  public void checkLoginStatus() throws SDKException {
    Logger.info("JPLoginController", "checking login status");
    // The token is cleared and loginSequence is set to STARTED before loading. A callback from
    // this request therefore finds an active sequence and no previous user token.
    clearAuthToken();
    setSDKCookies();
    loginSequence = LoginSequence.STARTED;

    String sdkType = "";
    String componentName = "";
    try {
      new UserAgentConfig();
      // UTF-8 is a charset every JVM must support, so the empty fallbacks stay in place only if
      // encoding somehow fails.
      sdkType = URLEncoder.encode("unity" + "-android", "UTF-8");
      componentName = URLEncoder.encode(ActivityProvider.getInstance().getActivity().getComponentName()
          .getPackageName(), "UTF-8");
    } catch (UnsupportedEncodingException e) {
    }
    Platform.getInstance();

    String packageName = Platform.getPackageName();
    String endpointUrl = ApiEndpoints.getInstance().getSdkUrl() + "/_sdk_chk_and_auth";
    final String httpRequestMethod = "GET";

    OAuthSigner signer = new OAuthSigner();
    // TreeMap keeps the parameter keys in sorted order, the order OAuth signing works with.
    TreeMap<String, String> params = buildStateParams(State.ON_LAUNCH);
    // On Korea, the request also carries the package name and three device identifiers.
    if (Platform.isKorea()) {
      params.put("package_name", componentName);
      String deviceId = Platform.getInstance().getDeviceId();
      String androidId = Platform.getInstance().getAndroidId();
      String macAddress = Platform.getInstance().getMacAddress();
      params.put("device_id", deviceId);
      params.put("android_id", androidId);
      params.put("mac_address", macAddress);
    }
    params.put("SP_SDK_BUNDLE_IDENTIFIER", componentName);
    params.put("SP_SDK_RALNEVAN_BUNDLE_IDENTIFIER", packageName);
    params.put("SP_SDK_TYPE", sdkType);

    signer.setCredentials(credentials);
    // sign must run before getQueryString, because the query string is read from the signer after
    // it has added its own OAuth parameters.
    signer.sign(httpRequestMethod, endpointUrl, params);

    endpointUrl += "?" + signer.getQueryString();

    // Hidden WebView, no progress indicator and no timeout check: this request runs in the
    // background.
    FeatureFlags flags = new FeatureFlags();
    flags.showWebView = false;
    flags.showProgress = false;
    flags.checkTimeout = false;
    flags.waitingForNgCommand = false;
    loadUrl(endpointUrl, flags);
  }

  /**
   * Same signing flow as checkLoginStatus, but against the auth endpoint. The caller chooses the
   * on_launch/on_resume flags through state, and a fixed oauth_callback URL is added.
   */
  public void requestAccessToken(State state) throws SDKException {

    Logger.debug("JPLoginController", "getting access token");
    clearAuthToken();

    final String httpRequestMethod = "GET";

    String componentName = "";
    try {
      componentName = URLEncoder.encode(ActivityProvider.getInstance().getActivity().getComponentName()
          .getPackageName(), "UTF-8");
    } catch (UnsupportedEncodingException e) {
    }
    // Cookies are written before the load so the page receives the current identity cookies.
    setSDKCookies();

    String endpointUrl = ApiEndpoints.getInstance().getSdkUrl() + "/_sdk_auth";

    OAuthSigner signer = new OAuthSigner();
    TreeMap<String, String> params = buildStateParams(state);
    if (Platform.isKorea()) {
      params.put("package_name", componentName);
    }
    params.put("oauth_callback", "ngcore:///oauth_callback");

    signer.setCredentials(credentials);
    signer.sign(httpRequestMethod, endpointUrl, params);

    endpointUrl += "?" + signer.getQueryString();

    FeatureFlags flags = new FeatureFlags();
    flags.showWebView = false;
    flags.showProgress = false;
    flags.checkTimeout = false;
    flags.waitingForNgCommand = false;
    loadUrl(endpointUrl, flags);
  }

  /**
   * Both flag keys are always present, even when empty. For example, ON_RESUME gives {game_id:
   * appId, on_launch: "", on_resume: "1"}.
   */
  private static TreeMap<String, String> buildStateParams(State state) {
    TreeMap<String, String> params = new TreeMap<String, String>();
    params.put("on_launch", state == State.ON_LAUNCH ? "1" : "");
    params.put("on_resume", state == State.ON_RESUME ? "1" : "");
    params.put("game_id", Platform.getInstance().getAppId());
    return params;
  }

  /**
   * Sets the SDK cookies used by the WebView.
   */
  @Override
  public void setSDKCookies() {
    // Cookies identify the device by hash, the app id, the version code, the package names and the
    // install referrer.
    String deviceId = HashUtil.hash(Platform.getInstance().getDeviceId());
    String applicationId = Platform.getInstance().getAppId();
    int applicationVersion = Platform.getInstance().getAppVersionCode();
    String sdkEndPointUrl;
    final String COOKIE_DOMAIN;
    try {
      // If the endpoints are not initialized, the method logs the error and returns without
      // writing any cookie.
      sdkEndPointUrl = ApiEndpoints.getInstance().getWebUrl() + "/";
      // The leading dot scopes each cookie to the host and all of its subdomains.
      COOKIE_DOMAIN = "." + ApiEndpoints.getInstance().getHost();
    } catch (SDKException e) {
      Logger.error("JPLoginController", "ServerConfig is not initialized:", e);
      return;
    }
    {
      new UserAgentConfig();
      Platform.getInstance();
      String packageName = Platform.getPackageName();

      CookieManager cm = CookieManager.getInstance();
      cm.setCookie(sdkEndPointUrl, "SP_SDK_DEVICE_ID=" + deviceId + ";domain=" + COOKIE_DOMAIN);
      cm.setCookie(sdkEndPointUrl, "SP_SDK_TYPE=" + "unity" + "-android;domain=" + COOKIE_DOMAIN);
      cm.setCookie(sdkEndPointUrl, "SP_SDK_VERSION=" + Ralnevan.getSdkVersion() + ";domain="
          + COOKIE_DOMAIN);
      cm.setCookie(sdkEndPointUrl, "SP_SDK_GAME_ID=" + applicationId + ";domain=" + COOKIE_DOMAIN);

      String activityPackageName = ActivityProvider.getInstance().getActivity().getComponentName().getPackageName();
      cm.setCookie(sdkEndPointUrl, "SP_SDK_ANDROID_PACKAGE=" + activityPackageName + ";domain="
          + COOKIE_DOMAIN);
      cm.setCookie(sdkEndPointUrl, "SP_SDK_BUNDLE_IDENTIFIER=" + activityPackageName + ";domain="
          + COOKIE_DOMAIN);
      cm.setCookie(sdkEndPointUrl, "SP_SDK_RALNEVAN_BUNDLE_IDENTIFIER=" + packageName + ";domain="
          + COOKIE_DOMAIN);
      cm.setCookie(sdkEndPointUrl, "SP_SDK_APP_IDENTIFIER=android:" + activityPackageName + ";domain="
          + COOKIE_DOMAIN);

      cm.setCookie(sdkEndPointUrl, "SP_SDK_A_ID=" + "android_id" + ";domain=" + COOKIE_DOMAIN);
      cm.setCookie(sdkEndPointUrl, "SP_SDK_VERSION_CODE=" + applicationVersion + ";domain="
          + COOKIE_DOMAIN);

      // The referrer cookie is written only when a referrer is stored. Otherwise any earlier value
      // is left in place.
      String referrer = TrackingReceiver.getReferrer(ActivityProvider.getInstance().getActivity());
      if (referrer != null) {
        cm.setCookie(sdkEndPointUrl, "SP_SDK_INSTALL_REFERRER=" + referrer + ";domain="
            + COOKIE_DOMAIN);
      }

      // Logs every cookie now stored for the SDK URL, which shows whether the writes above took
      // effect.
      Logger.info("JPLoginController", sdkEndPointUrl + "\'s cookies:" + cm.getCookie(sdkEndPointUrl));
    }
  }

  /**
   * Closes any dialog already showing, refreshes cookies, then loads the visible login page. On
   * Japan the page starts SSO through sso=begin.
   */
  @Override
  public synchronized void showLoginDialog() throws SDKException {
    if (loginDialog != null && loginDialog.isShowing()) {
      loginDialog.dismiss();
    }
    setSDKCookies();
    String loginUrl = ApiEndpoints.getInstance().getSdkUrl() + "/_lg";

    if (Platform.isJapan()) {
      loginUrl = loginUrl + "?sso=begin";
    }

    FeatureFlags flags = new FeatureFlags();
    flags.showWebView = true;
    flags.showProgress = true;
    flags.checkTimeout = false;
    flags.waitingForNgCommand = false;
    loadUrl(loginUrl, flags);
  }

  /**
   * Synchronized on the controller, like showLoginDialog, so a dismiss and a show never overlap on
   * the same dialog.
   */
  private synchronized void dismissLoginDialog() {
    // make sure loginDialog is not null and also showing
    if (loginDialog != null && loginDialog.isShowing()) {
      loginDialog.dismiss();
    }
  }

  /**
   * Sets LOGIN_DONE before requesting the token. A resume that happens during the request
   * therefore counts as past CALLBACK_RECEIVED and runs the chk2 refresh.
   */
  @Override
  public void onLoginComplete() {
    dismissLoginDialog();
    loginSequence = LoginSequence.LOGIN_DONE;
    try {
      requestAccessToken(State.ON_LOGIN);
    } catch (SDKException e) {
      Logger.error("JPLoginController", "getAccessToken error:", e);
    }
  }

  /**
   * Ends the sequence so that a later callback with no_reload is not skipped, and tells native
   * code that the dialog was cancelled.
   */
  @Override
  public void onLoginCancel() {
    loginSequence = LoginSequence.NOT_IN_SEQUENCE;
    try {
      JSONObject json = new JSONObject();
      json.put("method", JNIProxy.NativeFunctions.LOGIN_DIALOG_ON_CANCEL.ordinal());
      JNIProxy.callNative(json.toString());
    } catch (Exception e) {
      Logger.error("JPLoginController", "json serialize error:", e);
    }
  }

  /**
   * Like onLoginCancel, but it also passes the error to native code as JSON.
   */
  @Override
  public void reportError(Error error) {
    loginSequence = LoginSequence.NOT_IN_SEQUENCE;
    try {
      JSONObject json = new JSONObject();
      json.put("method", JNIProxy.NativeFunctions.LOGIN_DIALOG_ON_ERROR.ordinal());
      json.put("error", error.toJson());
      JNIProxy.callNative(json.toString());
    } catch (Exception e) {
      Logger.error("JPLoginController", "json serialize error:", e);
    }
  }

  /**
   * Expects a JSON array of objects. An element that is not an object throws a ClassCastException,
   * which is caught below, so the remaining elements are not examined.
   */
  private void handleFeedbacks(String feedbacks) {

    try {
      JSONArray list = new JSONArray(feedbacks);
      for (int i = 0; i < list.length(); i++) {
        JSONObject feedback = (JSONObject) list.get(i);
        if (feedback.has("type")) {
          String type = feedback.getString("type");
          if (type.equals("remote_notification_token_update")) {
            pendingTokenUpdate = true;
          }
        }
      }

    } catch (Exception e) {
      Logger.error("JPLoginController", "json serialize error:", e);
    }
  }

  /**
   * Native code decides. Only the exact string "true" allows the host; any other result, a null
   * result or a thrown exception gives false.
   */
  @Override
  public boolean isAllowedHost(String host) {
    try {
      JSONObject json = new JSONObject();
      json.put("method", JNIProxy.JPLoginFunctions.IS_ALLOWED_HOST.ordinal());
      json.put("host", host);

      String isAllowedHostResult = JNIProxy.callNativeJPLogin(json.toString());
      Logger.info("JPLoginController", "isAllowedHost returns " + isAllowedHostResult);
      if (isAllowedHostResult.equals("true")) {
        return true;
      }
    } catch (Exception e) {
      Logger.error("JPLoginController", "json serialize error:", e);
    }

    return false;
  }

  /**
   * Handles login callback which is redirected by WebView handler.
   */
  @Override
  public void handleSessionResponse(String callbackUrl) throws SDKException {
    Bundle urlBundle = UrlUtils.toBundle(callbackUrl);
    Logger.info("JPLoginController", "urlBundle=" + urlBundle);

    // The previous state is saved before CALLBACK_RECEIVED is set, so the no_reload test below
    // sees the state from before this callback.
    LoginSequence loginState = this.loginSequence;
    this.loginSequence = LoginSequence.CALLBACK_RECEIVED;

    // The user id, feedbacks and allowed hosts are handled for every callback, before the branch
    // that depends on its kind.
    String userId = urlBundle.getString("user_id");
    if (userId != null) {
      setUserId(userId);
    }

    String feedbacks = urlBundle.getString("feedbacks");
    if (feedbacks != null) {
      handleFeedbacks(feedbacks);
    }

    String allowedHosts = urlBundle.getString("allowed_hosts");

    if (allowedHosts != null) {
      try {
        JSONObject json = new JSONObject();
        json.put("method", JNIProxy.JPLoginFunctions.PARSE_ALLOWED_HOSTS.ordinal());
        json.put("allowed_hosts", allowedHosts);

        String parseAllowedHostsResult = JNIProxy.callNativeJPLogin(json.toString());
        Logger.info("JPLoginController", "parseAllowedHosts returns " + parseAllowedHostsResult);
      } catch (Exception e) {
        Logger.error("JPLoginController", "json serialize error:", e);
      }
    }

    // Branch order matters. no_reload is honoured only inside an active sequence. With
    // NOT_IN_SEQUENCE, a bundle holding both no_reload and please_login reaches the please_login
    // branch.
    if ((loginState != LoginSequence.NOT_IN_SEQUENCE) && urlBundle.containsKey("no_reload")) {
      Logger.info("JPLoginController", "There is no_reload param.  Nothing to do.");
    } else if (urlBundle.containsKey("please_login")) {
      Logger.info("JPLoginController", "please_login received");
      // other_user reloads the visible login page, the same as showLoginDialog minus the dismiss
      // and the cookie refresh. Any other please_login is handed to native code.
      if (urlBundle.containsKey("other_user")) {
        String loginUrl = ApiEndpoints.getInstance().getSdkUrl() + "/_lg";

        if (Platform.isJapan()) {
          loginUrl = loginUrl + "?sso=begin";
        }
        FeatureFlags flags = new FeatureFlags();
        flags.showWebView = true;
        flags.showProgress = true;
        flags.checkTimeout = false;
        flags.waitingForNgCommand = false;
        loadUrl(loginUrl, flags);
      } else {
        try {
          JSONObject json = new JSONObject();
          json.put("method", JNIProxy.JPLoginFunctions.ON_LOGIN_REQUIRED.ordinal());
          String onLoginRequiredResult = JNIProxy.callNativeJPLogin(json.toString());
          Logger.info("JPLoginController", "onLoginRequired returns " + onLoginRequiredResult);
        } catch (Exception e) {
          Logger.error("JPLoginController", "json serialize error:", e);
        }
      }
    } else if (urlBundle.containsKey("login_complete")) {
      Logger.info("JPLoginController", "login_complete: user_id=[" + userId + "]");
      onLoginComplete();
    } else if (urlBundle.containsKey("credentialsInfo")) {
      Logger.info("JPLoginController", "updating credentials info...");
      String credentialsInfo = urlBundle.getString("credentialsInfo");
      String appInfo = urlBundle.getString("appInfo");

      // The token is emptied before the native parse. It is checked again afterwards, so it is
      // non-empty only if something set it during the native calls.
      credentials.setToken("");
      credentials.setTokenSecret("");

      // Disabling around this one call means a kickTokenUpdater triggered by the credentials parse
      // does not restart the timer. The flag is restored before the app info is parsed.
      tokenUpdateEnabled = false;
      try {
        JSONObject json = new JSONObject();
        json.put("method", JNIProxy.JPLoginFunctions.PARSE_CREDENTIALS_INFO.ordinal());
        json.put("credentials_info", credentialsInfo);
        JNIProxy.callNativeJPLogin(json.toString());
      } catch (Exception e) {
        Logger.error("JPLoginController", "json serialize error:", e);
      }

      tokenUpdateEnabled = true;
      try {
        JSONObject json = new JSONObject();
        json.put("method", JNIProxy.JPLoginFunctions.PARSE_APP_INFO.ordinal());
        json.put("app_info", appInfo);
        String parseAppInfoResult = JNIProxy.callNativeJPLogin(json.toString());
        Logger.info("JPLoginController", "parseAppInfo returns " + parseAppInfoResult);
      } catch (Exception e) {
        Logger.error("JPLoginController", "json serialize error:", e);
      }

      dismissLoginDialog();

      if (credentials.getToken().length() == 0) {
        Logger.critical("JPLoginController", "No valid credential tokens.");
      } else {
        // This path passes a fixed 3600-second expiry and an empty app info, unlike
        // handleTokenUpdateResponse, which passes the server's values.
        notifyTokenUpdated(credentials.getToken(), credentials.getTokenSecret(), 3600, "");
      }
    } else if (urlBundle.containsKey("already_login")) {
      Logger.info("JPLoginController", "already_login: user_id=[" + userId + "]");
      dismissLoginDialog();
      Logger.info("JPLoginController", "already_login received");
      dismissLoginDialog();
      // Same effect as onLoginComplete: the dialog closes, the sequence becomes LOGIN_DONE, and a
      // token is requested with ON_LOGIN.
      this.loginSequence = LoginSequence.LOGIN_DONE;
      try {
        requestAccessToken(State.ON_LOGIN);
      } catch (SDKException e) {
        Logger.error("JPLoginController", "getAccessToken error:", e);
      }
    }
  }

  /**
   * Passes the token straight to native code without storing it in credentials. Integer.parseInt
   * throws NumberFormatException if oauth_expires_in is missing or not numeric, and that exception
   * is not caught here.
   */
  @Override
  public void handleTokenUpdateResponse(String url) {
    dismissLoginDialog();
    Bundle urlBundle = UrlUtils.toBundle(url);

    String userId = urlBundle.getString("user_id");
    if (userId != null) {
      setUserId(userId);
    }

    String token = urlBundle.getString("oauth_token");
    String tokenSecret = urlBundle.getString("oauth_token_secret");
    int expires_in = Integer.parseInt(urlBundle.getString("oauth_expires_in"));
    String app_info = urlBundle.getString("app_info");

    Logger.info("JPLoginController", "at handleTokenUpdateResponse:" + "token" + token + ":"
        + "tokenSecret:***:" + "appInfo:" + app_info);

    notifyTokenUpdated(token, tokenSecret, expires_in, app_info);
  }

  @Override
  public void handleSsoLoginResponse(String url) throws SDKException {
    // SSO callbacks follow exactly the same path as session callbacks.
    handleSessionResponse(url);
  }

  @Override
  public void handleLoginCancelResponse() throws SDKException {
    dismissLoginDialog();
  }

  /**
   * Reports back to the page whether a URL can be opened by an installed app. The answer is 0 if
   * no app can open it, otherwise a 1-based index.
   */
  @Override
  public void handleLaunchingResponse(String urlInfo) {
    Bundle urlBundle = UrlUtils.toBundle(urlInfo);
    Logger.debug("JPLoginController", "urlBundle=" + urlBundle);
    if (urlBundle.containsKey("url")) {
      String uriString = urlBundle.getString("url");
      Uri uri = Uri.parse(uriString);
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      final PackageManager packageManager = ActivityProvider.getInstance().getActivity().getPackageManager();
      // Lists the package of every installed activity that can handle VIEW on the URL.
      List<ResolveInfo> installAppList = packageManager.queryIntentActivities(intent, 0);
      Logger.debug("JPLoginController", "installAppList" + installAppList);
      List<String> packageNameList = new ArrayList<String>();
      for (ResolveInfo resolveInfo : installAppList) {
        packageNameList.add(resolveInfo.activityInfo.packageName);
      }

      String[] packageList = null;
      if (urlBundle.containsKey("packages")) {
        String packages = urlBundle.getString("packages");
        if (packages != null && packages.length() > 0) {
          // An empty packages value is treated the same as a missing one.
          packageList = packages.split(":");
        }
      }
      // Without a "packages" parameter, just check if there is any app that can be launched.
      int canLaunch = 0;
      if (packageList != null) {
        // check each package in package list has installed or not; report its 1-based position
        for (int i = 0; i < packageList.length; i++) {
          String packageName = packageList[i];
          Logger.debug("JPLoginController", "packageName=" + packageName);
          // The first listed package that is installed wins. With packages "a:b:c" and only b and
          // c installed, canLaunch is 2.
          if (packageNameList.contains(packageName)) {
            canLaunch = i + 1;
            break;
          }
        }
      } else {
        if (packageNameList.size() > 0) {
          canLaunch = 1;
        }
      }

      FeatureFlags flags = new FeatureFlags();
      flags.showWebView = true;
      flags.showProgress = true;
      flags.checkTimeout = true;
      flags.waitingForNgCommand = false;
      // The result goes back to the page by loading a JavaScript URL into the same WebView.
      String url = "javascript:can_launch(" + canLaunch + ");";
      loadUrl(url, flags);
    }
  }

  /**
   * Handles three cases. A URL using this app's own scheme-appId scheme completes login on the
   * global controller. The bare region scheme gets this package name appended (and a class name on
   * Korea). Any other URL opens an external activity if one resolves.
   */
  @Override
  public void handleOutgoingResponse(String urlInfo) {
    Bundle urlBundle = UrlUtils.toBundle(urlInfo);
    Logger.debug("JPLoginController", "urlBundle=" + urlBundle);
    if (urlBundle.containsKey("url")) {
      Activity activity = ActivityProvider.getInstance().getActivity();
      String uriString = urlBundle.getString("url");
      Uri uri = Uri.parse(uriString);
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      String appId = Platform.getInstance().getAppId();
      String scheme = Platform.isKorea() ? "ralnevan-kr" : "ralnevan-jp";
      // The expected self scheme is the region scheme plus "-" plus the app id.
      if (intent.getScheme().equals(scheme + "-" + appId)) {
        // url is self. restart self
        try {
          LoginController controller = LoginController.getInstance();
          Platform.getInstance();
          controller.onLoginComplete();
        } catch (SDKException e) {
          e.printStackTrace();
        }
      } else {
        if (intent.getScheme().equals(scheme)) {
          uriString += "&packageName=" + activity.getPackageName();
          if (Platform.isKorea()) {
            uriString += "&className=jp.dena.ralnevan.android.RalnevanActivity";
          }
          uri = Uri.parse(uriString);
          intent = new Intent(Intent.ACTION_VIEW, uri);
        }

        Logger.debug("JPLoginController", "handleNgcoreCommand out uri=" + uri);
        Logger.debug("JPLoginController", "handleNgcoreCommand out intent=" + intent);
        final PackageManager packageManager = activity.getPackageManager();
        List<ResolveInfo> installAppList = packageManager.queryIntentActivities(intent, 0);
        Logger.debug("JPLoginController", "installAppList" + installAppList);
        List<String> packageNameList = new ArrayList<String>();
        for (ResolveInfo resolveInfo : installAppList) {
          packageNameList.add(resolveInfo.activityInfo.packageName);
          Logger.debug("JPLoginController", " packageNameList.add(" + resolveInfo.activityInfo.packageName);
        }

        String[] packageList = null;
        if (urlBundle.containsKey("packages")) {
          String packages = urlBundle.getString("packages");
          if (packages != null && packages.length() > 0) {
            packageList = packages.split(":");
          }
        }
        if (packageList != null) {
          // check each package in package list has installed or not
          for (int i = 0; i < packageList.length; i++) {
            String packageName = packageList[i];
            Logger.debug("JPLoginController", "startActivity packageName=" + packageName);
            if (packageNameList.contains(packageName)) {
              Logger.debug("JPLoginController", "startActivity packageName found");
              // setPackage limits the intent to the first listed package that is installed, so the
              // list order sets the preference.
              intent.setPackage(packageName);
              activity.startActivity(intent);
              break;
            }
          }
        } else {
          // "packages" parameter not sent
          if (packageNameList.size() > 0) {
            // Without a package list, the intent is started only if at least one activity can
            // resolve it, so no unresolvable intent is launched.
            activity.startActivity(intent);
          }
        }
      }
    }
  }

  /**
   * Native code is told first. Platform is updated even if the native call throws.
   */
  private static void setUserId(String userId) {
    try {
      JSONObject json = new JSONObject();
      json.put("method", JNIProxy.JPLoginFunctions.SET_USER_ID.ordinal());
      json.put("user_id", userId);
      String setUserIdResult = JNIProxy.callNativeJPLogin(json.toString());
      Logger.info("JPLoginController", "setUserId returns " + setUserIdResult);
    } catch (Exception e) {
      Logger.error("JPLoginController", "json serialize error:", e);
    }
    Platform.getInstance().setUserId(userId);
  }

  /**
   * Any failure is only logged; callers get no result back.
   */
  private static void notifyTokenUpdated(String token, String tokenSecret, int expiresIn,
      String appInfo) {
    try {
      JSONObject json = new JSONObject();
      json.put("method", JNIProxy.JPLoginFunctions.ON_TOKEN_UPDATED.ordinal());
      json.put("token", token);
      json.put("token_secret", tokenSecret);
      json.put("expires_in", expiresIn);
      json.put("app_info", appInfo);
      String onTokenUpdatedResult = JNIProxy.callNativeJPLogin(json.toString());
      Logger.info("JPLoginController", "onTokenUpdated returns " + onTokenUpdatedResult);
    } catch (Exception e) {
      Logger.error("JPLoginController", "json serialize error:", e);
    }
  }

  /**
   * Created on the thread that calls kickTokenUpdater. The no-argument Handler needs a Looper on
   * that thread, so kickTokenUpdater must run on a Looper thread such as the UI thread.
   */
  Handler tokenHandler = null;
  private Timer tokenTimer = null;
  private Handler splashHandler;
  private View splashView = null;

  /**
   * Stops the refresh timer. resumeSession does not restart it; only the next setAuthToken call
   * does.
   */
  @Override
  public void pauseSession() {
    // cancel timeout sequences
    loginDialog.cancelTimeouts();
    stopTokenUpdater();
  }

  /**
   * Stops any running timer first, so only one refresh schedule exists. The first run comes one
   * interval after the start and repeats every interval. Timer(false) uses a non-daemon thread.
   */
  private synchronized void kickTokenUpdater(int expires_in_seconds) {
    if (!tokenUpdateEnabled) {
      Logger.warn("JPLoginController", "kickTokenUpdater() called, but this is disabled.");
    } else {

      if (tokenTimer != null) {
        stopTokenUpdater();
      }
      tokenHandler = new Handler();
      tokenTimer = new Timer(false);

      // The interval is 75% of the expiry, in ms. For example, 3600 s gives 2,700,000 ms. An
      // expiry of 0 gives a zero period, which Timer rejects with IllegalArgumentException.
      long interval = (long) (expires_in_seconds * 1000L * 0.75);
      tokenTimer.scheduleAtFixedRate(new TimerTask() {

        @Override
        public void run() {
          // Post the token update to the thread that created tokenHandler, unless
          // stopTokenUpdater has run since the task fired.
          final Handler updateHandler = tokenHandler;
          if (updateHandler == null) {
            return;
          }
          updateHandler.post(new Runnable() {
            @Override
            public void run() {
              // Runs on the Handler's thread and reads credentials when it fires, so it signs with
              // whatever token is current at that moment.
              String endpointUrl = null;
              String sdkType = "";
              String componentName = "";
              try {
                new UserAgentConfig();
                sdkType = URLEncoder.encode("unity" + "-android", "UTF-8");
                componentName =
                    URLEncoder.encode(ActivityProvider.getInstance()
                        .getActivity().getComponentName()
                        .getPackageName(), "UTF-8");
              } catch (UnsupportedEncodingException e) {
              }
              final String httpRequestMethod = "GET";

              try {
                String packageName = Platform.getPackageName();
                endpointUrl = ApiEndpoints.getInstance().getSdkUrl() +
                    "/v4/oauth/_token_update";

                OAuthSigner signer = new OAuthSigner();
                // Built by hand rather than through buildStateParams: there is no game_id, and
                // both flags are empty.
                TreeMap<String, String> params = new TreeMap<String, String>();
                params.put("on_launch", "");
                params.put("on_resume", "");

                if (Platform.isKorea()) {
                  params.put("package_name", componentName);
                }
                params.put("SP_SDK_BUNDLE_IDENTIFIER", componentName);
                params.put("SP_SDK_RALNEVAN_BUNDLE_IDENTIFIER", packageName);
                params.put("SP_SDK_TYPE", sdkType);
                signer.setCredentials(credentials);
                signer.sign(httpRequestMethod, endpointUrl,
                    params);
                endpointUrl += "?" + signer.getQueryString();

                FeatureFlags flags = new FeatureFlags();
                // checkTimeout is not set here, so it keeps the FeatureFlags default.
                flags.showWebView = false;
                flags.showProgress = false;
                flags.waitingForNgCommand = false;

                loadUrl(endpointUrl, flags);
              } catch (SDKException e) {
                e.printStackTrace();
              }
            }
          });
        }
      }, interval, interval);
    }
  }

  /**
   * Cancelling the timer and nulling the handler means a task already running sees the null and
   * does not post.
   */
  private synchronized void stopTokenUpdater() {
    if (tokenTimer != null) {
      Logger.debug("JPLoginController", "Stop tokenUpdater.");
      tokenTimer.cancel();
      tokenTimer.purge();
      tokenHandler = null;
      tokenTimer = null;
    }
  }

  /**
   * Shows splash screen initially when startup.
   *
   * @param layoutId id of the resource of a layout
   */
  public void showSplashScreen(int layoutId) {
    Logger.info("JPLoginController", "showing splash screen");
    Activity activity = ActivityProvider.getInstance().getActivity();
    splashView = activity.getLayoutInflater().inflate(layoutId , null);
    activity.addContentView(splashView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    splashHandler = new Handler();
    splashHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        Platform.getInstance().notifySplashComplete();
      }
    }, 2000);
  }

  /**
   * Hides the splash screen
   */
  @Override
  public void hideSplashScreen() {
    Logger.info("JPLoginController", "hides splash screen");
    // The view is made invisible but stays in the hierarchy. Calling this before showSplashScreen
    // does nothing.
    if (splashView != null) {
      splashView.setVisibility(View.INVISIBLE);

    }
  }

  /**
   * Turns a Cookie header string into a map. For example, "a=1; b; c=x=y" gives {a:"1", b:"",
   * c:"x=y"}, because the limit of 2 keeps later '=' signs in the value. No cookies gives an empty
   * map.
   */
  private static HashMap<String, String> parseCookies(String url) {
    CookieManager cm = CookieManager.getInstance();
    String cookies = cm.getCookie(url);
    HashMap<String, String> cookieValues = new HashMap<String, String>();
    if (cookies == null) {
      return cookieValues;
    }
    for (String cookie : cookies.split(";")) {
      String[] pair = cookie.split("=", 2);
      if (pair.length == 1) {
        cookieValues.put(pair[0].trim(), "");
      }
      if (pair.length == 2) {
        cookieValues.put(pair[0].trim(), pair[1].trim());
      }
    }
    return cookieValues;
  }

  private static void eraseSdkCookies() {
    String sdkEndPointUrl;
    final String COOKIE_DOMAIN;
    try {
      // This URL is built from the http scheme and the host, while setSDKCookies uses getWebUrl.
      sdkEndPointUrl = "http://" + ApiEndpoints.getInstance().getHost() + "/";
      COOKIE_DOMAIN = "." + ApiEndpoints.getInstance().getHost();
    } catch (SDKException e) {
      Logger.error("JPLoginController", "eraseSdkCookie error:", e);
      return;
    }
    CookieManager cm = CookieManager.getInstance();
    Logger.debug("JPLoginController", "cookies pre:" + cm.getCookie(sdkEndPointUrl));
    // Every cookie visible for the URL is overwritten with an expiry in 1970, which marks it as
    // expired. removeExpiredCookie then drops them all, not only the SP_SDK_ ones.
    for (String key : parseCookies(sdkEndPointUrl).keySet()) {
      Logger.info("JPLoginController", "removing:" + key);
      cm.setCookie(sdkEndPointUrl,
          key + "=null;expires=Thu, 01 Jan 1970 00:00:00 GMT" + ";domain=" + COOKIE_DOMAIN);
    }
    cm.removeExpiredCookie();
    Logger.debug("JPLoginController", "cookies post:" + cm.getCookie(sdkEndPointUrl));
  }

  /**
   * The logout page load is requested before the token, the user id, the native session and the
   * cookies are cleared. The identity cookies are written again at the end so the next login has
   * them. loginSequence is not changed.
   */
  @Override
  public void logout() {
    // On Korea, the logout URL also asks for the daum logout.
    String endpointUrl;
    try {
      String subUrl = "";
      if (Platform.isKorea()) {
        // On Korea, the logout URL carries an extra flag.
        subUrl = "/_logout?daum_logout=1";
      } else {
        subUrl = "/_logout";
      }
      endpointUrl = ApiEndpoints.getInstance().getSdkUrl() + subUrl;
    } catch (SDKException e) {
      e.printStackTrace();
      return;
    }
    FeatureFlags flags = new FeatureFlags();
    flags.showWebView = false;
    flags.showProgress = true;
    flags.checkTimeout = true;
    flags.waitingForNgCommand = false;
    loadUrl(endpointUrl, flags);

    credentials.setToken("");
    credentials.setTokenSecret("");
    stopTokenUpdater();
    Platform.getInstance().setUserId("");
    try {
      JSONObject json = new JSONObject();
      json.put("method", JNIProxy.JPLoginFunctions.DELETE_USER_SESSION.ordinal());
      JNIProxy.callNativeJPLogin(json.toString());
    } catch (Exception e) {
      Logger.error("JPLoginController", "json serialize error:", e);
    }

    eraseSdkCookies();
    setSDKCookies();
  }

  /**
   * Set to true by onRestart and not reset anywhere in this class.
   */
  private boolean suspended = false;

  @Override
  public void onRestart() {
    suspended = true;
  }

  @Override
  public void resumeSession() {
    // Reads the intent the activity currently holds, which may be the one it was launched with.
    Intent launchedIntent = ActivityProvider.getInstance().getActivity().getIntent();
    Logger.debug("JPLoginController", "onResume() intent=" + launchedIntent);
    Logger.debug("JPLoginController", "onResume() data=" + launchedIntent.getDataString());
    Bundle urlBundle = launchedIntent.getExtras();
    Logger.debug("JPLoginController", "Invoking intent=" + launchedIntent.toString());
    Logger.debug("JPLoginController", "Intent data=" + launchedIntent.getDataString());
    Logger.debug("JPLoginController", "Intent extras=" + launchedIntent.getExtras());
    if (urlBundle != null) {
      Set<String> keys = launchedIntent.getExtras().keySet();
      Iterator<String> it = keys.iterator();
      while (it.hasNext()) {
        String key = it.next();
        Logger.debug("JPLoginController", key + ":" + String.valueOf(launchedIntent.getExtras().get(key)));
      }
    }
    if (urlBundle != null) {
      Logger.debug("JPLoginController", "onResume() uri=" + urlBundle.getString("uri"));
      try {
        // An extras "uri" finishes SSO. Its token query value is sent to the sso=end login page,
        // and the method returns without the chk2 refresh.
        if (urlBundle.getString("uri") != null) {
          URI uri = new URI(urlBundle.getString("uri"));
          // A URI without a query makes parseQuery throw on null. The catch below logs it, and
          // execution falls through to the chk2 step. A missing token parameter appears in the URL
          // as the text null.
          Map<String, String> params = parseQuery(uri.getQuery());
          String token = params.get("token");
          String endpointUrl;
          try {
            endpointUrl = ApiEndpoints.getInstance().getSdkUrl()
                + "/_lg?sso=end&token=" + token;
          } catch (SDKException e) {
            e.printStackTrace();
            return;
          }
          FeatureFlags flags = new FeatureFlags();
          flags.showWebView = true;
          flags.showProgress = true;
          flags.checkTimeout = false;
          flags.waitingForNgCommand = false;
          loadUrl(endpointUrl, flags);
          return;
        }
      } catch (Exception e) {
        Logger.error("JPLoginController", "failed to get token", e);
      }
    }
    Bundle resultBundle = launchedIntent.getBundleExtra("RALNEVAN_API_CALL");
    if (resultBundle != null) {
      Logger.warn("JPLoginController",
          "NOT IMPLEMENTED YET!  onResume() bundle=" + resultBundle.toString());
      // The extra is removed so the same bundle is not handled again on the next resume.
      launchedIntent.removeExtra("RALNEVAN_API_CALL");
    }
    // Update the access token using _sdk_chk2 once the login callback has been received.
    try {
      State state = State.ON_RESUME;
      // The chk2 refresh runs only at CALLBACK_RECEIVED or LOGIN_DONE; NOT_IN_SEQUENCE and STARTED
      // skip it.
      if (loginSequence.ordinal() < (LoginSequence.CALLBACK_RECEIVED.ordinal())) {
        Logger.debug("JPLoginController", "skip updateAccessToken(_sdk_chk2).");
      } else {
        Logger.debug("JPLoginController", "getting access token");
        setSDKCookies();
        String endpointUrl = ApiEndpoints.getInstance().getSdkUrl() + "/_sdk_chk2";

        final String httpRequestMethod = "GET";

        OAuthSigner signer = new OAuthSigner();

        TreeMap<String, String> params = buildStateParams(state);
        signer.setCredentials(credentials);
        signer.sign(httpRequestMethod, endpointUrl, params);

        endpointUrl += "?" + signer.getQueryString();

        FeatureFlags flags = new FeatureFlags();
        flags.showWebView = false;
        flags.showProgress = false;
        flags.checkTimeout = true;
        // This is the only request that sets waitingForNgCommand, and it runs with a timeout check
        // on a hidden WebView.
        flags.waitingForNgCommand = true;
        loadUrl(endpointUrl, flags);
      }
    } catch (SDKException e) {
      Logger.debug("JPLoginController", "updateAccessToken() failed.", e);
    }
  }

  /**
   * Splits the query on '&' and '=', without URL-decoding. For example, "token=abc&x" gives
   * {token:"abc", x:""}. With "a=b=c", a maps to "b" and the rest is dropped. A repeated key keeps
   * its last value.
   */
  private static Map<String, String> parseQuery(String query) {
    String[] tokens = query.split("&");
    Map<String, String> result = new HashMap<String, String>();
    for (String token : tokens) {
      result.put(token.split("=")[0],
          (token.split("=").length > 1) ? token.split("=")[1] : "");
    }
    return result;
  }

  /**
   * Every page load in this controller goes through this one method.
   */
  private void loadUrl(String url, FeatureFlags flags) {
    Logger.debug("JPLoginController", "loading url:" + url);

    loginDialog.loadPage(url, flags);
  }
}
