package com.dornetor.drawrace2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

import util.Localizator;

/**
 * The Java half of the bridge to the native game. The native game calls the static methods here to
 * show the activity's dialogs 0 (settings), 4 (message), 5 (loading) and 8 (confirm exit), and
 * reads back the button pressed in a message dialog: 1 positive, 0 negative, 2 neutral, kept in
 * dialogActions under the dialog id until it is read.
 */
public class DrawRace2Native
{
	/**
	 * Set by init(). Every method here uses smActivity and smHandler, so init() must run before
	 * any of them.
	 */
	public static Context appContext;

	/**
	 * The texts and id of the latest showDialog call, kept for the activity to build dialog 4 or 5
	 * from. A later call overwrites them even before the earlier dialog has been shown.
	 */
	public static String smFinalTitle;
	public static String smFinalMessage;
	public static String smFinalPositiveText;
	public static String smFinalNegativeText;
	public static String smFinalNeutralText;
	public static int smDialogId;
	/**
	 * Read and removed under the map's own lock, so whoever records a press must hold that lock
	 * too.
	 */
	public static final Map<Integer, Integer> dialogActions = new HashMap<Integer, Integer>();

	private static Activity smActivity;
	private static Handler smHandler;

	public static void init(Activity activity)
	{
		smActivity = activity;
		// The handler runs on the main looper, the same thread that runOnUiThread uses.
		smHandler = new Handler(activity.getMainLooper());
		appContext = activity.getApplicationContext();
		Localizator.init(appContext);
	}

	/**
	 * Shows the activity's dialog dialogType; a message dialog (4) with the texts given, the
	 * loading dialog (5) with title as its text. Null button texts leave the button out. A shown
	 * one is dismissed first, and the new one is shown after the dismissal's listener has removed
	 * the old one, so the dialog is built again from the new texts.
	 */
	public static void showDialog(final int dialogType, int dialogId, String title, String message,
			String positiveText, String negativeText, String neutralText)
	{
		smDialogId = dialogId;
		smFinalTitle = title;
		smFinalMessage = message;
		smFinalPositiveText = positiveText;
		smFinalNegativeText = negativeText;
		smFinalNeutralText = neutralText;
		smActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				dismiss(dialogType);
				// Posted rather than run at once, so it comes after the messages the dismissal
				// queued.
				smHandler.post(new Runnable()
				{
					public void run()
					{
						smActivity.showDialog(dialogType);
					}
				});
			}
		});
	}

	/** Dismisses the dialog dialogType if it is shown, after any show asked for before. */
	public static void dismissDialog(final int dialogType)
	{
		smActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Posted too, so that it runs after the runnable of any show asked for before it,
				// keeping the calls in order.
				smHandler.post(new Runnable()
				{
					public void run()
					{
						dismiss(dialogType);
					}
				});
			}
		});
	}

	private static void dismiss(int dialogType)
	{
		try
		{
			// Activity.dismissDialog throws IllegalArgumentException for a dialog type that was
			// never shown.
			smActivity.dismissDialog(dialogType);
		}
		catch (IllegalArgumentException notShown)
		{
			// The activity holds no dialog of that type: nothing to dismiss.
		}
	}

	/**
	 * Returns the button pressed in the message dialog dialogId and forgets it, or -1 while none
	 * has been pressed.
	 */
	public static int getDialogAction(int dialogId)
	{
		synchronized (dialogActions)
		{
			Integer action = dialogActions.remove(dialogId);
			// -1 is none of the button codes 0, 1 and 2.
			return action != null ? action : -1;
		}
	}

	// Implemented by the native game
	public static native void setAssetPath(String assetPath, boolean enabledSdCard);
	public static native void openPauseMenu();
	public static native boolean isMusicEnabled();
	public static native void enableMusic(boolean enabled);
	public static native void resetGameData();
	public static native void doAppExit();
	public static native void onPushNotifyToken(String token);
}
