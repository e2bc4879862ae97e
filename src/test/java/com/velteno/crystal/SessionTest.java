package com.velteno.crystal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import backend.CrystalServer;

import com.velteno.crystal.http.FetchManagerResourceStatus;
import com.velteno.crystal.serverdata.FetchPriority;
import com.velteno.crystal.serverdata.UIDescription;
import com.velteno.crystal.serverdata.UIElement;
import com.velteno.crystal.utils.NotificationUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Touching SERVER starts the server and sets "crystal.server" before the SDK is used.
     */
    private final CrystalServer server = SdkTestSupport.SERVER;
    private final SdkTestSupport.Recorder recorder = new SdkTestSupport.Recorder();

    @Before
    public void setUp() {
        com.velteno.crystal.utils.DLog.allowTag("*");
        // Reset both before and after each test, so a test that turns answering off cannot leave
        // it off for the next.
        server.setAnswering(true);
    }

    @After
    public void tearDown() {
        server.setAnswering(true);
        // Each test starts its own session, so the previous one is closed here.
        CrystalSession.close();
    }

    /**
     * The timer field is private; null means no timer is running.
     */
    private static Object timer() throws Exception {
        Field field = PrivateSession.class.getDeclaredField("_timer");
        field.setAccessible(true);
        return field.get(PrivateSession.sharedInstance());
    }

    @Test
    public void initSetsTheSessionGoingAndARelaunchReadsItBack() throws Exception {
        Activity activity = SdkTestSupport.startGame(new SdkTestSupport.GameDelegate());
        PrivateSession session = PrivateSession.sharedInstance();
        assertTrue(session.sessionInitialised());
        assertNotNull(session.dataStore());
        assertNotNull(session.fetchManager());
        assertNotNull(timer());
        List<String> started = new ArrayList<String>();
        // This drains the started services, so later checks only see starts made after this point.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) started.add(i.getAction());
        assertTrue(started.contains("com.google.android.c2dm.intent.REGISTER"));

        // An impression is logged while the game runs; the next minute clocks it into the
        // analytics file.
        session.dataStore().logImpressionData(new UIElement(new JSONObject()
                .put("type", "banner").put("impression", "[\"ad\", \"app42\", \"a\", \"b\", \"c\"]")), false);
        Method clock = PrivateSession.class.getDeclaredMethod("clockSessionMinutes", int.class);
        clock.setAccessible(true);
        // One session minute is clocked, which writes the impressions logged so far.
        clock.invoke(session, 1);
        // One more, logged after that minute, is written when the session closes.
        session.dataStore().logImpressionData(new UIElement(new JSONObject()
                .put("type", "banner").put("impression", "[\"ad\", \"app43\", \"a\", \"b\", \"c\"]")), false);
        // Kept so the relaunch can be shown to read back the same id.
        Object uuid = session.uuid();
        CrystalSession.close();
        assertFalse(session.sessionInitialised());
        assertNull(session.fetchManager());

        // The same PrivateSession instance is started again, so the earlier session reference
        // still applies.
        SdkTestSupport.startGame(new SdkTestSupport.GameDelegate());
        assertTrue(session.sessionInitialised());
        assertEquals(uuid, session.uuid());
        // Both impressions come back: one clocked before close, one written at close.
        assertNotNull(session.dataStore().impressionsDictionary().get("app42"));
        assertNotNull(session.dataStore().impressionsDictionary().get("app43"));
        // The game may set its delegate after init.
        SdkTestSupport.GameDelegate later = new SdkTestSupport.GameDelegate();
        CrystalSession.setCrystalDelegate(later);
        assertSame(later, CrystalSession.crystalDelegate());
        // The first session was clocked moments ago.
        Field since = PrivateSession.class.getDeclaredField("_currentSessionMinsSinceLastSession");
        since.setAccessible(true);
        // Zero minutes, because the first session was clocked moments ago.
        assertEquals(0L, since.getLong(session));

        CrystalSession.onActivityPause();
        // Pausing stops the timer and resuming creates a new one.
        assertNull(timer());
        CrystalSession.onActivityResume();
        assertNotNull(timer());
    }

    @Test
    public void aQueuedPageComesBackParsedCachedAndAnnounced() {
        SdkTestSupport.startGame(new SdkTestSupport.GameDelegate());
        final String url = com.velteno.crystal.utils.ServerUtils.CRYSTAL_SERVER + "/ui/news.cuid";
        // The notification name is the full URL, so the observer must be added under exactly the
        // queued URL.
        NotificationCentre.sharedInstance().addObserver(url, recorder);
        final List<Object> told = recorder.data;
        PrivateSession session = PrivateSession.sharedInstance();
        FetchManagerResourceStatus status = session.fetchManager().queueServerData(new UIDescription(url, FetchPriority.AwaitingDisplay, 0), FetchPriority.AwaitingDisplay, 0);
        // The page is not cached yet, so the call returns at once while the fetch continues.
        assertEquals(FetchManagerResourceStatus.ResourceUpdating, status);
        SdkTestSupport.settle(() -> !told.isEmpty());

        assertEquals(FetchManagerResourceStatus.ResourceAvailable, NotificationUtils.resourceStatus(told.get(0)));
        assertEquals(FetchManagerResourceStatus.ResourceAvailable, session.fetchManager().statusForUrl(url));
        UIDescription page = (UIDescription) session.fetchManager().serverDataForUrl(url);
        assertEquals("news", page.viewTitle());
        assertNull(page.uiElementForRedirect());
        CrystalServer.Request request = null;
        // The last request to the path is the one checked.
        for (CrystalServer.Request r : server.requests()) if (r.path.equals("/ui/news.cuid")) request = r;
        assertEquals("4242", request.headers.get("x-crystal-appid"));
        assertEquals("android-market", request.headers.get("x-crystal-market"));
        assertNotNull(request.headers.get("x-crystal-secret"));
        assertEquals("application/json", request.headers.get("content-type"));
    }

    @Test
    public void aRemovedObserverIsToldNothingAlsoBehindACollectedOne() throws Exception {
        // A fresh centre, not the shared one, so no session is needed.
        NotificationCentre centre = new NotificationCentre();
        centre.addObserver("ev", recorder);
        Field observers = NotificationCentre.class.getDeclaredField("_observers");
        observers.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<java.lang.ref.WeakReference<NotificationReceiver>> list = ((java.util.Map<String, List<java.lang.ref.WeakReference<NotificationReceiver>>>) observers.get(centre)).get("ev");
        // A cleared weak reference is placed ahead of the recorder's, so remove and raise must
        // step past an entry whose referent is null.
        list.add(0, new java.lang.ref.WeakReference<NotificationReceiver>(null));
        centre.removeObserver("ev", recorder);
        centre.raiseNotification("ev", "data");
        assertTrue(recorder.data.isEmpty());
    }

    @Test
    public void theServersCookiesAreFound() {
        SdkTestSupport.startGame(new SdkTestSupport.GameDelegate());
        org.apache.http.impl.cookie.BasicClientCookie cookie = new org.apache.http.impl.cookie.BasicClientCookie("JSESSIONID", "s1");
        // The domain is the host from the server's base URL, so the cookie matches the fetch
        // manager's server.
        cookie.setDomain(java.net.URI.create(server.base()).getHost());
        cookie.setPath("/");
        PersistableCookieStore.instance().addCookie(cookie);
        assertTrue(PrivateSession.sharedInstance().fetchManager().cookiesDefinedForServer());
        // Cleared so later tests do not find this cookie.
        PersistableCookieStore.instance().clear();
    }

    @Test
    public void aServerThatDoesNotAnswerEndsInTheFailedStatus() {
        SdkTestSupport.startGame(new SdkTestSupport.GameDelegate());
        // Turned off only after startGame, so the session has already started when requests stop
        // being answered.
        server.setAnswering(false);
        final String url = com.velteno.crystal.utils.ServerUtils.CRYSTAL_SERVER + "/ui/down.cuid";
        NotificationCentre.sharedInstance().addObserver(url, recorder);
        final List<Object> told = recorder.data;
        PrivateSession.sharedInstance().fetchManager().queueServerData(new UIDescription(url, FetchPriority.AwaitingDisplay, 0), FetchPriority.AwaitingDisplay, 0);
        SdkTestSupport.settle(() -> !told.isEmpty());
        assertEquals(FetchManagerResourceStatus.ResourceUnavailable, NotificationUtils.resourceStatus(told.get(0)));
        int attempts = 0;
        for (CrystalServer.Request r : server.requests()) if (r.path.equals("/ui/down.cuid")) attempts++;
        // Exactly two requests to the path come before the failure is announced.
        assertEquals(2, attempts);
    }
}
