/*
 * Hosts a full-screen WebView dashboard for the SDK's web site, framed by a header and a footer of
 * image buttons that are looked up by resource name in the host app's package. onCreate first
 * requires an active Ralnevan session. It then inflates the layout, attaches a DialogWebView
 * driven by the inner JPDashboardWebViewClient, wires the buttons, and loads either the URL passed
 * in the intent or the web root. The client shows and hides the progress view as pages load, and
 * it turns special URLs into SDK actions such as login handling, Google billing and T Store
 * purchases, loading result pages back into the same WebView. Whenever the dashboard closes
 * through dismiss, a local broadcast reports the caller's response id and a ResultType.
 */
package com.ralnevan.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnevan.android.GoogleBillingController;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.ApiEndpoints;
import com.ralnevan.android.jp.widget.DialogWebView;
import com.ralnevan.android.jp.widget.JPWebViewClient;
import com.ralnevan.android.jp.widget.NotificationBadge;
import com.ralnevan.android.kr.KRTStoreController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.UrlUtils;

public class RalnevanDashboardActivity extends Activity {
  private static String TAG = "RalnevanDashboardActivity";

  /**
   * Key used both for the response id in the launching intent and for the same id echoed back in
   * the result broadcast.
   */
  public static final String EXTRA_RESPONSE_ID = "response_id";
  public static final String EXTRA_RESULT_TYPE = "result_type";
  public static final String EXTRA_DEFAULT_URL = "default_url";

  /**
   * Receivers register for this action with LocalBroadcastManager; it is the class's canonical
   * name plus ".Result", so it is the same for every instance.
   */
  public static String getBroadcastAction() {
    return RalnevanDashboardActivity.class.getCanonicalName() + ".Result";
  }

  private RelativeLayout frameView;
  private ImageButton reloadButton;
  private ImageButton backToGameButton;
  private WebView webView;
  private LinearLayout progressView;

  /**
   * Copied from the launching intent; it is null when the caller gave none, and is then sent back
   * as null in the broadcast.
   */
  private String responseId;
  private ImageButton menuButton;
  private ImageButton mygameButton;
  private ImageButton mypageButton;
  private ImageButton notificationButton;
  private ImageButton logoButton;
  private LinearLayout notificationBadgeHolder;
  /**
   * Created lazily in onWindowFocusChanged and null until then, which handleNotificationNumUpdate
   * checks before use.
   */
  private NotificationBadge notificationBadge;

  /**
   * Activity lifecycling
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    /**
     * If the SDK is not initialized, restart the whole application
     */
    if (Ralnevan.isSessionActive() == false) {
      // Relaunches the app's launcher activity and closes this one, so no view is built and no
      // result broadcast is sent.
      restartApp(this);
      finish();
      return;
    }

    responseId = getIntent().getStringExtra(EXTRA_RESPONSE_ID);
    String defaultUrl = getIntent().getStringExtra(EXTRA_DEFAULT_URL);

    Logger.debug(TAG, "Dashboard Activity onCreate called. responseId=" + responseId);

    try {
      // Figure out which layout to use for the UI
      Resources resource = getResources();
      String packageName = getPackageName();
      // Layouts and ids are resolved by name at run time in the host app's package rather than
      // through a compiled R class; getIdentifier returns 0 for a name that doesn't exist.
      int dashboardLayoutId = resource.getIdentifier("ralnevan_dashboard", "layout", packageName);

      // Set up the UI
      frameView = (RelativeLayout)LayoutInflater.from(this).inflate(dashboardLayoutId, null);
      int webViewHolderId = getResources().getIdentifier("ralnevan_dashboard_webview_holder", "id", getPackageName());
      LinearLayout webViewHolder = (LinearLayout)frameView.findViewById(webViewHolderId);
      // The WebView is created in code and its client is set before any loadUrl, so even the first
      // page goes through the progress and URL hooks.
      webView = new DialogWebView(this);
      webView.setWebViewClient(new JPDashboardWebViewClient(webView));
      webViewHolder.addView(webView);

      menuButton = findButtonById(getResourceID("ralnevan_footer_grid_menu"));
      mypageButton = findButtonById(getResourceID("ralnevan_footer_mypage"));
      mygameButton = findButtonById(getResourceID("ralnevan_footer_mygame"));
      notificationButton = findButtonById(getResourceID("ralnevan_footer_notification"));

      logoButton = findButtonById(getResourceID("ralnevan_header_logo"));
      backToGameButton = findButtonById(getResourceID("ralnevan_header_back_to_game"));
      reloadButton = findButtonById(getResourceID("ralnevan_header_reload"));
      progressView = (LinearLayout)frameView.findViewById(getResourceID("ralnevan_dashboard_progress_view"));

      RelativeLayout headerView = (RelativeLayout)frameView.findViewById(getResourceID("ralnevan_dashboard_header"));
      setHeaderGradient(headerView);

      setContentView(frameView,
                     new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                                                     RelativeLayout.LayoutParams.FILL_PARENT));
      // Must run after the button fields above are assigned, since it sets a listener on each of
      // them.
      setupEventHandlers();

      /**
       * If the developer hasn't specified a URL, a default url should be set.
       */
      if (defaultUrl == null) {
        loadTopPage();
      } else {
        webView.loadUrl(defaultUrl);
      }
    } catch (SDKException e) {
      e.printStackTrace();
    }

  }

  /**
   * The holder's width is only known after layout, so the badge is built on a focus change rather
   * than in onCreate, sized from that width and the display's scaledDensity; the null check keeps
   * it to a single badge however often focus changes.
   */
  public void onWindowFocusChanged(boolean hasFocus) {
    if (notificationBadge == null) {
      DisplayMetrics metrics = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(metrics);

      notificationBadgeHolder = (LinearLayout)frameView.findViewById(getResourceID("ralnevan_footer_notification_badge_holder"));
      notificationBadge = new NotificationBadge(this, notificationBadgeHolder.getWidth(), metrics.scaledDensity);
      notificationBadgeHolder.addView(notificationBadge);
    }
  }

  /**
   * Throws RuntimeException when the package has no launch intent, because
   * getLaunchIntentForPackage then returns null and addFlags dereferences it.
   */
  private static void restartApp(Activity activity) {
    try {
      Intent i = activity.getBaseContext().getPackageManager()
        .getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
      i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      activity.startActivity(i);
    } catch (NullPointerException e) {
      throw new RuntimeException("No main activity found");
    }
  }

  /**
   * Container Event Handlers
   */
  public void setupEventHandlers() {
    try {
      final RalnevanDashboardActivity activity = this;
      backToGameButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          activity.dismiss();
        }
      });

      // Read once here; each header and footer button below loads a fixed path appended to this
      // base URL.
      final String webBaseURL = ApiEndpoints.getInstance().getWebUrl();

      menuButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          webView.loadUrl(webBaseURL + "/_gnavi_menu");
        }
      });

      mypageButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          webView.loadUrl(webBaseURL + "/_my0");
        }
      });

      mygameButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          webView.loadUrl(webBaseURL + "/_game_my_top");
        }
      });

      notificationButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          webView.loadUrl(webBaseURL + "/_notify_l");
        }
      });

      logoButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          webView.loadUrl(webBaseURL + "/");
        }
      });

      reloadButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          webView.reload();
        }
      });

      loadTopPage();
    } catch (SDKException e) {
      e.printStackTrace();
    }
  }

  private ImageButton findButtonById(int viewID) {
    return (ImageButton)frameView.findViewById(viewID);
  }

  private int getResourceID(String name) {
    return getResources().getIdentifier(name, "id", getPackageName());
  }

  /*
   * Progress handling
   */
  public void showProgressView() {
    progressView.setVisibility(View.VISIBLE);
  }

  public void hideProgressView() {
    // INVISIBLE keeps the progress view's space in the layout, so hiding it doesn't shift the
    // surrounding views.
    progressView.setVisibility(View.INVISIBLE);
  }

  /**
   * Load top page on the current dashboard
   */
  public void loadTopPage() {
    try {
      String baseUrl = ApiEndpoints.getInstance().getWebUrl();
      webView.loadUrl(baseUrl + "/");
    } catch (SDKException e) {
      e.printStackTrace();
    }
  }

  public void loadUrl(String url) {
    webView.loadUrl(url);
  }

  /**
   * Dismiss this view.
   */
  public void dismiss() {
    // The broadcast goes out before finish so the caller hears of every close that ends here: the
    // back-to-game button, back with no history, a please_login callback and a failed T Store
    // purchase.
    broadcastResult(ResultType.DISMISS);
    finish();
  }

  @Override
  public void onBackPressed() {
    // Back steps through the WebView's history first and only closes the dashboard once there is
    // no page left to return to.
    if (webView.canGoBack()) {
      webView.goBack();
    } else {
      dismiss();
    }
  }

  /**
   * Sends a local broadcast carrying the response id and the given result type.
   */
  public void broadcastResult(ResultType resultType) {
    // ResultType travels as a Serializable extra that receivers read with getSerializableExtra and
    // match by the response id, under the action
    // "com.ralnevan.android.activity.RalnevanDashboardActivity.Result".
    LocalBroadcastManager.getInstance(getApplicationContext())
      .sendBroadcast(new Intent(getBroadcastAction())
                     .putExtra(EXTRA_RESPONSE_ID, responseId)
                     .putExtra(EXTRA_RESULT_TYPE, resultType)
                     );
  }

  /**
   * Result kinds carried in EXTRA_RESULT_TYPE.
   */
  public enum ResultType {
    DISMISS, ERROR
  }

  private void setHeaderGradient(RelativeLayout headerView) {
    // Only on the Korea platform is the header background replaced; elsewhere the layout's own
    // background stays.
    if (Platform.isKorea()) {
      ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
        @Override
        public Shader resize(int width, int height) {
          int colors[] = {
            0xFF236B99, 0xFF1B4A71, 0xFF17375A, 0xFF1B5FAA, 0xFF1B5FAA
          };
          // Each position pairs with a color: the first three colors blend from the top down to
          // 89% of the height, and the repeated 0.89 makes a hard edge into the last two colors,
          // which are identical, so the bottom 11% is one solid band; with a height of 100 the
          // edge falls at y=89.
          float positions[] = {0,0.5f,0.89f,0.89f,1};
          // x is width/2 at both ends, so the gradient runs straight down; CLAMP changes nothing
          // visible because the stops already span 0 to 1.
          return new LinearGradient(width / 2, 0, width / 2, height,
                                    colors, positions, Shader.TileMode.CLAMP);
        }
      };
      // A ShapeDrawable calls its ShaderFactory again whenever its bounds change, so the gradient
      // always spans the header's current height.
      PaintDrawable p = new PaintDrawable();
      p.setShape(new RectShape());
      p.setShaderFactory(sf);
      headerView.setBackgroundDrawable(p);
    }
  }

  public class JPDashboardWebViewClient extends JPWebViewClient {
    public JPDashboardWebViewClient(WebView webView) throws SDKException {
      super(webView);
    }

    /**
     * Lifecycle of the Web View
     *
     * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
     */
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      Logger.verbose(TAG, "onPageStarted=" + url);
      // Paired with hideProgressView in onPageFinished and onReceivedError, so the overlay clears
      // on both success and failure.
      showProgressView();
    }

    public void onPageFinished(WebView view, String url) {
      // Flushes the WebView's cookies to persistent storage after each page, so session cookies
      // set by the site outlive the activity.
      CookieSyncManager.getInstance().sync();
      hideProgressView();
    }

    public void onReceivedError(WebView view,
                                int errorCode,
                                String description,
                                String failingUrl) {
      Logger.error(TAG, "onReceivedError" + errorCode + ":" + description + ":" + failingUrl);
      hideProgressView();
    }

    /**
     * Returning true stops the WebView from loading the URL itself; the superclass gets the first
     * chance, and only the URLs it declines are checked here.
     */
    public boolean shouldOverrideUrlLoading(WebView view, final String url) {
      Logger.debug(TAG, "shouldOverrideUrlLoading" + url);
      boolean result = true;

      if (!super.shouldOverrideUrlLoading(view, url)) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String path = uri.getPath();
        // On the Korea platform, a link whose path is exactly /_from_sdk is handed to an external
        // ACTION_VIEW activity such as the default browser and still counts as handled; every
        // other declined URL returns false and loads in place.
        if (Platform.isKorea() && "/_from_sdk".equals(path)) {
          Logger.debug(TAG, "show url in default browser:" + url);
          final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
          view.getContext().startActivity(intent);
        } else {
          result = false;
        }
      }
      return result;
    }

    /**
     * A please_login key in the query, whatever its value, closes the dashboard and broadcasts
     * DISMISS.
     */
    protected void handleSessionCallback(String url) throws SDKException {
      Bundle urlBundle = UrlUtils.parseQuery(url);
      if (urlBundle.containsKey("please_login")) {
        RalnevanDashboardActivity.this.dismiss();
      }
    }

    protected void handleOauthCallback(String url) throws SDKException {
    }

    protected void handleLoginSession(String url) throws SDKException {
    }

    protected void handleLoginCancel(String url) throws SDKException {
    }

    /**
     * The whole URL is forwarded unchanged to the LoginController singleton, as is done in
     * handleCanLaunch.
     */
    protected void handleOut(String url) throws SDKException {
      LoginController.getInstance().handleOutgoingResponse(url);
    }

    protected void handleCanLaunch(String url) throws SDKException {
      LoginController.getInstance().handleLaunchingResponse(url);
    }

    /**
     * Nothing happens unless the query has order_id; product_id and unit_price come back from
     * Bundle.getString as null when absent and are passed to the billing request as they are.
     */
    protected void handleIabPurchase(String url) throws SDKException {
      Bundle urlBundle = UrlUtils.parseQuery(url);
      Logger.debug(TAG, "urlBundle=" + urlBundle);

      if (urlBundle.containsKey("order_id")) {
        String orderId = urlBundle.getString("order_id");
        String productId = urlBundle.getString("product_id");
        String type = urlBundle.getString("type");
        String unitPrice = urlBundle.getString("unit_price");

        GoogleBillingController.getInstance()
          .requestPurchase(orderId, productId, unitPrice, new Service.OnDialogComplete() {
              @Override
              public void onDismiss() {
                try {
                  // Cookies are set again before the completion page loads so the request carries
                  // the SDK session; if the web URL can't be obtained, the failure is only logged
                  // and the page is skipped.
                  LoginController.getInstance().setSDKCookies();
                  String url = ApiEndpoints.getInstance().getWebUrl()
                    + "/_coin_vc_done";
                  JPDashboardWebViewClient.this.loadUrl(url);
                } catch (SDKException e) {
                  Logger.warn(TAG, "cannot show coin purchase complete page.", e);
                }
              }
            });
      }
    }

    protected void handleKrTstorePurchase(String url) throws SDKException {
      Bundle urlBundle = UrlUtils.parseQuery(url);
      Logger.debug(TAG, "urlBundle=" + urlBundle);

      // Starts only when t_id is present; a missing or non-numeric bp_port makes Integer.parseInt
      // throw before any purchase begins.
      if (urlBundle.containsKey("t_id")) {
        String appId = urlBundle.getString("app_id");
        String productId = urlBundle.getString("product_id");
        String tId = urlBundle.getString("t_id");
        String price = urlBundle.getString("price");
        String bpIp = urlBundle.getString("bp_ip");
        int bpPort = Integer.parseInt(urlBundle.getString("bp_port"));

        KRTStoreController.getInstance()
          .purchaseItem(appId, productId, tId, price, bpIp, bpPort,
                        new KRTStoreController.OnPurchaseComplete() {
                          @Override
                          public void onSuccess(int resultStatus) {
                            try {
                              LoginController.getInstance().setSDKCookies();
                              String url = ApiEndpoints.getInstance().getWebUrl()
                                + "/_coin_done";
                              // The purchase status reaches the result page as a query value; for
                              // example, status 0 gives .../_coin_done?type=1&status=0.
                              url += "?type=1&status=" + String.valueOf(resultStatus);
                              JPDashboardWebViewClient.this.loadUrl(url);
                            } catch (SDKException e) {
                              e.printStackTrace();
                            }
                          }

                          @Override
                          public void onError(com.ralnevan.android.Error error) {
                            Logger.warn(TAG, "Cannot complete T Store purchase:" + error);
                            // A failed purchase closes the whole dashboard instead of loading a
                            // result page.
                            RalnevanDashboardActivity.this.dismiss();
                          }
                        });
      }
    }

    /**
     * Hands mailto: links to an ACTION_SENDTO activity such as a mail app; if no app can handle
     * it, startActivity throws ActivityNotFoundException.
     */
    protected void handleMailtoLink(String url) {
      Intent i = new Intent();
      i.setAction(Intent.ACTION_SENDTO);
      i.setData(Uri.parse(url));
      RalnevanDashboardActivity.this.startActivity(i);
    }

    public void onError(final com.ralnevan.android.Error error) {
      Logger.error(TAG, "error" + error.getDescription());
    }

    /**
     * Counts that arrive before the badge exists are dropped rather than stored for later.
     */
    protected void handleNotificationNumUpdate(int num) throws SDKException {
      if (RalnevanDashboardActivity.this.notificationBadge != null) {
        RalnevanDashboardActivity.this.notificationBadge.setCount(num);
      }
    }

    /**
     * Routes the superclass's progress requests to the in-layout progress view rather than to a
     * separate dialog.
     */
    @Override
    protected void showProgressDialog() {
      RalnevanDashboardActivity.this.showProgressView();
    }

    @Override
    protected void disableProgressDialog() {
      RalnevanDashboardActivity.this.hideProgressView();
    }
  }
}
