package com.velteno.crystal;

import static org.junit.Assert.*;

import android.os.Bundle;

import com.velteno.crystal.marmalade.MarmaladeCrystalBaseActivity;
import com.velteno.crystal.ui.viewgroups.GenericTableLayout;
import com.velteno.crystal.ui.viewgroups.pullTab.PullTab;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Marmalade host's example: the game's activity with its settings given before onCreate. */
@RunWith(RobolectricTestRunner.class)
public class MarmaladeHostTest {
    /**
     * The settings are given before super.onCreate, which starts the session with them.
     */
    public static class MarmaladeGame extends MarmaladeCrystalBaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setAppId("4242");
            setAppVersion(1.0);
            setSecretKey("secret");
            setTheme("crystal_theme");
            super.onCreate(savedInstanceState);
        }
    }

    @After
    public void tearDown() {
        CrystalSession.close();
    }

    @Test
    public void theActivityStartsTheSessionAndShowsItsPullTab() {
        SdkTestSupport.prepareDevice();
        MarmaladeGame game = Robolectric.buildActivity(MarmaladeGame.class).setup().get();
        assertTrue(PrivateSession.sharedInstance().sessionInitialised());
        assertSame(game, PrivateSession.sharedInstance().currentActivity());
        // The pull tab is looked for inside the session's active layout, where the base activity
        // places it.
        PullTab.PullTabInner tab = DialogsTest.find(PrivateSession.sharedInstance().activeLayout(), PullTab.PullTabInner.class);
        assertNotNull(tab);

        tab.buttonPressed("profiletab", "tab", null);
        // Each poll lets 100 ms of main-looper time pass, so posted UI work and animations run
        // between checks.
        SdkTestSupport.settle(() -> {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            GenericTableLayout view = tab.incomingView();
            return view != null && view.uiDescription().url().endsWith("/service/profile.cuid") && view.uiDescription().dataAvailable();
        });
    }
}
