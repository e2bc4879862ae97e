/*
 * Passes achievement updates to a Unity or native host. Loading the class creates one instance and
 * registers it with CrystalAchievements, so updates arrive at crystalAchievementsUpdated. Under
 * Unity that method sends a message to the configured camera object, and otherwise it calls the
 * native binding. getAchievementsUnlocked turns the session's list into an array for the host.
 */
package com.velteno.crystal.unitySdk.wrappers;

import com.velteno.crystal.CrystalAchievements;
import com.velteno.crystal.CrystalAchievementsDelegate;
import com.velteno.crystal.PrivateSession;
import com.velteno.crystal.utils.DLog;
import com.unity3d.player.UnityPlayer;

import java.util.List;

public class UnityAchievements extends UnityCameraBase implements CrystalAchievementsDelegate {
	private static UnityAchievements mInstance = null;
	
	static {
		mInstance = new UnityAchievements();
		CrystalAchievements.setUnityDelegate(mInstance);
	}
	
	public static String [] getAchievementsUnlocked() 
	{
		List<String> alist = PrivateSession.sharedInstance().crystalAchievements().getAchievementsUnlocked();
		String [] arr;
		// A null list becomes an empty array, so callers never receive null.
		if( alist != null ) {
			arr = alist.toArray(new String[alist.size()]);
		}else {
			arr = new String[0];
		}
		
		if (DLog.isInfoLoggingEnabled()) DLog.info("UnityAchievements","arr.length = " + arr.length);
		
		return arr;
	}

	@Override
	public void crystalAchievementsUpdated(boolean success,
			List<String> unlockedAchievements) {
		// Under Unity only an empty-payload message is sent; neither success nor the list is
		// passed.
		if (UnityCrystalSession.isRunningUnity())
			UnityPlayer.UnitySendMessage(camera(), "CrystalAchievementsUpdated", "");
		else
			nativeCrystalAchievementsUpdated(success);
	}
	
	// Native Bindings
	
	private native void nativeCrystalAchievementsUpdated(boolean success);
	
}
