/*
 * Drives the dashboard activity under Robolectric and checks what its web view loads, which
 * activities it starts and which results it broadcasts. Each test opens a dashboard through open,
 * which also fetches the web view. It then acts through view clicks, the back key, or links handed
 * to the web view's client via follow. Results are caught by a receiver that results registers
 * with the local broadcast manager, so results must be called before the action. assertDismissed
 * idles the main looper so the queued broadcast arrives before the list is checked.
 */
package com.ralnevan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.GoogleBillingController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.SdkTestBase;
import com.ralnevan.android.iab.Consts;
import com.ralnevan.android.kr.KRTStoreControllerImpl;
import com.ralnevan.android.stub.MarketBillingStub;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

public class RalnevanDashboardActivityTest extends SdkTestBase {

    /**
     * Base of every page URL the tests expect the dashboard to load; paths such as "/_my0" are
     * appended to it.
     */
    private static final String WEB = "http://localhost";

    private RalnevanDashboardActivity dashboard;
    private WebView webView;

    /**
     * Builds and fully sets up a fresh dashboard for response id "r7", the id results filters on.
     * With a null defaultUrl the extra is left out, so the activity picks its own first page. Each
     * call replaces dashboard and webView, so the helpers always act on the newest one.
     */
    private void open(String defaultUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RalnevanDashboardActivity.class)
                .putExtra(RalnevanDashboardActivity.EXTRA_RESPONSE_ID, "r7");
        if (defaultUrl != null) {
            intent.putExtra(RalnevanDashboardActivity.EXTRA_DEFAULT_URL, defaultUrl);
        }
        dashboard = Robolectric.buildActivity(RalnevanDashboardActivity.class, intent).setup().get();
        // The web view is not looked up by id but taken as the first child of its holder layout,
        // so the holder must contain it at index 0.
        webView = (WebView) ((ViewGroup) dashboard.findViewById(id("ralnevan_dashboard_webview_holder"))).getChildAt(0);
    }

    /**
     * Resolves a view id from its resource name at run time, so tests can name views as strings;
     * an unknown name yields 0.
     */
    private int id(String name) {
        return dashboard.getResources().getIdentifier(name, "id", dashboard.getPackageName());
    }

    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Hands a URL to the web view's client as if the page navigated there. The assertion requires
     * the client to claim the URL, and drain then lets the SDK finish the work the link started.
     */
    private void follow(String url) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        drain();
    }

    /** Collects the result types of the Dashboard's broadcasts for response id r7. */
    private List<Object> results() {
        // The receiver is registered with the application's local broadcast manager and never
        // unregistered, so earlier receivers keep filling their own lists. The "r7" check ignores
        // broadcasts for other response ids.
        final List<Object> results = new ArrayList<Object>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("r7".equals(intent.getStringExtra(RalnevanDashboardActivity.EXTRA_RESPONSE_ID))) {
                    results.add(intent.getSerializableExtra(RalnevanDashboardActivity.EXTRA_RESULT_TYPE));
                }
            }
        }, new IntentFilter(RalnevanDashboardActivity.getBroadcastAction()));
        return results;
    }

    private void assertDismissed(List<Object> results) {
        // Local broadcasts reach receivers through the main looper, so it is idled first. Exactly
        // one DISMISS is required; a second broadcast would fail the size check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertEquals(RalnevanDashboardActivity.ResultType.DISMISS, results.get(0));
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void opensOnDefaultUrlOrTopPage() {
        open(WEB + "/_game_top?x=1");
        assertEquals(WEB + "/_game_top?x=1", loaded());
        // Without a default URL the dashboard is expected to open on the top page, WEB plus "/".
        open(null);
        assertEquals(WEB + "/", loaded());
    }

    @Test
    public void openedBeforeTheSdkIsReadyRestartsTheGameAndFinishes() {
        // Registers a launcher activity for the package, so the dashboard has a game entry point
        // to start when it restarts the game.
        ComponentName game = new ComponentName(activity, Activity.class);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(game);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(game, launcher);
        // the process was killed and the dashboard restored: the SDK starts afresh, uninitialized
        ReflectionHelpers.setStaticField(Platform.class, "instance", null);
        // Only create is run and no extras are given. The dashboard must finish at once and start
        // the launcher activity registered above.
        dashboard = Robolectric.buildActivity(RalnevanDashboardActivity.class).create().get();
        assertTrue(dashboard.isFinishing());
        assertEquals(game, shadowOf(dashboard).getNextStartedActivity().getComponent());
    }

    @Test
    public void headerAndFooterButtonsLoadTheirPagesOrReload() {
        open(WEB + "/_start");
        // Each pair is a view resource name and the path its click must load. The view name is
        // also the assertion message, so a failure names the button.
        String[][] pages = {{"ralnevan_footer_grid_menu", "/_gnavi_menu"}, {"ralnevan_footer_mypage", "/_my0"},
                {"ralnevan_footer_mygame", "/_game_my_top"}, {"ralnevan_footer_notification", "/_notify_l"},
                {"ralnevan_header_logo", "/"}};
        for (String[] page : pages) {
            assertTrue(dashboard.findViewById(id(page[0])).performClick());
            assertEquals(page[0], WEB + page[1], loaded());
        }
        // The reload button is checked by counting reload calls rather than by URL, since a reload
        // leaves the last loaded URL unchanged.
        int reloads = shadowOf(webView).getReloadInvocations();
        dashboard.findViewById(id("ralnevan_header_reload")).performClick();
        assertEquals(reloads + 1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void backToGameAndBackKeyWithoutHistoryDismiss() {
        open(null);
        // The receiver is registered after open, so only broadcasts caused by this click are
        // gathered. The second half opens a new dashboard with a new list.
        List<Object> results = results();
        dashboard.findViewById(id("ralnevan_header_back_to_game")).performClick();
        assertDismissed(results);

        open(null);
        results = results();
        // With no web history, the back key dismisses the dashboard just like the back-to-game
        // button.
        dashboard.onBackPressed();
        assertDismissed(results);
    }

    @Test
    public void iabPurchaseLinkRequestsThePurchaseFromTheMarket() {
        // The stub answers binds to the billing service intent for the market package, so the
        // controller talks to it.
        MarketBillingStub market = new MarketBillingStub(activity);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE),
                new ComponentName(Consts.MARKET_PACKAGE, "MarketBillingService"), market);
        GoogleBillingController.getInstance().initialize(activity);
        GoogleBillingController.getInstance().setBillingSupported(true);
        open(null);
        follow("ngcore:///iab_purchase?order_id=o1&product_id=coin100&type=1&unit_price=100");

        // The purchase ends in an intent-sender request on the base test's activity, not on the
        // dashboard. Sending it starts the market's buy page, which must carry coin100, taken from
        // the link's product_id, as the item id.
        ShadowActivity.IntentSenderRequest buyPage = shadowOf(activity).getLastIntentSenderRequest();
        buyPage.send();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Consts.MARKET_PACKAGE, started.getPackage());
        assertEquals("coin100", started.getStringExtra(Consts.BILLING_REQUEST_ITEM_ID));
    }

    @Test
    public void krTstorePurchaseLinkBuysAndShowsTheDonePage() {
        start(Ralnevan.Region.KR, Ralnevan.ServerMode.PRODUCTION);
        // Approving p7 beforehand lets the purchase of that product succeed, so the dashboard
        // loads the done page with the paid status and type 1.
        KRTStoreControllerImpl.approvePurchase("p7");
        open(null);
        follow("ngcore:///kr_tstore_purchase?app_id=a1&product_id=p7&t_id=t1&price=100&bp_ip=localhost&bp_port=9000");
        assertEquals(WEB + "/_coin_done?type=1&status=" + KRTStoreControllerImpl.STATUS_PAID, loaded());
    }

    @Test
    public void fromSdkLinkOpensTheBrowserInKorea() {
        start(Ralnevan.Region.KR, Ralnevan.ServerMode.PRODUCTION);
        open(null);
        follow(WEB + "/_from_sdk?url=x");
        Intent browser = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(WEB + "/_from_sdk?url=x", browser.getDataString());
        // The web view itself stays on the top page; the link only goes to the browser.
        assertEquals(WEB + "/", loaded());
    }

    @Test
    public void pleaseLoginSessionCallbackDismisses() {
        open(null);
        List<Object> results = results();
        // A session callback carrying please_login closes the dashboard with a single DISMISS
        // result.
        follow("ngcore:///session_callback?please_login");
        assertDismissed(results);
    }
}
