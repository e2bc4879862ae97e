/*
 * Entry point for a Unity or native host: it starts the session in one of two modes and forwards
 * callbacks and calls. initUnity records the camera object, sets the Unity flag and posts
 * CrystalSession.init to the active layout, then tells Unity the session is initialised. initNdk
 * clears the flag and initialises at once with the caller's context. The shared mIsRunningUnity
 * flag, which the other wrappers also read, decides whether each callback becomes a Unity message
 * or a native call. The remaining static methods pass straight through to CrystalSession, with
 * small conversions for orientation arrays and UI state.
 */
package com.velteno.crystal.unitySdk.wrappers;

import android.content.Context;
import android.content.Intent;

import com.velteno.crystal.CrystalDelegate;
import com.velteno.crystal.CrystalSession;
import com.velteno.crystal.MarketType;
import com.velteno.crystal.PrivateSession;
import com.velteno.crystal.unitySdk.activities.CrystalUnityBase;
import com.velteno.crystal.utils.DLog;
import com.velteno.crystal.utils.HardwareUtils;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class UnityCrystalSession extends UnityCameraBase implements CrystalDelegate {
	
	/**
	 * The single delegate instance passed to CrystalSession.init in both modes.
	 */
	private static UnityCrystalSession mInstance = new UnityCrystalSession();
	/**
	 * Enables forwarding of LogMessage to Unity; it has no effect outside Unity mode.
	 */
	private static boolean mDebugLog = false;
	/**
	 * Set only by initUnity or initNdk. Before either call it is false, so callbacks go to the
	 * native bindings.
	 */
	private static boolean mIsRunningUnity = false;
	
	// Main CrystalDelegate methods
	@Override
	public void ThemeUnzipped(int themeResourceId) {
		// Nothing to do here
	}

	@Override
	public void challengeStarted(String config) {
		if (mIsRunningUnity) {
			logUnityMessage("UnityCrystalSession::challengeStarted(String gameConfig) gameConfig = " + config);
			UnityPlayer.UnitySendMessage(camera(), "ChallengeStarted", config);
		} else {
			nativeChallengeStarted(config);
		}
	}
	
	@Override
	public void inAppPurchaseSupported(boolean supportsInAppPurchases) {
		if (mIsRunningUnity) {
			// The flag is sent as text, since Boolean.toString gives "true" or "false".
			UnityPlayer.UnitySendMessage(camera(), "DoInAppPurchaseSupported", Boolean.toString(supportsInAppPurchases));
		} else {
			nativeInAppPurchaseSupported(supportsInAppPurchases);
		}
	}

	@Override
	public void crystalUiDeactivated() {
		if (mIsRunningUnity) {
			logUnityMessage("UnityCrystalSession::crystalUiDeactivated()");
			UnityPlayer.UnitySendMessage(camera(), "CrystalUiDeactivated", "Not used");
		} else {
			nativeCrystalUiDeactivated();
		}
	}
	
	// Unity specific calls -- These calls only exist for Unity SDK
	
	/*
	 *	Our Static Methods
	 */
	public static boolean debugLog() {
		return mDebugLog;
	}

	public static boolean isRunningUnity() {
		return mIsRunningUnity;
	}
		
	public static void setDebugLog(boolean debugLog)
	{
		mDebugLog = debugLog;
	}
	
	/**
	 * The flag is cleared before init, so any callback made during init takes the native path.
	 * marketType indexes MarketType.values(), so a value outside its range throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void initNdk(String appId, Context context, String packageName, double version, String themeName, String secretKey, int marketType) {

		mIsRunningUnity = false;
		
		CrystalSession.init(mInstance, context, appId, packageName, version, themeName, secretKey, null, MarketType.values()[marketType]);
	}

	public static void initUnity(
			String cameraName,
			final String appId,
			final String packageName,
			final float version,
			final String themeName,
			final String secretKey,
			final int marketType) {
		
		// The camera is set and the flag raised before posting, so callbacks from init already go
		// to this camera as Unity messages.
		setCamera(cameraName);
		
		mIsRunningUnity = true;

		// Init runs later, on the active layout's UI thread. The parameters are final so that the
		// anonymous runnable can capture them.
		Runnable runnable = new Runnable() {

			public void run() {			
				if (DLog.isDebugLoggingEnabled()) DLog.debug("UnityCrystalSession", "Initialising Unity Crystal Session");
				CrystalSession.init(mInstance, CrystalUnityBase.activityContext(), appId, packageName, version, themeName, secretKey, null, MarketType.values()[marketType]);
				
				// Sent only after init returns, so Unity learns that the session is ready.
				UnityPlayer.UnitySendMessage(camera(), "CrystalSessionInitialised", "");
			}
		};
		
		PrivateSession.sharedInstance().activeLayout().post(runnable);
	}
	
	/*
	 *	Our private methods 
	 */
	
	private static void logUnityMessage(String message) {
		// Messages are dropped unless debug logging is on and Unity mode is active.
		if (debugLog() && isRunningUnity())
			UnityPlayer.UnitySendMessage(camera(), "LogMessage", message);
	}

	/* 
	 * 	Wrapper Methods
	 */
	
	public static void appStartedWithIntent(Intent intent) {
		CrystalSession.appStartedWithIntent(intent);
	}
	
    // Start Achievement Management functionality

	public static void postAchievementProgress(String achievementId, double progressAmount, String completionText) {
		CrystalSession.postAchievementProgress(achievementId, progressAmount, completionText);
	}

	public static boolean postAchievement(final String achievementId, final boolean completed, final String completionText, final boolean uiUpdate) {
	    return CrystalSession.postAchievement(achievementId, completed, completionText, uiUpdate);
	}

    // End Achievement Management functionality
    
    // Start Leaderboard Result functionality
	
	public static void postLeaderboardResult(String leaderboardId, double result, boolean isLowerBetter, boolean cleanSlate) {
		CrystalSession.postLeaderboardResult(leaderboardId, result, isLowerBetter, cleanSlate);
	}
    
    // End Leaderboard Result functionality
	
	// Start Offers functionality
	
	public static void postOffer(String offerId) {
		CrystalSession.postOffer(offerId);
	}

	// End Offers functionality
	
	// Start Challenge functionality
	
	public static void postResultForLastChallenge(double score, boolean isSuccess) {
		if (DLog.isInfoLoggingEnabled()) DLog.info("UnityCrystalSession", "UnityCrystalSession::postResultForLastChallenge - Posting challenge result "+score);
		CrystalSession.postResultForLastChallenge(score, isSuccess);
	}
	
	public static boolean shouldLaunchChallenges() {
		return CrystalSession.shouldLaunchChallenges();
	}
	
	// End Challenge functionality
	
	public static void close() {
		CrystalSession.close();
	}
	
	public static int isCrystalUIActive() {
		// Returns the ordinal of the UI state, so the host must read the number in the enum's
		// declared order.
		return CrystalSession.isCrystalUIActive().ordinal();
	}

	/**
	 * Copies the int array into a boxed list, keeping order and duplicates; an empty array gives
	 * an empty list.
	 */
	public static void setSupportedOrientations(int[] supportedOrientations) {
		List<Integer> newSupportedOrientations = new ArrayList<Integer>();
		for (int supportedOrientation : supportedOrientations) {
			newSupportedOrientations.add(supportedOrientation);
		}
		CrystalSession.setSupportedOrientations(newSupportedOrientations);
	}
	
	/**
	 * Width and height each come from their own screen-resolution lookup using the application
	 * context.
	 */
	public static int displayWidth() {
		return HardwareUtils.screenResolution(CrystalUnityBase.appContext()).width();
	}
	
	public static int displayHeight() {
		return HardwareUtils.screenResolution(CrystalUnityBase.appContext()).height();
	}
	
	
	// Native Bindings
	private native void nativeChallengeStarted(String config);
	
	private native void nativeInAppPurchaseSupported(boolean supportsInAppPurchases);
	
	private native void nativeCrystalUiDeactivated();
}
