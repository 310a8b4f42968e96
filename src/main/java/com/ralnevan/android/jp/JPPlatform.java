/*
 * Sets up the JP backend for Platform and drives the portal-app dialogs. At construction it picks
 * billing controllers by market code and initializes them with the activity, then passes restart
 * and stop events on to them. launchPortalApp and openUserProfile branch on server mode: in
 * sandbox mode they show a one-button notice, and otherwise they build a server page URL and pass
 * it to showDashboardDialog. That method wraps the page URL in a custom-scheme dashboard link and
 * checks whether any installed activity handles it. It then either asks to open the link or falls
 * through to downloadPortalApp, which offers a download page. On most paths the caller's
 * OnDialogComplete.onDismiss runs once the user answers.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.ralnevan.android.ActivityLifecycle;
import com.ralnevan.android.ActivityProvider;
import com.ralnevan.android.ApiEndpoints;
import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.GoogleBillingController;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.kr.KRTStoreController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public final class JPPlatform implements Platform.Backend {
    /**
     * Billing controllers chosen for the current market; filled once in initControllers and walked
     * on every lifecycle callback, so it is never null after construction.
     */
    private List<ActivityLifecycle> controllers;


    public JPPlatform(Activity activity) {
        Logger.verbose("JPPlatform", "constructor of JPPlatform called");

        initControllers(activity);
    }

    private void initControllers(Activity activity) {
        controllers = new ArrayList<ActivityLifecycle>();
        // For example, DAUM registers both Google billing and T Store, while any market code not
        // listed leaves the list empty, so lifecycle forwarding then does nothing.
        switch ( Ralnevan.getMarketCode() ) {
            case GOOGLE_ANDROID_MARKET:
                controllers.add(GoogleBillingController.getInstance());
                break;
            case SK_TSTORE:
                controllers.add(KRTStoreController.getInstance());
                break;
            case DAUM:
                controllers.add(GoogleBillingController.getInstance());
                controllers.add(KRTStoreController.getInstance());
                break;
            default:
                break;
        }

        // Controllers are initialized only after the list is complete, and each one receives the
        // same activity.
        for (ActivityLifecycle activityLifecycle : controllers) {
            activityLifecycle.initialize(activity);
        }
    }

    @Override
    public final void onRestart() {
        // Billing controllers are restarted before LoginController, and an SDKException from
        // LoginController.getInstance is only logged, so onRestart never throws.
        for (ActivityLifecycle activityLifecycle : controllers) {
            activityLifecycle.onRestart();
        }

        try {
            LoginController.getInstance().onRestart();
        } catch (SDKException e) {
            Logger.error("JPPlatform", "LoginController is not ready.");
        }
    }

    @Override
    public final void onStop() {
        for (ActivityLifecycle activityLifecycle : controllers) {
            activityLifecycle.onStop();
        }
    }

    @Override
    public final void launchPortalApp(final Service.OnDialogComplete complete) throws SDKException {
        // In sandbox mode no URL is built and only the notice dialog is shown; otherwise the
        // server root (server URL plus "/") is the page the portal app opens.
        if (ApiEndpoints.getInstance().getServerMode() == Ralnevan.ServerMode.SANDBOX) {
            final String errorMessage = JNIProxy.getTextJp("この機能はSandbox上では確認できません。");
            showConfirmDialog(errorMessage, complete);
        } else {
            String pageUrl = ApiEndpoints.getInstance().getServerUrl() + "/";

            final String promoMessage = JNIProxy.getTextJp("モバゲーアプリをダウンロードしますか？");
            final String nonPromoMessage = JNIProxy.getTextJp("モバゲーアプリを開きます。");

            showDashboardDialog(pageUrl, promoMessage, nonPromoMessage, complete);
        }
    }

    @Override
    public final void openUserProfile(final String userId, final Service.OnDialogComplete complete) throws SDKException {
        if (ApiEndpoints.getInstance().getServerMode() == Ralnevan.ServerMode.SANDBOX) {
            final String errorMessage = JNIProxy.getTextJp("この機能はSandbox上では確認できません。");
            showConfirmDialog(errorMessage, complete);
        } else {
            // The user id is appended as given, so "42" yields server URL plus "/_u?u=42"; the
            // whole URL is later encoded as one parameter value in showDashboardDialog.
            String pageUrl = ApiEndpoints.getInstance().getServerUrl() + "/_u?u=" + userId;

            final String promoMessage = JNIProxy.getTextJp("プロフィールページを開くにはモバゲーアプリが必要です。モバゲーアプリをダウンロードしますか？");
            final String nonPromoMessage = JNIProxy.getTextJp("モバゲーアプリでプロフィールページを開きます。");

            showDashboardDialog(pageUrl, promoMessage, nonPromoMessage, complete);
        }
    }

    /**
     * Decides between opening the portal app and offering its download, based on whether any
     * installed activity answers the dashboard link; promoMessage is used for the download prompt
     * and nonPromoMessage for the open prompt.
     */
    private void showDashboardDialog(String pageUrl, final String promoMessage, final String nonPromoMessage, final Service.OnDialogComplete complete) throws SDKException {
        String encodedPageUrl = "";
        try {
            // The page URL has to travel as a single url parameter, so reserved characters are
            // escaped, for example "srv/_u?u=1" becomes "srv%2F_u%3Fu%3D1".
            encodedPageUrl = URLEncoder.encode(pageUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // On this exception the method returns without showing any dialog and without calling
            // complete.
            return;
        }

        String scheme;
        if (Platform.isKorea()) {
            scheme = "ralnevan-kr";
        } else {
            scheme = "ralnevan-jp";
        }

        final String dashboardUrl = scheme + "://" + "/dashboard?url=" + encodedPageUrl;
        final Intent intent =
                new Intent(Intent.ACTION_VIEW, Uri.parse(dashboardUrl));

        PackageManager manager = null;
        List<ResolveInfo> ril = null;

        manager = ActivityProvider.getInstance().getActivity().getPackageManager();   //クライアントのアプリケーション PackageManager

        //ralnevan scheme用のインテントから取得するResolveInfoのList（空なら未インストール）
        ril = manager.queryIntentActivities(intent, 0);

        // An empty result means no installed activity handles the scheme, so the flow switches to
        // the download prompt with promoMessage.
        if (ril.isEmpty()) {
            downloadPortalApp(promoMessage, complete);
        } else {
            ConfirmDialogController.ConfirmCallbacks confirmCallbacks = new ConfirmDialogController.ConfirmCallbacks() {
                @Override
                public void onConfirm() {
                    Logger.info("JPPlatform", "start: launching portal app...");
                    try {
                        // If no handler exists by the time the user confirms,
                        // ActivityNotFoundException leads to the download prompt, and if even that
                        // dialog fails, complete is dismissed here so the caller still gets its
                        // callback.
                        ActivityProvider.getInstance().getActivity().startActivity(intent);
                        complete.onDismiss();
                    } catch (ActivityNotFoundException e) {
                        try {
                            downloadPortalApp(promoMessage, complete);
                        } catch (SDKException sdke) {
                            sdke.printStackTrace();
                            complete.onDismiss();
                        }
                    }
                }

                @Override
                public void onCancel() {
                    Logger.info("JPPlatform", "canceled: downloading portal app.");
                    complete.onDismiss();
                }
            };

            String openButtonTitle = "OK";
            String cancelButtonTitle = "キャンセル";
            openButtonTitle = JNIProxy.getTextJp(openButtonTitle);
            cancelButtonTitle = JNIProxy.getTextJp(cancelButtonTitle);
            ConfirmDialogController.getInstance().showConfirmDialog("",
                    nonPromoMessage,
                    openButtonTitle,
                    cancelButtonTitle,
                    confirmCallbacks);
        }
    }

    /**
     * Shows a confirm dialog with the given message. On confirm it calls complete.onDismiss first
     * and then opens the portal download page through any ACTION_VIEW handler; on cancel it only
     * calls complete.
     */
    final void downloadPortalApp(final String message, final Service.OnDialogComplete complete) throws SDKException {
        ConfirmDialogController.ConfirmCallbacks confirmCallbacks = new ConfirmDialogController.ConfirmCallbacks() {
            @Override
            public void onConfirm() {
                Logger.info("JPPlatform", "starting to download portal app.");
                complete.onDismiss();

                String downloadUrl = "";
                try {
                    Ralnevan.MarketCode marketCode = Platform.getInstance().getMarketCode();
                    String marketCodeString;
                    // Maps the market to the market parameter: for example SK_TSTORE gives "sk",
                    // DAUM_DENA gives "dena_db", and any unlisted market falls back to "dena".
                    switch (marketCode) {
                        case GOOGLE_ANDROID_MARKET:
                            marketCodeString = "amkt";
                            break;
                        case SK_TSTORE:
                            marketCodeString = "sk";
                            break;
                        case DAUM:
                            marketCodeString = "am_db";
                            break;
                        case DAUM_DENA:
                            marketCodeString = "dena_db";
                            break;
                        default:
                            marketCodeString = "dena";
                            break;
                    }

                    String user_id = Platform.getInstance().getUserId();
                    String via_game_id = Platform.getInstance().getAppId();
                    // Example result: server URL plus
                    // "/_ralnevan_portal_dl?_from=nativesdk&via_game_id=A&user_id=U&market=amkt"
                    // for app A, user U on the Google market.
                    downloadUrl = ApiEndpoints.getInstance().getServerUrl() + "/_ralnevan_portal_dl?_from=nativesdk" + "&via_game_id=" + via_game_id + "&user_id=" + user_id + "&market=" + marketCodeString;

                } catch (SDKException e) {
                    e.printStackTrace();
                    // If a Platform lookup throws, no page is opened; complete has already been
                    // dismissed above.
                    return;
                }

                Uri uri = Uri.parse(downloadUrl);

                Intent intent =
                        new Intent(Intent.ACTION_VIEW, uri);

                ActivityProvider.getInstance().getActivity().startActivity(intent);
            }

            @Override
            public void onCancel() {
                Logger.info("JPPlatform", "canceled: downloading portal app.");
                complete.onDismiss();
            }
        };

        String openButtonTitle = "OK";
        String cancelButtonTitle = "キャンセル";
        openButtonTitle = JNIProxy.getTextJp(openButtonTitle);
        cancelButtonTitle = JNIProxy.getTextJp(cancelButtonTitle);
        ConfirmDialogController.getInstance().showConfirmDialog("",
                message,
                openButtonTitle,
                cancelButtonTitle,
                confirmCallbacks);
    }

    /**
     * Single-button notice. complete runs when the dialog is dismissed, or immediately if the
     * dialog cannot be shown, so in this method the caller hears back on both paths.
     */
    private void showConfirmDialog(String message, final Service.OnDialogComplete complete) throws SDKException {
        try {
            String openButtonTitle = "OK";
            ConfirmDialogController.getInstance().showConfirmDialog("",
                    message,
                    openButtonTitle,
                    new ConfirmDialogController.DismissCallback(){
                        @Override
                        public void onDismiss() {
                            complete.onDismiss();
                        }
                    }
            );
        } catch (SDKException sdke) {
            Logger.info("JPPlatform", "showing confirm dialog error:", sdke);
            complete.onDismiss();
        }
    }

}
