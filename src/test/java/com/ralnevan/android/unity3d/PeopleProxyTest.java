package com.ralnevan.android.unity3d;

import static org.junit.Assert.assertEquals;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.SdkTestBase;
import com.ralnevan.android.stub.NativeCore;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Test;

public class PeopleProxyTest extends SdkTestBase {

    private static UnityPlayer.Message last() {
        List<UnityPlayer.Message> messages = UnityPlayer.takeMessages();
        return messages.get(messages.size() - 1);
    }

    @Test
    public void getCurrentUserAfterLoginReachesUnity() {
        NativeCore.addUser("u100", "Alice");
        Ralnevan.loginWithUsernameAndPassword("u100", "secret");
        drain();
        UnityProxy.GetCurrentUser("");
        drain();
        UnityPlayer.Message message = last();
        assertEquals("RalnevanCallback", message.gameObject);
        assertEquals("OnGetUserCompleteSuccess", message.method);
        assertEquals("{\"id\":\"u100\",\"displayName\":\"Alice\",\"nickname\":\"Alice\",\"hasApp\":true}",
                message.text);
    }
}
