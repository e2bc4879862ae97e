package com.dornetor.drawrace2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.c2dm.C2DMessaging;
import com.velteno.drawrace2gplay.android.row.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import util.google_market.DrawRace2AppRater;
import util.googleiap.DrawRace2Purchase;

@RunWith(RobolectricTestRunner.class)
public class DrawRace2ActivityTest {
    @Before
    public void setUp() {
        // NativeGame records calls across tests; clearing keeps one test's calls from passing
        // another's asserts.
        NativeGame.calls.clear();
    }

    static void idle() {
        // Runs the main-looper tasks due within 50 ms, so posted dialogs and clicks take effect
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The game as it runs after its first start: data in place, native side initialised. */
    static DrawRace2Activity gameStarted() {
        // Skips the download check, so setup goes straight to the game.
        NativeGame.setStatic(DrawRace2Activity.class, "checkedDownloadClient", true);
        DrawRace2Activity activity = Robolectric.buildActivity(DrawRace2Activity.class).setup().get();
        // Gives the native bridge this activity before any DrawRace2Native call.
        DrawRace2Native.init(activity);
        return activity;
    }

    private static AlertDialog latest() {
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void settingsDialogSetsMusicAndResetsAfterConfirmation() {
        gameStarted();
        NativeGame.musicEnabled = true;
        DrawRace2Native.showDialog(DrawRace2Activity.DIALOG_SETTINGS_ID, 0, null, null, null, null, null);
        AlertDialog settings = latest();
        assertEquals("Settings", shadowOf(settings).getTitle().toString());
        assertTrue(settings.getListView().isItemChecked(0));
        assertFalse(settings.getListView().isItemChecked(1));
        // Unchecks music and checks reset; the positive button then applies both.
        shadowOf(settings).clickOnItem(0);
        shadowOf(settings).clickOnItem(1);
        press(settings, DialogInterface.BUTTON_POSITIVE);
        assertTrue(NativeGame.calls.contains("enableMusic false"));

        AlertDialog confirm = latest();
        assertEquals("Reset game", shadowOf(confirm).getTitle().toString());
        // Reset waits for the second dialog; only its positive button resets.
        assertFalse(NativeGame.calls.contains("resetGameData"));
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertTrue(NativeGame.calls.contains("resetGameData"));
        assertEquals("Game data reset", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nativeDialogsShowTheirTextsAndReportTheButton() {
        gameStarted();
        DrawRace2Native.showDialog(DrawRace2Activity.DIALOG_CUSTOM_MESSAGE, 42, "Race over", "You won", "Again", "Menu", "Share");
        AlertDialog message = latest();
        assertEquals("Race over", shadowOf(message).getTitle().toString());
        assertEquals("You won", shadowOf(message).getMessage().toString());
        assertEquals("Menu", message.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // -1 means no button yet. Reading an action consumes it, so a second read gives -1 again.
        assertEquals(-1, DrawRace2Native.getDialogAction(42));
        // The neutral button reports 2, the positive one 1.
        press(message, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(2, DrawRace2Native.getDialogAction(42));
        assertEquals(-1, DrawRace2Native.getDialogAction(42));

        // A second message while the first is open replaces it, with its own text and id.
        DrawRace2Native.showDialog(DrawRace2Activity.DIALOG_CUSTOM_MESSAGE, 201, "First", null, "OK", null, null);
        AlertDialog first = latest();
        DrawRace2Native.showDialog(DrawRace2Activity.DIALOG_CUSTOM_MESSAGE, 202, "Second", null, "Yes", null, null);
        AlertDialog oneButton = latest();
        assertFalse(first.isShowing());
        assertEquals("Second", shadowOf(oneButton).getTitle().toString());
        // A null second button text leaves that button hidden.
        assertFalse(oneButton.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        press(oneButton, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, DrawRace2Native.getDialogAction(202));
        // The replaced dialog reports no action for its id.
        assertEquals(-1, DrawRace2Native.getDialogAction(201));

        // Dismissing a loading dialog that is not shown must not throw.
        DrawRace2Native.dismissDialog(DrawRace2Activity.DIALOG_LOADING);
        idle();
        DrawRace2Native.showDialog(DrawRace2Activity.DIALOG_LOADING, 0, "Loading tracks", null, null, null, null);
        idle();
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("Loading tracks", shadowOf(loading).getMessage().toString());
        DrawRace2Native.dismissDialog(DrawRace2Activity.DIALOG_LOADING);
        idle();
        assertFalse(loading.isShowing());

        DrawRace2Native.showDialog(DrawRace2Activity.DIALOG_CONFIRM_EXIT, 0, null, null, null, null, null);
        AlertDialog exit = latest();
        assertEquals("Exit", shadowOf(exit).getTitle().toString());
        press(exit, DialogInterface.BUTTON_POSITIVE);
        assertTrue(NativeGame.calls.contains("doAppExit"));
    }

    @Test
    public void rateDialogFollowsTheEventCounts() {
        DrawRace2Activity activity = gameStarted();
        DrawRace2AppRater.onSignificantEvent();
        idle();
        // One event is not enough; the second shows the dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        DrawRace2AppRater.onSignificantEvent();
        AlertDialog rate = latest();
        assertEquals("Rate Draw Race 2", shadowOf(rate).getTitle().toString());
        press(rate, DialogInterface.BUTTON_POSITIVE);
        // The positive button opens the store page of this package.
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), market.getDataString());

        ShadowAlertDialog.reset();
        // After that answer the count starts again: three events show nothing and the fourth shows
        // the dialog.
        for (int i = 0; i < 3; i++) DrawRace2AppRater.onSignificantEvent();
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        DrawRace2AppRater.onSignificantEvent();
        press(latest(), DialogInterface.BUTTON_NEUTRAL);

        ShadowAlertDialog.reset();
        // After the neutral button, four more events show it again.
        for (int i = 0; i < 4; i++) DrawRace2AppRater.onSignificantEvent();
        press(latest(), DialogInterface.BUTTON_NEGATIVE);

        ShadowAlertDialog.reset();
        // After the negative button the dialog no longer appears, even after eight events.
        for (int i = 0; i < 8; i++) DrawRace2AppRater.onSignificantEvent();
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void purchaseConfirmationShowsTheProductAndBuys() {
        gameStarted();
        DrawRace2Purchase.showConfirmationDialog("Supercar", "Get the supercar", "Buy", "Not now");
        AlertDialog dialog = latest();
        assertEquals("Supercar", ((TextView) dialog.findViewById(R.id.iap_title)).getText().toString());
        assertEquals("Get the supercar", ((TextView) dialog.findViewById(R.id.iap_text)).getText().toString());
        // The dialog always shows this image, whatever the product.
        assertEquals(R.drawable.vipcard_phone, shadowOf(((ImageView) dialog.findViewById(R.id.iap_image)).getDrawable()).getCreatedFromResId());
        assertEquals("Not now", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Billing was never started, so purchaseProduct says that it is not supported.
        assertEquals("In-app purchases are not supported on this device.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushMessagesShowOnceAndTheTokenReachesTheGame() {
        gameStarted();
        ActivityController<DrawRace2Activity> controller = Robolectric.buildActivity(DrawRace2Activity.class).setup();
        // A push extra on a new intent opens the notice with its text.
        controller.newIntent(new Intent().putExtra("PUSH_RECEIVE_EVENT", "New track"));
        AlertDialog notice = latest();
        assertEquals("Notify: New track", shadowOf(notice).getMessage().toString());
        press(notice, DialogInterface.BUTTON_POSITIVE);
        // Reopening after an answer shows an empty message, so each push text is shown only once.
        controller.get().showDialog(DrawRace2Activity.DIALOG_PUSH_NOTIFICATION);
        assertEquals("", shadowOf(latest()).getMessage().toString());

        // The token is read from the C2DM preferences when REGISTER_EVENT arrives.
        controller.get().getSharedPreferences(C2DMessaging.PREFERENCE, Context.MODE_PRIVATE).edit()
                .putString(C2DMessaging.REGISTRATION_ID, "reg-7").commit();
        controller.newIntent(new Intent().putExtra("REGISTER_EVENT", true));
        assertTrue(NativeGame.calls.contains("onPushNotifyToken reg-7"));
    }

    @Test
    public void lifecycleReachesAudioPauseMenuRaterAndScoreService() {
        // Built without gameStarted(), so the launch count below comes from this setup alone.
        NativeGame.setStatic(DrawRace2Activity.class, "checkedDownloadClient", true);
        ActivityController<DrawRace2Activity> controller = Robolectric.buildActivity(DrawRace2Activity.class).setup();
        assertTrue(controller.get().getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue(NativeGame.calls.contains("audio onResume"));
        // One setup counts one launch in the rater's preferences.
        int launches = controller.get().getSharedPreferences("apprate_p_d000", Context.MODE_PRIVATE).getInt("apprate_p_i_d001", 0);
        assertEquals(1, launches);

        controller.pause();
        assertTrue(NativeGame.calls.contains("audio onPause"));
        // Pausing also opens the game's pause menu, so the player returns to it.
        assertTrue(NativeGame.calls.contains("openPauseMenu"));
        controller.stop().destroy();
        assertTrue(NativeGame.calls.contains("audio destroy"));
        assertTrue(NativeGame.calls.contains("scoreloop deinit"));
    }
}
