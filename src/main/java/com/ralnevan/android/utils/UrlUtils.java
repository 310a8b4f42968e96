/*
 * Parses a URL's query into a Bundle of decoded string pairs, taking nothing from the path or the
 * fragment.
 */
package com.ralnevan.android.utils;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Reads the query of a URL into a Bundle.
 */
public final class UrlUtils {

    private UrlUtils() {
    }

    /**
     * Parses the query after '?' (up to '#'): pairs split on '&amp;', then on the first '=', both
     * sides URL-decoded. A key with no '=' maps to "". A URL with no '?' gives an empty Bundle.
     */
    public static Bundle parseQuery(String url) {
        Bundle bundle = new Bundle();
        int start = url.indexOf('?');
        if (start < 0) {
            return bundle;
        }
        int end = url.indexOf('#', start);
        String query = url.substring(start + 1, end < 0 ? url.length() : end);
        for (String pair : query.split("&")) {
            // Skips the empty pieces that "a=1&&b=2" or a bare trailing "?" produce.
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            // Only the first '=' splits, so "a=b=c" maps a to "b=c".
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            // A repeated key keeps its last value, since putString replaces.
            bundle.putString(decode(key), decode(value));
        }
        return bundle;
    }

    /** The same as parseQuery. */
    public static Bundle toBundle(String url) {
        return parseQuery(url);
    }

    private static String decode(String text) {
        try {
            // URLDecoder also turns '+' into a space.
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        } catch (IllegalArgumentException e) {
            // a stray '%' is kept as it is
            return text;
        }
    }
}
