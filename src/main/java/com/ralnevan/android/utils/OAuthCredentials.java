/*
 * A plain holder that OAuthSigner reads at each signature. Every field starts as "" rather than
 * null.
 */
package com.ralnevan.android.utils;

/**
 * The consumer key and secret of the game, and the user's access token and secret.
 */
public final class OAuthCredentials {

    private String consumerKey = "";

    private String consumerSecret = "";

    /**
     * OAuthSigner.sign calls length() on this value, so null would throw there. "" signs without
     * an oauth_token.
     */
    private String token = "";

    /**
     * With "" the signing key ends in a bare "&", e.g. "secret&".
     */
    private String tokenSecret = "";

    public String getConsumerKey() {
        return consumerKey;
    }

    public void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    public void setConsumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret;
    }

    /** The access token; "" when there is none. */
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    public void setTokenSecret(String tokenSecret) {
        this.tokenSecret = tokenSecret;
    }
}
