/*
 * Base class for the SDK tests that run under Robolectric. Before each test it clears NativeCore's
 * data and starts the SDK for JP production. A test may call start again with another region, or
 * after adding assets, which replaces the activity. drain is the shared way to let posted work and
 * queued native requests finish before checking results.
 */
package com.ralnevan.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ralnevan.android.stub.NativeCore;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the SDK as a Unity host does before each test: a fresh activity, the resource ids, and
 * Ralnevan.initialize against the native stand-in, whose data is emptied first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    /**
     * Replaced on every start, so a reference kept from before a restart points at the old
     * activity.
     */
    protected Activity activity;

    @Before
    public void startSdk() {
        // The reset comes before start, so initialization sees empty native data.
        NativeCore.reset();
        start(Ralnevan.Region.JP, Ralnevan.ServerMode.PRODUCTION);
    }

    /** Initializes the SDK for the region and mode on a new activity, and runs it until quiet. */
    protected void start(Ralnevan.Region region, Ralnevan.ServerMode mode) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // splash layout, web dialog close button, (unused), balance icon
        Ralnevan.registerResources(android.R.layout.simple_list_item_1,
                android.R.drawable.ic_menu_close_clear_cancel, 0, android.R.drawable.star_on);
        Ralnevan.initialize(region, mode, "consumer-key", "consumer-secret", "app-1", activity);
        drain();
        // Messages sent to Unity during initialization are discarded, so each test sees only its
        // own.
        UnityPlayer.takeMessages();
    }

    /**
     * Gives the app an asset only tests need (packed into a temporary apk added to the app's
     * assets); the next test's app does not have it. Call before start() to have init read it.
     */
    protected static void addAsset(String name, String text) throws IOException {
        File apk = File.createTempFile("test-assets", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/" + name));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        // The temporary apk joins the application's asset paths, so activities started after this
        // call can read the asset.
        RuntimeEnvironment.getApplication().getAssets().addAssetPath(apk.getPath());
    }

    /** Runs the main looper and the game loop's tick until no task and no request is left. */
    public static void drain() {
        // At most 20 rounds: each one idles the main looper, returns once NativeCore has nothing
        // pending, and otherwise runs one tick, which may post more main-thread work. After 20
        // rounds it returns even if requests remain.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!NativeCore.hasPendingRequests()) {
                return;
            }
            Ralnevan.tick();
        }
    }
}
