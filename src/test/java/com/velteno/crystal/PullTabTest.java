package com.velteno.crystal;

import static org.junit.Assert.*;

import android.widget.ListView;

import com.velteno.crystal.ui.CrystalUserInterfaceType;
import com.velteno.crystal.ui.MainUiTabConfiguration;
import com.velteno.crystal.ui.PullTabConfiguration;
import com.velteno.crystal.ui.theming.PulltabFrameData.PullTabEdge;
import com.velteno.crystal.ui.theming.Theming;
import com.velteno.crystal.ui.theming.ThemeDescriptionItem;
import com.velteno.crystal.ui.viewgroups.GenericTableLayout;
import com.velteno.crystal.ui.viewgroups.ModalView;
import com.velteno.crystal.ui.viewgroups.pullTab.PullTab;
import com.velteno.crystal.utils.Reference;

import example.CrystalExampleActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/** The pull tab, attached as the example's game would attach it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PullTabTest {
    /** The example's game with its pull tab details. */
    public static class PullTabGame extends CrystalExampleActivity {
        static PullTabEdge edge = PullTabEdge.Bottom;
        static PullTabConfiguration configuration;
        static MainUiTabConfiguration padTab;
        static List<PullTabConfiguration> tabs;
        static String id;

        com.velteno.crystal.ui.restorable.IRestorableUi restorable() {
            return _restoreUiProxy.restorableUi();
        }

        @Override
        public void pulltabDetails(Reference<PullTabEdge> edge, Reference<PullTabConfiguration> configurationRef, Reference<String> initialURL) {
            edge.setData(PullTabGame.edge);
            configurationRef.setData(configuration);
            initialURL.setData(id);
        }

        @Override
        public void padtabDetails(Reference<MainUiTabConfiguration> configurationRef, Reference<String> configurationId, Reference<String> idRef) {
            configurationRef.setData(padTab);
            idRef.setData(id);
        }

        @Override
        public void multitabDetails(Reference<PullTabEdge> edge, List<PullTabConfiguration> configurations, Reference<String> initialURL) {
            edge.setData(PullTabGame.edge);
            configurations.addAll(tabs);
        }
    }

    @After
    public void tearDown() {
        PullTabGame.edge = PullTabEdge.Bottom;
        CrystalSession.close();
    }

    private static PullTabGame game;

    private static PullTab attach(CrystalUserInterfaceType type) {
        SdkTestSupport.prepareDevice();
        game = Robolectric.buildActivity(PullTabGame.class).setup().get();
        game.attachUi(type);
        PullTab tab = (PullTab) game.restorable();
        assertSame(PrivateSession.sharedInstance().activeLayout(), tab.ui().getParent());
        return tab;
    }

    private static void pressAndShow(PullTab tab, String tabId, String page) {
        ((PullTab.PullTabInner) tab.ui()).buttonPressed(tabId, "tab", null);
        showing(tab, page);
    }

    private static void showing(PullTab tab, String page) {
        PullTab.PullTabInner inner = (PullTab.PullTabInner) tab.ui();
        SdkTestSupport.settle(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            GenericTableLayout view = inner.incomingView();
            return view != null && view.uiDescription().url().endsWith(page) && view.uiDescription().dataAvailable();
        });
    }

    @Test
    public void aTabOpensGoesBackInOnePressAfterATurnAndSignsOut() {
        PullTabGame.configuration = PullTabConfiguration.Crystal;
        PullTab tab = attach(CrystalUserInterfaceType.PullTab);
        pressAndShow(tab, "crystaltab", "/service/profile.cuid");
        MainUiTest.draw(game.getWindow().getDecorView());

        ListView rows = ((PullTab.PullTabInner) tab.ui()).incomingView().inner();
        shadowOf(rows).populateItems();
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        showing(tab, "/ui/achievements.cuid");
        game.onConfigurationChanged(game.getResources().getConfiguration());
        PullTab restored = (PullTab) game.restorable();
        showing(restored, "/ui/achievements.cuid");
        ((PullTab.PullTabInner) restored.ui()).buttonPressed("backbutton", "button", null);
        showing(restored, "/service/profile.cuid");

        // Its sign-out row, confirmed, shows the signed-out page.
        rows = ((PullTab.PullTabInner) restored.ui()).incomingView().inner();
        shadowOf(rows).populateItems();
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        DialogsTest.dialogIn(((PullTab.PullTabInner) restored.ui()).viewToShowDialogIn()).buttonPressed(ModalView.ENTER_BUTTON, null, null);
        showing(restored, "/ui/logout");
    }

    @Test
    public void theLeaderboardTabWithAnIdOpensThatLeaderboard() {
        PullTabGame.configuration = PullTabConfiguration.Leaderboards;
        PullTabGame.id = "77";
        PullTab tab = attach(CrystalUserInterfaceType.PullTab);
        pressAndShow(tab, "leaderboardstab", "/service/leaderboard_global.cuid?gameConfigID=77");
    }

    @Test
    public void aMultiTabShowsOneTabPerConfiguration() throws Exception {
        PullTabGame.tabs = Arrays.asList(PullTabConfiguration.Leaderboards, PullTabConfiguration.GiftsAndMarketing);
        PullTab tab = attach(CrystalUserInterfaceType.PullTabMultiTab);
        ThemeDescriptionItem gifts = Theming.instance().getSkinDescription("pulltab/bottom/crystal_2tab_portrait").get("giftsandmarketingtab");
        assertEquals("gifts_and_market.cuid", gifts.href());
        assertEquals("images/pulltab_bottom/tab_gifting.png", gifts.normalButton());
        assertNotNull(Theming.instance().getSkinDescription("pulltab/bottom/crystal_2tab_portrait").get("leaderboardstab"));
        pressAndShow(tab, "giftsandmarketingtab", "/service/gifts_and_market.cuid");
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land")
    public void landscapeTabsFromOtherEdgesOpenCloseAndTurn() throws Exception {
        // A three-tab multi-tab from the top: its current tab shows the open and closed images.
        PullTabGame.edge = PullTabEdge.Top;
        PullTabGame.tabs = Arrays.asList(PullTabConfiguration.Challenges, PullTabConfiguration.Freinds, PullTabConfiguration.Settings);
        PullTab multi = attach(CrystalUserInterfaceType.PullTabMultiTab);
        pressAndShow(multi, "challengestab", "/service/challenges.cuid");
        MainUiTest.draw(game.getWindow().getDecorView());
        PullTab.PullTabInner inner = (PullTab.PullTabInner) multi.ui();
        ThemeDescriptionItem current = Theming.instance().getSkinDescription("pulltab/top/crystal_3tab_landscape").get("challengestab");
        String open = inner.normalImageForButtonOrTab(current, "challengestab");
        assertEquals("images/pulltab_top/tab_challenges_expand.png", open);
        assertNotNull(Theming.instance().imageAtPath(open));
        inner.buttonPressed("challengestab", "tab", null);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("images/pulltab_top/tab_challenges_contract.png", inner.normalImageForButtonOrTab(current, "challengestab"));

        // A single tab from the left edge stays open through a turn to portrait.
        PullTabGame.edge = PullTabEdge.Left;
        PullTabGame.configuration = PullTabConfiguration.Achievements;
        game.attachUi(CrystalUserInterfaceType.PullTab);
        PullTab tab = (PullTab) game.restorable();
        pressAndShow(tab, "achievementstab", "/service/achievements.cuid");
        MainUiTest.draw(game.getWindow().getDecorView());
        RuntimeEnvironment.setQualifiers("w480dp-h800dp-port");
        game.onConfigurationChanged(game.getResources().getConfiguration());
        showing((PullTab) game.restorable(), "/service/achievements.cuid");
        MainUiTest.draw(game.getWindow().getDecorView());
    }
}
