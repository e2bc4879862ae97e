package com.velteno.crystal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import backend.CrystalServer;

import com.velteno.crystal.ui.activities.GlobalNavigationActivity;
import com.velteno.crystal.ui.viewgroups.GenericTableLayout;

import example.CrystalExampleActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The main UI from the README's example, against the server stand-in, drawn as a device draws. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainUiTest {
    private final CrystalServer server = SdkTestSupport.SERVER;

    @After
    public void tearDown() {
        CrystalSession.close();
    }

    /**
     * The device is prepared before the example activity is built, since its setup opens the
     * session.
     */
    static ActivityController<GlobalNavigationActivity> openMainUi() {
        SdkTestSupport.prepareDevice();
        return openMainUi(Robolectric.buildActivity(CrystalExampleActivity.class).setup().get());
    }

    /**
     * openCrystal only records the start intent; the test builds GlobalNavigationActivity from it,
     * as the system would.
     */
    static ActivityController<GlobalNavigationActivity> openMainUi(CrystalExampleActivity game) {
        game.openCrystal();
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(GlobalNavigationActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(GlobalNavigationActivity.class, intent).setup();
    }

    /** Waits for the page whose url holds page to be shown, and returns its rows' texts. */
    static String showing(GlobalNavigationActivity ui, String page) {
        // Waits for the page's url, its data and at least one row; a page with no rows would never
        // settle.
        SdkTestSupport.settle(() -> {
            GenericTableLayout view = ui.incomingView();
            return view != null && view.uiDescription().url().contains(page) && view.uiDescription().dataAvailable()
                    && view.getCount() > 0;
        });
        StringBuilder rows = new StringBuilder();
        GenericTableLayout view = ui.incomingView();
        // Only group 0's rows are read.
        for (int i = 0; i < view.uiDescription().itemsInGroup(0); i++) {
            rows.append(view.uiDescription().elementForItemInGroup(0, i).stringForField("text")).append(';');
        }
        return rows.toString();
    }

    static void draw(View view) {
        // Bitmap.createBitmap throws for a zero width or height, so the view must be laid out
        // before it is drawn.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    static void tapRow(GlobalNavigationActivity ui, int row) {
        ListView list = ui.incomingView().inner();
        // A Robolectric ListView has no child rows until they are populated, and getChildAt would
        // return null.
        shadowOf(list).populateItems();
        View rowView = list.getChildAt(row);
        // The row index serves as both the position and the id.
        list.performItemClick(rowView, row, row);
    }

    @Test
    public void signInTabsLinksBackRotationAndClose() {
        SdkTestSupport.prepareDevice();
        CrystalExampleActivity game = Robolectric.buildActivity(CrystalExampleActivity.class).setup().get();
        ActivityController<GlobalNavigationActivity> controller = openMainUi(game);
        GlobalNavigationActivity ui = controller.get();
        assertEquals("Sign in;", showing(ui, "/ui/splash.cuid"));

        // The splash page's row signs in: the global bar comes with the profile tab's page.
        tapRow(ui, 0);
        assertTrue(showing(ui, "/ui/profile.cuid").startsWith("Awards;"));
        assertTrue(PrivateSession.sharedInstance().isUserSignedIn());
        draw(ui.getWindow().getDecorView());

        // A tab press shows its page; a row's link pushes the next page; back pops it.
        ui.buttonPressed("leaderboardtab", "tab", "leaderboard.cuid");
        showing(ui, "/ui/leaderboard.cuid");
        ui.buttonPressed("profiletab", "tab", "profile.cuid");
        showing(ui, "/ui/profile.cuid");
        tapRow(ui, 0);
        showing(ui, "/ui/achievements.cuid");
        NavigationController nav = PrivateSession.sharedInstance().navigationController();
        // Item 1 is the page under the top one, so profile sits below achievements.
        assertTrue(nav.peekHistoryItem(1).endsWith("/ui/profile.cuid"));

        // A rotation keeps the stack.
        controller.recreate();
        ui = controller.get();
        showing(ui, "/ui/achievements.cuid");
        nav = PrivateSession.sharedInstance().navigationController();
        assertTrue(nav.peekHistoryItem(1).endsWith("/ui/profile.cuid"));

        ui.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        showing(ui, "/ui/profile.cuid");

        ui.buttonPressed("closebutton", "button", null);
        assertTrue(ui.isFinishing());
        assertEquals(com.velteno.crystal.ui.CrystalUserInterfaceType.None, CrystalSession.isCrystalUIActive());

        // Signed in within the last 12 hours: the UI opens again on the global bar.
        showing(openMainUi(game).get(), "/ui/profile.cuid");
    }

    @Test
    public void aThemeThatCannotBeCopiedIsTriedAgainAndTheUiClosesWithoutItsSkins() {
        SdkTestSupport.prepareDevice();
        CrystalExampleActivity game = Robolectric.buildActivity(CrystalExampleActivity.class).setup().get();
        game.openCrystal();
        Intent intent = shadowOf(game).getNextStartedActivity();
        com.velteno.crystal.ui.theming.Theming theming = com.velteno.crystal.ui.theming.Theming.instance(game);
        // Asked twice: a theme that cannot be copied gives NO_THEME again on the retry.
        assertEquals(theming.NO_THEME, theming.setCurrentThemeFromResource("no_such_theme", game.getPackageName(), game));
        assertEquals(theming.NO_THEME, theming.setCurrentThemeFromResource("no_such_theme", game.getPackageName(), game));
        // The theme is copied, then its file goes: the UI cannot read its bar's skin.
        int theme = theming.setCurrentThemeFromResource("crystal_theme", game.getPackageName(), game);
        // The copied theme lives in the files directory as "<theme id>.crystaltheme".
        assertTrue(new java.io.File(game.getFilesDir(), theme + ".crystaltheme").delete());
        assertTrue(Robolectric.buildActivity(GlobalNavigationActivity.class, intent).setup().get().isFinishing());
    }
}
