/*
 * Builds OAuth 1.0 HMAC-SHA1 signed query strings from an OAuthCredentials holder. sign must come
 * first. It percent-encodes the caller's params, adds the oauth_ fields, signs the sorted set and
 * stores it. getQueryString only joins that stored set, so it reflects the latest sign call and is
 * "" before any; each new sign call replaces the set.
 */
package com.ralnevan.android.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a request with OAuth 1.0 HMAC-SHA1 (RFC 5849) and gives its query string.
 */
public final class OAuthSigner {

    private static final SecureRandom random = new SecureRandom();

    /**
     * All-empty until setCredentials is called. The holder is read at each sign, so later changes
     * to it apply to the next signature.
     */
    private OAuthCredentials credentials = new OAuthCredentials();

    /** Every parameter of the last signed request, percent-encoded, sorted, with its signature. */
    private TreeMap<String, String> signedParams = new TreeMap<String, String>();

    public void setCredentials(OAuthCredentials credentials) {
        this.credentials = credentials;
    }

    /**
     * Adds the oauth_ parameters (oauth_token only when there is a token) to the request's
     * parameters and signs them all.
     *
     * @param method
     *            HTTP method, e.g. "GET"
     * @param url
     *            the request URL without its query
     * @param params
     *            the request parameters, not encoded
     */
    public void sign(String method, String url, Map<String, String> params) {
        // TreeMap keeps the encoded names sorted, the order the base string needs. A caller param
        // with the same name as an oauth_ field is overwritten by the puts below.
        TreeMap<String, String> all = new TreeMap<String, String>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            all.put(encode(e.getKey()), encode(e.getValue()));
        }
        all.put("oauth_consumer_key", encode(credentials.getConsumerKey()));
        // Hex of a random long. Long.toHexString treats negatives as unsigned, so -1 gives
        // "ffffffffffffffff".
        all.put("oauth_nonce", Long.toHexString(random.nextLong()));
        all.put("oauth_signature_method", "HMAC-SHA1");
        all.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000));
        all.put("oauth_version", "1.0");
        if (credentials.getToken().length() > 0) {
            all.put("oauth_token", encode(credentials.getToken()));
        }

        // Method, URL and the joined params are each encoded again, so a param a with value "b c"
        // appears here as a%3Db%2520c.
        String baseString = method.toUpperCase() + "&" + encode(url) + "&" + encode(join(all));
        // A consumer secret "s" with no token secret gives the key "s&".
        String key = encode(credentials.getConsumerSecret()) + "&" + encode(credentials.getTokenSecret());
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            byte[] signature = mac.doFinal(baseString.getBytes("UTF-8"));
            // Base64 output can hold +, / and =, so the signature is percent-encoded before it
            // joins the query.
            all.put("oauth_signature", encode(Base64.encodeToString(signature, Base64.NO_WRAP)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        // Stored only after signing succeeded, so an exception above leaves the previous set in
        // place.
        signedParams = all;
    }

    /**
     * @return "k=v&amp;..." of every parameter of the last signed request and oauth_signature,
     *         percent-encoded
     */
    public String getQueryString() {
        return join(signedParams);
    }

    private static String join(TreeMap<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    /** RFC 3986 percent-encoding: all but letters, digits and "-._~". */
    private static String encode(String text) {
        try {
            // URLEncoder writes form encoding, and three replacements turn it into RFC 3986. For
            // example, "a b*~" comes out as "a+b*%7E" and becomes "a%20b%2A~". null is taken as
            // "".
            return URLEncoder.encode(text == null ? "" : text, "UTF-8")
                    .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
