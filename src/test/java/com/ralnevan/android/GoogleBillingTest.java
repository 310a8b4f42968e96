package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.ralnevan.android.iab.Consts;
import com.ralnevan.android.iab.RalnevanBillingService;
import com.ralnevan.android.jp.WebDialog;
import com.ralnevan.android.jp.widget.JPWebViewClient;
import com.ralnevan.android.stub.MarketBillingStub;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class GoogleBillingTest extends SdkTestBase {

    /**
     * Order o1 for product coin100. The order id comes back as the developer payload key and in
     * the observer's cancel log.
     */
    private static final String PURCHASE = "ngcore:///iab_purchase?order_id=o1&product_id=coin100&unit_price=100";
    /**
     * Compared verbatim against the message of the alert the SDK shows.
     */
    private static final String RETRY_LATER = "購入できませんでした。\n\nしばらくしてから\n再度購入ボタンを押して下さい。";
    private static final String NOT_SUPPORTED = "この端末ではIn App Billing決済を利用できません。管理者にお問い合わせください。";

    private final Application app = RuntimeEnvironment.getApplication();
    /** "path body" of each POST the receipt server received. */
    private final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
    /** "httpStatus body" answers in turn; then a receipt "rNNN" gets status NNN, any other status 0. */
    private final ConcurrentLinkedQueue<String> replies = new ConcurrentLinkedQueue<String>();
    /**
     * One entry per POST, recording whether the receipt was already in the orphan store when the
     * server got it.
     */
    private final List<Boolean> storedWhenPosted = Collections.synchronizedList(new ArrayList<Boolean>());
    private HttpServer server;
    private MarketBillingStub market;
    private WebView web;

    /** The controller is a singleton with a 10-second check window: each test starts a new one. */
    @Before
    public void freshController() throws Exception {
        resetGoogleBilling();
    }

    /**
     * Clearing the private static instance by reflection makes the next use build a new
     * controller. It is static and package-visible so other test classes can call it.
     */
    static void resetGoogleBilling() throws Exception {
        Field instance = GoogleBillingController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void purchaseBeforeSupportIsKnownAsksToRetryLaterThenCompletes() throws Exception {
        // Without startKr, support is not yet known when the purchase arrives, so RETRY_LATER is
        // shown. OK still leads to the done page.
        openDialog();
        page(PURCHASE);
        assertEquals(RETRY_LATER, shadowOf(alert()).getMessage().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(lastUrl().endsWith("/_coin_vc_done"));
    }

    @Test
    public void withoutMarketThePurchaseIsNotSupported() throws Exception {
        // A KR start with no market bound, so the purchase gets NOT_SUPPORTED.
        startKr(false);
        openDialog();
        page(PURCHASE);
        assertEquals(NOT_SUPPORTED, shadowOf(alert()).getMessage().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(lastUrl().endsWith("/_coin_vc_done"));
    }

    @Test
    public void supportCheckedAtStartBuyPageOpensAndCancelReachesObserverOnly() throws Exception {
        // The market is bound before start, so support is known when the purchase arrives and no
        // alert appears.
        startKr(true);
        serve();
        openDialog();
        page(PURCHASE);
        assertNull(alert());
        // Fires the buy intent the SDK handed to the activity. setUserPays was not called, so the
        // flow ends in the observer's cancel log for o1.
        shadowOf(activity).getLastIntentSenderRequest().send();
        assertEquals("coin100", shadowOf(activity).getNextStartedActivity().getStringExtra(Consts.BILLING_REQUEST_ITEM_ID));
        await(() -> logged("RalnevanPurchaseObserver", "user canceled purchase:o1"));
        assertFalse(lastUrl().endsWith("/_coin_vc_done"));
        assertTrue(posts.isEmpty() && stored().isEmpty());
    }

    @Test
    public void paidPurchaseIsStoredCalledBackAndPosted() throws Exception {
        startKr(true);
        market.setUserPays(true);
        serve();
        openDialog();
        page(PURCHASE);
        // Waits for the single POST and for the stored copy to be cleared after it.
        await(() -> posts.size() == 1 && stored().isEmpty());
        assertTrue(lastUrl().endsWith("/_coin_vc_done"));
        // [true] shows the receipt was written to the store before it was posted.
        assertEquals(Collections.singletonList(true), storedWhenPosted);
        String[] post = posts.get(0).split(" ", 2);
        assertEquals("/_api_currency_purchase", post[0]);
        JSONObject body = new JSONObject(post[1]);
        assertEquals("google_checkout", body.getString("method"));
        // signed_data is itself JSON text holding an orders array, and developerPayload is further
        // JSON text whose key is the order id.
        JSONObject order = new JSONObject(body.getString("signed_data")).getJSONArray("orders").getJSONObject(0);
        assertEquals("coin100", order.getString("productId"));
        assertEquals("o1", new JSONObject(order.getString("developerPayload")).getString("key"));
        assertFalse(body.getString("signature").isEmpty());
    }

    @Test
    public void receiptStatusesClearOrKeepTheStoredCopy() throws Exception {
        startKr(false);
        serve();
        // The default reply echoes the digits, so these receipts get statuses 0, 200, 100 and 103.
        for (String receipt : new String[] {"r0", "r200", "r100", "r103"}) {
            GoogleBillingController.storeOrphanedData(receipt, "sig", activity);
        }
        checkOrphaned(AlertDialog.BUTTON_POSITIVE);
        final List<String> errors = new ArrayList<String>();
        // Each pass closes any error alert and records its text. The loop ends once two errors
        // were seen and only r100 remains, so statuses 0, 200 and 103 clear the copy while 100
        // keeps it.
        await(() -> {
            if (titled("購入エラー")) {
                errors.add(shadowOf(alert()).getMessage().toString());
                alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            return errors.size() == 2 && stored().keySet().equals(Collections.singleton("r100"));
        });
        assertEquals(4, posts.size());
        assertTrue(errors.toString(), errors.toString().contains("(100)") && errors.toString().contains("(103)"));
    }

    @Test
    public void networkErrorOffersRetryOfTheSameReceiptOrCancelKeepingIt() throws Exception {
        startKr(false);
        // The first reply body is not JSON and the second reply has status 500. Both show the
        // network-error dialog.
        serve("200 not json", "500 down");
        GoogleBillingController.storeOrphanedData("r0", "sig", activity);
        checkOrphaned(AlertDialog.BUTTON_POSITIVE);
        await(() -> titled("ネットワークエラー"));
        click(AlertDialog.BUTTON_POSITIVE);
        await(() -> posts.size() == 2 && titled("ネットワークエラー"));
        assertEquals(posts.get(0), posts.get(1));
        // Cancel, then OK on the alert that follows. The receipt stays stored for the next check,
        // which succeeds on the default reply and makes three posts in all.
        click(AlertDialog.BUTTON_NEGATIVE);
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(stored().containsKey("r0"));
        checkOrphaned(AlertDialog.BUTTON_POSITIVE);
        await(() -> stored().isEmpty());
        assertEquals(3, posts.size());
    }

    @Test
    public void orphanedReceiptsAreResentOnConfirmAndKeptOnCancel() throws Exception {
        startKr(false);
        serve();
        GoogleBillingController.storeOrphanedData("r0", "sig", activity);
        // Cancelling the confirmation posts nothing and keeps the receipt. Confirming sends it
        // once and clears it.
        checkOrphaned(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(posts.isEmpty() && stored().containsKey("r0"));
        checkOrphaned(AlertDialog.BUTTON_POSITIVE);
        await(() -> stored().isEmpty());
        assertEquals(1, posts.size());
    }

    // ---- the market's broadcasts (BillingService dispatch, PurchaseParser)

    @Test
    public void notificationWhoseOrdersAreGoneStoresAndPostsNothing() throws Exception {
        startKr(true);
        // The market has no order for this notification id, so the billing service's query ends
        // with nothing stored.
        app.sendBroadcast(new Intent(Consts.ACTION_IN_APP_NOTIFY).setPackage(app.getPackageName())
                .putExtra(Consts.NOTIFICATION_ID, "notification-confirmed-before"));
        await(() -> logged("BillingService", "GET_PURCHASE_INFORMATION 1: RESULT_OK"));
        assertTrue(stored().isEmpty());
    }

    private void startKr(boolean withMarket) {
        if (withMarket) {
            // Must come before start, because market support is checked during start.
            market = installMarket();
        }
        start(Ralnevan.Region.KR, Ralnevan.ServerMode.PRODUCTION);
    }

    /** The Google Play stand-in, bound from now on when billing binds the market. */
    static MarketBillingStub installMarket() {
        Application app = RuntimeEnvironment.getApplication();
        MarketBillingStub market = new MarketBillingStub(app);
        // Every bindService for the market action and package now connects to this
        // MarketBillingStub.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE),
                new ComponentName(Consts.MARKET_PACKAGE, "MarketBillingService"), market);
        return market;
    }

    /** Starts the receipt server and points the IAB API URL at it. */
    private void serve(String... answers) throws Exception {
        // Scripted replies are used first, in order. The default below applies once they run out.
        Collections.addAll(replies, answers);
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Runs on the server's threads, which is why the shared lists are synchronized and the
        // queue is concurrent.
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String signed = "";
            try {
                signed = new JSONObject(body).optString("signed_data");
            } catch (Exception e) {
                // answered below
            }
            // The store is keyed by signed data, so this records whether that receipt was stored
            // at post time.
            storedWhenPosted.add(stored().containsKey(signed));
            posts.add(exchange.getRequestURI().getPath() + " " + body);
            String reply = replies.poll();
            if (reply == null) {
                // For example, signed data "r103" gives "200 {"status":103}". Anything else,
                // including a body that is not JSON, gets status 0.
                reply = "200 {\"status\":" + (signed.matches("r\\d+") ? signed.substring(1) : "0") + "}";
            }
            byte[] out = reply.substring(4).getBytes(StandardCharsets.UTF_8);
            // A reply is "SSS body": the first three characters are the HTTP status and the text
            // after the space is the body, so "500 down" sends 500 with "down".
            exchange.sendResponseHeaders(Integer.parseInt(reply.substring(0, 3)), out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        JSONObject config = new JSONObject().put("iabApiUrl", "http://localhost:" + server.getAddress().getPort());
        // Hands the new host to the core as host config, then reloads ApiEndpoints to read it.
        JNIProxy.callNative(new JSONObject().put("method", JNIProxy.NativeFunctions.SET_HOST_CONFIG.ordinal())
                .put("config", config.toString()).toString());
        ApiEndpoints.getInstance().reload();
    }

    /** The core's CHECK_ORPHANED_RECEIPT, answered with the button. */
    private void checkOrphaned(int button) throws Exception {
        JNIProxy.callJava(new JSONObject().put("method",
                JNIProxy.NativeToJavaFunctions.CHECK_ORPHANED_RECEIPT.ordinal()).toString());
        // The test fails unless the confirmation dialog is showing at once.
        assertTrue(titled("送信確認"));
        click(button);
    }

    private Map<String, ?> stored() {
        return app.getSharedPreferences("RalnevanNativeSdkOrphanedData", Context.MODE_PRIVATE).getAll();
    }

    /** Runs the loopers and the market's started services until the condition holds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds with a 10 ms sleep each, so about five seconds plus drain time before
        // the test fails.
        for (int i = 0; i < 500; i++) {
            drain();
            runStartedServices();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out; posts " + posts);
    }

    /** Robolectric records service starts without running them: run the billing ones. */
    private void runStartedServices() {
        for (int n = 1; ; n++) {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Intents without a component are skipped. The rest run as RalnevanBillingService,
            // with n as the start id.
            if (intent.getComponent() != null) {
                Robolectric.buildService(RalnevanBillingService.class, intent).create().startCommand(0, n);
            }
            drain();
        }
    }

    static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static boolean titled(String title) {
        AlertDialog alert = alert();
        // True only while the newest alert is showing with exactly this title. Older dialogs are
        // not checked.
        return alert != null && alert.isShowing() && title.equals(String.valueOf(shadowOf(alert).getTitle()));
    }

    private static void click(int button) {
        alert().getButton(button).performClick();
        drain();
    }

    private void openDialog() throws Exception {
        web = openWebDialog();
    }

    private void page(String url) {
        page(web, url);
    }

    private String lastUrl() {
        return shadowOf(web).getLastLoadedUrl();
    }

    /** Opens the web dialog as the core does; returns its web view. */
    static WebView openWebDialog() throws Exception {
        JNIProxy.loadUrlWebviewDialog("http://localhost/bank");
        JNIProxy.showWebviewDialog();
        Field field = WebDialog.class.getDeclaredField("webView");
        field.setAccessible(true);
        // webView is private to WebDialog, so it is read by reflection from the dialog shown last.
        return (WebView) field.get(ShadowDialog.getLatestDialog());
    }

    /** The page navigates to the URL: the web view asks its client. */
    static void page(WebView web, String url) {
        // Asserts that the client takes over the URL instead of letting the page load it.
        assertTrue(((JPWebViewClient) shadowOf(web).getWebViewClient()).shouldOverrideUrlLoading(web, url));
        drain();
    }
}
