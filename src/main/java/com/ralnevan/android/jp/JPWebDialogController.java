/*
 * Hosts a WebDialog on the current activity and answers commands that the page sends back: launch
 * checks, outgoing app links, Google in-app billing and T Store purchases. Each handler turns the
 * command URL's query into a Bundle through UrlUtils.parseQuery and acts on installed apps or
 * billing controllers. It reports back by loading a javascript: URL or a completion page into the
 * same dialog. The webDialog field is shared state: openUrl replaces it, dismiss clears it, and
 * the asynchronous purchase callbacks check it for null when they fire.
 * LoginController.setSDKCookies is called before pages load or the dialog is shown.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.ralnevan.android.ActivityProvider;
import com.ralnevan.android.ApiEndpoints;
import com.ralnevan.android.Error;
import com.ralnevan.android.FeatureFlags;
import com.ralnevan.android.GoogleBillingController;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.WebDialogController;
import com.ralnevan.android.kr.KRTStoreController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.UrlUtils;

import java.util.ArrayList;
import java.util.List;

public final class JPWebDialogController extends WebDialogController {
    /**
     * Current dialog; replaced by every openUrl and set to null by dismiss only when it was
     * showing.
     */
    private WebDialog webDialog;
    /**
     * Zero means no custom close button; the id is kept so that every dialog built later by
     * createWebDialog gets the same button.
     */
    private int closeButtonImageId = 0;

    public JPWebDialogController() throws SDKException {
        super();
        Logger.verbose("JPWebDialogController", "constructor of JPWebDialogController called");
        // A dialog exists from construction on, so show and the response handlers have one to use
        // before any openUrl.
        createWebDialog();
    }

    @Override
    public final void openUrl(final String url) throws SDKException {
        // Each openUrl starts from a freshly built dialog with default FeatureFlags, and returns
        // quietly if none could be built.
        createWebDialog();
        if (webDialog == null) {
            return;
        }
        FeatureFlags featureFlags = new FeatureFlags();
        LoginController.getInstance().setSDKCookies();
        webDialog.loadPage(url, featureFlags);
        Logger.verbose("JPWebDialogController", "loading url:" + url);
    }

    @Override
    public final synchronized void show() throws SDKException {
        // A dialog already on screen is dismissed before it is shown again.
        if (webDialog != null && webDialog.isShowing()) {
            webDialog.dismiss();
        }
        LoginController.getInstance().setSDKCookies();
        if (webDialog != null) {
            webDialog.showDialog();
        }
    }

    @Override
    public final synchronized void dismiss() {
        if (webDialog != null && webDialog.isShowing()) {
            webDialog.dismiss();
            webDialog = null;
        }
    }

    public final void setCloseButtonImage(int closeButtonImageId) {
        this.closeButtonImageId = closeButtonImageId;
        // The stored id is applied to the current dialog now and also reaches dialogs that
        // createWebDialog builds later.
        webDialog.setCloseButton(this.closeButtonImageId);
    }

    /**
     * If the activity or dialog cannot be obtained, the error is only logged and webDialog keeps
     * its previous value, because the assignment never runs.
     */
    private void createWebDialog() {
        try {
            webDialog = new WebDialog(ActivityProvider.getInstance().getActivity());
            // Touching outside the dialog does not cancel it, so it closes only through its own
            // controls or dismiss.
            webDialog.setCanceledOnTouchOutside(false);
            if (this.closeButtonImageId != 0) {
                webDialog.setCloseButton(this.closeButtonImageId);
            }
        } catch (SDKException sdke) {
            Logger.info("JPWebDialogController", "createWebDialog error:", sdke);
        }
    }

    @Override
    public final void handleLaunchingResponse(final String url) {
        // Tells the page whether the link in its url parameter can be opened by an installed app,
        // optionally limited to the listed packages, by calling can_launch(n) in the page.
        Bundle urlBundle = UrlUtils.parseQuery(url);
        Logger.debug("JPWebDialogController", "urlBundle=" + urlBundle);
        if (urlBundle.containsKey("url")) {
            Uri uri = Uri.parse(urlBundle.getString("url"));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            Activity activity = ActivityProvider.getInstance().getActivity();
            List<ResolveInfo> installAppList = activity.getPackageManager().queryIntentActivities(intent, 0);
            Logger.debug("JPWebDialogController","installAppList" + installAppList);
            List<String> packageNameList = new ArrayList<String>();
            for (ResolveInfo info : installAppList) {
                packageNameList.add(info.activityInfo.packageName);
            }

            String[] filterPackageList = null;
            if (urlBundle.containsKey("packages")) {
                String stringList = urlBundle.getString("packages");
                if (stringList != null && stringList.length() > 0) {
                    // The packages value is colon-separated, for example "a.b:c.d" becomes ["a.b",
                    // "c.d"]; a missing or empty value means no filter.
                    filterPackageList = stringList.split(":");
                }
            }

            // with a package filter: index of the first installed package plus one, 0 if none is installed
            int result = 0;
            if (filterPackageList != null) {
                // For example, with the filter ["a.b", "c.d"] and only c.d installed, the loop
                // stops at i = 1 and result becomes 2.
                for (int i = 0; i < filterPackageList.length; i++) {
                    Logger.debug("JPWebDialogController", "packageName=" + filterPackageList[i]);
                    if (packageNameList.contains(filterPackageList[i])) {
                        result = i + 1;
                        break;
                    }
                }
            } else {
                // Without a filter the answer is only a yes or no: 1 if any activity handles the
                // link, otherwise 0.
                if (packageNameList.size() > 0) {
                    result = 1;
                }
            }
            // For example "javascript:can_launch(2);" runs in the existing page with the web view
            // hidden, the progress indicator shown and timeout checking on.
            String javascriptMessage = "javascript:can_launch(" + result + ");";
            FeatureFlags flag = new FeatureFlags();
            flag.showProgress = true;
            flag.showWebView = false;
            flag.checkTimeout = true;
            flag.waitingForNgCommand = false;
            webDialog.loadPage(javascriptMessage, flag);
            Logger.verbose("JPWebDialogController", "loading url:" + javascriptMessage);
        }
    }

    @Override
    public final void handleOutgoingResponse(final String url) {
        // Opens the link in the url parameter outside the dialog, or treats it as the end of a
        // login when its scheme belongs to this app.
        Bundle urlBundle = UrlUtils.parseQuery(url);
        Logger.debug("JPWebDialogController", "urlBundle=" + urlBundle);
        if (urlBundle.containsKey("url")) {
            Activity activity = ActivityProvider.getInstance().getActivity();
            String stringUrl = urlBundle.getString("url");
            Uri uri = Uri.parse(stringUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            String appId = Platform.getInstance().getAppId();
            // A scheme of "ralnevan-jp-" followed by this app's id marks a login callback, so
            // LoginController is told the login finished and no activity is started.
            if (intent.getScheme().equals("ralnevan-jp-" + appId)) {
                try {
                    LoginController loginController = LoginController.getInstance();
                    Platform.getInstance();
                    loginController.onLoginComplete();
                } catch (SDKException e) {
                    e.printStackTrace();
                }

            } else {
                // For the plain ralnevan-jp scheme, "&packageName=" and this activity's package
                // name are appended so the receiving app can tell where the request came from; the
                // intent is rebuilt from the new URL.
                if (intent.getScheme().equals("ralnevan-jp")) {
                    stringUrl += "&packageName=" + activity.getComponentName().getPackageName();
                    uri = Uri.parse(stringUrl);
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                }
                Logger.debug("JPWebDialogController", "handleNgcoreCommand out uri=" + uri);
                Logger.debug("JPWebDialogController", "handleNgcoreCommand out intent=" + intent);
                List<ResolveInfo> installAppList = activity.getPackageManager().queryIntentActivities(intent, 0);
                Logger.debug("JPWebDialogController","installAppList" + installAppList);
                List<String> packageNameList = new ArrayList<String>();
                for (ResolveInfo info : installAppList) {
                    packageNameList.add(info.activityInfo.packageName);
                    Logger.debug("JPWebDialogController", " packageNameList.add(" + info.activityInfo.packageName);
                }

                String[] filterPackageList = null;
                if (urlBundle.containsKey("packages")) {
                    String stringList = urlBundle.getString("packages");
                    if (stringList != null && stringList.length() > 0) {
                        filterPackageList = stringList.split(":");
                    }
                }
                // With a filter, only the first listed package that can handle the link is
                // launched, pinned through setPackage; if none matches, nothing starts.
                if (filterPackageList != null) {
                    for (int i = 0; i < filterPackageList.length; i++) {
                        Logger.debug("JPWebDialogController", "startActivity packageName=" + filterPackageList[i]);
                        if (packageNameList.contains(filterPackageList[i])) {
                            Logger.debug("JPWebDialogController", "startActivity packageName found");
                            intent.setPackage(filterPackageList[i]);
                            activity.startActivity(intent);
                            break;
                        }
                    }
                } else {
                    // Without a filter the intent starts only when at least one handler exists,
                    // which avoids ActivityNotFoundException.
                    if (packageNameList.size() > 0) {
                        activity.startActivity(intent);
                    }
                }
            }
        }
    }

    @Override
    public final void handleInAppBillingResponse(final String url) {
        // A command carrying order_id starts a Google billing purchase; when the purchase flow
        // ends, the dialog shows the completion page.
        Bundle urlBundle = UrlUtils.parseQuery(url);
        Logger.debug("JPWebDialogController", "urlBundle=" + urlBundle);
        if (urlBundle.containsKey("order_id")) {
            String orderId = urlBundle.getString("order_id");
            String productId = urlBundle.getString("product_id");
            String type = urlBundle.getString("type");
            String unitPrice = urlBundle.getString("unit_price");
            String location = urlBundle.getString("location");

            final JPWebDialogController controller = this;
            GoogleBillingController.getInstance().requestPurchase(orderId, productId, unitPrice, new Service.OnDialogComplete() {
                @Override
                public void onDismiss() {
                    // The dialog may have been dismissed or replaced while billing ran, so the
                    // field is read when the callback fires, not when the purchase started.
                    if (controller.webDialog != null) {
                        try {
                            // 購入完成時に表示するWebページを読み込む
                            LoginController.getInstance().setSDKCookies();
                            String pageUrl = ApiEndpoints.getInstance().getServerUrl() + "/_coin_vc_done";
                            FeatureFlags featureFlags = new FeatureFlags();
                            featureFlags.showWebView = true;
                            featureFlags.checkTimeout = false;
                            controller.webDialog.loadPage(pageUrl, featureFlags);

                        } catch (SDKException sdke) {
                            Logger.debug("JPWebDialogController", "cannot show coin purchase complete page.", sdke);
                        }
                    }
                }
            });
        }
    }

    @Override
    public final void handleTStorePurchaseResponse(final String url) {
        // A command carrying t_id starts a T Store purchase through KRTStoreController with the
        // values from the query.
        Bundle urlBundle = UrlUtils.parseQuery(url);
        Logger.debug("JPWebDialogController", "urlBundle=" + urlBundle);
        if (urlBundle.containsKey("t_id")) {
            String appId = urlBundle.getString("app_id");
            String productId = urlBundle.getString("product_id");
            String tId = urlBundle.getString("t_id");
            String price = urlBundle.getString("price");
            String bpIp = urlBundle.getString("bp_ip");
            // A missing or non-numeric bp_port makes Integer.parseInt throw NumberFormatException
            // out of this handler before any purchase starts.
            int bpPort = Integer.parseInt(urlBundle.getString("bp_port"));

            final JPWebDialogController controller = this;
            KRTStoreController.getInstance().purchaseItem(appId, productId, tId, price, bpIp, bpPort, new KRTStoreController.OnPurchaseComplete() {
                @Override
                public void onSuccess(int resultStatus) {
                    if (controller.webDialog != null) {
                        try {
                            // 購入完成時に表示するWebページを読み込む
                            LoginController.getInstance().setSDKCookies();
                            String pageUrl = ApiEndpoints.getInstance().getServerUrl() + "/_coin_done";
                            // For example, resultStatus 0 gives server URL plus
                            // "/_coin_done?type=1&status=0".
                            pageUrl += "?type=1&status=" + String.valueOf(resultStatus);
                            FeatureFlags featureFlags = new FeatureFlags();
                            featureFlags.showWebView = true;
                            featureFlags.checkTimeout = false;
                            controller.webDialog.loadPage(pageUrl, featureFlags);

                        } catch (SDKException sdke) {
                            Logger.debug("JPWebDialogController", "cannot show coin purchase complete page.", sdke);
                        }
                    }
                }

                @Override
                public void onError(Error error) {
                    Logger.warn("JPWebDialogController", "Cannot complete T Store purchase:" + error);
                    if (controller.webDialog != null) {
                        // The dialog is dismissed directly rather than through dismiss(), so the
                        // webDialog field stays set.
                        controller.webDialog.dismiss();
                    }
                }
            });
        }
    }

    @Override
    public final void cancelTimeout() {
        if (webDialog != null) {
            webDialog.cancelTimeout();
        }
    }
}
