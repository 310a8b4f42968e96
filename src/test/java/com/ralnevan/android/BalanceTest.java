/*
 * Robolectric tests of the balance button and image. Each test logs a user in through NativeCore,
 * asks Service for the button or the image, runs the loopers with drain, and counts how often the
 * icon was drawn. The count shows the placeholder drawing first and the balance drawing after.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.stub.NativeCore;

import org.junit.Test;

/**
 * The balance button and image: "---" at once, then the balance the core answers, each time with
 * the registered icon (android.R.drawable.star_on). The legacy canvas records the icon, not text.
 */
public class BalanceTest extends SdkTestBase {

    @Test
    public void jpButtonDrawsThePlaceholderThenTheBalance() throws Exception {
        loginWithCoins();
        BalanceButton button = Service.getBalanceButton(new Rect(0, 0, 300, 100));
        assertEquals(1, drawings(button.getImage()));
        drain();
        // The second drawing appears only after drain delivers the core's balance answer.
        assertEquals(2, drawings(button.getImage()));
        assertEquals("Bank.Jp.Balance", NativeCore.lastCommand("BANK_JP_BALANCE_GET_BALANCE").getString("namespace"));
    }

    @Test
    public void krImageIsDrawnAgainWithTheKrBalance() throws Exception {
        start(Ralnevan.Region.KR, Ralnevan.ServerMode.PRODUCTION);
        loginWithCoins();
        Bitmap image = Service.getBalanceImage(new Rect(0, 0, 300, 100));
        drain();
        assertEquals(2, drawings(image));
        // KR sends the same method as JP, only under the Bank.Kr.Balance namespace.
        assertEquals("Bank.Kr.Balance", NativeCore.lastCommand("BANK_JP_BALANCE_GET_BALANCE").getString("namespace"));
    }

    @Test
    public void nullFrameIsTakenAsEmptyAndAnErrorKeepsThePlaceholder() {
        assertNotNull(Service.getBalanceImage(null));
        BalanceButton button = Service.getBalanceButton(null);
        drain();
        // With no user logged in, the core's answer leaves only the placeholder drawing.
        assertEquals(1, drawings(button.getImage()));
    }

    private static void loginWithCoins() {
        NativeCore.addUser("u1", "Alice");
        NativeCore.giveCoins("u1", 500);
        Ralnevan.loginWithUsernameAndPassword("u1", "pw");
        drain();
    }

    /** How many times the button was drawn on the image, counted by its icon. */
    private static int drawings(Bitmap image) {
        // split with limit -1 keeps trailing empty parts, so n matches give n+1 parts. For
        // example, two icons give 3 parts and a count of 2.
        return shadowOf(image).getDescription().split("drawable/star_on", -1).length - 1;
    }
}
