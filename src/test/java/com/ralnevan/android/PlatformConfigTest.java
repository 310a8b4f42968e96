/*
 * Checks what the SDK reads from the installed app when it starts: the market code from an
 * optional billing_config.xml asset, named strings from an XML asset, and the install referrer
 * broadcast. SdkTestBase has already started the SDK for JP production before each test, so an
 * asset added with addAsset only takes effect on the next start call.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.CookieManager;

import com.ralnevan.android.Ralnevan.MarketCode;
import com.ralnevan.android.Ralnevan.Region;
import com.ralnevan.android.Ralnevan.ServerMode;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** What the installed game is configured with: its assets and the market's install referrer. */
public class PlatformConfigTest extends SdkTestBase {

    @Test
    public void marketCodeIsTheRegionDefaultUnlessBillingConfigNamesOne() throws Exception {
        // With no billing config, the JP start from the base class gives RALNEVAN, and a KR start
        // alone switches the default to DAUM.
        assertEquals(MarketCode.RALNEVAN, Ralnevan.getMarketCode());
        start(Region.KR, ServerMode.PRODUCTION);
        assertEquals(MarketCode.DAUM, Ralnevan.getMarketCode());
        // The marketCode text is wrapped in spaces and newlines, so the assertion below also shows
        // that surrounding whitespace does not stop the code from matching.
        addAsset("billing_config.xml", "<billing>\n  <marketCode> amkt </marketCode>\n</billing>");
        start(Region.KR, ServerMode.PRODUCTION);
        assertEquals(MarketCode.GOOGLE_ANDROID_MARKET, Ralnevan.getMarketCode());
    }

    @Test
    public void unknownMarketCodeFallsBack() throws Exception {
        // An unrecognised code yields RALNEVAN even in KR, not the DAUM region default seen in the
        // test above.
        addAsset("billing_config.xml", "<billing><marketCode>unknown-store</marketCode></billing>");
        start(Region.KR, ServerMode.PRODUCTION);
        assertEquals(MarketCode.RALNEVAN, Ralnevan.getMarketCode());
    }

    @Test
    public void loadStringResourcesReadsEachNamedString() throws Exception {
        // With no such asset the loader returns null, not an empty map.
        assertNull(Platform.loadStringResources(activity, "ralnevan_config.xml"));
        addAsset("ralnevan_config.xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n"
                + "  <string name=\"c2dm_sender_id\">game@sender.example</string>\n"
                + "  <string name=\"title\">two words</string>\n</resources>\n");
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("c2dm_sender_id", "game@sender.example");
        expected.put("title", "two words");
        assertEquals(expected, Platform.loadStringResources(activity, "ralnevan_config.xml"));
    }

    @Test
    public void installReferrerBecomesTheLoginCookie() throws Exception {
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=ad&utm_medium=banner"));
        drain();
        Ralnevan.checkLoginStatus();
        // The cookie is looked up on the root path of the web URL, where the login check is
        // expected to have set it.
        String cookies = CookieManager.getInstance().getCookie(ApiEndpoints.getInstance().getWebUrl() + "/");
        assertTrue(cookies, cookies.contains("SP_SDK_INSTALL_REFERRER=utm_source=ad&utm_medium=banner"));
    }
}
