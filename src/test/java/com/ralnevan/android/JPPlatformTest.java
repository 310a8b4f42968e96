/*
 * Robolectric tests for the portal-app and user-profile requests of Service, run in sandbox, in
 * production with the portal app present (JP and KR schemes), and in production without it. Each
 * request puts up an alert dialog. answer runs the pending work, checks part of the dialog's
 * message and taps a button. The test then checks which intent, if any, was started. All requests
 * share one onDismiss callback, so dismissed counts one for every answered dialog, whichever
 * button closed it.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.stub.NativeCore;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class JPPlatformTest extends SdkTestBase {

    /**
     * Counts onDismiss calls within one test. JUnit builds a new instance for each test method, so
     * it starts at zero every time.
     */
    private int dismissed;
    private final Service.OnDialogComplete onDismiss = new Service.OnDialogComplete() {
        public void onDismiss() {
            dismissed++;
        }
    };

    @Test
    public void sandboxShowsTheSandboxMessage() {
        // Restarts the SDK in JP sandbox mode. Both requests then show the same message text, and
        // confirming only dismisses it: no intent is started.
        start(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX);
        NativeCore.addUser("u2", "Two");
        Service.launchPortalApp(onDismiss);
        answer("この機能はSandbox上では確認できません。", AlertDialog.BUTTON_POSITIVE);
        Service.openUserProfile("u2", onDismiss);
        answer("この機能はSandbox上では確認できません。", AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, dismissed);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void productionWithThePortalAppAsksThenLaunchesTheDashboard() {
        // Registers the portal package under the JP scheme, so the launch request takes the
        // confirm-then-open path rather than the download offer.
        WebDialogTest.install(activity, "com.portal", "ralnevan-jp");
        NativeCore.addUser("u2", "Two");
        Service.launchPortalApp(onDismiss);
        answer("を開きます。", AlertDialog.BUTTON_POSITIVE);
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, launched.getAction());
        assertEquals("ralnevan-jp:///dashboard?url=" + Uri.encode("http://localhost/"), launched.getDataString());
        Service.openUserProfile("u2", onDismiss);
        // Declining the profile prompt starts nothing, but onDismiss still fires, which is why
        // dismissed reaches 2.
        answer("でプロフィールページを開きます。", AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(2, dismissed);
    }

    @Test
    public void koreaLaunchesTheKoreanScheme() {
        // KR production uses its own package and scheme; only the scheme changes in the launched
        // dashboard URL.
        start(Ralnevan.Region.KR, Ralnevan.ServerMode.PRODUCTION);
        WebDialogTest.install(activity, "com.portal.kr", "ralnevan-kr");
        Service.launchPortalApp(onDismiss);
        answer("を開きます。", AlertDialog.BUTTON_POSITIVE);
        assertEquals("ralnevan-kr:///dashboard?url=" + Uri.encode("http://localhost/"),
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(1, dismissed);
    }

    @Test
    public void withoutThePortalAppOffersTheDownloadPage() {
        // No portal app is installed here, so both requests fall back to the download prompt.
        NativeCore.addUser("u2", "Two");
        // The user id set here appears as user_id in the download link. The check stops at market=
        // because only the prefix is pinned.
        Platform.getInstance().setUserId("u1");
        Service.launchPortalApp(onDismiss);
        answer("をダウンロードしますか？", AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith(
                "http://localhost/_ralnevan_portal_dl?_from=nativesdk&via_game_id=app-1&user_id=u1&market="));
        Service.openUserProfile("u2", onDismiss);
        // Declining the profile request's download prompt starts no intent but still counts a
        // dismissal.
        answer("プロフィールページを開くには",
                AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(2, dismissed);
    }

    /** Runs the request, checks a part of the message the dialog shows and taps the button. */
    private static void answer(String message, int button) {
        // The dialog is created by posted work, so the queue must be drained before the latest
        // dialog can be read.
        drain();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // contains, not equals, so a fragment of the message is enough to tell the dialogs apart.
        assertTrue(shadowOf(dialog).getMessage().toString().contains(message));
        ConfirmDialogTest.tap(dialog, button);
    }
}
