/*
 * Covers push messages over C2DM: which sender the SDK registers with on start, when the
 * registration id is passed to the native core, and where a received message goes. Messages come
 * in through broadcast(), which adds the app's package as category and drains the loops. login()
 * sends a session callback whose feedbacks list decides whether the token update is sent. The
 * listener that Unity sets is global, so it is cleared after each test.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.stub.NativeCore;
import com.ralnevan.android.unity3d.UnityProxy;
import com.ralnevan.android.utils.HashUtil;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** C2DM registration, the token sent after login, and received messages reaching the game. */
public class RemoteNotificationTest extends SdkTestBase {

    /**
     * Prefix of the C2DM intent actions; REGISTER, REGISTRATION and RECEIVE are appended to it.
     */
    private static final String C2DM = "com.google.android.c2dm.intent.";

    @After
    public void dropListener() {
        // Without this, a listener set by one test would route the next test's messages to Unity
        // instead of the status bar.
        RemoteNotification.setListener(null);
    }

    @Test
    public void initializeRegistersWithTheSenderOfRegionModeOrConfig() throws Exception {
        // The base class already started JP production, so that start's register intent is still
        // queued to be checked.
        assertSender("c2dm-jp@sender.example");
        start(Ralnevan.Region.KR, Ralnevan.ServerMode.SANDBOX);
        assertSender("c2dm-kr-sandbox@sender.example");
        // A c2dm_sender_id in the config asset overrides the region and mode default once the SDK
        // is started again.
        addAsset("ralnevan_config.xml",
                "<resources><string name=\"c2dm_sender_id\">game@sender.example</string></resources>");
        start(Ralnevan.Region.KR, Ralnevan.ServerMode.SANDBOX);
        assertSender("game@sender.example");
    }

    @Test
    public void registrationIdGoesToTheCoreAfterALoginAskingForIt() throws Exception {
        broadcast(new Intent(C2DM + "REGISTRATION").putExtra("registration_id", "reg-1"));
        // The registration id arrives first and is held; the remote_notification_token_update
        // feedback in the login is what sends it to the core.
        login("[{\"type\":\"remote_notification_token_update\"}]");

        // The token field is itself a JSON string, so it is parsed a second time.
        JSONObject token = new JSONObject(
                NativeCore.lastCommand("COMMON_REMOTENOTIFICATION_UPDATE_TOKEN").getString("token"));
        assertEquals("reg-1", token.getString("registration_id"));
        // The device id goes out hashed with HashUtil, and the test compares it with the hash of
        // Platform's id.
        assertEquals(HashUtil.hash(Platform.getInstance().getDeviceId()), token.getString("device_id"));
        assertEquals(activity.getPackageName(), token.getString("app_identifier"));
    }

    @Test
    public void noTokenGoesWithoutTheFeedback() throws Exception {
        broadcast(new Intent(C2DM + "REGISTRATION").putExtra("registration_id", "reg-2"));
        // An empty feedbacks array means no update command is sent, even though a registration id
        // is held.
        login("[]");
        assertNull(NativeCore.lastCommand("COMMON_REMOTENOTIFICATION_UPDATE_TOKEN"));
    }

    @Test
    public void receivedMessageReachesUnityOrElseTheStatusBar() throws Exception {
        // With no listener set, the message becomes a status bar notification.
        broadcast(message("no listener"));
        assertEquals("no listener", shownText());
        // Once the Unity listener is set and the activity is resumed, a message goes to Unity as
        // OnPushHandleReceivedComplete, with the extras string parsed into a JSON object.
        UnityProxy.RemoteNotificationsetListener();
        Ralnevan.onResume();
        broadcast(message("hello"));
        List<UnityPlayer.Message> got = UnityPlayer.takeMessages();
        assertEquals(1, got.size());
        assertEquals("OnPushHandleReceivedComplete", got.get(0).method);
        JSONObject payload = new JSONObject(got.get(0).text);
        assertEquals("hello", payload.getString("message"));
        assertEquals("7", payload.getJSONObject("extras").getString("stage"));

        // After onPause, Unity gets nothing and the status bar is used again.
        Ralnevan.onPause();
        broadcast(message("while away"));
        assertTrue(UnityPlayer.takeMessages().isEmpty());
        assertEquals("while away", shownText());
    }

    @Test
    public void handleIntentSendsTheLaunchPayloadOnce() throws Exception {
        activity.setIntent(message("welcome back"));
        // The same launch intent is handled twice but only one message is sent, so the second call
        // must see the intent as already handled.
        UnityProxy.handleIntent(activity.getIntent());
        UnityProxy.handleIntent(activity.getIntent());
        List<UnityPlayer.Message> got = UnityPlayer.takeMessages();
        assertEquals(1, got.size());
        assertEquals("OnPushHandleReceivedComplete", got.get(0).method);
        assertEquals("welcome back", new JSONObject(got.get(0).text).getString("message"));
    }

    private void assertSender(String sender) {
        Intent register = null;
        // Takes every started service in turn and keeps the last REGISTER intent, skipping any
        // other services that were started.
        for (Intent i; (i = shadowOf(activity).getNextStartedService()) != null;) {
            register = (C2DM + "REGISTER").equals(i.getAction()) ? i : register;
        }
        assertNotNull(register);
        assertEquals("com.google.android.gsf", register.getPackage());
        assertEquals(sender, register.getStringExtra("sender"));
        // The app extra must be present; its contents are not checked.
        assertNotNull(register.getParcelableExtra("app"));
    }

    /** The status bar notification's text, checking that touching it opens the game with the message. */
    private String shownText() {
        NotificationManager manager =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must be active each time this is called.
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        // The content intent's saved intent is what touching the notification would start; it must
        // target this package and carry the message shown as the text.
        Intent opens = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(activity.getPackageName(), opens.getPackage());
        assertEquals(opens.getStringExtra("message"), shadowOf(shown.get(0)).getContentText());
        return opens.getStringExtra("message");
    }

    private static Intent message(String text) {
        return new Intent(C2DM + "RECEIVE").putExtra("message", text)
                .putExtra("extras", "{\"stage\":\"7\"}");
    }

    private void broadcast(Intent intent) {
        // The app's package name is added as category so the app's receiver matches the broadcast,
        // and drain lets the receiver's work finish.
        activity.sendBroadcast(intent.addCategory(activity.getPackageName()));
        drain();
    }

    /** A login whose session callback carries the given feedbacks, as the login page sends it. */
    private static void login(String feedbacks) throws Exception {
        Ralnevan.checkLoginStatus();
        // The session callback URL carries the user id, the URL-encoded feedbacks JSON, and OAuth
        // credentials that expire after 3600 seconds, one hour.
        LoginController.getInstance().handleSessionResponse("ngcore:///session_callback?user_id=u1"
                + "&feedbacks=" + Uri.encode(feedbacks) + "&credentialsInfo=" + Uri.encode(
                        "{\"oauth_token\":\"t\",\"oauth_token_secret\":\"s\",\"oauth_expires_in\":3600}"));
        drain();
    }
}
