package com.velteno.crystal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import backend.CrystalServer;

import com.unity3d.player.UnityPlayer;
import com.velteno.crystal.ui.activities.GlobalNavigationActivity;
import com.velteno.crystal.ui.viewgroups.pullTab.PullTab;
import com.velteno.crystal.unitySdk.activities.CrystalUnityBase;
import com.velteno.crystal.unitySdk.wrappers.UnityAchievements;
import com.velteno.crystal.unitySdk.wrappers.UnityCrystalPlayer;
import com.velteno.crystal.unitySdk.wrappers.UnityCrystalSession;
import com.velteno.crystal.unitySdk.wrappers.UnityLeaderboards;
import com.velteno.crystal.unitySdk.wrappers.UnityVirtualGoods;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Unity host's example: Unity starts CrystalUnityBase, and its C# side calls the wrappers.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostTest {
    private final CrystalServer server = SdkTestSupport.SERVER;

    @After
    public void tearDown() {
        CrystalSession.close();
    }

    /**
     * Matches the first message sent to the "Main Camera" object given to initUnity for this
     * method, e.g. "Main Camera.DoCrystalLeaderboardUpdated(...".
     */
    private static String message(String method) {
        // Iterated under the list's own lock.
        synchronized (UnityPlayer.messages) {
            for (String m : UnityPlayer.messages) if (m.startsWith("Main Camera." + method + "(")) return m;
        }
        return null;
    }

    private void awaitRequest(String path) {
        // Matches by path suffix and looks at every request so far, so the order of awaits need
        // not follow the order of posts.
        SdkTestSupport.settle(() -> server.requests().stream().anyMatch(r -> r.path.endsWith(path)));
    }

    @Test
    public void unityStartsTheSessionPostsResultsGetsDataAndOpensTheUis() {
        // Only the device is prepared; the Unity side starts the session itself through initUnity.
        SdkTestSupport.prepareDevice();
        CrystalUnityBase unity = Robolectric.buildActivity(CrystalUnityBase.class).setup().get();
        // Enums cross from the Unity side as ordinals.
        UnityCrystalSession.initUnity("Main Camera", "4242", unity.getPackageName(), 1.0f, "crystal_theme", "secret", MarketType.AndroidMarket.ordinal());
        SdkTestSupport.settle(() -> message("CrystalSessionInitialised") != null);
        // Signed in only after init has reported back.
        PrivateSession.sharedInstance().doUserSignIn();

        UnityCrystalSession.postLeaderboardResult("88", 900, false, false);
        UnityCrystalSession.postAchievement("unity_cup", true, null, false);
        UnityCrystalSession.postOffer("offer-1");
        awaitRequest("/crystal/leaderboard_score_obtained");
        awaitRequest("/crystal/achievement_obtained");
        awaitRequest("/crystal/post_earned_vc");

        UnityCrystalPlayer.startUpdating();
        SdkTestSupport.settle(() -> message("DoCrystalPlayerInfoUpdated") != null);
        assertTrue(message("DoCrystalPlayerInfoUpdated").contains(UnityCrystalPlayer.alias()));

        UnityLeaderboards.setCategoriesToGet(CrystalLeaderboards.CATEGORY_TOP_20);
        UnityLeaderboards.downloadLeaderboardData("88", CrystalLeaderboardType.Global.ordinal(), false);
        SdkTestSupport.settle(() -> message("DoCrystalLeaderboardUpdated") != null);
        assertTrue(message("DoCrystalLeaderboardUpdated"), message("DoCrystalLeaderboardUpdated").contains("\"score\":900"));
        // A delta of 0 means the score must be exactly 900.
        assertEquals(900, UnityLeaderboards.top20Entries("88", CrystalLeaderboardType.Global.ordinal(), false)[0].score(), 0);

        SdkTestSupport.settle(() -> {
            String[] unlocked = UnityAchievements.getAchievementsUnlocked();
            // Null until the achievements have loaded.
            return unlocked != null && Arrays.asList(unlocked).contains("unity_cup");
        });
        assertNotNull(message("CrystalAchievementsUpdated"));

        UnityVirtualGoods.updateNow();
        SdkTestSupport.settle(() -> message("DoCrystalVirtualGoodsInfoUpdated") != null);

        // The main UI opened at a leaderboard shows that board once signed in.
        unity.activateCrystalUIAtLeaderboardWithId("board");
        // Peeked so the activity stays in the queue for getNextStartedActivity below.
        SdkTestSupport.settle(() -> shadowOf(unity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(unity).getNextStartedActivity();
        assertEquals(GlobalNavigationActivity.class.getName(), opened.getComponent().getClassName());
        GlobalNavigationActivity ui = Robolectric.buildActivity(GlobalNavigationActivity.class, opened).setup().get();
        // The splash page shows first; tapping its first row opens the board passed in.
        MainUiTest.showing(ui, "/ui/splash.cuid");
        MainUiTest.tapRow(ui, 0);
        MainUiTest.showing(ui, "gameConfigID=board");

        unity.attachLeaderboardsPullTabFromBottom("88");
        SdkTestSupport.settle(() -> DialogsTest.find(PrivateSession.sharedInstance().activeLayout(), PullTab.PullTabInner.class) != null);
    }
}
