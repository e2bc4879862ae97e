package com.velteno.crystal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import backend.CrystalServer;

import com.velteno.crystal.ui.activities.GlobalNavigationActivity;
import com.velteno.crystal.ui.viewgroups.AchievementPopup;
import com.velteno.crystal.ui.viewgroups.ModalView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's modal dialogs and popups. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * One server is shared by all tests, so any state a test changes is undone in tearDown.
     */
    private final CrystalServer server = SdkTestSupport.SERVER;

    @After
    public void tearDown() {
        // Restored even when a test fails midway, so the next test does not meet a silent server
        // or a leftover session.
        server.setAnswering(true);
        CrystalSession.close();
    }

    /** The dialog shown in the layout, once it is there. */
    static ModalView dialogIn(ViewGroup layout) {
        // The dialog appears asynchronously, so wait until it is in the layout.
        SdkTestSupport.settle(() -> find(layout, ModalView.class) != null);
        return find(layout, ModalView.class);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(ViewGroup layout, Class<T> type) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (type.isInstance(child)) return (T) child;
            if (child instanceof ViewGroup && find((ViewGroup) child, type) != null) return find((ViewGroup) child, type);
        }
        return null;
    }

    static GlobalNavigationActivity signedInMainUi() {
        GlobalNavigationActivity ui = MainUiTest.openMainUi().get();
        // Row 0 on the splash page signs in and lands on the profile page.
        MainUiTest.showing(ui, "/ui/splash.cuid");
        MainUiTest.tapRow(ui, 0);
        MainUiTest.showing(ui, "/ui/profile.cuid");
        return ui;
    }

    private boolean scorePosted(String board) {
        // A score counts as posted once a leaderboard_score_obtained request names the board in
        // leaderboardID.
        return server.requests().stream().anyMatch(r -> r.path.endsWith("/crystal/leaderboard_score_obtained") && board.equals(r.query.get("leaderboardID")));
    }

    @Test
    public void signingOutAsksThenShowsTheBasicBarAndHoldsScoresUntilTheNextSignIn() {
        GlobalNavigationActivity ui = signedInMainUi();
        MainUiTest.tapRow(ui, 1);
        ModalView dialog = dialogIn(ui.viewToShowDialogIn());
        assertEquals("Sign out now?", find(dialog, com.velteno.crystal.ui.skinning.SkinnedView.class).uiElement().stringForField("body"));
        dialog.buttonPressed(ModalView.ENTER_BUTTON, null, null);
        assertEquals("Signed out;Sign in;", MainUiTest.showing(ui, "/ui/logout"));
        assertNull(find(ui.viewToShowDialogIn(), ModalView.class));
        assertFalse(PrivateSession.sharedInstance().isUserSignedIn());
        // Once signed out, the profile tab is gone from the navigation bar.
        assertFalse(ui.navigationView().skinDescription().containsTab("profiletab"));

        CrystalSession.postLeaderboardResult("after-signout", 5, true, false);
        // Wait a full second of wall-clock time, long enough for a background post to arrive, and
        // then check that none did.
        long second = System.currentTimeMillis() + 1000;
        SdkTestSupport.settle(() -> System.currentTimeMillis() > second);
        assertFalse(scorePosted("after-signout"));
        // Row 1 of the logout page, "Sign in", signs in again. The held score is then sent.
        MainUiTest.tapRow(ui, 1);
        MainUiTest.showing(ui, "/ui/profile.cuid");
        SdkTestSupport.settle(() -> scorePosted("after-signout"));
    }

    @Test
    public void aPageThatCannotBeLoadedShowsTheConnectionError() {
        GlobalNavigationActivity ui = signedInMainUi();
        // With the server silent, the page load fails and a connection error dialog shows.
        server.setAnswering(false);
        MainUiTest.tapRow(ui, 0);
        ModalView dialog = dialogIn(ui.viewToShowDialogIn());
        // Answer again before pressing the button, so the profile page can load.
        server.setAnswering(true);
        // Its one button goes back to the page that was there.
        dialog.buttonPressed(ModalView.ENTER_BUTTON, null, null);
        MainUiTest.showing(ui, "/ui/profile.cuid");
    }

    @Test
    public void aDialogSkinFindsAButtonByItsTextIdAndScalesHeightsVertically() throws Exception {
        Activity game = SdkTestSupport.startGame(new SdkTestSupport.GameDelegate());
        com.velteno.crystal.ui.theming.ThemeDescription skin = com.velteno.crystal.ui.theming.Theming.instance(game).getSkinDescription("dialog_onebutton");
        assertSame(skin.get("button1"), skin.buttonForButtonTextId("button1text"));
        com.velteno.crystal.ui.theming.ThemeDescriptionItem background = skin.get("background");
        // The height is the unscaled height times the vertical scale, truncated by the int cast:
        // 50 * 1.5 gives 75.
        assertEquals((int) (background.unscaledHeight() * com.velteno.crystal.utils.IOSUtils.scaleY(game)), background.height(game));
    }

    @Test
    public void theAchievementPopupShowsAndGoesAfterFourSeconds() {
        Activity game = SdkTestSupport.startGame(new SdkTestSupport.GameDelegate());
        ViewGroup layout = PrivateSession.sharedInstance().activeLayout();
        CrystalSession.postAchievement("cup", true, "Won the cup", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(layout, com.velteno.crystal.ui.skinning.SkinnedView.class));
        // idleFor moves the looper clock 4 seconds ahead, so the popup's removal runs without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(find(layout, com.velteno.crystal.ui.skinning.SkinnedView.class));
    }

    @Test
    public void anIncomingPushNoticeShowsInTheOpenUiAndOpensTheChallenge() {
        GlobalNavigationActivity ui = signedInMainUi();
        // The alert text becomes the notice, and href names the page that OK opens.
        new PushReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("href", "challenges.cuid").putExtra("alert", "Beat 300 points"));
        ModalView notice = dialogIn(ui.viewToShowDialogIn());
        notice.buttonPressed(ModalView.ENTER_BUTTON, null, null);
        MainUiTest.showing(ui, "/crystal/challenges.cuid");
        // Both the navigation controller and the navigation view switch to the challenges tab.
        assertEquals("challengestab", PrivateSession.sharedInstance().navigationController().currentTab());
        assertEquals("challengestab", ui.navigationView().selectedTab());
    }

    @Test
    public void aShownChallengeResultAsksAndYesOpensTheChallengesTab() {
        Activity game = SdkTestSupport.startGame(new SdkTestSupport.GameDelegate());
        // The stored challenge id is the one that the posted result belongs to.
        PrivateSession.sharedInstance().dataStore().setChallengeID("ch-5");
        CrystalSession.postResultForLastChallenge(321, true);
        ModalView question = dialogIn(PrivateSession.sharedInstance().activeLayout());
        question.buttonPressed(ModalView.ENTER_BUTTON, null, null);
        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals(GlobalNavigationActivity.class.getName(), opened.getComponent().getClassName());
        // Signing in there opens the result page, which sends the result.
        GlobalNavigationActivity ui = Robolectric.buildActivity(GlobalNavigationActivity.class, opened).setup().get();
        MainUiTest.showing(ui, "/ui/splash.cuid");
        MainUiTest.tapRow(ui, 0);
        // The result is written with four decimals: 321 becomes 321.0000.
        assertEquals("Challenge ch-5;Result 321.0000;", MainUiTest.showing(ui, "/crystal/challenge_result?challengeID=ch-5&result=321.0000&"));
    }
}
