/*
 * Shows web pages in a fixed-size dialog and reports what happens in them to native code as JSON
 * strings through JNIProxy.callNative. loadPage applies the feature flags (timeout, visibility,
 * progress, command waiting) and loads the URL. showDialog attaches the optional close-button bar
 * and the WebView the first time it runs. WebDialogClient turns page commands, load errors and
 * timeouts into native calls or WebDialogController calls, and every dismissal sends a dismiss
 * message. Each native message carries a method number taken from a JNIProxy.NativeFunctions
 * ordinal.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.app.Dialog;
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

import com.ralnevan.android.Error;
import com.ralnevan.android.FeatureFlags;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.Platform;
import com.ralnevan.android.WebDialogController;
import com.ralnevan.android.jp.widget.DialogWebView;
import com.ralnevan.android.jp.widget.JPWebViewClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * ブラウザ・ダイアログクラス<br>
 */
public final class WebDialog extends Dialog
{
    private static final String            TAG             = "JPWebDialog";

    /**
     * Width and height in density-independent units, scaled in onCreate by density plus 0.5 for
     * rounding, with no full-window case. At density 2.0 the landscape box is 440*2+0.5=880.5,
     * cast to 880, by 280*2+0.5=560.5, cast to 560 pixels.
     */
    private static float[]                 portraitSize    = { 280, 440 };
    private static float[]                 landscapeSize   = { 440, 280 };

    /** WebView. */
    private WebView                        webView;
    /** WebViewクライアント. */
    private WebDialogClient                client;
    /**
     * Created in onCreate, so it is null until the first show; showDialog calls show before adding
     * views to it.
     */
    private LinearLayout                   contentLayout;
    /**
     * Makes showDialog add the button bar and the WebView only on its first call.
     */
    private boolean                        contentAdded    = false;

    /**
     * Stays null unless setCloseButton ran, and it is laid out only if it was set before the first
     * showDialog.
     */
    private LinearLayout                   buttonBar       = null;

    private boolean                        portrait;

    /**
     * コンストラクター.<br>
     * @param context コンテキスト
     * @throws SDKException Ralnevan API エラーが発生した場合
     */
    public WebDialog(final Context context) throws SDKException
    {
        super(context);
        // context must be an Activity, since it is cast and then used as the owner activity that
        // builds the WebView.
        this.setOwnerActivity((Activity) context);
        this.webView = new DialogWebView(this.getOwnerActivity());
        this.client = new WebDialogClient(this.webView);
        this.webView.setWebViewClient(this.client);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Dialog#onCreate(android.os.Bundle)
     */
    @Override
    protected final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.contentLayout = new LinearLayout(this.getContext());
        this.contentLayout.setOrientation(LinearLayout.VERTICAL);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Display display = this.getWindow().getWindowManager().getDefaultDisplay();

        float scale = this.getContext().getResources().getDisplayMetrics().density;

        Logger.verbose(TAG, "display scale=" + scale);

        float[] useSize;
        if (display.getWidth() < display.getHeight())
        {
            useSize = portraitSize;
        }
        else
        {
            useSize = landscapeSize;
        }
        this.addContentView(this.contentLayout, new FrameLayout.LayoutParams(
                (int) (useSize[0] * scale + 0.5f), (int) (useSize[1] * scale + 0.5f)));

        if (display.getWidth() < display.getHeight())
        {
            portrait = true;
        }
        else
        {
            portrait = false;
        }
        /*
         * This dismiss listener will be invoked whenever the WebDialog is dismissed irrespective
         * of the button that triggered the dismissal.
         */
        this.setOnDismissListener(new OnDismissListener()
        {
            @Override
            public void onDismiss(final DialogInterface dialogInterface)
            {
                Logger.info("OnDismissListener", "onDismiss");

                try
                {
                    final JSONObject obj = new JSONObject();
                    obj.put("method",
                            JNIProxy.NativeFunctions.WEBVIEW_DIALOG_ON_DISMISS.ordinal());
                    // The method number is the enum ordinal, so reordering NativeFunctions changes
                    // what the native side receives. A failure to build or send the JSON is only
                    // logged.
                    JNIProxy.callNative(obj.toString());
                }
                catch (Exception e)
                {
                    Logger.info(TAG, "json serialize error:", e);
                }
            }
        });
    }

    /**
     * URLをロードする.<br>
     * @param url URL
     */
    public final void loadPage(final String url, final FeatureFlags flags)
    {
        // With null flags, the timeout, visibility and client settings keep whatever earlier loads
        // set, and only the URL is loaded.
        if (flags != null)
        {
            if (flags.checkTimeout)
            {
                // checkTimeout selects a timeout of 10000; otherwise 0 is passed.
                this.setTimeout(10000);
            }
            else
            {
                this.setTimeout(0);
            }
            if (flags.showWebView)
            {
                // Only showWebView shows the dialog here. Otherwise it stays hidden until showDialog
                // is called.
                this.showDialog();
            }
            boolean showProgress = flags.showProgress;
            if (this.client != null)
            {
                this.client.setShowProgress(showProgress);
            }
            boolean waitingForNgCommand = flags.waitingForNgCommand;
            if (this.client != null)
            {
                this.client.setWaitingForNgCommand(waitingForNgCommand);
            }
        }

        // The page loads whether or not the dialog is showing; a hidden dialog can be shown later
        // with showDialog.
        this.client.loadUrl(url);
    }

    /**
     * Dialogを表示する.<br>
     */
    public final void showDialog()
    {
        // show runs first because it triggers onCreate, which creates contentLayout; adding views
        // before that would meet a null layout.
        this.show();
        if (!this.contentAdded)
        {
            // The layout is vertical and the bar goes in first, so it sits above the WebView.
            if (this.buttonBar != null)
            {
                this.contentLayout.addView(this.buttonBar);
            }
            this.contentLayout.addView(this.webView);
            this.contentAdded = true;
        }
    }

    /**
     * タイムアウトを設定する.<br>
     * @param timeout タイムアウト
     */
    private void setTimeout(final int timeout)
    {
        if (this.client != null)
        {
            // The timeout callback is installed even when the timeout is 0.
            this.client.setTimeout(timeout);
            final WebDialog dialog = this;
            this.client.setTimeoutCallback(new JPWebViewClient.AlertCallback()
            {
                @Override
                public void onAccepted()
                {
                    // The timeout is reported as an Error with code 500 and sent to native code as
                    // a WEBVIEW_DIALOG_ON_ERROR message, the same path that WebView load errors
                    // take.
                    Logger.error(TAG,
                            "WebView is timeout!:"
                                    + (dialog.webView != null ? dialog.webView.getUrl() : ""));
                    Error error = new Error();
                    error.setCode(500);
                    error.setDescription("Error.  Request timeout.");
                    if (dialog.client != null)
                    {
                        WebDialogClient.sendError(error);
                    }
                }
            });
        }
    }

    /**
     * 「閉じる」ボタンを設置する.<br>
     * @param resourceId リソース・ID
     */
    public final void setCloseButton(final int resourceId)
    {
        // close button
        ImageButton closeImageButton = new ImageButton(this.getContext());
        // The maximum width and height of 45 are in pixels, not scaled by density, and
        // adjustViewBounds keeps the image's aspect ratio within them.
        closeImageButton.setImageResource(resourceId);
        closeImageButton.setClickable(true);
        final WebDialog dialog = this;
        closeImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                dialog.dismiss();
            }
        });
        closeImageButton.setPadding(0, 0, 0, 0);
        closeImageButton.setAdjustViewBounds(true);
        closeImageButton.setMaxHeight(45);
        closeImageButton.setMaxWidth(45);
        // Resource 0 removes the button's default background, so only the image shows.
        closeImageButton.setBackgroundResource(0);

        android.widget.LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        // Each call builds a new bar and replaces the earlier one; only a bar present at the first
        // showDialog is ever displayed.
        this.buttonBar = new LinearLayout(this.getContext());
        this.buttonBar.setGravity(Gravity.RIGHT);
        this.buttonBar.addView(closeImageButton, layoutParams);
        this.buttonBar.setBackgroundColor(Color.rgb(32, 93, 166));
        this.buttonBar.setPadding(0, 0, 0, 0);

        /*
         * button bar not added yet
         */
    }

    /**
     * タイムアウトをリセットする.<br>
     */
    public final void cancelTimeout()
    {
        // A null client is skipped.
        if (client != null)
        {
            client.reset();
        }
    }

    /**
     * Static, so it holds no reference to the dialog; everything it reports goes to native code or
     * WebDialogController.
     */
    public static final class WebDialogClient extends JPWebViewClient
    {
        public WebDialogClient(WebView underlyingView) throws SDKException
        {
            super(underlyingView);
        }

        /*
         * (non-Javadoc)
         * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView,
         * java.lang.String)
         */
        @Override
        public final boolean shouldOverrideUrlLoading(final WebView webView, final String url)
        {
            // Adds nothing to the superclass decision; unlike LoginDialog's client, this client
            // sends no link to the browser.
            return super.shouldOverrideUrlLoading(webView, url);
        }

        @Override
        protected final void handleNgcoreCommand(final String url, final Bundle options)
                throws SDKException
        {
            // After the superclass handling, the command is forwarded to native code as
            // WEBVIEW_DIALOG_ON_NG_COMMAND, with the path as command and the fragment's key/value
            // pairs as params.
            super.handleNgcoreCommand(url, options);
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            // Only one leading slash is removed, so a path of /close becomes the command close and
            // //close becomes /close.
            if (path.indexOf("/") == 0)
            {
                path = path.substring(1, path.length());
            }

            // The fragment reaches parseQuery still encoded, and a URL without a fragment passes
            // an empty string.
            String fragment = uri.getEncodedFragment() == null ? "" : uri.getEncodedFragment();
            HashMap<String, String> params = this.parseQuery(fragment);
            try
            {
                JSONObject obj = new JSONObject();
                obj.put("method",
                        JNIProxy.NativeFunctions.WEBVIEW_DIALOG_ON_NG_COMMAND.ordinal());
                JSONObject parameters = new JSONObject();
                // Each parsed pair becomes a string field of params; a JSON failure anywhere in
                // building or sending is only logged.
                for (Map.Entry<String, String> entry : params.entrySet())
                {
                    parameters.put(entry.getKey(), entry.getValue());
                }
                obj.put("command", path);
                obj.put("params", parameters);

                JNIProxy.callNative(obj.toString());
            }
            catch (Exception e)
            {
                Logger.info(TAG, "json serialize error:", e);
            }
        }

        /**
         * Login-related commands are not handled in this dialog and are only logged.
         */
        @Override
        protected final void handleSessionCallback(final String url) throws SDKException
        {
            Logger.warn(TAG, "Cannot handle session response command:" + url);
        }

        @Override
        protected final void handleOauthCallback(final String url) throws SDKException
        {
            Logger.warn(TAG, "Cannot handle token update command:" + url);
        }

        @Override
        protected final void handleLoginSession(String url) throws SDKException
        {
            Logger.warn(TAG, "Cannot handle SSO login command:" + url);
        }

        @Override
        protected final void handleLoginCancel(String url) throws SDKException
        {
            Logger.warn(TAG, "Cannot handle login cancel command:" + url);
        }

        /**
         * Outgoing, launch and purchase commands go unchanged to the matching WebDialogController
         * method.
         */
        @Override
        protected final void handleOut(String url) throws SDKException
        {
            WebDialogController.getInstance().handleOutgoingResponse(url);
        }

        @Override
        protected final void handleCanLaunch(String url) throws SDKException
        {
            WebDialogController.getInstance().handleLaunchingResponse(url);
        }

        @Override
        protected final void handleIabPurchase(String url) throws SDKException
        {
            WebDialogController.getInstance().handleInAppBillingResponse(url);
        }

        @Override
        protected final void handleKrTstorePurchase(String url) throws SDKException
        {
            WebDialogController.getInstance().handleTStorePurchaseResponse(url);
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // The WebView's error code and description become the Error that is sent to native
            // code.
            Error error = new Error();
            error.setCode(errorCode);
            error.setDescription(description);

            WebDialog.WebDialogClient.sendError(error);
        }

        public static void sendError(Error error)
        {
            try
            {
                // The message holds the method number, plus the error's toJson result under the
                // key error.
                JSONObject obj = new JSONObject();
                obj.put("method", JNIProxy.NativeFunctions.WEBVIEW_DIALOG_ON_ERROR.ordinal());
                obj.put("error", error.toJson());
                JNIProxy.callNative(obj.toString());
            }
            catch (Exception e)
            {
                Logger.info(TAG, "json serialize error:", e);
            }
        }
    }

    @Override
    public final boolean dispatchKeyEvent(final KeyEvent event)
    {
        // Unlike LoginDialog, this dialog does not consume the SEARCH key; only keys that
        // Platform.shouldSuppressKeyEvent selects are consumed.
        if (Platform.shouldSuppressKeyEvent(event))
        {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }
}
