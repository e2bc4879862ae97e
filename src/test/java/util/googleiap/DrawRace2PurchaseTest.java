package util.googleiap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.StoreBillingService;
import com.dornetor.drawrace2.DrawRace2Activity;
import com.dornetor.drawrace2.NativeGame;
import com.samsungapps.plasma.Plasma;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import util.purchase.samsung.PlasmaPurchase;

@RunWith(RobolectricTestRunner.class)
public class DrawRace2PurchaseTest {
    private static final Intent BIND = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);

    /** The store stand-in, with the methods it was asked for. */
    static class Store extends StoreBillingService {
        final List<String> methods = new ArrayList<String>();

        Store(Context context) {
            super(context);
        }

        @Override
        public Bundle sendBillingRequest(Bundle request) {
            methods.add(request.getString(Consts.BILLING_REQUEST_METHOD));
            return super.sendBillingRequest(request);
        }
    }

    private Application app;
    private Store store;
    private ActivityController<DrawRace2Activity> controller;

    @Before
    public void setUp() {
        NativeGame.calls.clear();
        Plasma.reset();
        NativeGame.setStatic(BillingService.class, "sService", null);
        NativeGame.setStatic(BillingService.class, "sPendingRequests", new LinkedList<Object>());
        NativeGame.setStatic(BillingService.class, "sSentRequests", new HashMap<Long, Object>());
        NativeGame.setStatic(DrawRace2Activity.class, "checkedDownloadClient", true);
        DrawRace2Purchase.smOwnedItems.clear();
        app = RuntimeEnvironment.getApplication();
        store = new Store(app);
    }

    /** The game starts with the store installed (or not) and the native side asks for billing. */
    private DrawRace2Activity start(boolean storeInstalled) {
        if (storeInstalled) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(BIND,
                    new ComponentName(StoreBillingService.STORE_PACKAGE, "Store"), store);
        } else {
            shadowOf(app).declareActionUnbindable(BIND.getAction());
        }
        controller = Robolectric.buildActivity(DrawRace2Activity.class).setup();
        DrawRace2Purchase.init();
        return controller.get();
    }

    private String pkg() {
        return app.getPackageName();
    }

    @Test
    public void startWithTheStoreRestoresOnceAndWithoutSaysItCannotConnect() {
        DrawRace2Activity activity = start(true);
        NativeGame.settle(() -> activity.getPreferences(Context.MODE_PRIVATE).getBoolean("db_initialized", false));
        assertTrue(DrawRace2Purchase.isSupported());
        assertEquals("[CHECK_BILLING_SUPPORTED, RESTORE_TRANSACTIONS]", store.methods.toString());
        assertNull(ShadowToast.getTextOfLatestToast());

        DrawRace2Purchase.restoreDatabase();
        NativeGame.settle(() -> true);
        assertEquals(1, java.util.Collections.frequency(store.methods, "RESTORE_TRANSACTIONS"));

        controller.pause().stop().destroy();
        NativeGame.setStatic(BillingService.class, "sService", null);
        start(false);
        NativeGame.settle(() -> true);
        assertFalse(DrawRace2Purchase.isSupported());
        assertEquals("Cannot connect to the store.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnpaidPurchaseIsCanceledAndNothingIsOwned() {
        DrawRace2Activity activity = start(true);
        NativeGame.settle(() -> activity.getPreferences(Context.MODE_PRIVATE).getBoolean("db_initialized", false));
        DrawRace2Purchase.setPurchasingProduct("unlock_all");
        DrawRace2Purchase.showConfirmationDialog("Unlock all", "Every track and car", "Buy", null);
        NativeGame.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NativeGame.settle(() -> ShadowToast.getTextOfLatestToast() != null);

        assertTrue(store.methods.contains("REQUEST_PURCHASE"));
        assertEquals("com.android.vending.billing.BUY", shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("The purchase was canceled.", ShadowToast.getTextOfLatestToast());
        assertFalse(DrawRace2Purchase.isProductPurchased("unlock_all"));
        assertFalse(NativeGame.calls.contains("onPurchase unlock_all"));
    }

    @Test
    public void aPaidPurchaseIsOwnedKeptAndReplayedWhenItArrivesWhilePaused() {
        DrawRace2Activity activity = start(true);
        NativeGame.settle(() -> activity.getPreferences(Context.MODE_PRIVATE).getBoolean("db_initialized", false));
        store.completePurchase(pkg(), "unlock_all", null);
        NativeGame.settle(() -> NativeGame.calls.contains("onPurchase unlock_all"));
        assertTrue(DrawRace2Purchase.isProductPurchased("unlock_all"));
        NativeGame.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Thank you", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(store.methods.contains("CONFIRM_NOTIFICATIONS"));

        // Owned items are read back from the database by a new init.
        DrawRace2Purchase.smOwnedItems.clear();
        DrawRace2Purchase.onCreate(activity);
        DrawRace2Purchase.init();
        NativeGame.settle(() -> DrawRace2Purchase.isProductPurchased("unlock_all"));

        // A purchase that arrives while the game is paused waits for the observer to come back.
        controller.pause().stop();
        store.completePurchase(pkg(), "get_supercar", null);
        NativeGame.settle(() -> app.getFileStreamPath("queue_PurchaseStateChange").length() > 4);
        assertFalse(DrawRace2Purchase.isProductPurchased("get_supercar"));
        controller.restart();
        NativeGame.settle(() -> DrawRace2Purchase.isProductPurchased("get_supercar"));
        assertTrue(NativeGame.calls.contains("onPurchase get_supercar"));
    }

    @Test
    public void samsungStoreReportsItsPurchasesThroughTheListener() {
        DrawRace2Activity activity = start(true);
        PlasmaPurchase plasma = new PlasmaPurchase(activity);
        plasma.requestItemInformation();
        NativeGame.settle(() -> true);
        assertTrue(DrawRace2Purchase.smOwnedItems.isEmpty());

        plasma.requestPurchaseItem("000000053412");
        NativeGame.settle(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The purchase was canceled.", ShadowToast.getTextOfLatestToast());
        assertTrue(DrawRace2Purchase.smOwnedItems.isEmpty());

        Plasma.pay("000000053412");
        plasma.requestPurchasedItems();
        NativeGame.settle(() -> true);
        String supercar = "com.velteno.drawrace2.android.row.get_supercar";
        assertTrue(DrawRace2Purchase.smOwnedItems.contains(supercar));
        assertTrue(NativeGame.calls.contains("onPurchase " + supercar));
    }
}
