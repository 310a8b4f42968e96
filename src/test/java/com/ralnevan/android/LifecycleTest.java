/*
 * Tests that Ralnevan's lifecycle calls start and stop its background work: the tick that answers
 * social requests, the login check and its timeout, and the token updater. A social request is
 * sent through Profanity.checkProfanity, and the answers list grows only if the tick delivers the
 * reply. Login state is driven with LoginTest's static helpers on the hidden web view (index 1)
 * and the shown one (index 0). The @After hook pauses and flushes the looper so timers from one
 * test cannot fire in the next.
 */
package com.ralnevan.android;

import static com.ralnevan.android.LoginTest.client;
import static com.ralnevan.android.LoginTest.lastUrl;
import static com.ralnevan.android.LoginTest.loginView;
import static com.ralnevan.android.LoginTest.redirect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ralnevan.android.social.common.Profanity;
import com.ralnevan.android.stub.NativeCore;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LifecycleTest extends SdkTestBase {

    /**
     * One entry per delivered reply: the profane flag on success, null on error. Only its size is
     * asserted.
     */
    private final List<Boolean> answers = new ArrayList<Boolean>();

    /** Sends a social request, and lets the built-in tick (if running) answer it. */
    private void requestAndWait() throws Exception {
        Profanity.checkProfanity("hello", new Profanity.OnCheckProfanityComplete() {
            public void onSuccess(boolean profane) { answers.add(profane); }
            public void onError(Error error) { answers.add(null); }
        });
        // The tick runs on real time, so a real sleep is needed before idling the main looper
        // delivers any posted callback.
        Thread.sleep(300);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopTimers() throws Exception {
        // Pausing stops all timers. The sleep, idle and drain then flush callbacks already posted,
        // so none run during the next test.
        Ralnevan.onPause();
        Thread.sleep(100);
        idle();
        drain();
    }

    @Test
    public void pauseStopsTickLoginTimeoutsAndTokenUpdater() throws Exception {
        Ralnevan.registerTick();
        requestAndWait();
        assertEquals(1, answers.size());

        Ralnevan.checkLoginStatus();
        drain();
        redirect(1, "ngcore:///session_callback?user_id=u1");
        // The token expires after 2 seconds, so the token updater would fire during the 4-second
        // sleep below unless pause stops it.
        redirect(1, "ngcore:///oauth_callback?user_id=u1&oauth_token=t2&oauth_token_secret=s2&oauth_expires_in=2");
        Ralnevan.onResume();
        drain();
        String check = lastUrl(1);
        // Simulating the page start and finish arms the load timeout on the check page. shown
        // records what the hidden view holds at that moment.
        client(1).onPageStarted(loginView(1), check, null);
        client(1).onPageFinished(loginView(1), check);
        String shown = lastUrl(1);

        Ralnevan.onPause();
        requestAndWait();
        // 4 seconds passes both the token expiry and the load timeout. The request staying
        // pending, no alert and an unchanged hidden-view URL together show that pause stopped the
        // tick, the timeout and the updater.
        Thread.sleep(4000);
        idle();
        assertEquals(1, answers.size());
        assertTrue(NativeCore.hasPendingRequests());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(shown, lastUrl(1));
    }

    @Test
    public void resumeRestartsTickAndResumesSession() throws Exception {
        Ralnevan.registerTick();
        Ralnevan.onPause();
        Ralnevan.onResume();
        requestAndWait();
        assertEquals(1, answers.size());

        // A launch intent whose uri extra carries an sso token makes onResume finish single
        // sign-on on the shown view, passing the token through.
        activity.setIntent(new Intent().putExtra("uri", "ralnevan-jp-app-1://sso?token=abc"));
        Ralnevan.onResume();
        drain();
        assertEquals("https://localhost/_lg?sso=end&token=abc", lastUrl(0));

        activity.setIntent(new Intent());
        Ralnevan.onResume();
        drain();
        // With a plain intent and no session user yet, resume loads nothing in the hidden view.
        // Once session_callback reports a user, the next resume loads the _sdk_chk2 check.
        assertNull(lastUrl(1));
        redirect(1, "ngcore:///session_callback?user_id=u1");
        Ralnevan.onResume();
        drain();
        assertTrue(lastUrl(1), lastUrl(1).startsWith("https://localhost/_sdk_chk2?"));
    }

    @Test
    public void stopAndRestartReachTheCore() {
        Ralnevan.onResume();
        Ralnevan.onStop();
        // onStop marks the root activity paused and sends ON_STOP to the core. onRestart clears
        // the flag and sends ON_RESTART.
        assertTrue(Ralnevan.isRootActivityPaused());
        assertNotNull(NativeCore.lastCommand("ON_STOP"));
        Ralnevan.onRestart();
        assertFalse(Ralnevan.isRootActivityPaused());
        assertNotNull(NativeCore.lastCommand("ON_RESTART"));
    }
}
