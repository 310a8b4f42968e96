/*
 * Pins small rules of the SDK's helpers: OAuth 1.0 signing, query string parsing, the activity
 * stack, and routing social API responses through CallbackRegistry. The helpers percent and
 * signature work out the expected signature again from the signed URL itself, so the check does
 * not rely on the signer's own encoding code.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.ralnevan.android.jp.widget.JPBalanceButton;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.OAuthCredentials;
import com.ralnevan.android.utils.OAuthSigner;
import com.ralnevan.android.utils.UrlUtils;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RulesTest extends SdkTestBase {

    /** RFC 3986 percent-encoding of the UTF-8 bytes. */
    static String percent(String text) throws Exception {
        // Walks the bytes rather than the chars, so a non-ASCII char becomes one %XX per UTF-8
        // byte; é is the bytes C3 A9 and comes out as %C3%A9.
        StringBuilder sb = new StringBuilder();
        for (byte b : text.getBytes("UTF-8")) {
            // Masking maps the signed byte into 0..255, so bytes above 127 fall outside the letter
            // and digit ranges and are escaped.
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append(String.format("%%%02X", b & 0xff));
            }
        }
        return sb.toString();
    }

    /** The OAuth 1.0 HMAC-SHA1 signature of a signed GET URL, computed here from its encoded parameters. */
    static String signature(String url, String key) throws Exception {
        // The URL must have a query; everything after the first ? is taken as pairs that are
        // already encoded.
        int q = url.indexOf('?');
        List<String[]> pairs = new ArrayList<String[]>();
        for (String pair : url.substring(q + 1).split("&")) {
            // The split limit of 2 keeps any = that appears inside a value.
            String[] kv = pair.split("=", 2);
            if (!kv[0].equals("oauth_signature")) {
                pairs.add(kv);
            }
        }
        // Pairs are ordered by encoded key, and repeated keys by encoded value, as OAuth 1.0
        // normalization requires.
        Collections.sort(pairs, (a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
        StringBuilder normalized = new StringBuilder();
        for (String[] kv : pairs) {
            normalized.append(normalized.length() > 0 ? "&" : "").append(kv[0]).append('=').append(kv[1]);
        }
        // The base string joins the method, the encoded base URL and the encoded normalized pairs
        // with &, so the pairs are encoded a second time and % becomes %25.
        String base = "GET&" + percent(url.substring(0, q)) + "&" + percent(normalized.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        // The key arrives already joined as the consumer secret, then &, then the token secret.
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8")));
    }

    @Test
    public void oauthSignerEncodesAndSignsWithBothSecrets() throws Exception {
        OAuthCredentials credentials = new OAuthCredentials();
        credentials.setConsumerKey("key");
        credentials.setConsumerSecret("c&s");
        credentials.setToken("tok");
        credentials.setTokenSecret("t s");
        TreeMap<String, String> params = new TreeMap<String, String>();
        // Chosen so the expected a%20b%2Ac~%C3%A9%2B shows a space as %20 rather than +, *
        // escaped, ~ left bare, é as two UTF-8 bytes and + escaped.
        params.put("text", "a b*c~\u00e9+");
        params.put("on_resume", "");
        OAuthSigner signer = new OAuthSigner();
        signer.setCredentials(credentials);
        signer.sign("GET", "https://localhost/_sdk_chk2", params);

        String url = "https://localhost/_sdk_chk2?" + signer.getQueryString();
        assertTrue(url, url.contains("&text=a%20b%2Ac~%C3%A9%2B"));
        Bundle query = UrlUtils.parseQuery(url);
        assertEquals("tok", query.getString("oauth_token"));
        assertEquals("HMAC-SHA1", query.getString("oauth_signature_method"));
        // Both secrets are percent-encoded before they are joined, so the & inside c&s becomes %26
        // and cannot be read as the separator.
        assertEquals(signature(url, percent("c&s") + "&" + percent("t s")), query.getString("oauth_signature"));
    }

    @Test
    public void urlQueryKeepsBareKeysDecodesAndStopsAtFragment() {
        // The input holds a bare key, an encoded space, a value containing = signs, an empty pair
        // from &&, and a fragment.
        Bundle query = UrlUtils.toBundle(
                "ngcore:///session_callback?please_login&user_id=u%201&appInfo=a%3Db=c&&x=1#y=2");
        assertEquals("", query.getString("please_login"));
        assertEquals("u 1", query.getString("user_id"));
        assertEquals("a=b=c", query.getString("appInfo"));
        assertEquals("1", query.getString("x"));
        assertFalse(query.containsKey("y"));
        // Four keys: the empty pair adds nothing, and y after the # is ignored.
        assertEquals(4, query.size());
    }

    @Test
    public void popActivityPopsOnlyTheTopActivity() {
        Activity second = Robolectric.buildActivity(Activity.class).get();
        Ralnevan.pushActivity(second);
        // Popping an activity that is not on top leaves the stack alone; the later pop shows
        // activity is still there below second.
        Ralnevan.popActivity(activity);
        assertSame(second, Ralnevan.getCurrentActivity());
        Ralnevan.popActivity(second);
        assertSame(activity, Ralnevan.getCurrentActivity());
    }

    @Test
    public void krBalanceAndServerConfigResponsesFindAHandler() {
        start(Ralnevan.Region.KR, Ralnevan.ServerMode.PRODUCTION);
        final int[] balance = new int[1];
        // The id that push returns is sent back as request_id, which is how the response finds
        // this callback.
        int kr = CallbackRegistry.getInstance().push(new JPBalanceButton.OnGetBalanceComplete() {
            public void onSuccess(JPBalanceButton.Balance got) {
                balance[0] = got.balance;
            }

            public void onError(Error error) {
            }
        });
        // The method field is the enum's ordinal, so reordering SocialAPIs changes the number that
        // is sent.
        JNIProxy.onCompleteSocialAPIRequest("{\"request_id\":\"" + kr + "\",\"result\":true,\"balance\":300,\"method\":"
                + JNIProxy.SocialAPIs.BANK_KR_BALANCE_GET_BALANCE.ordinal() + "}");
        assertEquals(300, balance[0]);
        int config = CallbackRegistry.getInstance().push(new Object());
        JNIProxy.onCompleteSocialAPIRequest("{\"request_id\":\"" + config + "\",\"result\":true,\"method\":"
                + JNIProxy.SocialAPIs.COMMON_CONFIG_GET_SERVER_ENVIRONMENT.ordinal() + "}");
        // A server environment response removes its registry entry even though the object
        // registered for it is a plain Object.
        assertNull(CallbackRegistry.getInstance().get(Integer.toString(config)));
    }
}
