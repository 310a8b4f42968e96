/*
 * Drives the native core's confirm-dialog commands through JNIProxy.callJava and checks the
 * answers NativeCore receives. Each test builds the command JSON, takes the dialog Robolectric saw
 * last, taps or keys it, and drains the loopers. An answer must carry the command's delegate and
 * must be sent only once. assertSame on lastCommand after a further tap shows that no newer
 * command of that kind arrived.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;

import com.ralnevan.android.stub.NativeCore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ConfirmDialogTest extends SdkTestBase {

    @Test
    public void okAnswersTheCoreOnceWithTheDelegate() throws Exception {
        JSONObject ask = command(JNIProxy.NativeToJavaFunctions.SHOW_CONFIRM_DIALOG, "d-ok");
        ask.put("ok_text", "OK");
        JNIProxy.callJava(ask.toString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        tap(dialog, AlertDialog.BUTTON_POSITIVE);
        JSONObject answer = NativeCore.lastCommand("CONFIRM_DIALOG_ON_CLICK_OK");
        assertEquals("d-ok", answer.getString("delegate"));
        // A second tap on the same dialog sends nothing, so lastCommand still returns the first
        // answer object.
        tap(dialog, AlertDialog.BUTTON_POSITIVE);
        assertSame(answer, NativeCore.lastCommand("CONFIRM_DIALOG_ON_CLICK_OK"));
    }

    @Test
    public void yesNoAndBackAnswerTheCoreOnceWithTheDelegate() throws Exception {
        AlertDialog yes = askYesNo("d-yes");
        tap(yes, AlertDialog.BUTTON_POSITIVE);
        JSONObject answer = NativeCore.lastCommand("CONFIRM_DIALOG_ON_CLICK_YES");
        assertEquals("d-yes", answer.getString("delegate"));
        tap(yes, AlertDialog.BUTTON_NEGATIVE);
        // The dialog already answered Yes, so No sends no answer at all.
        assertNull(NativeCore.lastCommand("CONFIRM_DIALOG_ON_CLICK_NO"));
        tap(yes, AlertDialog.BUTTON_POSITIVE);
        assertSame(answer, NativeCore.lastCommand("CONFIRM_DIALOG_ON_CLICK_YES"));

        tap(askYesNo("d-no"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("d-no", NativeCore.lastCommand("CONFIRM_DIALOG_ON_CLICK_NO").getString("delegate"));

        AlertDialog back = askYesNo("d-back");
        // Back closes the dialog and counts as No.
        back.onBackPressed();
        drain();
        assertFalse(back.isShowing());
        answer = NativeCore.lastCommand("CONFIRM_DIALOG_ON_CLICK_NO");
        assertEquals("d-back", answer.getString("delegate"));
        tap(back, AlertDialog.BUTTON_NEGATIVE);
        assertSame(answer, NativeCore.lastCommand("CONFIRM_DIALOG_ON_CLICK_NO"));
    }

    @Test
    public void releasingSearchCancelsOnce() throws Exception {
        AlertDialog dialog = askYesNo("d-search");
        // Pressing search alone does nothing. The answer comes only when the key is released.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        drain();
        assertNull(NativeCore.lastCommand("CONFIRM_DIALOG_ON_CLICK_NO"));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
        drain();
        assertFalse(dialog.isShowing());
        JSONObject answer = NativeCore.lastCommand("CONFIRM_DIALOG_ON_CLICK_NO");
        assertEquals("d-search", answer.getString("delegate"));
        tap(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertSame(answer, NativeCore.lastCommand("CONFIRM_DIALOG_ON_CLICK_NO"));
    }

    /**
     * Shows a yes/no dialog for the delegate and returns the dialog Robolectric saw last, which is
     * the one just shown.
     */
    private static AlertDialog askYesNo(String delegate) throws Exception {
        JSONObject ask = command(JNIProxy.NativeToJavaFunctions.SHOW_CONFIRM_YES_NO_DIALOG, delegate);
        ask.put("yes_text", "Yes");
        ask.put("no_text", "No");
        JNIProxy.callJava(ask.toString());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * method holds the function's ordinal. Title and message are fixed, and only the delegate
     * changes per test.
     */
    private static JSONObject command(JNIProxy.NativeToJavaFunctions function, String delegate) throws Exception {
        JSONObject json = new JSONObject();
        json.put("method", function.ordinal());
        json.put("title", "Title");
        json.put("message", "Message");
        json.put("delegate", delegate);
        return json;
    }

    /**
     * Package-visible so other tests can use it. drain lets the click's follow-up work run before
     * the caller checks NativeCore.
     */
    static void tap(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        drain();
    }
}
