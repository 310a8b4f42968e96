package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.Ralnevan.Region;
import com.ralnevan.android.Ralnevan.ServerMode;
import com.ralnevan.android.jp.JPLoginController;
import com.ralnevan.android.stub.NativeCore;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.UrlUtils;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

public class LoginTest extends SdkTestBase {

    /**
     * URL-encoded JSON passed as credentialsInfo. Its oauth_token value tk is what later shows up
     * in ON_TOKEN_UPDATED and in the check URLs.
     */
    static final String CREDENTIALS = Uri.encode(
            "{\"oauth_token\":\"tk\",\"oauth_token_secret\":\"sec\",\"oauth_expires_in\":3600}");

    /** Records the platform events a game's listener gets. */
    static class Events implements Ralnevan.PlatformListener {
        /**
         * Entries look like complete:u1 or error:400, in the order the callbacks arrived.
         */
        final List<String> got = new ArrayList<String>();

        public void onSplashComplete() { got.add("splash"); }
        public void onLoginComplete(String userId) { got.add("complete:" + userId); }
        public void onLoginCancel() { got.add("cancel"); }
        public void onLoginError(Error error) { got.add("error:" + error.getCode()); }
        public void onLoginRequired() { got.add("required"); }
    }

    static Events listen() {
        Events events = new Events();
        Ralnevan.addPlatformListener(events);
        return events;
    }

    /** The login dialog's web views: 0 is shown in the dialog, 1 stays hidden. */
    static WebView loginView(int index) throws Exception {
        // Reads the private fields loginDialog, loginWebViews and webView by name. Renaming any of
        // them breaks every test that uses these helpers.
        Object dialog = ReflectionHelpers.getField(LoginController.getInstance(), "loginDialog");
        Object holder = Array.get(ReflectionHelpers.getField(dialog, "loginWebViews"), index);
        return ReflectionHelpers.getField(holder, "webView");
    }

    static String lastUrl(int index) throws Exception {
        return shadowOf(loginView(index)).getLastLoadedUrl();
    }

    static WebViewClient client(int index) throws Exception {
        return shadowOf(loginView(index)).getWebViewClient();
    }

    /** A page in that web view redirects to the URL. */
    static boolean redirect(int index, String url) throws Exception {
        // Returns true when the client claimed the URL instead of letting the view load it. The
        // drain runs any work the handler posted.
        boolean handled = client(index).shouldOverrideUrlLoading(loginView(index), url);
        drain();
        return handled;
    }

    static void click(int button) {
        // Always targets the most recent alert dialog, so it must be called after the dialog in
        // question was shown and drained.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        drain();
    }

    static File external(String name) {
        // Debug files are read from this directory during start, so it must exist before the tests
        // write into it.
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        return new File(dir, name);
    }

    @After
    public void stopTimers() throws Exception {
        // Stops the session timers so checks and token updates do not carry over into the next
        // test.
        LoginController.getInstance().pauseSession();
    }

    @Test
    public void initializeSetsUpJpAndKrAndMarksSessionActive() throws Exception {
        LoginController jp = LoginController.getInstance();
        assertTrue(jp instanceof JPLoginController);
        assertTrue(Ralnevan.isSessionActive());
        assertEquals(Region.JP, ApiEndpoints.getInstance().getRegion());

        // Restarting for KR builds a new controller instance rather than reusing the JP one.
        start(Region.KR, ServerMode.SANDBOX);
        assertNotSame(jp, LoginController.getInstance());
        assertTrue(Ralnevan.isSessionActive());
        assertEquals(Region.KR, ApiEndpoints.getInstance().getRegion());
        assertEquals(ServerMode.SANDBOX, ApiEndpoints.getInstance().getServerMode());
        assertSame(activity, Ralnevan.getCurrentActivity());
    }

    @Test
    public void initializeRefusesOtherRegions() throws Exception {
        LoginController before = LoginController.getInstance();
        // Resetting the core first means a missing REQUEST_INITIALIZE proves the US start sent
        // nothing. The controller and current activity stay as they were.
        NativeCore.reset();
        start(Region.US, ServerMode.PRODUCTION);
        assertNull(NativeCore.lastCommand("REQUEST_INITIALIZE"));
        assertSame(before, LoginController.getInstance());
        assertNotSame(activity, Ralnevan.getCurrentActivity());
    }

    @Test
    public void reserved0AppliesDevelopmentHostConfig() throws Exception {
        File config = external(".ralnevan.debug.internal.json");
        try (FileWriter out = new FileWriter(config)) {
            // The file overrides the JP web host, and it is read only when starting in RESERVED0
            // mode.
            out.write("{\"regions\":{\"JP\":{\"hostConfig\":{\"webHost\":\"dev.localhost\"}}}}");
        }
        try {
            start(Region.JP, ServerMode.RESERVED0);
        } finally {
            // The file is deleted in finally, so a failing start cannot leave the override behind
            // for later tests.
            config.delete();
        }
        assertNotNull(NativeCore.lastCommand("SET_HOST_CONFIG"));
        assertEquals(ServerMode.RESERVED0, ApiEndpoints.getInstance().getServerMode());
        assertEquals("dev.localhost", ApiEndpoints.getInstance().getHost());
        assertEquals("https://dev.localhost", ApiEndpoints.getInstance().getSdkUrl());
    }

    @Test
    public void debugFlagFileTurnsOnDebugLog() throws Exception {
        File flag = external(".ralnevan.debug");
        // The flag file needs to exist only while start runs. Debug logging is switched off in
        // finally so it does not leak into other tests.
        flag.createNewFile();
        Logger.setDebugEnabled(false);
        try {
            start(Region.JP, ServerMode.PRODUCTION);
            Logger.debug("LoginTest", "on");
        } finally {
            flag.delete();
            Logger.setDebugEnabled(false);
        }
        assertEquals(1, ShadowLog.getLogsForTag("LoginTest").size());
    }

    @Test
    public void splashShowsCompletesAfterTwoSecondsAndHides() {
        View splash = activity.findViewById(android.R.id.text1);
        assertEquals(View.VISIBLE, splash.getVisibility());
        Events events = listen();
        List<Events> leaving = new ArrayList<Events>();
        // These two listeners remove themselves inside the callback. This checks that dispatch
        // survives removal during iteration and that each listener is still called exactly once.
        for (int i = 0; i < 2; i++) {
            Events listener = new Events() {
                @Override
                public void onSplashComplete() {
                    super.onSplashComplete();
                    Ralnevan.removePlatformListener(this);
                }
            };
            Ralnevan.addPlatformListener(listener);
            leaving.add(listener);
        }
        // Nothing fires at 1900 ms, and the splash event arrives once the clock reaches 2000 ms.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertTrue(events.got.isEmpty());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("splash"), events.got);
        assertEquals(Arrays.asList("splash"), leaving.get(0).got);
        assertEquals(Arrays.asList("splash"), leaving.get(1).got);
        Ralnevan.hideSplashScreen();
        assertEquals(View.INVISIBLE, splash.getVisibility());
    }

    @Test
    public void removedListenerGetsNoEvents() {
        Events kept = listen();
        Events removed = listen();
        Ralnevan.removePlatformListener(removed);
        // An empty username fails with code 400. Only the kept listener records it.
        Ralnevan.loginWithUsernameAndPassword("", "pw");
        drain();
        assertEquals(Arrays.asList("error:400"), kept.got);
        assertTrue(removed.got.isEmpty());
    }

    @Test
    public void checkLoginStatusLoadsSignedCheckAndHandlesPleaseLogin() throws Exception {
        Events events = listen();
        Ralnevan.checkLoginStatus();
        drain();
        String url = lastUrl(1);
        // The check runs in the hidden view (index 1), and no dialog is shown for it.
        assertTrue(url, url.startsWith("https://localhost/_sdk_chk_and_auth?"));
        Bundle query = UrlUtils.parseQuery(url);
        assertEquals("consumer-key", query.getString("oauth_consumer_key"));
        assertEquals("1", query.getString("on_launch"));
        // The signing key is the consumer secret followed by & and an empty token secret, because
        // no user token exists yet.
        assertEquals(RulesTest.signature(url, "consumer-secret&"), query.getString("oauth_signature"));
        assertNull(ShadowDialog.getLatestDialog());

        redirect(1, "ngcore:///session_callback?please_login");
        assertEquals(Arrays.asList("required"), events.got);

        // With other_user the controller begins sign-on in the shown view instead of raising
        // another onLoginRequired, so the event count stays at 1.
        redirect(1, "ngcore:///session_callback?please_login&other_user");
        assertEquals("https://localhost/_lg?sso=begin", lastUrl(0));
        assertEquals(1, events.got.size());
    }

    @Test
    public void loginDialogCredentialsCompleteLogin() throws Exception {
        Events events = listen();
        Ralnevan.showLoginDialog();
        drain();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("https://localhost/_lg?sso=begin", lastUrl(0));

        // Credentials in the callback finish login directly: the dialog closes, tk goes to the
        // core as ON_TOKEN_UPDATED, and listeners get complete:u1.
        redirect(0, "ngcore:///session_callback?user_id=u1&credentialsInfo=" + CREDENTIALS);
        assertFalse(dialog.isShowing());
        assertEquals("tk", NativeCore.lastCommand("ON_TOKEN_UPDATED").getString("token"));
        assertEquals(Arrays.asList("complete:u1"), events.got);
    }

    @Test
    public void loginCompleteAndAlreadyLoginRequestSdkAuth() throws Exception {
        for (String key : new String[] {"login_complete", "already_login"}) {
            String before = lastUrl(1);
            redirect(0, "ngcore:///session_callback?user_id=u1&" + key);
            String url = lastUrl(1);
            // Comparing with the previous URL proves that each key triggered a fresh _sdk_auth
            // load, not a leftover from the first round.
            assertNotEquals(key, before, url);
            assertTrue(key, url.startsWith("https://localhost/_sdk_auth?"));
            assertEquals("ngcore:///oauth_callback", UrlUtils.parseQuery(url).getString("oauth_callback"));
        }
    }

    @Test
    public void noReloadDoesNothingWhileLoginInSequence() throws Exception {
        Events events = listen();
        Ralnevan.checkLoginStatus();
        drain();
        String checked = lastUrl(1);
        // With no_reload, please_login is ignored while the check is in progress: no event and no
        // new load in either view.
        redirect(1, "ngcore:///session_callback?no_reload&please_login");
        assertTrue(events.got.isEmpty());
        assertEquals(checked, lastUrl(1));
        assertNull(lastUrl(0));
    }

    @Test
    public void oauthCallbackUpdatesTokenForTheTokenUpdater() throws Exception {
        Events events = listen();
        redirect(1, "ngcore:///oauth_callback?user_id=u1&oauth_token=t1&oauth_token_secret=s1&oauth_expires_in=2592000");
        // The second callback's one-second expiry replaces the first token's thirty days, so the
        // updater is timed from the latest token.
        redirect(1, "ngcore:///oauth_callback?user_id=u1&oauth_token=t2&oauth_token_secret=s2&oauth_expires_in=1");
        assertEquals(Arrays.asList("complete:u1", "complete:u1"), events.got);
        assertNull(lastUrl(1));
        // After 1.5 real seconds the updater loads _token_update using token t2, signed with the
        // consumer secret and s2.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        String url = lastUrl(1);
        assertTrue(url, url.startsWith("https://localhost/v4/oauth/_token_update?"));
        assertEquals("t2", UrlUtils.parseQuery(url).getString("oauth_token"));
        assertEquals(RulesTest.signature(url, "consumer-secret&s2"),
                UrlUtils.parseQuery(url).getString("oauth_signature"));
    }

    @Test
    public void cancelAndWebViewErrorReachListeners() throws Exception {
        Events events = listen();
        Ralnevan.showLoginDialog();
        drain();
        ShadowDialog.getLatestDialog().onBackPressed();
        drain();
        assertEquals(Arrays.asList("cancel"), events.got);

        Ralnevan.checkLoginStatus();
        drain();
        // The web view's error code, here -2, reaches listeners unchanged as the login error code.
        client(1).onReceivedError(loginView(1), -2, "host lookup", lastUrl(1));
        drain();
        assertEquals(Arrays.asList("cancel", "error:-2"), events.got);
    }

    @Test
    public void acceptedTimeoutAlertReachesListenersAsError() throws Exception {
        Events events = listen();
        Ralnevan.checkLoginStatus();
        drain();
        redirect(1, "ngcore:///session_callback?user_id=u1");
        Ralnevan.onResume();
        drain();
        String check = lastUrl(1);
        assertTrue(check, check.startsWith("https://localhost/_sdk_chk2?"));
        // Simulating the start and finish of the check page arms the load timeout. After 4 seconds
        // an alert is up, and accepting it reports error 500.
        client(1).onPageStarted(loginView(1), check, null);
        client(1).onPageFinished(loginView(1), check);
        Thread.sleep(4000);
        drain();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("error:500"), events.got);
    }

    @Test
    public void logoutDialogYesLogsOutAndNoCancels() throws Exception {
        final List<String> got = new ArrayList<String>();
        Ralnevan.OnLogoutComplete done = new Ralnevan.OnLogoutComplete() {
            public void onSuccess() { got.add("success"); }
            public void onCancel() { got.add("cancel"); }
        };
        redirect(0, "ngcore:///session_callback?user_id=u1&credentialsInfo=" + CREDENTIALS);
        Ralnevan.onResume();
        drain();
        // After login by credentials, the resume check carries tk as oauth_token.
        assertEquals("tk", UrlUtils.parseQuery(lastUrl(1)).getString("oauth_token"));
        CookieManager.getInstance().setCookie("http://localhost/", "sid=abc");

        Ralnevan.showLogoutDialog(done);
        drain();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("success"), got);
        assertEquals("https://localhost/_logout", lastUrl(1));
        assertNotNull(NativeCore.lastCommand("DELETE_USER_SESSION"));
        // Logging out also clears the web cookies, so the sid value set above is gone.
        assertFalse(CookieManager.getInstance().getCookie("http://localhost/").contains("sid=abc"));
        Ralnevan.onResume();
        drain();
        // After logout the next check carries no oauth_token.
        assertNull(UrlUtils.parseQuery(lastUrl(1)).getString("oauth_token"));

        Ralnevan.showLogoutDialog(done);
        drain();
        // Declining the second logout prompt calls onCancel and adds to the same list.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("success", "cancel"), got);
    }

    @Test
    public void usernameAndPasswordLogin() {
        Events events = listen();
        NativeCore.addUser("u1", "Alice");
        Ralnevan.loginWithUsernameAndPassword("u1", "pw");
        drain();
        Ralnevan.loginWithUsernameAndPassword("", "pw");
        drain();
        assertEquals(Arrays.asList("complete:u1", "error:400"), events.got);
    }

    @Test
    public void disallowedHostGoesThroughSdkOutAndAllowedLoads() throws Exception {
        // A host that is not allowed is claimed and rerouted through sp.localhost/_sdk_out, with
        // the original URL encoded in the url parameter.
        assertTrue(redirect(1, "http://partner.test/_lg?a=b"));
        assertEquals("http://sp.localhost/_sdk_out?url=http%3A%2F%2Fpartner.test%2F_lg%3Fa%3Db", lastUrl(1));

        redirect(1, "ngcore:///session_callback?allowed_hosts=partner.test");
        // Once session_callback lists partner.test in allowed_hosts, the client returns false and
        // the view loads that host itself.
        assertFalse(redirect(1, "https://partner.test/_lg"));
    }

    private void install(String url, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        // Makes an ACTION_VIEW intent for this URL resolve to the given package.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    @Test
    public void outLaunchesTheInstalledApp() throws Exception {
        install("otherapp://open", "com.other.app");
        // packages is a colon-separated list. Nothing starts when none of the listed packages
        // resolves the URL.
        redirect(0, "ngcore:///out?url=" + Uri.encode("otherapp://open") + "&packages=com.none");
        assertNull(shadowOf(activity).getNextStartedActivity());

        redirect(0, "ngcore:///out?url=" + Uri.encode("otherapp://open") + "&packages=com.none:com.other.app");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("otherapp://open", started.getDataString());
        // The started intent is pinned to the package that matched.
        assertEquals("com.other.app", started.getPackage());
    }

    @Test
    public void canLaunchAnswersThePage() throws Exception {
        install("otherapp://open", "com.other.app");
        redirect(0, "ngcore:///can_launch?url=" + Uri.encode("otherapp://open") + "&packages=com.none:com.other.app");
        // The reply goes back to the page as a javascript: URL loaded in the same shown view.
        assertEquals("javascript:can_launch(2);", lastUrl(0));
    }
}
