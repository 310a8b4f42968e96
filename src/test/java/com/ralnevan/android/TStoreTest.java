/*
 * Drives T store purchases through the web dialog's kr_tstore_purchase URL and checks which
 * billing each KR market code starts. purchase opens a new web dialog and feeds it the URL. paid
 * and notStarted read the result from the last loaded page, the dialog state and the log, and
 * bound looks through the application's service bindings for a BillingService. The T store
 * controller and Google billing outlast a single test, so both are reset before each one.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ServiceConnection;
import android.webkit.WebView;

import com.ralnevan.android.iab.BillingService;
import com.ralnevan.android.kr.KRTStoreControllerImpl;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/** T store purchases from the web dialog, and which billing the market code starts. */
public class TStoreTest extends SdkTestBase {

    /**
     * Every field but product_id is fixed; callers append the product id, which may be empty.
     */
    private static final String PURCHASE =
            "ngcore:///kr_tstore_purchase?app_id=app-1&t_id=t1&price=100&bp_ip=localhost&bp_port=9000&product_id=";

    private WebView web;
    private Dialog dialog;

    /** Only a start the market code asks for may start the T store (its stand-in is a singleton). */
    @Before
    public void stopped() throws Exception {
        GoogleBillingTest.resetGoogleBilling();
        // Stopping here undoes any start made by the base class setup, so a test only sees the T
        // store running if its own start asked for it.
        KRTStoreControllerImpl.getInstance().onStop();
    }

    @Test
    public void unpaidPurchaseDismissesTheWebDialog() throws Exception {
        start(Ralnevan.Region.KR, Ralnevan.ServerMode.PRODUCTION);
        purchase("gem-unpaid");
        // With no approved purchase for the product, the dialog is dismissed.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void paidPurchaseLoadsTheCoinDonePage() throws Exception {
        start(Ralnevan.Region.KR, Ralnevan.ServerMode.PRODUCTION);
        // The approval has to come before the purchase URL is fed in.
        KRTStoreControllerImpl.approvePurchase("gem-paid");
        purchase("gem-paid");
        // The coin-done page with type=1 and status=0 is how a paid purchase shows.
        assertEquals("http://localhost/_coin_done?type=1&status=0", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void googleMarketStartsGoogleBillingOnly() throws Exception {
        startWithMarketCode("amkt");
        assertTrue(bound());
        // When Google billing is chosen, a T store purchase is refused and logged.
        assertTrue(notStarted("gem-amkt"));
    }

    @Test
    public void tstoreMarketStartsTheTStoreOnly() throws Exception {
        startWithMarketCode("tstore");
        assertFalse(bound());
        assertTrue(paid("gem-tstore"));
    }

    @Test
    public void daumStartsBothStopUnbindsAndRestartStartsThemAgain() throws Exception {
        GoogleBillingTest.installMarket();
        start(Ralnevan.Region.KR, Ralnevan.ServerMode.PRODUCTION);
        // DAUM, the KR default when there is no billing config, runs both Google billing and the T
        // store.
        assertTrue(bound() && paid("gem-daum"));
        Ralnevan.onStop();
        assertFalse(bound());
        // After onStop, the T store refuses purchases as well.
        assertTrue(notStarted("gem-stopped"));
        Ralnevan.onRestart();
        purchase("");
        // After a restart, an in-app purchase page must start the market's purchase flow, which
        // shows up as an intent sender request.
        GoogleBillingTest.page(web, "ngcore:///iab_purchase?order_id=o9&product_id=coin100&unit_price=100");
        assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
        assertTrue(bound() && paid("gem-restarted"));
    }

    private void startWithMarketCode(String code) throws Exception {
        GoogleBillingTest.installMarket();
        addAsset("billing_config.xml", "<billing><marketCode>" + code + "</marketCode></billing>");
        start(Ralnevan.Region.KR, Ralnevan.ServerMode.PRODUCTION);
    }

    /** A T store purchase of the product from a newly opened web dialog. */
    private void purchase(String productId) throws Exception {
        web = GoogleBillingTest.openWebDialog();
        dialog = ShadowDialog.getLatestDialog();
        GoogleBillingTest.page(web, PURCHASE + productId);
    }

    private boolean paid(String productId) throws Exception {
        KRTStoreControllerImpl.approvePurchase(productId);
        purchase(productId);
        // Only the end of the loaded URL is compared, so the host does not matter.
        return shadowOf(web).getLastLoadedUrl().endsWith("/_coin_done?type=1&status=0");
    }

    private boolean notStarted(String productId) throws Exception {
        purchase(productId);
        // A refusal means both the dialog closing and the log line; either one alone does not
        // count.
        return !dialog.isShowing() && GoogleBillingTest.logged("JPWebDialogController", "T store is not started");
    }

    /** Whether Google billing holds a binding to the market. */
    private static boolean bound() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (ServiceConnection c : app.getBoundServiceConnections()) {
            // A connection counts only while it has not been unbound, because Robolectric keeps
            // unbound connections in a separate list.
            if (c instanceof BillingService && !app.getUnboundServiceConnections().contains(c)) {
                return true;
            }
        }
        return false;
    }
}
