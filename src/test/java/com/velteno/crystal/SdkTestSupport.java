package com.velteno.crystal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.RelativeLayout;

import backend.CrystalServer;

import com.android.vending.billing.StoreBillingService;
import com.velteno.crystal.market.MarketNotificationService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What the SDK's tests share: the server stand-in, started once and named by "crystal.server"
 * before the SDK's classes load; the store stand-in bound; a game activity with a session.
 */
public class SdkTestSupport {
    /**
     * Shared by every test class, so requests recorded by one test stay visible to the next; tests
     * look for their own paths in the list.
     */
    public static final CrystalServer SERVER;

    static {
        // If the server cannot start, SdkTestSupport fails to initialise, so every test that
        // touches it fails at once.
        try {
            SERVER = new CrystalServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Set in the same initializer, so the property exists before any code can read SERVER.
        // Code that read the property earlier than this never sees it.
        System.setProperty("crystal.server", SERVER.base());
    }

    /**
     * prepareDevice routes a bind for an equal intent (this action, this package) to the store
     * object.
     */
    public static final Intent STORE_BIND = new Intent("com.android.vending.billing.MarketBillingService.BIND")
            .setPackage(StoreBillingService.STORE_PACKAGE);

    /** The game's side of the session: records what it is told. */
    public static class GameDelegate implements CrystalDelegate {
        /**
         * Calls are kept in order, each with its argument after one space, e.g.
         * "inAppPurchaseSupported true".
         */
        public final List<String> calls = new ArrayList<String>();

        public void crystalUiDeactivated() { calls.add("crystalUiDeactivated"); }
        public void inAppPurchaseSupported(boolean supported) { calls.add("inAppPurchaseSupported " + supported); }
        public void challengeStarted(String challenge) { calls.add("challengeStarted " + challenge); }
        /**
         * Only the name is kept, not the resource id.
         */
        public void ThemeUnzipped(int themeResourceId) { calls.add("ThemeUnzipped"); }
    }

    /** The store stand-in of the last prepared device. */
    public static StoreBillingService store;

    /** The device as the SDK finds it: the store installed, the network up. */
    public static StoreBillingService prepareDevice() {
        Application app = RuntimeEnvironment.getApplication();
        store = new StoreBillingService(app);
        // Binding STORE_BIND now reaches this instance, so the store is replaced each time a
        // device is prepared.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(STORE_BIND,
                new ComponentName(StoreBillingService.STORE_PACKAGE, "Store"), store);
        // The device's connectivity broadcast, sticky as on a device.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Sticky, so a receiver registered after this call still gets the network state at once.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        // Each start is a new process: analytics start again, the store is bound afresh, and no
        // UI of an earlier start still follows notifications.
        setField(PrivateSession.sharedInstance(), "_initialiseAnalytics", true);
        // A new centre drops every observer added by an earlier test or start.
        com.dornetor.drawrace2.NativeGame.setStatic(NotificationCentre.class, "_instance", new NotificationCentre());
        // Cleared so the next start binds the store again, not the instance of an earlier device.
        com.dornetor.drawrace2.NativeGame.setStatic(MarketNotificationService.class, "_marketAppService", null);
        return store;
    }

    /** A game activity with a session started as a game starts it. */
    public static Activity startGame(CrystalDelegate delegate) {
        // The store binding and the network broadcast must exist before init runs.
        prepareDevice();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout layout = new RelativeLayout(activity);
        activity.setContentView(layout);
        // The app id "4242" is the one the server-side tests expect in the x-crystal-appid header.
        CrystalSession.init(delegate, activity, "4242", activity.getPackageName(), 1.0, "crystal_theme", "secret", activity.getWindow(), MarketType.AndroidMarket);
        CrystalSession.setActiveLayout(layout);
        return activity;
    }

    /** Keeps what it is told; the notification centre holds it weakly, so the test holds it. */
    public static class Recorder implements NotificationReceiver {
        /**
         * Only values are kept; notification names are dropped.
         */
        public final List<Object> data = new ArrayList<Object>();

        public void onNotification(String name, Object value) {
            data.add(value);
        }
    }

    private static List<Intent> startedServices() {
        List<Intent> started = new ArrayList<Intent>();
        // Each getNextStartedService call removes the intent it returns, so this empties the
        // queue. A second call returns only starts made after the first.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) started.add(i);
        return started;
    }

    public static void setField(Object target, String name, Object value) {
        try {
            // Only fields declared on the target's own class are found. A field from a superclass
            // throws IllegalStateException.
            java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper until done, with the network's replies coming in between; the SDK's
     * billing service is started for the store's broadcasts as the system would start it.
     */
    public static void settle(BooleanSupplier done) {
        // Wall-clock budget of 15 s per call, for every wait together.
        long end = System.currentTimeMillis() + 15000;
        // Start ids count up within one call and begin again at 1 on the next call.
        int startId = 1;
        while (System.currentTimeMillis() < end) {
            // Only runs tasks already posted. Replies from other threads arrive between rounds, so
            // one idle is not enough.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started : startedServices()) {
                // Every started service is drained, but only starts aimed at
                // MarketNotificationService are run. Other starts are lost from the queue.
                if (started.getComponent() != null && started.getComponent().getClassName().equals(MarketNotificationService.class.getName())) {
                    // A new service instance for each start, as the system may create it.
                    Robolectric.buildService(MarketNotificationService.class, started).create().startCommand(0, startId++);
                    // Runs what the service posted before done is checked.
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
            // Checked after each round, about every 20 ms.
            if (done.getAsBoolean()) return;
            // An interrupt ends the wait quietly, without checking done again.
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
        throw new AssertionError("timed out");
    }
}
