package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.ralnevan.android.jp.WebDialog;
import com.ralnevan.android.jp.widget.JPWebViewClient;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.social.jp.Service.DocumentType;
import com.ralnevan.android.stub.NativeCore;
import com.ralnevan.android.unity3d.UnityProxy;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class WebDialogTest extends SdkTestBase {

    /**
     * Counts onDismiss calls from every callback in a test, so two closes should give 2.
     */
    private int dismissed;
    private final Service.OnDialogComplete onDismiss = new Service.OnDialogComplete() {
        public void onDismiss() {
            dismissed++;
        }
    };

    @Test
    public void coreLoadsHiddenThenShowsWithCloseButtonThenDismisses() {
        JNIProxy.loadUrlWebviewDialog("http://localhost/page");
        // Loading alone must not show a web dialog; it stays hidden until showWebviewDialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof WebDialog);
        JNIProxy.showWebviewDialog();
        WebDialog dialog = shownDialog();
        assertEquals("http://localhost/page", shadowOf(find(dialog, WebView.class)).getLastLoadedUrl());
        assertNotNull(find(dialog, ImageButton.class));
        JNIProxy.dismissWebviewDialog();
        drain();
        assertFalse(dialog.isShowing());
        // The dismissal is reported to the core as a command once the loops are drained.
        assertNotNull(NativeCore.lastCommand("WEBVIEW_DIALOG_ON_DISMISS"));
        JNIProxy.showWebviewDialog();
        // Once dismissed, a later show does not bring the same dialog back.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void closingAnswersTheRequestThatOpenedIt() {
        // Two different services open the dialog in turn, and each close must call back the
        // callback of the request that opened it.
        Service.showBankUi(onDismiss);
        drain();
        assertTrue(lastUrl().endsWith("/bank"));
        find(shownDialog(), ImageButton.class).performClick();
        drain();
        com.ralnevan.android.social.jp.Service.openDocument(DocumentType.AGREEMENT,
                new com.ralnevan.android.social.jp.Service.OnDialogComplete() {
                    public void onDismiss() {
                        dismissed++;
                    }
                });
        drain();
        assertTrue(lastUrl().endsWith("/document/agreement"));
        find(shownDialog(), ImageButton.class).performClick();
        drain();
        assertEquals(2, dismissed);
    }

    @Test
    public void webViewErrorReportsAndClosesTheDialog() throws Exception {
        Service.showBankUi(onDismiss);
        drain();
        WebDialog dialog = shownDialog();
        WebView web = find(dialog, WebView.class);
        // The code -2 is passed in, and the test checks that the same number reaches the core.
        client(web).onReceivedError(web, -2, "host lookup", "http://localhost/bank");
        drain();
        assertEquals(-2, NativeCore.lastCommand("WEBVIEW_DIALOG_ON_ERROR").getJSONObject("error").getInt("code"));
        assertFalse(dialog.isShowing());
        assertEquals(1, dismissed);
    }

    @Test
    public void friendPickerCommandsReachUnity() throws Exception {
        // The native data gets u1 with friends f1 and f2 before the test logs in as u1.
        NativeCore.addUser("u1", "One");
        NativeCore.addUser("f1", "F");
        NativeCore.addUser("f2", "G");
        NativeCore.addFriend("u1", "f1");
        NativeCore.addFriend("u1", "f2");
        Ralnevan.loginWithUsernameAndPassword("u1", "pw");
        UnityProxy.openFriendPicker("5");
        drain();
        // Messages sent while opening are dropped, so only the picker's results are checked.
        UnityPlayer.takeMessages();
        // Picker results arrive in the URL fragment, with ids joined by commas.
        page("ngcore:///friend_picker/picked#user_ids=f1,f2");
        page("ngcore:///friend_picker/invite_sent#user_ids=f2");
        // The invite page's command reaches the core with its fragment parsed into params.
        JSONObject command = NativeCore.lastCommand("WEBVIEW_DIALOG_ON_NG_COMMAND");
        assertEquals("friend_picker/invite_sent", command.optString("command"));
        assertEquals("f2", command.getJSONObject("params").optString("user_ids"));
        find(shownDialog(), ImageButton.class).performClick();
        drain();
        String sent = UnityPlayer.takeMessages().toString();
        // The picked and invite results and the dismissal are all found among the messages sent by
        // the time the dialog is closed, matched by substring.
        assertTrue(sent, sent.contains("OnFriendPickerCompletePicked") && sent.contains("f1,f2"));
        assertTrue(sent, sent.contains("OnFriendPickerCompleteInvite"));
        assertTrue(sent, sent.contains("OnFriendPickerCompleteDismiss"));
    }

    @Test
    public void outLaunchesTheInstalledAppOrRestartsLogin() throws Exception {
        // An activity in com.portal is registered to answer VIEW intents for the ralnevan-jp
        // scheme.
        install(activity, "com.portal", "ralnevan-jp");
        openDialog();
        // packages lists candidates separated by :, and only com.portal is installed.
        page("ngcore:///out?url=" + Uri.encode("ralnevan-jp://top?a=1") + "&packages=com.other:com.portal");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.portal", started.getPackage());
        // The launched URL gets the game's package name appended as the packageName query
        // parameter.
        assertEquals("ralnevan-jp://top?a=1&packageName=" + activity.getPackageName(), started.getDataString());
        // A URL whose scheme ends in the app id app-1 starts no activity; instead the login
        // dialog's second web view loads the auth page.
        page("ngcore:///out?url=" + Uri.encode("ralnevan-jp-app-1://back"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Login state is private, so it is read by name: loginDialog, then its loginWebViews
        // array, then the holder's webView.
        Object loginDialog = field(LoginController.getInstance(), "loginDialog");
        Object holder = ((Object[]) field(loginDialog, "loginWebViews"))[1];
        String url = shadowOf((WebView) field(holder, "webView")).getLastLoadedUrl();
        assertTrue(url, url.contains("/_sdk_auth?"));
    }

    @Test
    public void canLaunchAnswersThePage() {
        install(activity, "com.portal", "ralnevan-jp");
        openDialog();
        page("ngcore:///can_launch?url=" + Uri.encode("ralnevan-jp://top") + "&packages=com.other:com.portal");
        // The answer goes back to the page by loading a javascript: URL; a scheme nothing handles
        // gives 0.
        assertEquals("javascript:can_launch(2);", lastUrl());
        page("ngcore:///can_launch?url=" + Uri.encode("nothing-here://top"));
        assertEquals("javascript:can_launch(0);", lastUrl());
    }

    @Test
    public void webviewApiAndOpenWithNewView() {
        openDialog();
        page("ngcore:///webview_api#command=can_execute_onetime_command");
        // The expected text has a space after javascript:, unlike the can_launch answer, and is
        // matched exactly.
        assertEquals("javascript: recv_can_execute_onetime_command(1)", lastUrl());
        page("ngcore:///open_with_new_view#url=" + Uri.encode("http://localhost/next"));
        assertEquals("http://localhost/next", lastUrl());
        // A URL outside the localhost host is not loaded directly but wrapped in _sdk_out on
        // sp.localhost, with the original URL encoded.
        page("ngcore:///open_with_new_view#url=" + Uri.encode("http://elsewhere.example/x"));
        assertEquals("http://sp.localhost/_sdk_out?url=" + Uri.encode("http://elsewhere.example/x"), lastUrl());
    }

    @Test
    public void pageTimeoutShowsConnectionAlertAndAcceptingReportsError() throws Exception {
        Service.showBankUi(onDismiss);
        drain();
        WebDialog dialog = shownDialog();
        WebView web = find(dialog, WebView.class);
        JPWebViewClient client = client(web);
        // A timeout of 1 makes the page-load watch fire almost at once. The loop waits up to 40 ×
        // 50 ms = 2 s for the progress dialog to be replaced by an alert.
        client.setTimeout(1);
        client.onPageStarted(web, "http://localhost/bank", null);
        for (int i = 0; i < 40 && ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog; i++) {
            Thread.sleep(50);
            drain();
        }
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("サーバー接続エラー", shadowOf(alert).getTitle().toString());
        // Accepting the alert reports error 500 to the core and closes the dialog, which calls
        // onDismiss once.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        drain();
        assertEquals(500, NativeCore.lastCommand("WEBVIEW_DIALOG_ON_ERROR").getJSONObject("error").getInt("code"));
        assertFalse(dialog.isShowing());
        assertEquals(1, dismissed);
    }

    private void openDialog() {
        JNIProxy.loadUrlWebviewDialog("http://localhost/page");
        JNIProxy.showWebviewDialog();
    }

    /** The page navigates to the URL: the web view asks its client. */
    private void page(String url) {
        WebView web = find(shownDialog(), WebView.class);
        // The client must claim the URL; false here would mean the web view loads it as a page.
        assertTrue(client(web).shouldOverrideUrlLoading(web, url));
        drain();
    }

    private String lastUrl() {
        return shadowOf(find(shownDialog(), WebView.class)).getLastLoadedUrl();
    }

    private static WebDialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a WebDialog that is both the latest dialog and showing is accepted.
        assertTrue(dialog instanceof WebDialog && dialog.isShowing());
        return (WebDialog) dialog;
    }

    private static JPWebViewClient client(WebView web) {
        return (JPWebViewClient) shadowOf(web).getWebViewClient();
    }

    static void install(Activity activity, String packageName, String scheme) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        // Registers the component and a VIEW filter for the scheme, so the package manager
        // resolves URLs of that scheme to it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    static <T extends View> T find(Dialog dialog, Class<T> type) {
        return find(dialog.getWindow().getDecorView(), type);
    }

    /**
     * Depth-first search that returns the first match in child order, or null when nothing
     * matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        // Needed because the fields being read are private.
        field.setAccessible(true);
        return field.get(owner);
    }
}
