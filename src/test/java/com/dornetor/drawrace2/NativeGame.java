package com.dornetor.drawrace2;

import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import util.googleiap.BillingService;
import util.googleiap.DrawRace2Purchase;

import static org.robolectric.Shadows.shadowOf;

/**
 * The native game as the tests see it: shadows that record the calls the Java side makes into the
 * native game (robolectric.properties installs them), and the host's part of the device.
 */
public class NativeGame {
    /**
     * Shared by every shadow and every test. Tests clear it in setUp before checking what was
     * recorded.
     */
    public static final List<String> calls = new ArrayList<String>();
    /**
     * The value isMusicEnabled answers. Tests set it to choose a path; it is not reset here.
     */
    public static boolean musicEnabled = true;

    @Implements(DrawRace2Native.class)
    public static class ShadowNative {
        @Implementation public static void setAssetPath(String path, boolean sdCard) { calls.add("setAssetPath " + path); }
        @Implementation public static void openPauseMenu() { calls.add("openPauseMenu"); }
        @Implementation public static boolean isMusicEnabled() { return musicEnabled; }
        @Implementation public static void enableMusic(boolean enabled) { calls.add("enableMusic " + enabled); }
        @Implementation public static void resetGameData() { calls.add("resetGameData"); }
        @Implementation public static void doAppExit() { calls.add("doAppExit"); }
        @Implementation public static void onPushNotifyToken(String token) { calls.add("onPushNotifyToken " + token); }
    }

    @Implements(DrawRace2Audio.class)
    public static class ShadowAudio {
        @Implementation public static void onPause() { calls.add("audio onPause"); }
        @Implementation public static void onResume() { calls.add("audio onResume"); }
        @Implementation public static void destroy() { calls.add("audio destroy"); }
    }

    @Implements(DrawRace2ScoreLoop.class)
    public static class ShadowScoreLoop {
        @Implementation public static void deinit() { calls.add("scoreloop deinit"); }
    }

    @Implements(DrawRace2Purchase.class)
    public static class ShadowPurchase {
        @Implementation public static void onPurchase(String itemId) { calls.add("onPurchase " + itemId); }
    }

    /** Runs the main looper, and the billing services that the store's broadcasts started, until done. */
    public static void settle(BooleanSupplier done) {
        // Wall-clock limit of 10 seconds. If done never holds, "timed out" is thrown.
        long end = System.currentTimeMillis() + 10000;
        // Start ids keep increasing through the whole call, so each started command gets a
        // distinct id.
        int startId = 1;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Drain every service start the looper queued. Each one runs in a new BillingService,
            // then the looper is idled again, because the service may post work or start more
            // services.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Robolectric.buildService(BillingService.class, started).create().startCommand(0, startId++);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // done is checked only after both the looper and the service queue are empty.
            if (done.getAsBoolean()) return;
            // A real sleep lets background threads, such as the download, make progress. An
            // interrupt returns at once, without the timeout error.
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
        throw new AssertionError("timed out");
    }

    /**
     * The null target means the field must be static. Reflection failures are rethrown as
     * IllegalStateException.
     */
    public static void setStatic(Class<?> type, String field, Object value) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
