package com.velteno.crystal;

import android.content.Context;
import android.content.Intent;
import android.view.Window;
import android.widget.RelativeLayout;

import com.velteno.crystal.ui.CrystalUserInterfaceType;
import com.velteno.crystal.utils.DLog;

import java.util.List;

/**
 * This class contains API methods to initialise the library and control the functioning of the
 * user interface.
 */
public final class CrystalSession
{
	/**
	 * Every method is static and forwards to PrivateSession, so instances are never needed.
	 */
	private CrystalSession() { }
	
    /**
     * This method is called when the app starts with a new Intent. Use
     * this method in Activities declared to always start in a specific launch
     * mode (e.g. SINGLE_INSTANCE or SINGLE_INSTANCE_TOP).
     */
    public static void appStartedWithIntent(Intent intent)
    {
        PrivateSession.sharedInstance().appStartedWithIntent(intent);
    }	

    /**
     * Clean up active resources, and put the library into a stopped mode.
     */
    public static void close()
    {
        PrivateSession.sharedInstance().close();
    }
    
	/**
     * Gets a reference to the crystal achievements interface
     * 
     * @return An instance of CrystalAchievements class
     */
    public static CrystalAchievements crystalAchievements() {
        return PrivateSession.sharedInstance().crystalAchievements();
    }

    /**
     * Gets a reference to the crystal leaderboard interface
     * 
     * @return An instance an instance of CrystalLeaderboards class
     */
    public static CrystalLeaderboards crystalLeaderboards() {
        return PrivateSession.sharedInstance().crystalLeaderboards();
    }

    /**
     * Gets a reference to the crystal player interface.
     * 
     * @return An instance of CrystalPlayer class
     */
    public static CrystalPlayer crystalPlayer() {
        return PrivateSession.sharedInstance().crystalPlayer();
    }

    /**
     * Gets a reference to the virtual goods interface.
     * 
     * @return An instance of CrystalVirtualGoods class
     */
    public static CrystalVirtualGoods crystalVirtualGoods() {
        return PrivateSession.sharedInstance().crystalVirtualGoods();
    }

    /**
     * Hides a visible soft input keyboard that was launched via Crystal
     * 
     * @param window The window which the keyboard is being hidden from
     */
    public static void hideSip(Window window) {
        PrivateSession.sharedInstance().hideSip(window);
    }
    
    /**
     * Returns a boolean indicating if the InApp Purchasing functions
     * through Google Play are available 
     * 
     * @return True if the capability is available, false otherwise
     */
	public static boolean inAppPurchaseSupported() {
		return PrivateSession.sharedInstance().inAppPurchaseSupported();
	}
	
	/**
	* Initializes Crystal, sets up any managers and prepares the library for backgrounding application
	* 
	* @param delegate The CrystalDelegate. Use 'null' if not required. 
	* @param context The application context
	* @param appID The App ID for your app
	* @param gamePackageName The package name of your app
	* @param appVersion The version number of your app
	* @param themeName The name of the raw resource that holds the zipped theme
	* @param secretKey The secret key for your app
	* @param appWindow The window of your app.
	* @param marketType The recognised marketplace type
	*/
	public static void init(CrystalDelegate delegate, Context context,
		    String appID, String gamePackageName, double appVersion, String themeName,
		    String secretKey, Window appWindow, MarketType marketType) {
		// This overload always unzips the theme on the calling thread.
		CrystalSession.init(delegate, context, appID, gamePackageName, appVersion, themeName, secretKey, appWindow, marketType, false);
	}
	
	/**
	* Initializes Crystal, sets up any managers and prepares the library for backgrounding application
	* 
	* @param delegate The CrystalDelegate. Use 'null' if not required. 
	* @param context The application context
	* @param appID The App ID for your app
	* @param gamePackageName The package name of your app
	* @param appVersion The version number of your app
	* @param themeName The name of the raw resource that holds the zipped theme
	* @param secretKey The secret key for your app
	* @param appWindow The window of your app.
	* @param marketType The recognised marketplace type
	* @param isBackgroundThread Set this to true to unzip the theme in the background
	*/
	public static void init(CrystalDelegate delegate, Context context,
		    String appID, String gamePackageName, double appVersion, String themeName,
		    String secretKey, Window appWindow, MarketType marketType,
		    boolean isBackgroundThread) {
			
		// The debug messages bracket the real init call, so an exception thrown inside init leaves
		// an entry with no matching exit message.
		if (DLog.isDebugLoggingEnabled()) {
			DLog.debug("CrystalSession", "+CrystalSession.init()");
		}
		PrivateSession.sharedInstance().init(delegate, context, appID, gamePackageName, appVersion, themeName, secretKey, appWindow, marketType, isBackgroundThread);
		if (DLog.isDebugLoggingEnabled()) {
			DLog.debug("CrystalSession", "-CrystalSession.init()");
		}
	}
	
	/**
	 * Use this method to see what User Interface is active at any one time.
	 * 
	 * @return The User Interface type flag of any currently active UI
	 */
	public static CrystalUserInterfaceType isCrystalUIActive() { 
		return PrivateSession.sharedInstance().isCrystalUiActive();
	}

    /**
     * This method is called when the app background is being dismissed. This method will halt any
     * active timers if they can be stopped, and store any game sessions from backgrounds as well
     * as any player information.
     */
    public static void onActivityPause()
    {
        PrivateSession.sharedInstance().onActivityPause();
    }

    /**
     * This method is called when the app background is being resumed. This method will start any
     * fetch methods if required and restart timers that need to run.
     */
    public static void onActivityResume()
    {
        PrivateSession.sharedInstance().onActivityResume();
    }
    
    /**
     * Posts a result as complete or incomplete against a specific achievement
     * 
     * @param achievementId The ID of the achievement attained
     * @param completed Boolean. True to update this result against the users global achievement list. False to just buffer the achievement on your device
     * @param completionText A display string appropriate for the way the achievement was attained.
     * @param uiUpdate Boolean. True to update your game user interface to indicate results were posted successfully
     * @return True if successful, false otherwise
     */
    public static boolean postAchievement(String achievementId, boolean completed, String completionText, boolean uiUpdate ) {
    	return PrivateSession.sharedInstance().postAchievement(achievementId, completed, completionText, uiUpdate );
    }
    
    /**
     * Posts a result of achievement progress
     * 
     * @param achievementId The ID of the achievement attained
     * @param achievementProgress A progress value of 0 to 100
     * @param completionText A display string appropriate for the way the achievement was attained.
     */
    public static void postAchievementProgress(String achievementId, double achievementProgress, String completionText) {
    	PrivateSession.sharedInstance().postAchievementProgress(achievementId, achievementProgress, completionText);
    }
    
    /**
     * Posts a result against a specific leaderboard
     * 
     * @param leaderboardId The ID of the leaderboard
     * @param score The score to be posted
     * @param isLowerBetter Boolean. True if the lowest score is better (a time, say), false if a higher score is better
     * @param cleanSlate Boolean. True to clear the stored score the first time this is called for the leaderboard each day; otherwise worse scores are ignored
     */
	public static void postLeaderboardResult(String leaderboardId, double score, boolean isLowerBetter, boolean cleanSlate) {
		// This goes through the leaderboards object directly instead of a PrivateSession method of
		// its own.
		PrivateSession.sharedInstance().crystalLeaderboards().postLeaderboardResult(leaderboardId, score, isLowerBetter, cleanSlate);
	}
	
	/**
	 * Posts an offer so that a user can accept it through the user interface
	 * 
	 * @param offerId The Offer ID
	 */
    public static void postOffer(String offerId) {
    	PrivateSession.sharedInstance().postOffer(offerId);
    }
    
    /**
     * Sets the outcome of a specific challenge event
     * 
     * @param score The score of the event
     * @param won Boolean. True if the user has won the challenge
     */
    public static void postResultForLastChallenge(double score, boolean won) {
    	if (DLog.isInfoLoggingEnabled()) {
    		DLog.info("CrystalSession", "CrystalSession::postResultForLastChallenge - Posting challenge result " + score);
    	}
        PrivateSession.sharedInstance().postResultForLastChallenge(score, won);
    }
    
    /**
     * Set the active layout on which you wish Crystal overlays to show upon.
     * 
     * @param layout The current view layout.
     */
    public static void setActiveLayout(RelativeLayout layout)
    {
        PrivateSession.sharedInstance().setActiveLayout(layout);
    }
    
    /**
     * This method allows the user of the library to set whether or not to allow Crystal to send
     * anonymous analytics data for quality and reporting purposes. Enabling this can help to
     * improve Crystal and should be made if possible.
     *
     * @param optOut Flag indicating whether to opt out of sending usage statistics
     */
    public static void setAnalyticsOptOut(boolean optOut)
    {
        PrivateSession.sharedInstance().setAnalyticsOptOut(optOut);
    }
    
    /**
     * This method sets the delegate which notifies the user of events from Crystal.
     * 
     * @param delegate The CrystalDelegate for this session to use.
     */
    public static void setCrystalDelegate(CrystalDelegate delegate)
    {
        PrivateSession.sharedInstance().setCrystalDelegate(delegate);
    }
    
    /**
     * Bypass the ToS screen by setting this and Crystal  will assume that you
     * will be displaying this yourself before interacting with any of the components.
     *
     * @param accepted Flag indicating whether the ToS has been accepted
     */
    public static void setTosAccepted(boolean accepted) {
    	PrivateSession.sharedInstance().dataStore().setTosAccepted(accepted);
    }
    
    /**
     * This method allows the user of the library to set the orientations they wish Crystal to
     * support in their game. Crystal will hide and show itself as necessary, though showing Body
     * or PullTabs will not cause an orientation change.
     * 
     * @param orientations The supported orientations to set.  Pass a combination of ActivityInfo.SCREEN_ORIENTATION_XXX
     */
    public static void setSupportedOrientations(List<Integer> orientations) 
    {
        PrivateSession.sharedInstance().setSupportedOrientations(orientations);
    }
    
    /**
     * This method allows the user to ask Crystal whether or not they should launch in-game
     * challenges a user has accepted or they have previously prepared. This may be necessary if
     * your game can only launch challenges into a safe state. Challenges should be launched into
     * an alternative safe game mode if Crystal considers it unsafe to launch into the app itself.
     * 
     * @return A boolean indicating whether it is safe to launch into the app
     */
    public static boolean shouldLaunchChallenges()
    {
        return PrivateSession.sharedInstance().shouldLaunchChallenges();
    }
    
    /**
     * Returns the session's current delegate.
     */
    public static CrystalDelegate crystalDelegate() {
    	return PrivateSession.sharedInstance().delegate();
    }

}
