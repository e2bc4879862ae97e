package com.velteno.crystal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import backend.CrystalServer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's game services as a game calls them, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameServicesSdkTest {
    /**
     * The server is shared by every test, so its request log also holds earlier tests' requests;
     * the helpers below match by path suffix and, where it matters, by a query value.
     */
    private final CrystalServer server = SdkTestSupport.SERVER;
    /**
     * Delegates add to this list while settle() polls it, so it is synchronized.
     */
    private final List<String> told = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() {
        // Each test starts the game and signs in; tearDown closes the session, so no test inherits
        // the last one's session.
        SdkTestSupport.startGame(new SdkTestSupport.GameDelegate());
        PrivateSession.sharedInstance().doUserSignIn();
    }

    @After
    public void tearDown() {
        CrystalSession.close();
    }

    /**
     * Returns the newest matching request, or null if none has reached the server.
     */
    private CrystalServer.Request lastRequest(String path) {
        CrystalServer.Request found = null;
        for (CrystalServer.Request r : server.requests()) if (r.path.endsWith(path)) found = r;
        return found;
    }

    /**
     * Used as a baseline before an action, because the shared log only grows.
     */
    private int countRequests(String path) {
        int count = 0;
        for (CrystalServer.Request r : server.requests()) if (r.path.endsWith(path)) count++;
        return count;
    }

    /**
     * With a null param, any request to the path matches, and value is never read.
     */
    private void awaitRequest(String path, String param, String value) {
        SdkTestSupport.settle(() -> {
            for (CrystalServer.Request r : server.requests()) {
                if (r.path.endsWith(path) && (param == null || value.equals(r.query.get(param)))) return true;
            }
            return false;
        });
    }

    @Test
    public void aPostedScoreIsInTheNextLeaderboard() {
        CrystalLeaderboards leaderboards = CrystalSession.crystalLeaderboards();
        leaderboards.postLeaderboardResult("77", 1234.5, false, false);
        awaitRequest("/crystal/leaderboard_score_obtained", "leaderboardID", "77");
        // Scores go out with four decimals: 1234.5 is posted as "1234.5000".
        assertEquals("1234.5000", lastRequest("/crystal/leaderboard_score_obtained").query.get("value"));

        leaderboards.setDelegate((success, id, type, entries, category) -> told.add(category + ":" + entries.size()));
        // Two categories are asked for, and the delegate runs once for each, hence the wait for
        // two entries in told.
        leaderboards.setCategoriesToGet(CrystalLeaderboards.CATEGORY_TOP_20 | CrystalLeaderboards.CATEGORY_CURRENT_USER);
        leaderboards.downloadLeaderboardData("77", CrystalLeaderboardType.Global);
        SdkTestSupport.settle(() -> told.size() >= 2);
        assertEquals("global", lastRequest("/svc/leaderboard_data").query.get("type"));
        assertEquals("1", lastRequest("/svc/leaderboard_data").query.get("top"));

        CrystalLeaderboards.Entry top = leaderboards.top20Entries("77").get(0);
        assertEquals(1234.5, top.score(), 0);
        assertEquals(1, top.position());
        assertEquals("100", top.percentile());
        assertEquals(top.username(), leaderboards.currentUser("77").username());
    }

    @Test
    public void anUnlockedAchievementIsListed() {
        CrystalSession.postAchievement("first_win", true, null, false);
        awaitRequest("/crystal/achievement_obtained", "achievementID", "first_win");
        assertEquals("1", lastRequest("/crystal/achievement_obtained").query.get("value"));

        CrystalAchievements achievements = CrystalSession.crystalAchievements();
        achievements.setDelegate((success, unlocked) -> told.add(success + " " + unlocked));
        // Nothing is known until the download ends, so the first read is null; the list arrives
        // through the delegate.
        assertNull(achievements.getAchievementsUnlocked());
        SdkTestSupport.settle(() -> !told.isEmpty());
        assertTrue(told.get(0), told.get(0).startsWith("true [") && told.get(0).contains("first_win"));

        CrystalSession.postAchievementProgress("all_tracks", 50, "Half way");
        CrystalSession.postAchievementProgress("all_tracks", 100, null);
        awaitRequest("/crystal/achievement_obtained", "achievementID", "all_tracks");
    }

    @Test
    public void aSignInTenHoursAgoStillPostsAndAnIncompletePostLeavesTheCompletionPopup() {
        // 10 * 3600000 ms puts the sign-in ten hours back.
        PrivateSession.sharedInstance().dataStore().setSignInTime(new java.util.Date(System.currentTimeMillis() - 10 * 3600000L));
        CrystalSession.postAchievement("late_lap", false, null, false);
        // The incomplete post just before leaves the popup that this completing post raises.
        assertTrue(CrystalSession.postAchievement("late_lap", true, "Late lap done", false));
        awaitRequest("/crystal/achievement_obtained", "achievementID", "late_lap");
        // The popup goes after its four seconds.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
    }

    @Test
    public void playerGoodsAndBalancesComeFromTheServer() {
        CrystalPlayer player = CrystalSession.crystalPlayer();
        player.setDelegate((success, sender) -> told.add("player " + success));
        CrystalVirtualGoods goods = CrystalSession.crystalVirtualGoods();
        goods.startUpdating();
        SdkTestSupport.settle(() -> told.contains("player true"));
        assertEquals(lastRequest("/svc/user_info").headers.get("x-crystal-uname"), player.alias());

        Map<String, Double> balance = new HashMap<String, Double>();
        balance.put("gold", 250.0);
        Map<String, Double> owned = new HashMap<String, Double>();
        owned.put("supercar", 1.0);
        goods.postGoodsAndBalances(owned, balance);
        // Polls until the server's answer has replaced the balances, not just until they exist.
        SdkTestSupport.settle(() -> goods.balances() != null && Double.valueOf(250.0).equals(goods.balances().get("gold")));
        assertEquals(Double.valueOf(1.0), goods.goods().get("supercar"));
        // The balance goes to the server as a JSON number, so 250.0 appears as 250.
        assertTrue(lastRequest("/svc/user_info").body.contains("\"gold\":250"));

        goods.setLockedGoods(Collections.singleton("supercar"));
        assertTrue(PrivateSession.sharedInstance().dataStore().isGoodLocked("supercar"));
        assertFalse(PrivateSession.sharedInstance().dataStore().isGoodLocked("coins"));
    }

    @Test
    public void offersAndChallengeResultsArePosted() {
        CrystalSession.postOffer("offer-9");
        awaitRequest("/crystal/post_earned_vc", "payPerActionID", "offer-9");

        PrivateSession.sharedInstance().dataStore().setChallengeID("ch-5");
        CrystalSession.postResultForLastChallenge(321, false);
        awaitRequest("/crystal/challenge_result", "challengeID", "ch-5");
    }

    @Test
    public void signingOutTakesEffect() {
        assertTrue(CrystalSession.crystalPlayer().isSignedIn());
        PrivateSession.sharedInstance().doUserSignOut();
        assertFalse(CrystalSession.crystalPlayer().isSignedIn());
        PrivateSession.sharedInstance().doUserSignIn();
        assertTrue(PrivateSession.sharedInstance().isUserSignedIn());
    }

    @Test
    public void pushTokensArePostedAndNoticesShown() {
        Context context = RuntimeEnvironment.getApplication();
        PushReceiver receiver = new PushReceiver();
        receiver.onReceive(context, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "tok-1"));
        awaitRequest("/crystal/c2dm_register.cuid", null, null);
        assertEquals("tok-1", lastRequest("/crystal/c2dm_register.cuid").body);

        // Without a session the token waits, and the notice goes to the status bar.
        CrystalSession.close();
        receiver.onReceive(context, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "tok-2"));
        assertEquals("tok-2", new CrystalPreferences(context, context.getPackageName()).getC2dmKey());
        receiver.onReceive(context, new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName())
                .putExtra("href", "challenge_results?id=3").putExtra("alert", "You won"));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Incoming Challenge Result", notification.tickerText.toString());
        assertEquals("crystal-4242://challenge_results?id=3", shadowOf(notification.contentIntent).getSavedIntent().getDataString());

        // The next start posts the kept token.
        SdkTestSupport.startGame(new SdkTestSupport.GameDelegate());
        SdkTestSupport.settle(() -> "tok-2".equals(lastRequest("/crystal/c2dm_register.cuid").body));
    }

    @Test
    public void theMinuteTimerAndAResumeAfterAPausePostAnalytics() throws Exception {
        PrivateSession session = PrivateSession.sharedInstance();
        // The player data says the terms were accepted, which analytics wait for.
        CrystalSession.crystalPlayer().startUpdating();
        SdkTestSupport.settle(() -> session.loginHandler().isUserTOSAccepted());
        // A UI is open, and the last post was 40 minutes ago.
        session.dataStore().analyticsDictionary().put("lastsessiondatainterval", System.currentTimeMillis() - 40 * 60000L);
        SdkTestSupport.setField(session, "_activeUserInterfaceType", com.velteno.crystal.ui.CrystalUserInterfaceType.GlobalNavigationActivity);
        // clockSessionMinutes is private, so the timer's tick is called through reflection with
        // one minute.
        Method clock = PrivateSession.class.getDeclaredMethod("clockSessionMinutes", int.class);
        clock.setAccessible(true);
        clock.invoke(session, 1);
        awaitRequest("/crystal/analytics", null, null);
        assertTrue(lastRequest("/crystal/analytics").body.contains("\"analytic\""));

        // Back after 40 idle minutes: a new analytics session starts and the last one's data goes.
        SdkTestSupport.setField(session, "_activeUserInterfaceType", com.velteno.crystal.ui.CrystalUserInterfaceType.None);
        CrystalSession.onActivityPause();
        // Backdated after the pause, so the resume reads this value.
        session.dataStore().analyticsDictionary().put("lastsessiondatainterval", System.currentTimeMillis() - 40 * 60000L);
        // Counted before the resume, so only posts the resume makes are awaited.
        int posts = countRequests("/crystal/analytics");
        long resumed = System.currentTimeMillis();
        CrystalSession.onActivityResume();
        SdkTestSupport.settle(() -> countRequests("/crystal/analytics") > posts);
        // That data carries the last session's start, not the new one's.
        String body = lastRequest("/crystal/analytics").body;
        // The timestamp may be written in exponent form, for example 1.7E12, so E is allowed in
        // the number.
        java.util.regex.Matcher start = java.util.regex.Pattern.compile("\"clientSessionStartTimestamp\":([0-9.E]+)").matcher(body);
        assertTrue(body, start.find());
        // Taken before onActivityResume, so a start earlier than this belongs to the previous
        // session.
        assertTrue(body, Double.parseDouble(start.group(1)) < resumed);
    }

    @Test
    public void activatingTheUiGivesTheSessionTheReportedLocation() throws Exception {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(fix);
        // The watcher takes the simulated GPS fix, whose latitude 51.5 is then added to the form.
        PrivateSession.sharedInstance().startLocationWatcher();
        Map<String, Object> form = new HashMap<String, Object>();
        PrivateSession.sharedInstance().addCommonFieldsToFormModel(form);
        assertEquals(51.5, (Double) form.get("crystal-latitude"), 0);
    }
}
