package com.dornetor.drawrace2;

import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.renmelor.download.server.DownloadServer;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the game: `mvn -B test -Dtest=GameStart`. Robolectric is the device: it builds the real
 * DrawRace2Activity, creates the GL surface (so the temporary renderer's onSurfaceCreated runs),
 * lets the download client fetch the data from the download server stand-in, and prints the view
 * that the game then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    @Test
    public void start() throws Exception {
        DownloadServer server = new DownloadServer("tracks/track1.dat", "placeholder track");
        System.setProperty("drawrace2.download.url", server.url());
        try {
            DrawRace2Activity activity = Robolectric.buildActivity(DrawRace2Activity.class).setup().get();
            ViewGroup content = activity.findViewById(android.R.id.content);
            System.out.println("Started; showing " + content.getChildAt(0).getClass().getSimpleName() + " while the data downloads");

            // GLSurfaceView keeps its renderer in the private field mRenderer. Robolectric never
            // creates a GL surface, so onSurfaceCreated is called by hand with null arguments.
            Field renderer = GLSurfaceView.class.getDeclaredField("mRenderer");
            renderer.setAccessible(true);
            ((GLSurfaceView.Renderer) renderer.get(content.getChildAt(0))).onSurfaceCreated(null, null);
            // Poll until the game view has replaced the temporary one. settle fails after 10
            // seconds.
            NativeGame.settle(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                return activity.mGLView != null;
            });
            View game = content.getChildAt(0);
            System.out.println("Data in place; the content is now the game view: " + game.getClass().getName());
        } finally {
            // Stop the server even when the start fails, so it does not outlive the test.
            server.stop();
        }
    }
}
