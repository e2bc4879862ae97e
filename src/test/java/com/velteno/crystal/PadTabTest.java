package com.velteno.crystal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.velteno.crystal.ui.CrystalUserInterfaceType;
import com.velteno.crystal.ui.MainUiTabConfiguration;
import com.velteno.crystal.ui.viewgroups.GenericTableLayout;
import com.velteno.crystal.ui.viewgroups.padTab.PadTab;
import com.velteno.crystal.utils.HardwareUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The pad tab on a tablet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class PadTabTest {
    @After
    public void tearDown() {
        CrystalSession.close();
    }

    /**
     * Also waits until the table is visible, not just loaded.
     */
    private static PadTab.PadTabInner showing(PadTab pad, String page) {
        PadTab.PadTabInner inner = (PadTab.PadTabInner) pad.ui();
        SdkTestSupport.settle(() -> {
            GenericTableLayout view = inner.incomingView();
            return view != null && view.uiDescription().url().endsWith(page) && view.uiDescription().dataAvailable()
                    && view.getVisibility() == View.VISIBLE;
        });
        return inner;
    }

    @Test
    public void theLeftBarsTabsShowTheirPagesAlsoAfterARestore() {
        SdkTestSupport.prepareDevice();
        // These statics are read by the game's padtabDetails during setup, so they are set before
        // the activity is built.
        PullTabTest.PullTabGame.padTab = MainUiTabConfiguration.LeaderboardsWithId;
        PullTabTest.PullTabGame.id = "9";
        PullTabTest.PullTabGame game = Robolectric.buildActivity(PullTabTest.PullTabGame.class).setup().get();
        // The tablet check relies on this class's w1280dp qualifiers.
        assertTrue(HardwareUtils.isTablet(game));
        // The first activation of the day shows the basic bar on the splash page.
        game.attachUi(CrystalUserInterfaceType.PadTab);
        PadTab pad = (PadTab) game.restorable();
        ListView splash = showing(pad, "/service/splash.cuid").incomingView().inner();
        // Signing in there brings the full bar on the tab and page that the game gives.
        shadowOf(splash).populateItems();
        splash.performItemClick(splash.getChildAt(0), 0, 0);
        // The game's id 9 ends up as the page's gameConfigID.
        PadTab.PadTabInner inner = showing(pad, "/crystal/leaderboard_global.cuid?gameConfigID=9");
        assertEquals("leaderboardtab", inner.navigationView().selectedTab());
        assertSame(PrivateSession.sharedInstance().activeLayout(), inner.getParent());
        inner.buttonPressed("leaderboardtab", "tab", null);
        showing(pad, "/service/leaderboard.cuid");

        // Waits for the main bar's data before saving, so the saved state is taken once that data
        // has arrived.
        SdkTestSupport.settle(() -> pad.navigationController().mainNavigationBar().dataAvailable());
        Bundle saved = new Bundle();
        pad.saveStateToBundle(saved);
        pad.restoreStateFromBundle(saved);
        inner = showing(pad, "/service/leaderboard.cuid");
        // The restore reuses the pad's navigation controller as the session's, rather than making
        // a second one.
        assertSame(pad.navigationController(), PrivateSession.sharedInstance().navigationController());
        android.graphics.Rect area = inner.displayArea();
        // The display area must have a positive height after the restore.
        assertTrue(area.toString(), area.bottom > area.top);
    }
}
