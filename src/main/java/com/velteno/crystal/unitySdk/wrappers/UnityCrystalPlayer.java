/*
 * Exposes the session's player to a Unity or native host. Loading the class registers one instance
 * with CrystalPlayer, so player updates come to crystalPlayerInfoUpdated. Under Unity that method
 * serializes the player to a JSON string and sends it to the camera object; otherwise it hands the
 * player object to the native binding. The static getters read the current player from the shared
 * session on each call and return its values. Lists and maps are turned into string arrays for the
 * host.
 */
package com.velteno.crystal.unitySdk.wrappers;

import com.velteno.crystal.CrystalPlayer;
import com.velteno.crystal.CrystalPlayerDelegate;
import com.velteno.crystal.PrivateSession;
import com.velteno.crystal.utils.DLog;
import com.velteno.crystal.utils.JSONUtils;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityCrystalPlayer extends UnityCameraBase implements CrystalPlayerDelegate {
	
	private static UnityCrystalPlayer mInstance = null;
	
	static {
		mInstance = new UnityCrystalPlayer();
		CrystalPlayer.setUnityDelegate(mInstance);
	}

	@Override
	public void crystalPlayerInfoUpdated(boolean success,
			CrystalPlayer crystalPlayer) {
		if (DLog.isInfoLoggingEnabled()) DLog.info("Crystal", "crystalPlayerInfoUpdated - alias:"+crystalPlayer.alias());
        
		// If we are running unity, use the code path as specified by the unity sdk
        if (UnityCrystalSession.isRunningUnity())
        {
        	// If building the JSON fails, the error is only logged and no Unity message is sent.
        	try {
        		if (DLog.isInfoLoggingEnabled()) DLog.info("Crystal", "crystalPlayerInfoUpdated - Sending Unity Message");
				UnityPlayer.UnitySendMessage(camera(), "DoCrystalPlayerInfoUpdated", createJSONPlayerUpdateInfo(success, crystalPlayer));
			} catch (JSONException e) {
				if (DLog.isInfoLoggingEnabled()) DLog.info("Crystal", "crystalPlayerInfoUpdated - Unable to generate JSON Update Info");
				if (DLog.isInfoLoggingEnabled()) DLog.info("Crystal", "crystalPlayerInfoUpdated: "+e.getMessage());
			}
        } else 
        {
        	if (DLog.isInfoLoggingEnabled()) DLog.info("Crystal", "crystalPlayerInfoUpdated - Using Native c++:");
        	nativeCrystalPlayerInfoUpdated(success, crystalPlayer);
        }	
	
	}
	
	/**
	 * Builds a string of the form {"success":true,"crystalPlayerInfo":{...}}. The player object is
	 * left out when crystalPlayer is null, so only success is sent then.
	 */
	private String createJSONPlayerUpdateInfo(boolean success, CrystalPlayer crystalPlayer) throws JSONException {
		if (DLog.isInfoLoggingEnabled()) DLog.info("Crystal", "createJSONPlayerUpdateInfo - Generating CrystalPlayerJSON");
		JSONObject obj = new JSONObject();
		
		obj.put("success", success);
		
		if (crystalPlayer != null) {
			JSONObject cpobj = new JSONObject();
			cpobj.put("crystalPlayerId", crystalPlayer.crystalPlayerId());
			cpobj.put("updateState", crystalPlayer.updateState());
			cpobj.put("badgeNumber", crystalPlayer.badgeNumber());
			cpobj.put("crystalUser", crystalPlayer.isCrystalUser());
			cpobj.put("facebookUser", crystalPlayer.isFacebookUser());
			cpobj.put("twitterUser", crystalPlayer.isTwitterUser());
			cpobj.put("signedIn", crystalPlayer.isSignedIn());
			// The friend counts go out under the keys noCrystalFriends and
			// noCrystalFriendsWithGame, which differ from the getter names the host may expect.
			cpobj.put("noCrystalFriends", crystalPlayer.numberOfCrystalFriends());
			cpobj.put("noCrystalFriendsWithGame", crystalPlayer.numberOfCrystalFriendsWithGame());
			cpobj.put("upToDate", crystalPlayer.playerInfoIsUpToDate());
			cpobj.put("alias", crystalPlayer.alias());
			
			// The gifts array and the giftsLeft object are added only when they are non-null and
			// non-empty, so these keys may be absent.
			if ((crystalPlayer.gifts() != null) && (crystalPlayer.gifts().size() > 0)) {
				JSONArray jGifts = JSONUtils.stringListToJsonArray(crystalPlayer.gifts());
				cpobj.put("gifts", jGifts);
			}		
			if ((crystalPlayer.giftsLeft() != null) && (crystalPlayer.giftsLeft().size() > 0)) {
				JSONObject jGiftsLeft = JSONUtils.getJSON(crystalPlayer.giftsLeft());
				cpobj.put("giftsLeft", jGiftsLeft);
			}
			
			obj.put("crystalPlayerInfo", cpobj);
		}
		
		if (DLog.isInfoLoggingEnabled()) DLog.info("Crystal", "createJSONPlayerUpdateInfo - "+obj.toString());
		return obj.toString();
	}
	
	// Native Bindings
	private native void nativeCrystalPlayerInfoUpdated(boolean success, CrystalPlayer crystalPlayer);
	
	/**
	 * Looks up the player again on each call instead of caching it, so every getter sees the
	 * session's current player.
	 */
	private static CrystalPlayer crystalPlayer() {
		return PrivateSession.sharedInstance().crystalPlayer();
	}
	
	public static void startUpdating() {
		crystalPlayer().startUpdating();
	}
	public static String alias() {
		return crystalPlayer().alias();
	}
	
	public static String crystalPlayerId() {
		return crystalPlayer().crystalPlayerId();
	}
	
	public static int badgeNumber() {
		return crystalPlayer().badgeNumber();
	}

	public static boolean isCrystalUser() {
		return crystalPlayer().isCrystalUser();
	}
	
	public static boolean isFacebookUser() {
		return crystalPlayer().isFacebookUser();
	}
	
	public static boolean isTwitterUser() {
		return crystalPlayer().isTwitterUser();
	}
	
	public static boolean isSignedIn() {
		return crystalPlayer().isSignedIn();
	}
	
	public static int numberOfCrystalFriends() {
		return crystalPlayer().numberOfCrystalFriends();
	}
	
	public static int numberOfCrystalFriendsWithGame() {
		return crystalPlayer().numberOfCrystalFriendsWithGame();
	}
	
	public static boolean playerInfoIsUpToDate() {
		return crystalPlayer().playerInfoIsUpToDate();
	}
	
	public static String[] gifts() 
	{
		List<String> alist = crystalPlayer().gifts();
		String [] arr;
		// A null list becomes an empty array, so callers never receive null.
		if( alist != null ) {
			arr = alist.toArray(new String[alist.size()]);
		}else {
			arr = new String[0];
		}
		return arr;
	}
	
	public static String[] giftsLeft() 
	{
		// The conversion of the map to an array is left to UnityVirtualGoods.mapToStringArray.
		return UnityVirtualGoods.mapToStringArray(crystalPlayer().giftsLeft());
	}
}
