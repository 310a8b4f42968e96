/*
 * Runs a script of calls against the SDK as a Unity game would and prints what comes back. run
 * reads each line and dispatches it: to login, to a NativeCore method, or through call to a
 * UnityProxy method. It then idles every looper and drains the SDK before printing the Unity
 * messages and any newly shown dialog via describe. The shown variable keeps one dialog from being
 * printed again on later lines.
 */
package com.ralnevan.android.unity3d;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.SdkTestBase;
import com.ralnevan.android.stub.NativeCore;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: plays the Unity game's part. Reads the file named by -Dunity.calls, one call a line:
 * "Method argument" calls UnityProxy.Method(argument); "login USER PASSWORD" calls
 * Ralnevan.loginWithUsernameAndPassword; "server.NAME ARG..." calls the platform stand-in's data
 * method NativeCore.NAME (not giveCoins: only a test's own call pays). After each line the SDK
 * runs until quiet, and every message Unity receives and any dialog on screen is printed. Not a
 * *Test, so the normal test run leaves it out.
 */
public class UnityHostExample extends SdkTestBase {

    @Test
    public void run() throws Exception {
        String file = System.getProperty("unity.calls");
        // Without the property there is nothing to run, so the test fails at once with a message
        // on how to pass the file.
        if (file == null || file.isEmpty()) {
            throw new IllegalArgumentException("give the calls file with -Dunity.calls=FILE");
        }
        BufferedReader reader = new BufferedReader(new FileReader(file));
        Dialog shown = null;
        for (String line; (line = reader.readLine()) != null;) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Splits once, on the first space: the first word picks the call and the rest stays
            // whole, so "GetUser {userId::u2}" passes "{userId::u2}" as one argument.
            String[] parts = line.split(" ", 2);
            String argument = parts.length > 1 ? parts[1] : "";
            if (parts[0].equals("login")) {
                // The password is everything after the first space, and it is empty when only a
                // user name is given.
                String[] user = argument.split(" ", 2);
                Ralnevan.loginWithUsernameAndPassword(user[0], user.length > 1 ? user[1] : "");
            } else if (parts[0].equals("server.giveCoins")) {
                throw new IllegalArgumentException("only a test's own call gives coins");
            } else if (parts[0].startsWith("server.")) {
                // Data methods get the words split on single spaces, so "server.addUser u2 Bob"
                // calls addUser("u2", "Bob").
                call(NativeCore.class, parts[0].substring("server.".length()),
                        argument.isEmpty() ? new String[0] : argument.split(" "));
            } else {
                // With no argument, no words are passed, which lets call pick a no-argument method
                // or pass "" to a one-argument one.
                call(UnityProxy.class, parts[0], parts.length > 1 ? new String[] {argument} : new String[0]);
            }
            // a call may post from a background looper of its own: let every looper finish first;
            // a call's own looper that has quit (Robolectric refuses to idle it) is waited out
            // till its thread ends
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                try {
                    shadowOf(looper).idle();
                } catch (IllegalStateException quit) {
                    if (looper == Looper.getMainLooper()) {
                        throw quit;
                    }
                    // Waits without a time limit for the thread behind a quit looper to end.
                    looper.getThread().join();
                }
            }
            // Runs after the loopers, so work they posted to the SDK is done before the messages
            // are read.
            drain();
            for (UnityPlayer.Message message : UnityPlayer.takeMessages()) {
                System.out.println("  Unity " + message.method + ": " + message.text);
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a dialog not printed before and still showing is printed, so a dialog that
            // stays up over several lines appears once.
            if (dialog != null && dialog != shown && dialog.isShowing()) {
                shown = dialog;
                System.out.println("  dialog: " + describe(dialog));
            }
        }
        reader.close();
    }

    /** Calls the static method of that name whose parameter count fits, converting the words. */
    private static void call(Class<?> type, String name, String[] words) throws Exception {
        for (Method method : type.getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            // A one-parameter method gets all the words joined by spaces. With no words that gives
            // "", so a one-argument method is called with an empty string.
            String[] values = (params.length == 1 && words.length != 1)
                    ? new String[] {String.join(" ", words)} : words;
            // Overloads are told apart only by parameter count; the first method in getMethods
            // order with that name and count is used.
            if (!method.getName().equals(name) || params.length != values.length) {
                continue;
            }
            Object[] args = new Object[params.length];
            for (int i = 0; i < params.length; i++) {
                // Words become int, long or boolean when the parameter asks for it; any other
                // parameter gets the word as a String. A word that is not a number makes
                // Integer.valueOf or Long.valueOf throw NumberFormatException.
                args[i] = (params[i] == int.class) ? Integer.valueOf(values[i])
                        : (params[i] == long.class) ? Long.valueOf(values[i])
                        : (params[i] == boolean.class) ? Boolean.valueOf(values[i]) : values[i];
            }
            method.invoke(null, args);
            return;
        }
        // Reached when no method of that name takes the given number of words.
        throw new NoSuchMethodException(type.getSimpleName() + "." + name);
    }

    private static String describe(Dialog dialog) {
        // Dialogs other than AlertDialog are shown only by their class name.
        if (!(dialog instanceof AlertDialog)) {
            return dialog.getClass().getSimpleName();
        }
        AlertDialog alert = (AlertDialog) dialog;
        ShadowAlertDialog shadow = org.robolectric.Shadows.shadowOf(alert);
        StringBuilder text = new StringBuilder();
        // Builds "title / message", then adds each button that has text, in brackets, in the order
        // positive, neutral, negative.
        text.append(shadow.getTitle()).append(" / ").append(shadow.getMessage());
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL,
                AlertDialog.BUTTON_NEGATIVE}) {
            Button button = alert.getButton(which);
            if (button != null && button.getText().length() > 0) {
                text.append(" [").append(button.getText()).append("]");
            }
        }
        return text.toString();
    }
}
