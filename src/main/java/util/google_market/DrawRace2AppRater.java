/*
 * Decides when to show the rate-this-app dialog by keeping launch counts, the first-launch time
 * and a significant-event countdown in private shared preferences. initialize must be called
 * first; until then onEvent returns without doing anything. Each event reloads the preferences,
 * updates the counters, and once every threshold is met posts the dialog to the UI thread. It then
 * marks the user as prompted and restarts the countdown at 4. dontShowDialogAgain uses the
 * preferences loaded by an earlier onEvent call.
 */
package util.google_market;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.dornetor.drawrace2.DrawRace2Activity;

public class DrawRace2AppRater {
	
	private static Activity smActivity;
	
    /**
     * With both thresholds at zero, the day and launch checks pass, so the significant-event
     * countdown is what decides the prompt.
     */
    private final static int DAYS_UNTIL_PROMPT = 0;
    private final static int LAUNCHES_UNTIL_PROMPT = 0;
    
    private final static String PREF_APPRATER = "apprate_p_d000";
    private final static String PREF_ITEM_DONT_SHOW_AGAIN = "apprate_p_i_d000";
    private final static String PREF_ITEM_LAUNCH_COUNT = "apprate_p_i_d001";
    private final static String PREF_ITEM_FIRST_LAUNCH = "apprate_p_i_d002";
    private final static String PREF_ITEM_PROMPTED = "apprate_p_i_d003";
    private final static String PREF_ITEM_SIG_EVENTS_LEFT = "apprate_p_i_d004";
    
    // set by initialize() and cleared after the first event,
    // so that a launch is only counted once
    private static boolean smLaunched = false;
    
    public static final int EVENT_TYPE_LAUNCH = 0;
    public static final int EVENT_TYPE_SIG_EVENT = 1;
    
    /**
     * These hold the same values as the AppRaterConfig constants but are separate definitions.
     */
    private final static int SIG_EVENTS_UNTIL_PROMPT = 2;
    private final static int SIG_EVENTS_UNTIL_PROMPT_2 = 4;
    
    private static String smMarketAppURL;
    
    private static SharedPreferences smPrefs;

    public static void initialize(Activity activity) {
    	smActivity = activity;
    	smLaunched = true;
    	smMarketAppURL = "market://details?id=" + 
    			activity.getApplicationContext().getPackageName();
    }
    
	public static void onSignificantEvent() {
		onEvent(EVENT_TYPE_SIG_EVENT);
	}
    
	public static void onEvent(int eventType) {
		// nothing to do before initialize() has been called
		if (smActivity == null)
			return;

		smPrefs = smActivity.getSharedPreferences(PREF_APPRATER, Context.MODE_PRIVATE);
        if (smPrefs.getBoolean(PREF_ITEM_DONT_SHOW_AGAIN, false)) {
            return ;
    	}
    	
        SharedPreferences.Editor editor = smPrefs.edit();
         
        // Increment launch counter
        int launch_count = smPrefs.getInt(PREF_ITEM_LAUNCH_COUNT, 0);
        
        // A launch is counted only for a launch event that is also the first event since
        // initialize.
        if (EVENT_TYPE_LAUNCH == eventType && smLaunched) {
        	launch_count++;
        	editor.putInt(PREF_ITEM_LAUNCH_COUNT, launch_count);
        }

        // Get date of first launch
        long date_firstLaunch = smPrefs.getLong(PREF_ITEM_FIRST_LAUNCH, 0);
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong(PREF_ITEM_FIRST_LAUNCH, date_firstLaunch);
        }

		boolean hasPrompted = smPrefs.getBoolean(PREF_ITEM_PROMPTED, false);

		// Stored countdown, or 2 before the first prompt and 4 after it. Example for a fresh
		// install: the first significant event stores 1; the second stores 0 and triggers the
		// prompt, which resets the countdown to 4.
		int sig_events_left = smPrefs.getInt(PREF_ITEM_SIG_EVENTS_LEFT, hasPrompted ? SIG_EVENTS_UNTIL_PROMPT_2 : SIG_EVENTS_UNTIL_PROMPT);
		if (EVENT_TYPE_SIG_EVENT == eventType) {
			sig_events_left--;
			editor.putInt(PREF_ITEM_SIG_EVENTS_LEFT, sig_events_left);
		}

        // Wait at least n days and m launches and x significant events before prompting
        if ((launch_count >= LAUNCHES_UNTIL_PROMPT) &&
                (System.currentTimeMillis() >= date_firstLaunch + 
                        DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000) &&
                sig_events_left <= 0)
        {
        	// the dialog has to be shown on the UI thread
        	smActivity.runOnUiThread(new Runnable() {
        		public void run() {
        			smActivity.showDialog(DrawRace2Activity.DIALOG_APPRATER_ID);
        		}
        	});
            editor.putBoolean(PREF_ITEM_PROMPTED, true);
            editor.putInt(PREF_ITEM_SIG_EVENTS_LEFT, SIG_EVENTS_UNTIL_PROMPT_2);
        }
         
        // Cleared after each event, so later launch events in the same session do not raise the
        // count.
        smLaunched = false;
        
        // Commits all of this event's edits together, including the reset made when prompting.
        editor.commit();
    }
	
	/**
	 * Needs initialize to have set smMarketAppURL and smActivity.
	 */
	public static void showApplicationInMarket() {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, 
        		Uri.parse(smMarketAppURL));
        smActivity.startActivity(marketIntent);
	}
	
	/**
	 * smPrefs is set only by onEvent, so this call relies on an earlier event having loaded it.
	 */
	public static void dontShowDialogAgain() {
		SharedPreferences.Editor editor = smPrefs.edit();
        if (editor != null) {
            editor.putBoolean(PREF_ITEM_DONT_SHOW_AGAIN, true);
            editor.commit();
        }
	}
}
