package com.velteno.crystal;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import backend.CrystalServer;

import com.velteno.crystal.ui.activities.GlobalNavigationActivity;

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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/** The pull tab, attached as the example's game would attach it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PullTabTest {
    /** The example's game with its pull tab details. */
    public static class PullTabGame extends CrystalExampleActivity {
        /**
         * Static because Robolectric builds the activity; the detail callbacks read these values.
         * tearDown resets only edge, so the others carry over between tests unless a test sets
         * them.
         */
        static PullTabEdge edge = PullTabEdge.Bottom;
        static PullTabConfiguration configuration;
        static MainUiTabConfiguration padTab;
        static List<PullTabConfiguration> tabs;
        static String id;

        /**
         * Null once the UI is detached, as the detached-tab test shows.
         */
        com.velteno.crystal.ui.restorable.IRestorableUi restorable() {
            return _restoreUiProxy.restorableUi();
        }

        @Override
        public void pulltabDetails(Reference<PullTabEdge> edge, Reference<PullTabConfiguration> configurationRef, Reference<String> initialURL) {
            // The parameter hides the static field of the same name, so the field is qualified.
            edge.setData(PullTabGame.edge);
            configurationRef.setData(configuration);
            // id is handed over as the initial URL; for the leaderboard tab it becomes the
            // gameConfigID.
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
            // tabs must be set before a multi-tab attach, since addAll(null) throws a
            // NullPointerException.
            configurations.addAll(tabs);
        }
    }

    @After
    public void tearDown() {
        PullTabGame.edge = PullTabEdge.Bottom;
        CrystalSession.close();
    }

    /**
     * Set by attach() and replaced on each call; later steps read the latest game.
     */
    private static PullTabGame game;

    private static PullTab attach(CrystalUserInterfaceType type) {
        SdkTestSupport.prepareDevice();
        game = Robolectric.buildActivity(PullTabGame.class).setup().get();
        game.attachUi(type);
        PullTab tab = (PullTab) game.restorable();
        // The tab's view must sit in the session's active layout.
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
            // Each poll lets 100 ms of main-looper time pass, so the tab's slide and posted work
            // run.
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
        // The pushed page gets a back bar and keeps its group's title.
        com.velteno.crystal.serverdata.UIDescription pushed = ((PullTab.PullTabInner) tab.ui()).incomingView().uiDescription();
        assertTrue(pushed.hasBackBar());
        assertNotNull(pushed.titleForGroup(0));
        // A turn rebuilds the pull tab, so every later step uses restored instead of tab.
        game.onConfigurationChanged(game.getResources().getConfiguration());
        PullTab restored = (PullTab) game.restorable();
        showing(restored, "/ui/achievements.cuid");
        ((PullTab.PullTabInner) restored.ui()).buttonPressed("backbutton", "button", null);
        showing(restored, "/service/profile.cuid");

        // Its sign-out row, confirmed, shows the signed-out page.
        rows = ((PullTab.PullTabInner) restored.ui()).incomingView().inner();
        shadowOf(rows).populateItems();
        // Row 1 of the profile page is its sign-out row.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        // The sign-out only takes effect once the dialog is confirmed with ENTER_BUTTON.
        DialogsTest.dialogIn(((PullTab.PullTabInner) restored.ui()).viewToShowDialogIn()).buttonPressed(ModalView.ENTER_BUTTON, null, null);
        showing(restored, "/ui/logout");
    }

    @Test
    public void aClosedTabSlidesToTheMiddleBeforeItHasATableAndADetachedTabIsNotRebuiltOnATurn() {
        PullTabGame.configuration = PullTabConfiguration.Crystal;
        PullTab tab = attach(CrystalUserInterfaceType.PullTab);
        PullTab.PullTabInner inner = (PullTab.PullTabInner) tab.ui();
        inner.changeState(PullTab.PullTabState.Middle);
        android.view.animation.Animation slide = inner.getAnimation();
        // A 1x1 size lets the animation compute its transformation without a laid-out view.
        slide.initialize(1, 1, 1, 1);
        android.view.animation.Transformation end = new android.view.animation.Transformation();
        // The first call starts the slide at time 0; the second, 1000 ms later, reads its end, so
        // the slide must last no longer than that.
        slide.getTransformation(0, end);
        slide.getTransformation(1000, end);
        float[] values = new float[9];
        end.getMatrix().getValues(values);
        // A negative Y translation means a tab on the bottom edge moved up, toward the middle.
        assertTrue(values[android.graphics.Matrix.MTRANS_Y] < 0);

        game.attachUi(CrystalUserInterfaceType.None);
        game.onConfigurationChanged(game.getResources().getConfiguration());
        // Once detached, a turn rebuilds nothing.
        assertNull(game.restorable());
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
        // A two-tab bottom multi-tab in portrait reads this skin; the tabs are looked up by their
        // ids.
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
        // The enum constant is spelled Freinds.
        PullTabGame.tabs = Arrays.asList(PullTabConfiguration.Challenges, PullTabConfiguration.Freinds, PullTabConfiguration.Settings);
        PullTab multi = attach(CrystalUserInterfaceType.PullTabMultiTab);
        pressAndShow(multi, "challengestab", "/service/challenges.cuid");
        MainUiTest.draw(game.getWindow().getDecorView());
        PullTab.PullTabInner inner = (PullTab.PullTabInner) multi.ui();
        ThemeDescriptionItem current = Theming.instance().getSkinDescription("pulltab/top/crystal_3tab_landscape").get("challengestab");
        String open = inner.normalImageForButtonOrTab(current, "challengestab");
        assertEquals("images/pulltab_top/tab_challenges_expand.png", open);
        assertNotNull(Theming.instance().imageAtPath(open));
        // Pressing the open tab again closes it; after a second of looper time, the image changes
        // from expand to contract.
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
        // Changing the qualifiers does not reach the activity by itself, so onConfigurationChanged
        // is called by hand.
        RuntimeEnvironment.setQualifiers("w480dp-h800dp-port");
        game.onConfigurationChanged(game.getResources().getConfiguration());
        showing((PullTab) game.restorable(), "/service/achievements.cuid");
        MainUiTest.draw(game.getWindow().getDecorView());
    }

    /**
     * Counts every picture post in the shared log, so callers compare against a baseline.
     */
    private static long picturesPosted() throws Exception {
        long posted = 0;
        for (CrystalServer.Request r : SdkTestSupport.SERVER.requests()) {
            if (r.method.equals("POST") && r.path.endsWith("/ui/picture")) {
                // Flag 0 is Base64.DEFAULT.
                byte[] jpeg = android.util.Base64.decode(new JSONObject(r.body).getString("image"), 0);
                // Every posted picture must start with the JPEG marker FF D8: 0xFF | 0xD8 << 8 =
                // 0xD8FF.
                assertEquals(0xD8FF, (jpeg[0] & 0xFF) | (jpeg[1] & 0xFF) << 8);
                posted++;
            }
        }
        return posted;
    }

    @Test
    public void pictureRowsPostTheCameraOrLibraryPictureAndACancelPostsNothing() throws Exception {
        // Baseline, because earlier tests may already have posted pictures.
        long before = picturesPosted();
        // The main UI's profile: the camera, cancelled and then giving its picture.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        GlobalNavigationActivity ui = MainUiTest.openMainUi().get();
        MainUiTest.showing(ui, "/ui/splash.cuid");
        MainUiTest.tapRow(ui, 0);
        assertTrue(MainUiTest.showing(ui, "/ui/profile.cuid").contains("Picture from camera;Picture from library;"));
        // Row 2 of the main UI's profile is "Picture from camera".
        MainUiTest.tapRow(ui, 2);
        ShadowActivity.IntentForResult camera = shadowOf(ui).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // A cancelled capture returns to the profile page, and the count at 731 shows that nothing
        // was posted.
        shadowOf(ui).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        MainUiTest.showing(ui, "/ui/profile.cuid");
        MainUiTest.tapRow(ui, 2);
        camera = shadowOf(ui).getNextStartedActivityForResult();
        shadowOf(ui).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        assertEquals("picture;", MainUiTest.showing(ui, "/ui/picture"));
        assertEquals(before + 1, picturesPosted());
        // Closed first, so the pull tab is attached in a new session.
        CrystalSession.close();

        // A pull tab's profile: the library's content Uri, read through the content resolver.
        PullTabGame.configuration = PullTabConfiguration.Crystal;
        PullTab tab = attach(CrystalUserInterfaceType.PullTab);
        pressAndShow(tab, "crystaltab", "/service/profile.cuid");
        ListView rows = ((PullTab.PullTabInner) tab.ui()).incomingView().inner();
        shadowOf(rows).populateItems();
        // Row 3 of the pull tab's profile is "Picture from library".
        rows.performItemClick(rows.getChildAt(3), 3, 3);
        ShadowActivity.IntentForResult library = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, library.intent.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The library gives a PNG, yet picturesPosted still requires JPEG bytes on the wire.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The picture's bytes are registered under its content Uri and read back through the
        // content resolver.
        shadowOf(game.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(game).receiveResult(library.intent, Activity.RESULT_OK, new Intent().setData(picture));
        showing(tab, "/ui/picture");
        assertEquals(before + 2, picturesPosted());
    }
}
