/*
 * Shows the login web pages in a dialog and routes what those pages send back to the
 * LoginController singleton. The constructor builds two WebViews, each with its own
 * LoginWebClient. loadPage resets both clients, picks one holder from the feature flags, sets its
 * timeout and progress options, and shows the dialog only when the page must be visible.
 * LoginWebClient decides which links leave for the device browser and forwards session, token,
 * SSO, cancel, outgoing and launch callbacks, load errors and timeouts to LoginController.
 * Cancelling the dialog reports onLoginCancel.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralnevan.android.Error;
import com.ralnevan.android.FeatureFlags;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.widget.DialogWebView;
import com.ralnevan.android.jp.widget.JPWebViewClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;

/**
 * ログインダイアログクラス<br>
 */
public final class LoginDialog extends Dialog
{
    /**
     * WebView保持クラス.<br>
     */
    final class LoginWebViewHolder
    {
        /**
         * initWebViews fills both fields and attaches client to webView as its WebViewClient.
         */
        public WebView     webView;
        public LoginWebClient client;
    }

    /**
     * Dialog size in density-independent units, width then height. onCreate multiplies each value
     * by the display density and adds 0.5 to round, so at density 1.5 the portrait box is
     * 280*1.5+0.5=420.5, cast to 420, by 440*1.5+0.5=660.5, cast to 660 pixels.
     */
    private static float[]        portraitSize   = { 280, 440 };
    private static float[]        landscapeSize  = { 440, 280 };

    /**
     * Two holders are built in the constructor. Index 0 is used when flags.showWebView is set, and
     * index 1 otherwise.
     */
    private LoginWebViewHolder[]  loginWebViews;
    /**
     * Created in onCreate, so it is null until the dialog has been shown once; loadPage calls show
     * before adding a WebView to it.
     */
    private LinearLayout          contentLayout;
    /**
     * Set once the index-0 WebView has been added to contentLayout, so repeated visible loads do
     * not add the same view twice.
     */
    private boolean               viewAdded      = false;
    /**
     * Set in onCreate from the display shape and read by LoginWebClient.onPageFinished. It stays
     * false, which selects the landscape layout, when pages load before the dialog has ever been
     * shown.
     */
    private boolean               portrait;

    /**
     * コンストラクター.<br>
     * @param context コンテキスト
     * @throws SDKException Ralnevan API エラーが発生した場合
     */
    public LoginDialog(final Context context) throws SDKException
    {
        super(context);
        // context must be an Activity, or this cast throws ClassCastException. The owner activity
        // has to be set before initWebViews, which builds the WebViews on it.
        this.setOwnerActivity((Activity) context);
        this.initWebViews();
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

        // The title feature is dropped before setContentView or addContentView, while Android
        // still accepts window feature requests.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Display display = this.getWindow().getWindowManager().getDefaultDisplay();

        // When Platform.isKorea() is true the content fills the window; otherwise the dialog gets
        // the fixed portrait or landscape box scaled by density.
        if (Platform.isKorea())
        {
            this.setContentView(this.contentLayout);

            this.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        }
        else
        {
            float scale = this.getContext().getResources().getDisplayMetrics().density;

            Logger.verbose("JPLoginDialog", "display scale=" + scale);

            float[] useSize;
            // Width below height counts as portrait; a square display takes the landscape size.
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
        }

        if (display.getWidth() < display.getHeight())
        {
            portrait = true;
        }
        else
        {
            portrait = false;
        }

        // Cancelling the dialog, for example with the back key, tells LoginController the login
        // was cancelled; an SDKException from getInstance is only logged.
        this.setOnCancelListener(new OnCancelListener()
        {
            @Override
            public void onCancel(final DialogInterface dialog)
            {
                try
                {
                    LoginController.getInstance().onLoginCancel();
                }
                catch (SDKException e)
                {
                    Logger.info("JPLoginDialog", "LoginController is not initialized.", e);
                }
            }
        });
    }

    /**
     * WebViewを初期化する.<br>
     * @throws SDKException Ralnevan API エラーが発生した場合
     */
    private void initWebViews() throws SDKException
    {
        // Both holders are created up front, so each WebView and its client exist before loadPage
        // chooses one. An SDKException from the LoginWebClient constructor propagates out of the
        // dialog's constructor.
        loginWebViews = new LoginWebViewHolder[2];

        for (int i = 0; i < loginWebViews.length; i++)
        {
            LoginWebViewHolder holder = new LoginWebViewHolder();

            holder.webView = new DialogWebView(this.getOwnerActivity());
            holder.client = new LoginWebClient(holder.webView);

            holder.webView.setWebViewClient(holder.client);

            loginWebViews[i] = holder;
        }
    }

    /**
     * URLをロードする.<br>
     * @param url URL
     * @param flags フラグ
     */
    public final void loadPage(final String url, final FeatureFlags flags)
    {
        // Both clients are reset before every load, the same step cancelTimeouts performs,
        // whichever holder is then chosen.
        if (loginWebViews != null)
        {
            for (LoginWebViewHolder h : loginWebViews)
            {
                if (h != null && h.client != null)
                {
                    h.client.reset();
                }
            }
            LoginWebViewHolder holder = null;

            // A null flags object selects holder 1, sets no timeout, leaves the dialog hidden and
            // only loads the URL.
            if (flags != null && flags.showWebView)
            {
                holder = loginWebViews[0];
            }
            else
            {
                holder = loginWebViews[1];
            }

            if (holder == null)
            {
                Logger.warn("JPLoginDialog", "WebView for login is not initialized");

                return;
            }

            if (flags != null)
            {
                // checkTimeout passes 10000 to the client and otherwise 0 is passed, so each load
                // sets the value again instead of keeping the earlier one.
                if (flags.checkTimeout)
                {
                    this.setTimeout(holder, 10000);
                }
                else
                {
                    this.setTimeout(holder, 0);
                }

                if (flags.showWebView && holder != null)
                {
                    // Only showWebView shows the dialog. show runs first so that onCreate has
                    // created contentLayout.
                    this.show();
                    // Only holder 0 is ever added here, because this branch runs only when
                    // showWebView picked index 0; holder 1 loads pages without being attached to
                    // the layout.
                    if (!this.viewAdded && holder.webView != null)
                    {
                        this.contentLayout.addView(holder.webView);
                        this.viewAdded = true;
                    }
                }
                boolean showProgress = flags.showProgress;
                boolean waitingForNgCommand = flags.waitingForNgCommand;
                if (holder != null && holder.client != null)
                {
                    holder.client.setShowProgress(showProgress);
                }
                if (holder != null && holder.client != null)
                {
                    holder.client.setWaitingForNgCommand(waitingForNgCommand);
                }
            }

            // holder is non-null here because the null case returned above; the client loads the
            // URL whether or not the dialog is visible.
            holder.client.loadUrl(url);
        }
    }

    /**
     * タイムアウトを設定する.<br>
     * @param holder WebView保持クラス
     * @param timeout タイムアウト
     */
    private void setTimeout(final LoginWebViewHolder holder, final int timeout)
    {
        // A missing holder or client makes this a no-op, so neither the timeout value nor the
        // callback changes.
        if (holder == null || holder.client == null)
        {
            return;
        }

        holder.client.setTimeout(timeout);
        // For a timeout of 0, no timeout callback is installed here.
        if (timeout > 0)
        {
            holder.client.setTimeoutCallback(new JPWebViewClient.AlertCallback()
            {
                @Override
                public void onAccepted()
                {
                    // On timeout the error is reported as code 500 with a fixed description,
                    // through the same sendError path that WebView load errors use.
                    Logger.error("JPLoginDialog",
                            "WebView is timeout!:"
                                    + (holder.webView != null ? holder.webView.getUrl() : ""));
                    Error error = new Error();
                    error.setCode(500);
                    error.setDescription("Error.  Request timeout.");

                    if (holder.client != null)
                    {
                        LoginWebClient.sendError(error);
                    }
                }
            });
        }
    }

    /**
     * タイムアウトを解除する.<br>
     */
    public final void cancelTimeouts()
    {
        if (loginWebViews != null)
        {
            for (LoginWebViewHolder h : loginWebViews)
            {
                if (h != null && h.client != null)
                {
                    h.client.reset();
                }
            }
        }
    }

    /**
     * ログインWebViewクライアント.<br>
     */
    public final class LoginWebClient extends JPWebViewClient
    {
        private LoginDialog owner;

        public LoginWebClient(final WebView underlyingView) throws SDKException
        {
            super(underlyingView);
            this.owner = LoginDialog.this;
        }

        /*
         * (non-Javadoc)
         * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
         */
        @Override
        public final void onPageFinished(final WebView view, final String url)
        {
            super.onPageFinished(view, url);
            // After each finished page, the dialog injects a call to the page's own
            // layout_portrait or layout_landscape function, chosen by the orientation recorded in
            // onCreate.
            if (owner.portrait)
            {
                view.loadUrl("javascript:layout_portrait();");
            }
            else
            {
                view.loadUrl("javascript:layout_landscape();");
            }
        }

        /*
         * (non-Javadoc)
         * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView,
         * java.lang.String)
         */
        @Override
        public final boolean shouldOverrideUrlLoading(final WebView webView, final String url)
        {
            boolean ret = false;
            // The superclass sees the URL first; if it handles the URL, no browser decision is
            // made here.
            if (super.shouldOverrideUrlLoading(webView, url))
            {
                ret = true;
            }
            else
            {
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                String path = uri.getPath();

                boolean openInBrowser = false;
                // In Korea only the /_from_sdk path leaves for the browser. Elsewhere every path
                // except the five login endpoints does, so /help opens in the browser while
                // /_sdk_auth stays in the dialog.
                if (Platform.isKorea())
                {
                    if ("/_from_sdk".equals(path))
                    {
                        openInBrowser = true;
                    }
                }
                else
                {
                    // A URL with a null path matches none of the five names, so it also goes to
                    // the browser.
                    if (!"/_lg".equals(path)
                            && !"/_logout".equals(path)
                            && !"/_sdk_auth".equals(path)
                            && !"/_sdk_chk2".equals(path) && !"/_sdk_chk_and_auth".equals(path))
                    {
                        openInBrowser = true;
                    }
                }

                if (openInBrowser)
                {
                    Logger.debug("JPLoginDialog", "show url in default browser:" + url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    webView.getContext().startActivity(intent);
                    // Returning true stops the WebView from loading the URL itself once it has
                    // been handed to the browser activity.
                    ret = true;
                }
            }

            return ret;
        }

        /**
         * The handle overrides pass each command URL unchanged to the matching LoginController
         * method; handleLoginCancel alone drops the URL.
         */
        @Override
        protected final void handleSessionCallback(final String url) throws SDKException
        {
            LoginController.getInstance().handleSessionResponse(url);
        }

        @Override
        protected final void handleOauthCallback(final String url) throws SDKException
        {
            LoginController.getInstance().handleTokenUpdateResponse(url);
        }

        @Override
        protected final void handleLoginSession(String url) throws SDKException
        {
            LoginController.getInstance().handleSsoLoginResponse(url);
        }

        @Override
        protected final void handleLoginCancel(String url) throws SDKException
        {
            LoginController.getInstance().handleLoginCancelResponse();
        }

        @Override
        protected final void handleOut(String url) throws SDKException
        {
            LoginController.getInstance().handleOutgoingResponse(url);
        }

        @Override
        protected final void handleCanLaunch(String url) throws SDKException
        {
            LoginController.getInstance().handleLaunchingResponse(url);
        }

        /**
         * Purchase commands are not served in the login dialog and are only logged.
         */
        @Override
        protected final void handleIabPurchase(String url) throws SDKException
        {
            Logger.warn("JPLoginDialog", "Cannot handle in-app billing command:" + url);
        }

        @Override
        protected final void handleKrTstorePurchase(String url) throws SDKException
        {
            Logger.warn("JPLoginDialog", "Cannot handle T Store purchase command:" + url);
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // The WebView's error code and description become an Error that sendError passes to
            // LoginController.reportError.
            Error error = new Error();
            error.setCode(errorCode);
            error.setDescription(description);

            LoginWebClient.sendError(error);
        }

        public static void sendError(Error error)
        {
            // An SDKException from getInstance is logged at info level, and the error is then
            // dropped.
            try
            {
                LoginController.getInstance().reportError(error);
            }
            catch (SDKException e)
            {
                Logger.info("JPLoginDialog", "LoginController is not initialized.", e);
            }
        }
    }

    @Override
    public final boolean dispatchKeyEvent(final KeyEvent event)
    {
        // The SEARCH key and suppressed keys are consumed; all other keys take the normal
        // dispatch.
        if (event.getKeyCode() != KeyEvent.KEYCODE_SEARCH && !Platform.shouldSuppressKeyEvent(event))
        {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
                event.getKeyCode();
            }

            // Keys that pass go to Dialog's default handling, which includes the back-key cancel
            // that fires the OnCancelListener set in onCreate.
            return super.dispatchKeyEvent(event);
        }

        return true;
    }
}
