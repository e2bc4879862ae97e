package util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dornetor.drawrace2.DrawRace2Native;
import com.dornetor.drawrace2.DrawRace2Video;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/** What the native game asks of the Java side: records, texts and video. */
@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {
    private Activity game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Runs before each test, so each test uses a new activity.
        DrawRace2Native.init(game);
    }

    @Test
    public void recordsAreWrittenAndReadBack() {
        // A record never written has length -1, and writing null still leaves none.
        assertEquals(-1, RMS.getRecordLength(7));
        RMS.writeBuffer(7, null);
        assertEquals(-1, RMS.getRecordLength(7));

        RMS.writeBuffer(7, new byte[] { 1, 2, 3 });
        // The second write replaces the first, so the length is 2, not 5.
        RMS.writeBuffer(7, new byte[] { 9, 8 });
        assertEquals(2, RMS.getRecordLength(7));
        byte[] buffer = new byte[RMS.getRecordLength(7)];
        RMS.readBuffer(7, buffer);
        assertArrayEquals(new byte[] { 9, 8 }, buffer);
    }

    @Test
    public void textsAreFoundByTheirUpperCaseNames() {
        assertEquals("Aboutmenu title1", Localizator.getString("aboutmenu.title1"));
        // 16 is the length of "Aboutmenu-Title1". Bytes after it are ignored, and the mixed-case,
        // hyphenated key finds the same text as "aboutmenu.title1".
        byte[] key = "Aboutmenu-Title1 and more".getBytes(StandardCharsets.UTF_8);
        assertEquals("Aboutmenu title1", new String(Localizator.getString(key, 16), StandardCharsets.UTF_8));
        assertTrue(Localizator.hasString(key, 16));
        assertNull(Localizator.getString("no.such.text"));
        // 7 is the whole length of "nothing".
        assertFalse(Localizator.hasString("nothing".getBytes(StandardCharsets.UTF_8), 7));
        assertNull(Localizator.getString(null));

        assertEquals("1.0", new String(Localizator.getVersion(), StandardCharsets.UTF_8));
        assertEquals("ROW.17", new String(Localizator.getVersionExtraInfo(), StandardCharsets.UTF_8));
    }

    @Test
    public void videoPlaysTheLowResolutionFileWhenTheOtherFailsAndFollowsTheScreen() throws Exception {
        // Landscape is set before playing, so the later change to portrait is a real change.
        RuntimeEnvironment.setQualifiers("+land");
        String dir = game.getFilesDir().getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir + "/intro_lowres.mp4"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Opening intro.mp4 throws, so playback must fall back to the low-resolution file; that
        // file runs 1000 ms.
        ShadowMediaPlayer.addException(DataSource.toDataSource(dir + "/intro.mp4"), new java.io.IOException("cannot decode"));
        DrawRace2Video.init(game);
        DrawRace2Video.setAssetPath(dir);
        DrawRace2Video.playVideo("intro");
        assertTrue(DrawRace2Video.isPlaying());

        // playVideo starts the video activity from the game activity; that intent is replayed
        // here.
        Intent intent = shadowOf(game).getNextStartedActivity();
        ActivityController<DrawRace2Video> controller = Robolectric.buildActivity(DrawRace2Video.class, intent).setup();
        DrawRace2Video video = controller.get();
        SurfaceView surface = video.findViewById(video.getResources().getIdentifier("surface", "id", video.getPackageName()));
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The fake holder calls nobody itself, so surfaceCreated is delivered by hand.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);

        Field field = DrawRace2Video.class.getDeclaredField("mMediaPlayer");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(video);
        assertEquals(DataSource.toDataSource(dir + "/intro_lowres.mp4"), shadowOf(player).getDataSource());
        // Prepared and size events are delivered by hand; playback starts only after them.
        video.onPrepared(player);
        video.onVideoSizeChanged(player, 640, 360);
        assertTrue(player.isPlaying());

        // The screen goes off: the activity pauses; the user comes back: it plays on.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Pausing stops the player; resuming starts it again.
        controller.pause();
        assertFalse(player.isPlaying());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // Delivers the user-present broadcast before resuming.
        shadowOf(Looper.getMainLooper()).idle();
        controller.resume();
        assertTrue(player.isPlaying());

        video.onCompletion(player);
        assertTrue(video.isFinishing());
        assertFalse(DrawRace2Video.isPlaying());

        // Unlocked outside landscape, an open video starts again in a new activity.
        DrawRace2Video.playVideo("intro");
        // Takes the first start out of the queue, so the check below sees only the restart.
        shadowOf(game).getNextStartedActivity();
        // Portrait is set before unlock, so the unlock comes outside landscape.
        RuntimeEnvironment.setQualifiers("+port");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(game).getNextStartedActivity());
        assertTrue(DrawRace2Video.isPlaying());
    }
}
