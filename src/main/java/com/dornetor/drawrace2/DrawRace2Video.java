package com.dornetor.drawrace2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import util.VideoScreenReceiver;

/**
 * This class plays all videos the game requests to play. It shows the videos full screen.
 */
public class DrawRace2Video extends Activity implements OnBufferingUpdateListener, OnCompletionListener,
                                                        OnPreparedListener, OnVideoSizeChangedListener, SurfaceHolder.Callback
{
	private static final String TAG = "DrawRace2Video";
	/**
	 * Extension of the video files
	 */
	private static final String VIDEO_EXTENSION = ".mp4";

	private static Activity smActivity;
	/**
	 * Surface size applied to every video, set through setScreenSize() before playback.
	 */
	private static int smFullScreenWidth, smFullScreenHeight;
	private static boolean smIsOpen = false;
	/**
	 * Shared lifecycle flags: paused between onPause and onResume, stopped after onStop, screen
	 * off after screenOffAction().
	 */
	private static boolean smIsPaused, smIsScreenOn, smIsStopped;
	private static String smAssetPath;
	private static String smPath;
	/**
	 * Most recently created activity; unpause() calls through it, so it must not run before
	 * onCreate has set it.
	 */
	private static DrawRace2Video instance;

	private SurfaceView mPreview;
	private SurfaceHolder mHolder;
	private MediaPlayer mMediaPlayer;

	private boolean mIsVideoSizeKnown = false;
	private boolean mIsVideoReadyToBePlayed = false;

	private BroadcastReceiver mReceiver;
	private int mVideoWidth;
	private int mVideoHeight;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		// Hide the window title and status bar
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Turn on the keep screen awake feature, so that the screen will not go
		// blank after a timeout.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Get the resource id dynamically
		int resID = getResources().getIdentifier("mediaplayer", "layout", getPackageName());

		setContentView(resID);

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);

		mReceiver = new VideoScreenReceiver();
		this.registerReceiver(mReceiver, filter);

		// Get the resource id dynamically
		resID = getResources().getIdentifier("surface", "id", getPackageName());
		mPreview = (SurfaceView)findViewById(resID);

		mHolder = mPreview.getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		instance = this;
		smIsPaused = false;
		smIsScreenOn = true;
		smIsStopped = false;
	}

	/**
	 * Closes the video and destroy this activity
	 */
	private void closeVideo()
	{
		close();
		releaseMediaPlayer();
		doCleanUp();
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	private void playVideo()
	{
		/**
		 * Use 2 passes, the second one tries a lower resolution version
		 */
		int retry_limit = 2;
		// Each pass releases the previous player first, so a failed pass leaves no player behind.
		for (int i = 0; i < retry_limit; i++)
		{
			close();
			releaseMediaPlayer();
			doCleanUp();
			try
			{
				String fullPath = smPath;
				// Second pass inserts "_lowres" before the extension, e.g. "videos/intro.mp4"
				// becomes "videos/intro_lowres.mp4".
				if (i == 1)
				{ // Change the video file to a lower
					// resolution version, by appending _lowres
					final int lastDot = fullPath.lastIndexOf(".");
					final String path = fullPath.substring(0, lastDot);
					final String extension = fullPath.substring(lastDot);
					fullPath = path + "_lowres" + extension;
				}
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setDataSource(fullPath);
				mMediaPlayer.setDisplay(mHolder);
				// Synchronous prepare; a failure throws here and moves on to the next pass.
				mMediaPlayer.prepare();
				mMediaPlayer.setOnBufferingUpdateListener(this);
				mMediaPlayer.setOnCompletionListener(this);
				mMediaPlayer.setOnPreparedListener(this);
				mMediaPlayer.setOnVideoSizeChangedListener(this);
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

				// All done, exit this method
				return;
			}
			catch (Exception e)
			{
				// Catch the error and carry on to the next pass
				Log.e(TAG, "Could not play video (pass " + (i + 1) + "): " + e.getMessage());
			}

		}
		Log.e(TAG, "Could not play video -- all passes failed");
		closeVideo();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		closeVideo();
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
	{
		// A zero dimension is ignored so playback waits for a real size report.
		if (width == 0 || height == 0)
		{
			Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
			return;
		}
		mIsVideoSizeKnown = true;
		mVideoWidth = width;
		mVideoHeight = height;
		// Playback starts only once both the prepared and size callbacks have fired, whichever
		// arrives last.
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown)
		{
			startVideoPlayback();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		mIsVideoReadyToBePlayed = true;
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown)
		{
			startVideoPlayback();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// A new surface with no player starts from scratch; otherwise the existing player is
		// resumed.
		if (mMediaPlayer == null)
		{
			playVideo();
		}
		else
		{
			unpause();
		}
	}

	@Override
	protected void onPause()
	{
		if (mMediaPlayer != null)
			mMediaPlayer.pause();
		super.onPause();
		smIsPaused = true;
	}

	@Override
	protected void onStop()
	{
		smIsStopped = true;
		super.onStop();
	}

	@Override
	protected void onResume()
	{
		smIsPaused = false;
		// After a stop with the screen on the player is released, and surfaceCreated will build a
		// new one; after a plain pause it is just restarted.
		if (smIsScreenOn && smIsStopped)
		{
			releaseMediaPlayer();
			doCleanUp();
		}
		else if (smIsScreenOn && !smIsStopped)
		{
			unpauseMediaPlayer();
		}
		smIsStopped = false;

		super.onResume();
	}

	private boolean unpauseMediaPlayer()
	{
		boolean result = false;
		if (mMediaPlayer != null)
		{
			mMediaPlayer.start();
			result = true;
		}
		return result;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Swallowing Back prevents skipping the video with the back key.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onDestroy()
	{
		if (mReceiver != null)
		{
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		super.onDestroy();
		releaseMediaPlayer();
		doCleanUp();
	}

	/**
	 * Release the media player resources
	 */
	private void releaseMediaPlayer()
	{
		if (mMediaPlayer != null)
		{
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * Do the data clean up and restore media player state
	 */
	private void doCleanUp()
	{
		mVideoWidth = 0;
		mVideoHeight = 0;
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;
	}

	/**
	 * Stretches the display to the full screen size and starts playback
	 */
	private void startVideoPlayback()
	{
		// Stretches the video to the stored screen size rather than the video's own dimensions.
		mHolder.setFixedSize(smFullScreenWidth, smFullScreenHeight);
		mMediaPlayer.start();
	}

	/**
	 * Starts a new activity for the video.
	 */
	private static void open(String fullPath)
	{
		// Path is stored statically because the new activity reads it in playVideo().
		smPath = fullPath;
		// If previous video was not closed, close it now
		if (smIsOpen)
		{
			close();
		}

		Intent intent = new Intent();
		// Started by class name, so the activity must be declared under this exact name.
		intent.setClassName(smActivity, "com.dornetor.drawrace2.DrawRace2Video");
		smActivity.startActivity(intent);
		smIsOpen = true;
	}

	/**
	 * Resumes the video
	 */
	public static void unpause()
	{
		smIsScreenOn = true;
		// Outside landscape the activity is closed and a new one opened with the same path.
		if (instance.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
		{
			// Not in landscape: restart the video in a new activity
			instance.closeVideo();
			open(smPath);
			return;
		}

		if (!smIsPaused)
		{
			// With no live player there is nothing to resume, so the video is closed.
			if (!instance.unpauseMediaPlayer())
			{
				// If media player is closed, then clean up and close video
				instance.doCleanUp();
				instance.closeVideo();
			}
		}
	}

	/**
	 * Is called when screen goes off.
	 */
	public static void screenOffAction()
	{
		smIsScreenOn = false;
	}

	/**
	 * Marks the video as closed.
	 */
	private static void close()
	{
		if (smIsOpen)
		{
			smIsOpen = false;
		}
	}

	public static void playVideo(String name)
	{
		// Files are loaded as assetPath/name.mp4, e.g. "clips" and "intro" give "clips/intro.mp4".
		open(smAssetPath + "/" + name + VIDEO_EXTENSION);
	}

	/**
	 * Sets the folder the videos are loaded from
	 */
	public static void setAssetPath(String assetPath)
	{
		smAssetPath = assetPath;
	}

	/**
	 * Stores the activity used to start the video activity
	 */
	public static void init(Activity activity)
	{
		smActivity = activity;
	}

	/**
	 * Sets the video full screen size
	 */
	public static void setScreenSize(int width, int height)
	{
		smFullScreenWidth = width;
		smFullScreenHeight = height;
	}

	/**
	 * Returns whether a video is open
	 */
	public static boolean isPlaying()
	{
		return smIsOpen;
	}
}
