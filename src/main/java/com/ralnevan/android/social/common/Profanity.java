/*
 * Sends a text to the native core as a profanity check under the Social.Common.Profanity
 * namespace. SocialApiRequest registers onComplete under the request id so the answer can find it,
 * and onComplete then takes the verdict or an error.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.utils.SocialApiRequest;

/**
 * Asks whether a text holds profane words.
 */
public final class Profanity {

    public interface OnCheckProfanityComplete {
        public void onSuccess(boolean profane);
        public void onError(com.ralnevan.android.Error error);
    }

    public static void checkProfanity(String text, OnCheckProfanityComplete onComplete) {
        send(JNIProxy.SocialAPIs.COMMON_PROFANITY_CHECK_PROFANITY, onComplete, "text", text);
    }

    private static void send(JNIProxy.SocialAPIs method, Object callback, Object... params) {
        SocialApiRequest.send("Profanity", "Social.Common.Profanity", method, callback, params);
    }
}
