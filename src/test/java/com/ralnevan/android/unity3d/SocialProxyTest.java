/*
 * Checks the social calls that UnityProxy forwards by the replies Unity receives. For some calls
 * it also checks the commands the SDK sent, as recorded by NativeCore.lastCommand.
 */
package com.ralnevan.android.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ralnevan.android.stub.NativeCore;

import org.junit.Test;

/** Appdata, Auth, Blacklist, Profanity and the portal and profile requests through UnityProxy. */
public class SocialProxyTest extends UnityProxyTestBase {

    @Test
    public void appdataEntriesAreUpdatedReadAndDeleted() {
        login("u1");
        // Entries are given as "key:value" pairs, and the reply lists the updated keys in the
        // order given.
        UnityProxy.UpdateEntries("score:10,level:3");
        assertEquals("score,level", expect("OnUpdateEntriesCompleteSuccess"));
        UnityProxy.GetEntries("[level,score]");
        // Keys requested as [level,score] come back as an object ordered score then level, not in
        // request order.
        assertEquals("{\"score\":\"10\",\"level\":\"3\"}", expect("OnGetEntriesCompleteSuccess"));
        UnityProxy.DeleteEntries("[score]");
        assertEquals("score", expect("OnDeleteEntriesCompleteSuccess"));
        UnityProxy.GetEntries("[score]");
        // A deleted key is answered with a 404 error naming the key.
        assertEquals("{\"code\":404,\"description\":\"unknown key: score\"}", expect("OnGetEntriesCompleteError"));
    }

    @Test
    public void getEntriesWithEmptyInputGetsTheLocalError() {
        UnityProxy.GetEntries("");
        assertEquals("{\"code\":400,\"description\":\"each entry in keys must be ArrayList\"}",
                expect("OnGetEntriesCompleteError"));
        // The empty input is rejected before any command is sent, so no GET_ENTRIES command is
        // recorded.
        assertNull(NativeCore.lastCommand("COMMON_APPDATA_GET_ENTRIES"));
    }

    @Test
    public void authorizeTokenSendsTheVerifier() {
        login("u1");
        UnityProxy.AuthorizeToken("req-token");
        // The expected verifier is the hex hash code of the request token and the user id joined
        // by a colon.
        assertEquals(Integer.toHexString("req-token:u1".hashCode()), expect("AuthorizeTokenSuccess"));
    }

    @Test
    public void checkBlacklistListsTheWholeListOrTheTarget() {
        NativeCore.addUser("u1", "Alice");
        NativeCore.addUser("u2", "Bob");
        NativeCore.addUser("u3", "Carol");
        NativeCore.addBlacklisted("u1", "u2");
        NativeCore.addBlacklisted("u1", "u3");
        UnityProxy.CheckBlacklist("{userId::u1}");
        // Without targetUserId, every user u1 has blacklisted is listed; with it, only the target
        // is listed.
        assertEquals("{{u2,u3},{start::0}{count::2}{total::2}}", expect("OnCheckBlacklistCompleteSuccess"));
        UnityProxy.CheckBlacklist("{userId::u1,targetUserId::u3}");
        assertEquals("{{u3},{start::0}{count::1}{total::1}}", expect("OnCheckBlacklistCompleteSuccess"));
    }

    @Test
    public void checkProfanityTellsCleanFromProfane() {
        NativeCore.addProfaneWord("darn");
        UnityProxy.CheckProfanity("hello there");
        assertEquals("false", expect("OnCheckProfanityCompleteSuccess"));
        // The profane word is matched regardless of case: "darn" flags "Darn it".
        UnityProxy.CheckProfanity("Darn it");
        assertEquals("true", expect("OnCheckProfanityCompleteSuccess"));
    }

    @Test
    public void portalAndProfileRequestsEndTheirThreads() throws Exception {
        login("u1");
        UnityProxy.LaunchPortalApp();
        UnityProxy.openUserProfile("u1");
        // Both calls run on their own named threads. Each one found is given up to two seconds to
        // end before the command checks run.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("LaunchPortalAppThread") || thread.getName().equals("openUserProfileThreadHandler")) {
                thread.join(2000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
        assertNotNull(NativeCore.lastCommand("COMMON_SERVICE_LAUNCH_PORTAL_APP"));
        assertNotNull(NativeCore.lastCommand("COMMON_SERVICE_OPEN_USER_PROFILE"));
    }
}
