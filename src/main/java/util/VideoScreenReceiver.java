package util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dornetor.drawrace2.DrawRace2Video;

/**
 * Pauses the video when the screen goes off, and resumes it when the user is back.
 */
public class VideoScreenReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Resuming waits for ACTION_USER_PRESENT, sent after unlock, so the video does not play
		// behind the lock screen.
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
		{
			DrawRace2Video.screenOffAction();
		}
		else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()))
		{
			DrawRace2Video.unpause();
		}
	}
}
