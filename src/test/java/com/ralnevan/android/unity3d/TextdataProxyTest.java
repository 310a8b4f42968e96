/*
 * Checks the text-data entry calls that UnityProxy forwards for both regions: create, update, read
 * and delete of one entry in group "board". CREATE and UPDATE are request strings in the proxy's
 * "key::value" form. entry builds the JSON expected back, with writer and owner taken from the
 * logged-in u1 and timestamps blanked.
 */
package com.ralnevan.android.unity3d;

import static org.junit.Assert.assertEquals;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.stub.NativeCore;

import org.junit.Test;

public class TextdataProxyTest extends UnityProxyTestBase {

    private static final String CREATE = "{updateName::board},{entryId::,groupName::board,parentId::,writerId::,"
            + "ownerId::,data::hello,status::1,publish::,updated::}";
    /**
     * Updates entry 1, the one made by CREATE, changing its data to "bye" and its status to 2.
     */
    private static final String UPDATE = "{updateName::board,updateId::1},{entryId::1,groupName::board,parentId::,"
            + "writerId::,ownerId::,data::bye,status::2,publish::,updated::}";

    private static String entry(String data, int status) {
        return "{\"id\":\"1\",\"groupName\":\"board\",\"parentId\":\"\",\"writerId\":\"u1\",\"ownerId\":\"u1\","
                + "\"data\":\"" + data + "\",\"status\":" + status + ",\"publish\":\"T\",\"updated\":\"T\"}";
    }

    @Test
    public void jpEntriesAreCreatedReadUpdatedAndDeleted() {
        login("u1");
        // The group must exist before an entry can be created in it.
        NativeCore.addTextdataGroup("board");
        UnityProxy.textdataJPCreateEntries(CREATE);
        assertEquals(entry("hello", 1), noTime(expect("OnTextDataCreateEntriesCompleteSuccess")));
        UnityProxy.textdataJPUpdateEntries(UPDATE);
        assertEquals("", expect("OnTextDataUpdateEntriesCompleteSuccess"));
        UnityProxy.textdataJPGetEntries("board,[1]");
        // Read replies prefix the entry JSON with "entry::".
        assertEquals("entry::" + entry("bye", 2), noTime(expect("OnTextDataGetEntriesCompleteSuccess")));
        UnityProxy.textdataJPDeleteEntries("board,1");
        // Deletes are acknowledged on the same callback as updates.
        assertEquals("", expect("OnTextDataUpdateEntriesCompleteSuccess"));
        UnityProxy.textdataJPGetEntries("board,[1]");
        assertEquals("{\"code\":404,\"description\":\"unknown entry: 1\"}", expect("OnTextDataGetEntriesCompleteError"));
        // The last read went out under the JP namespace.
        assertEquals("Social.JP.Textdata", NativeCore.lastCommand("JP_TEXTDATA_GET_ENTRIES").optString("namespace"));
    }

    @Test
    public void krCallsGoUnderTheKrNamespace() {
        start(Ralnevan.Region.KR, Ralnevan.ServerMode.PRODUCTION);
        login("u1");
        NativeCore.addTextdataGroup("board");
        UnityProxy.textdataKRCreateEntries(CREATE);
        assertEquals(entry("hello", 1), noTime(expect("OnTextDataCreateEntriesCompleteSuccess")));
        UnityProxy.textdataKRUpdateEntries(UPDATE);
        expect("OnTextDataUpdateEntriesCompleteSuccess");
        UnityProxy.textdataKRGetEntries("board,[1]");
        assertEquals("entry::" + entry("bye", 2), noTime(expect("OnTextDataGetEntriesCompleteSuccess")));
        UnityProxy.textdataKRDeleteEntries("board,1");
        expect("OnTextDataUpdateEntriesCompleteSuccess");
        // The KR calls use the same JP_ command names as JP; only the namespace differs.
        for (String method : new String[] {"JP_TEXTDATA_CREATE_ENTRY", "JP_TEXTDATA_UPDATE_ENTRY",
                "JP_TEXTDATA_GET_ENTRIES", "JP_TEXTDATA_DELETE_ENTRY"}) {
            assertEquals(method, "Social.KR.Textdata", NativeCore.lastCommand(method).optString("namespace"));
        }
    }
}
