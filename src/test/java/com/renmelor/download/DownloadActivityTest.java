package com.renmelor.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import com.dornetor.drawrace2.DrawRace2Activity;
import com.dornetor.drawrace2.NativeGame;
import com.renmelor.download.server.DownloadServer;

import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import util.googleiap.DrawRace2Purchase;

/** The game's first start, through the download client, against the download server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    private DownloadServer server;

    @Before
    public void setUp() throws Exception {
        NativeGame.calls.clear();
        // A static flag that survives between activities in one process. Reset it so each test
        // starts like a first launch.
        NativeGame.setStatic(DrawRace2Activity.class, "checkedDownloadClient", false);
        server = new DownloadServer("tracks/track1.dat", "placeholder track");
        System.setProperty("drawrace2.download.url", server.url());
    }

    @After
    public void tearDown() {
        server.stop();
        // Cleared so later tests never see the URL of a stopped server.
        System.clearProperty("drawrace2.download.url");
    }

    /** The device creates the GL surface: the temporary renderer's onSurfaceCreated runs. */
    static void createSurface(DrawRace2Activity activity) throws Exception {
        // Until the data is in place, the content's first child is the temporary GL surface view.
        GLSurfaceView view = (GLSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Field renderer = GLSurfaceView.class.getDeclaredField("mRenderer");
        renderer.setAccessible(true);
        ((GLSurfaceView.Renderer) renderer.get(view)).onSurfaceCreated(null, null);
    }

    static void idle() {
        // Advances the looper clock by 50 ms, so delayed posts run as well as due ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void firstLaunchDownloadsTheDataThenShowsTheGame() throws Exception {
        DrawRace2Activity activity = Robolectric.buildActivity(DrawRace2Activity.class).setup().get();
        assertNull(activity.mGLView);
        createSurface(activity);
        NativeGame.settle(() -> { idle(); return activity.mGLView != null; });

        // The data unpacks to Android/data/<package>/files on external storage, and that path is
        // handed to the native side.
        String path = Environment.getExternalStorageDirectory() + "/Android/data/" + activity.getPackageName() + "/files";
        assertTrue(new File(path, "tracks/track1.dat").isFile());
        assertTrue(NativeGame.calls.contains("setAssetPath " + path));
        assertSame(activity.mGLView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(activity.mGLView instanceof Cocos2dxGLSurfaceView);
        assertSame(activity, DrawRace2Purchase.getActivity());

        // A later onCreate in the same process goes straight to the game view.
        DrawRace2Activity again = Robolectric.buildActivity(DrawRace2Activity.class).setup().get();
        // The flag stays set in the process, so no download check runs again.
        assertNotNull(again.mGLView);
    }

    @Test
    public void dataAlreadyInPlaceIsNotDownloadedAgain() throws Exception {
        DrawRace2Activity first = Robolectric.buildActivity(DrawRace2Activity.class).setup().get();
        createSurface(first);
        NativeGame.settle(() -> { idle(); return first.mGLView != null; });
        // With the server gone, the second start can only succeed from the data already on disk.
        server.stop();

        // Clear the flag so the second activity checks the data again, as a new process would.
        NativeGame.setStatic(DrawRace2Activity.class, "checkedDownloadClient", false);
        DrawRace2Activity second = Robolectric.buildActivity(DrawRace2Activity.class).setup().get();
        createSurface(second);
        // A single idle is enough: with the data present, the game view comes without any
        // download.
        idle();
        assertNotNull(second.mGLView);
    }

    @Test
    public void aFailedDownloadEndsTheActivity() throws Exception {
        // A bad status, then an answer that unpacks nothing into an asset folder that exists.
        for (int attempt = 0; attempt < 2; attempt++) {
            NativeGame.setStatic(DrawRace2Activity.class, "checkedDownloadClient", false);
            if (attempt == 0) {
                // The test relies on the server URL naming data.zip. Asking for none.zip gets a
                // bad status.
                System.setProperty("drawrace2.download.url", server.url().replace("data.zip", "none.zip"));
            } else {
                server.stop();
                // A server with no files answers with an archive that unpacks nothing.
                server = new DownloadServer();
                System.setProperty("drawrace2.download.url", server.url());
            }
            DrawRace2Activity activity = Robolectric.buildActivity(DrawRace2Activity.class).setup().get();
            File path = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + activity.getPackageName() + "/files");
            // The asset folder exists, so the failure must come from the missing data, not from a
            // missing folder.
            path.mkdirs();
            createSurface(activity);
            SecurityManager previous = System.getSecurityManager();
            // The activity ends the process through System.exit. This manager turns the exit into
            // a SecurityException, so the test JVM survives. Every other permission is allowed,
            // including putting the previous manager back.
            System.setSecurityManager(new SecurityManager() {
                @Override public void checkPermission(Permission perm) { }
                @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
            });
            try {
                // done never holds, so only the exit exception leaves the loop.
                NativeGame.settle(() -> { idle(); return false; });
                fail("the process should have ended");
            } catch (SecurityException expected) {
                assertEquals("exit 0", expected.getMessage());
            } finally {
                // Restore the previous manager so later code can exit normally.
                System.setSecurityManager(previous);
            }
            assertTrue(activity.isFinishing());
            assertNull(activity.mGLView);
            // The .complete marker must not appear after a failed download.
            assertFalse(new File(path, ".complete").exists());
        }
    }
}
