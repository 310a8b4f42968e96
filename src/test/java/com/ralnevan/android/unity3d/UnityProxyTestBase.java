/*
 * Helpers for the Unity proxy tests. login gives the in-memory server a user and logs in through
 * Ralnevan. It then drains and throws away the Unity messages the login caused, so that expect
 * counts only what the call under test sends to Unity.
 */
package com.ralnevan.android.unity3d;

import static org.junit.Assert.assertEquals;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.SdkTestBase;
import com.ralnevan.android.stub.NativeCore;
import com.unity3d.player.UnityPlayer;

import java.util.List;

/** Runs the game loop after a UnityProxy call and reads the one message Unity received. */
abstract class UnityProxyTestBase extends SdkTestBase {

    /** Logs the user in (adding it to the server first). */
    static void login(String id) {
        // The stub core checks only that the username is known, so any password logs in. The
        // nickname is the id in upper case.
        NativeCore.addUser(id, id.toUpperCase());
        Ralnevan.loginWithUsernameAndPassword(id, "secret");
        drain();
        UnityPlayer.takeMessages();
    }

    /** Drains; asserts Unity got exactly one message, on RalnevanCallback.key; returns its text. */
    static String expect(String key) {
        drain();
        List<UnityPlayer.Message> messages = UnityPlayer.takeMessages();
        assertEquals(messages.toString(), 1, messages.size());
        assertEquals("RalnevanCallback", messages.get(0).gameObject);
        // The failure message is the received text, so a wrong method name shows the payload that
        // came with it.
        assertEquals(messages.get(0).text, key, messages.get(0).method);
        return messages.get(0).text;
    }

    /** The text with its timestamps replaced by "T". */
    static String noTime(String text) {
        // Only the second-precision UTC form yyyy-MM-ddTHH:mm:ssZ is replaced, so answers that
        // carry fresh timestamps can be compared as fixed strings.
        return text.replaceAll("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ", "T");
    }
}
