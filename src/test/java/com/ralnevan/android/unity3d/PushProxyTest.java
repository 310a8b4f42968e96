/*
 * Checks that UnityProxy forwards push requests: a send carrying every payload field, and setting
 * then reading the push-enabled flag.
 */
package com.ralnevan.android.unity3d;

import static org.junit.Assert.assertEquals;

import com.ralnevan.android.stub.NativeCore;

import org.junit.Test;

public class PushProxyTest extends UnityProxyTestBase {

    @Test
    public void pushSendSendsEveryPayloadField() {
        login("u1");
        NativeCore.addUser("u2", "Bob");
        UnityProxy.PushSend("{recipientId::u2},{message::hi,sound::ding,collapseKey::k1,style::normal,"
                + "iconUrl::http://img/x.png,extras::a:1,b:2}");
        // The extras text "a:1,b:2" arrives as an object of string values, and the slashes in
        // iconUrl are escaped as "\/" in the JSON reply.
        assertEquals("{\"id\":\"1\",\"recipientId\":\"u2\",\"payload\":{\"message\":\"hi\",\"sound\":\"ding\","
                + "\"collapseKey\":\"k1\",\"style\":\"normal\",\"iconUrl\":\"http:\\/\\/img\\/x.png\","
                + "\"extras\":{\"a\":\"1\",\"b\":\"2\"}}}", expect("OnPushSendCompleteSuccess"));
    }

    @Test
    public void pushEnabledIsSetThenRead() {
        login("u1");
        UnityProxy.setPushEnabled("false");
        // Setting the flag is acknowledged with an empty reply; the later read must return the
        // value that was set.
        assertEquals("", expect("OnPushSetEnableCompleteSuccess"));
        UnityProxy.getPushEnabled();
        assertEquals("false", expect("OnPushGetEnableCompleteSuccess"));
    }
}
