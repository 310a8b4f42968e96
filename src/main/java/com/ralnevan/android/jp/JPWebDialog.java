/*
 * Shows web content in a modal dialog and reports what happens in it to native code as JSON
 * strings passed to JNIProxy.callNative. The constructor builds the WebView, its client and a
 * spinner progress dialog right away. onCreate sizes the content area from the screen orientation
 * and density, and the first showDialog attaches the WebView and the optional close-button bar to
 * that area. loadUrl applies a LoadUrlOption to the inner client before it starts loading. The
 * inner JPDialogWebViewClient turns command URLs, load errors and timeouts into native messages
 * tagged with a NativeFunctions ordinal, and hands purchase responses to the WebDialogController
 * singleton.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.LoadUrlOption;
import com.ralnevan.android.Platform;
import com.ralnevan.android.WebDialogController;
import com.ralnevan.android.jp.widget.JPUIWebView;
import com.ralnevan.android.jp.widget.JPWebViewClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class JPWebDialog extends Dialog {
  private static final String TAG = "JPWebDialog";

  /**
   * Width and height in density-independent units; onCreate multiplies them by the display density
   * to get pixels.
   */
  static final float[] DIMENSIONS_LANDSCAPE = {
      440, 280
  };

  static final float[] DIMENSIONS_PORTRAIT = {
      280, 440
  };

  private WebView mWebView;
  private JPDialogWebViewClient mWebViewClient;
  private LinearLayout mContent;
  /**
   * Set in onCreate from the display at creation time; it is not updated afterwards, even if the
   * device is rotated.
   */
  private boolean isPortrateLayout;
  /**
   * Guards showDialog so that the close bar and the WebView are added to mContent only once,
   * however many times the dialog is shown.
   */
  private boolean hasAddedWebView = false;

  private LinearLayout mCloseButtonSet = null; // bar holding the close button, if one is set
  private ProgressDialog mProgress;

  public JPWebDialog(final Context context) throws SDKException {
    super(context);

    // The context must be an Activity, or this cast throws ClassCastException. It must run before
    // createWebView, which builds the WebView from getOwnerActivity().
    setOwnerActivity((Activity) context);
  
    createWebView();
    // Shown and dismissed by the client through showProgressDialog and disableProgressDialog.
    // setCancelable(false) keeps the back key from closing the spinner while a page loads.
    mProgress = new ProgressDialog(context);
    mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    mProgress.setMessage(JNIProxy.getTextJp("読み込み中\nしばらくお待ちください"));
    mProgress.setCancelable(false);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The content box is filled later by showDialog, in order: the close bar first, if one is set,
    // and then the WebView.
    mContent = new LinearLayout(getContext());
    mContent.setOrientation(LinearLayout.VERTICAL);
    setTitle();

    // pre-calculate the layout in landscape (horizontal) and portrait (vertical)
    Display display = this.getWindow().getWindowManager().getDefaultDisplay();
    float scale = this.getContext().getResources().getDisplayMetrics().density;
    MLog.v(TAG, "display scale=" + scale);
    // Picks portrait sizes when the display is narrower than it is tall. Adding 0.5 before the int
    // cast rounds to the nearest pixel. For example, at density 1.33 a width of 280 gives 372.4 +
    // 0.5 = 372.9, which truncates to 372.
    float[] dimensions = display.getWidth() < display.getHeight() ? DIMENSIONS_PORTRAIT : DIMENSIONS_LANDSCAPE;
    addContentView(
        mContent,
        new FrameLayout.LayoutParams((int) (dimensions[0] * scale + 0.5f), (int) (dimensions[1] * scale + 0.5f))
    );

    if (display.getWidth() < display.getHeight()) {
      isPortrateLayout = true;
    } else {
      isPortrateLayout = false;
    }

    // Each dismissal sends a WEBVIEW_DIALOG_ON_DISMISS message with no other fields. This includes
    // dismissals made by the close button.
    setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        MLog.i("OnDismissListener", "onDismiss");
        // Send onDismiss event to NativeSDK
        try {
          JSONObject json = new JSONObject();
          json.put("method", JNIProxy.NativeFunctions.WEBVIEW_DIALOG_ON_DISMISS.ordinal());
          JNIProxy.callNative(json.toString());
        } catch (Exception e) {
          MLog.e(TAG, "json serialize error:", e);
        }
      }
    });
  }

  private void setTitle() {
    // A window feature has to be requested before content is added, so setTitle is called ahead of
    // addContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);// no title bar
  }

  private void createWebView() throws SDKException {
    mWebView = new JPUIWebView(getOwnerActivity());
    mWebViewClient = new JPDialogWebViewClient(mWebView);
    mWebView.setWebViewClient(mWebViewClient);
  }

  public void onPause() {
    if (mWebViewClient != null) {
      mWebViewClient.onPause();
    }
  }

  /**
   * With a null option, only the load runs, and the timeout, visibility and waiting flag keep
   * whatever values they had before. showDialog runs before the load when showWebView is set.
   */
  public void loadUrl(String url, LoadUrlOption option) {
    if (option != null) {
      if (option.checkTimeout) {
        // checkTimeout chooses 10000 rather than 0 as the value given to the client; both calls
        // also install the timeout handler.
        setTimeout(10000);
      } else {
        setTimeout(0);
      }
      if (option.showWebView) {
        showDialog();
      }
      setWaitingForNgCommand(option.waitingForNgCommand);
    }
    mWebViewClient.loadUrl(url);
  }

  /**
   * show() runs first, so onCreate has built mContent before the views are added to it. Calling
   * setCloseButton after the first showDialog has no visible effect, because the bar is attached
   * only once.
   */
  public void showDialog() {
    show();
    if (!hasAddedWebView) {
      if (mCloseButtonSet != null) {
        mContent.addView(mCloseButtonSet);
      }
      mContent.addView(mWebView);
      hasAddedWebView = true;
    }
  }

  protected void setWaitingForNgCommand(boolean waitingForNgCommand) {
    if (mWebViewClient != null) {
      mWebViewClient.setWaitingForNgCommand(waitingForNgCommand);
    }
  }

  protected boolean isWaitingForNgCommand() {
    if (mWebViewClient != null) {
      return mWebViewClient.isWaitingForNgCommand();
    }
    return false;
  }

  public void setTimeout(int time) {
    if (mWebViewClient != null) {
      mWebViewClient.setTimeout(time);
      // When the timeout fires, the handler builds an HTTP 500 error and passes it to the same
      // onError path that page-load errors use. Native code therefore receives a single
      // WEBVIEW_DIALOG_ON_ERROR message for both cases.
      mWebViewClient.setTimeoutHandler(new JPWebViewClient.TimeoutHandler() {
        @Override
        public void onTimeout() {
          // The URL stays empty if there is no WebView and is used only in the log line.
          String url = "";
          if (mWebView != null) {
            url = mWebView.getUrl();
          }
          MLog.e(TAG, "WebView is timeout!:" + url);

          com.ralnevan.android.Error error = new com.ralnevan.android.Error();
          error.setCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
          error.setDescription("Error.  Request timeout.");

          if (mWebViewClient != null) {
            mWebViewClient.onError(error);
          }
        }
      });
    }
  }

  /**
   * Builds a right-aligned bar holding an image button that dismisses the dialog. The bar is kept
   * in mCloseButtonSet until showDialog places it above the WebView.
   */
  public void setCloseButton(int closeButtonImageResource) {
    ImageButton closeButton = new ImageButton(getContext());

    closeButton.setImageResource(closeButtonImageResource);
    closeButton.setClickable(true);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    closeButton.setPadding(0, 0, 0, 0);
    closeButton.setAdjustViewBounds(true);

    // The size caps take effect together with setAdjustViewBounds(true), which makes the image
    // scale while keeping its aspect ratio.
    closeButton.setMaxHeight(45);
    closeButton.setMaxWidth(45);
    // Resource 0 removes the default button background, so only the image shows on top of the bar
    // colour.
    closeButton.setBackgroundResource(0);

    LinearLayout.LayoutParams closeButtonParams =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    mCloseButtonSet = new LinearLayout(getContext());
    mCloseButtonSet.setGravity(Gravity.RIGHT);
    mCloseButtonSet.addView(closeButton, closeButtonParams);
    mCloseButtonSet.setBackgroundColor(Color.rgb(0x20, 0x5d, 0xa6));
    mCloseButtonSet.setPadding(0, 0, 0, 0);

  
  }

  /**
   * Lets the platform handle device-dependent key events before the dialog does.
   */
  @Override
  public boolean dispatchKeyEvent(final KeyEvent event) {
    return Platform.dispatchKeyEventDeviceDependPatch(event) ? true : super.dispatchKeyEvent(event);
  }

  /**
   * An inner class, so it can reach mProgress for its progress callbacks and send messages tied to
   * this dialog.
   */
  public class JPDialogWebViewClient extends JPWebViewClient {

    public JPDialogWebViewClient(WebView webView) throws SDKException {
      super(webView);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    protected void handleNgcoreCommand(WebView webView, String url, Bundle intentBundle)
        throws SDKException {
      super.handleNgcoreCommand(webView, url, intentBundle);

      // Takes the command from the URL path, removing one leading slash: a path of "/close"
      // becomes the command "close". The encoded fragment is parsed into the parameter map.
      Uri aUri = Uri.parse(url);
      String result = aUri.getPath();
      final String command;

      if (result.indexOf("/") == 0) {
        command = result.substring(1, result.length());
      } else {
        command = result;
      }
      HashMap<String, String> paramMap = parseFragment(aUri.getEncodedFragment());

      handleOnNgCommand(command, paramMap);
    }

    /**
     * Sends a message with the WEBVIEW_DIALOG_ON_NG_COMMAND ordinal, the command string and the
     * parameters copied into a JSON object. A duplicate key cannot occur because the source is a
     * map. Any failure is logged and not rethrown, so the WebView flow continues.
     */
    void handleOnNgCommand(String command, HashMap<String, String> paramMap) {
      try {
        JSONObject json = new JSONObject();
        json.put("method", JNIProxy.NativeFunctions.WEBVIEW_DIALOG_ON_NG_COMMAND.ordinal());
        JSONObject j_paramMap = new JSONObject();
        for (Iterator<Map.Entry<String, String>> ite = paramMap.entrySet().iterator(); ite.hasNext(); ) {
          Map.Entry<String, String> entry = ite.next();
          j_paramMap.put(entry.getKey(), entry.getValue());
        }
        json.put("command", command);
        json.put("params", j_paramMap);
        JNIProxy.callNative(json.toString());
      } catch (Exception e) {
        MLog.e(TAG, "json serialize error:", e);
      }

    }

    /**
     * These response types only produce a warning log in this dialog and are otherwise ignored.
     */
    @Override
    protected void handleSessionResponse(String url) throws SDKException {
      MLog.w(TAG, "Cannot handle session response command:" + url);
    }

    @Override
    protected void handleTokenUpdateResponse(String url) throws SDKException {
      MLog.w(TAG, "Cannot handle token update command:" + url);
    }

    @Override
    protected void handleSsoLoginResponse(String url) throws SDKException {
      MLog.w(TAG, "Cannot handle SSO login command:" + url);
    }

    @Override
    protected void handleLoginCancelResponse(String url) throws SDKException {
      MLog.w(TAG, "Cannot handle login cancel command:" + url);
    }

    /**
     * Notification counts are deliberately ignored here.
     */
    @Override
    protected void handleNotificationNumUpdate(int num) throws SDKException {
      
    }

    @Override
    protected void handleOutgoingResponse(String url) throws SDKException {
      super.handleOutgoingResponse(url);
    }

    /**
     * Purchase responses are passed to the shared WebDialogController and are not handled by this
     * dialog.
     */
    @Override
    protected void handleInAppBillingResponse(String url) throws SDKException {
      WebDialogController controller = WebDialogController.getInstance();
      controller.handleInAppBillingResponse(url);
    }

    @Override
    protected void handleTStorePurchaseResponse(String url) throws SDKException {
      WebDialogController controller = WebDialogController.getInstance();
      controller.handleTStorePurchaseResponse(url);
    }

    @Override
    protected void showProgressDialog() {
      mProgress.show();
    }

    @Override
    protected void disableProgressDialog() {
      mProgress.dismiss();
    }

    /**
     * Wraps the WebView error code and description in an Error object so that they follow the same
     * onError path as timeouts.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      com.ralnevan.android.Error error = new com.ralnevan.android.Error();
      error.setCode(errorCode);
      error.setDescription(description);
      onError(error);
    }

    /**
     * The message carries the WEBVIEW_DIALOG_ON_ERROR ordinal and error.toJson(). Serialization
     * failures are only logged.
     */
    public void onError(com.ralnevan.android.Error error) {
      try {
        JSONObject json = new JSONObject();
        json.put("method", JNIProxy.NativeFunctions.WEBVIEW_DIALOG_ON_ERROR.ordinal());
        json.put("error", error.toJson());
        JNIProxy.callNative(json.toString());
      } catch (Exception e) {
        MLog.e(TAG, "json serialize error:", e);
      }
    }
  }

}
