/*
 * Bridges the leaderboard service to a Unity game or to native code. Static methods called from
 * the game take a leaderboard type as an int ordinal and convert it to CrystalLeaderboardType.
 * They then forward the call to the CrystalLeaderboards held by PrivateSession.sharedInstance(),
 * turning any returned list into an array. A single instance, built when the class loads, is
 * handed to CrystalLeaderboards.setUnityDelegate and receives crystalLeaderboardUpdated. That
 * callback either sends a JSON message to the Unity object named by camera() or, when Unity is not
 * running, passes the entries to nativeCrystalLeaderboardUpdated.
 */
package com.velteno.crystal.unitySdk.wrappers;

import com.velteno.crystal.CrystalLeaderboardType;
import com.velteno.crystal.CrystalLeaderboards;
import com.velteno.crystal.CrystalLeaderboardsDelegate;
import com.velteno.crystal.PrivateSession;
import com.velteno.crystal.utils.DLog;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * UnityLeaderboards is a utility class provided to ease interfacing with Unity.
 * It wraps the CrystalLeaderboards for integration into Unity projects.
 *
 */
public class UnityLeaderboards extends UnityCameraBase implements CrystalLeaderboardsDelegate
{
	/**
	 * Singleton created in the static block; it is the object passed to setUnityDelegate and the
	 * one whose crystalLeaderboardUpdated runs.
	 */
	private static UnityLeaderboards mInstance = null;
	
	/**
	 * Runs once when the class is first loaded, so registration happens before any of the static
	 * methods below can execute.
	 */
	static 
    {
    	mInstance = new UnityLeaderboards();
    	CrystalLeaderboards.setUnityDelegate(mInstance);
    }
	
	public static int categoriesToGet()
	{
		return PrivateSession.sharedInstance().crystalLeaderboards().categoriesToGet();
	}
	
	public static CrystalLeaderboards.Entry currentUser(String leaderboardID, int type, boolean withPlayerInfo)
	{
		// The int must be a valid ordinal of CrystalLeaderboardType; a negative or too large value
		// makes values()[type] throw ArrayIndexOutOfBoundsException, and the same holds in every
		// method here that takes a type.
		CrystalLeaderboardType unityType = CrystalLeaderboardType.values()[type];
		return PrivateSession.sharedInstance().crystalLeaderboards().currentUser(leaderboardID, unityType, withPlayerInfo);
	}
	
	public static void downloadLeaderboardData(String leaderboardID, int type, boolean withPlayerInfo)
	{
		CrystalLeaderboardType unityType = CrystalLeaderboardType.values()[type];
		PrivateSession.sharedInstance().crystalLeaderboards().downloadLeaderboardData(leaderboardID, unityType, withPlayerInfo);
	}
	
	/**
	 * Implemented on the native side; it receives the type as its ordinal, the reverse of the
	 * values()[type] lookup the static methods perform.
	 */
	private native void nativeCrystalLeaderboardUpdated(String leaderboardID, int type, CrystalLeaderboards.Entry[] entries, int categoriesStillToLoad);
	public static CrystalLeaderboards.Entry[] random20(String leaderboardID, int type, boolean withPlayerInfo)
	{
		CrystalLeaderboards.Entry[] out;
		CrystalLeaderboardType unityType = CrystalLeaderboardType.values()[type];
		List<CrystalLeaderboards.Entry> outList = PrivateSession.sharedInstance().crystalLeaderboards().random20(leaderboardID, unityType, withPlayerInfo);
		// A null list from the service becomes a zero-length array, so callers of random20,
		// top20Entries and top20Friends always get a non-null array.
		if(outList != null)
		{
			// toArray fills the presized array in list order, so index 0 holds the list's first
			// entry.
			out = outList.toArray(new CrystalLeaderboards.Entry[outList.size()]);
		}
		else
		{
			out = new CrystalLeaderboards.Entry[0];
		}
		return out;
	}
	
	public static void setCategoriesToGet(int categoriesToGet)
	{
		PrivateSession.sharedInstance().crystalLeaderboards().setCategoriesToGet(categoriesToGet);
	}
	
	public static CrystalLeaderboards.Entry[] top20Entries(String leaderboardID, int type, boolean withPlayerInfo)
	{
		CrystalLeaderboards.Entry[] out;
		CrystalLeaderboardType unityType = CrystalLeaderboardType.values()[type];
		List<CrystalLeaderboards.Entry> outList = PrivateSession.sharedInstance().crystalLeaderboards().top20Entries(leaderboardID, unityType, withPlayerInfo);
		if(outList != null)
		{
			out = outList.toArray(new CrystalLeaderboards.Entry[outList.size()]);
		}
		else
		{
			out = new CrystalLeaderboards.Entry[0];
		}
		return out;
	}
	
	public static CrystalLeaderboards.Entry[] top20Friends(String leaderboardID, int type, boolean withPlayerInfo)
	{
		CrystalLeaderboards.Entry[] out;
		CrystalLeaderboardType unityType = CrystalLeaderboardType.values()[type];
		List<CrystalLeaderboards.Entry> outList = PrivateSession.sharedInstance().crystalLeaderboards().top20Friends(leaderboardID, unityType, withPlayerInfo);
		if(outList != null)
		{
			out = outList.toArray(new CrystalLeaderboards.Entry[outList.size()]);
		}
		else
		{
			out = new CrystalLeaderboards.Entry[0];
		}
		return out;
	}
	
	private String getJSONLeaderboardUpdateInfo(boolean success, String leaderboardID, CrystalLeaderboardType type, List<CrystalLeaderboards.Entry> entries, int categoriesStillToLoad) throws JSONException
	{
		if(DLog.isInfoLoggingEnabled()) {DLog.info("Crystal", "crystalLeaderboardUpdated - Generating Leaderboard Update message");}
		JSONObject info = new JSONObject();
		info.put("success", success);
		info.put("leaderboardId", leaderboardID);
		info.put("leaderboardType", type);
		JSONArray entriesJSON = new JSONArray();
		for(CrystalLeaderboards.Entry entry : entries)
		{
			entriesJSON.put(new JSONObject().put("username", entry.username()).put("position", entry.position())
					.put("percentile", entry.percentile()).put("score", entry.score()));
		}
		// The data key is present only when there is at least one entry; for an empty list Unity
		// gets no data field at all rather than an empty array, while category always carries
		// categoriesStillToLoad.
		if(entries.size() > 0) info.put("data", entriesJSON);
		info.put("category", categoriesStillToLoad);
		if(DLog.isInfoLoggingEnabled()) {DLog.info("Crystal", "crystalLeaderboardUpdated - " + info.toString());}
		return info.toString();
	}
	
	/**
	 * The destination is chosen on every call through UnityCrystalSession.isRunningUnity(), so one
	 * callback serves both Unity and native builds.
	 */
	@Override
	public void crystalLeaderboardUpdated(boolean success,
			String leaderboardID, CrystalLeaderboardType type,
			List<CrystalLeaderboards.Entry> leaderData, int categoriesStillToLoad)
	{
		if(UnityCrystalSession.isRunningUnity())
		{
			// A JSONException while building the message is only logged at info level, and Unity
			// receives no message for that update.
			try 
			{
				if(DLog.isInfoLoggingEnabled()) {DLog.info("Crystal", "crystalLeaderboardUpdated - Sending Unity Message");}
				UnityPlayer.UnitySendMessage(camera(), "DoCrystalLeaderboardUpdated", getJSONLeaderboardUpdateInfo(success, leaderboardID, type, leaderData, categoriesStillToLoad));
			} 
			catch (JSONException e) 
			{
				if(DLog.isInfoLoggingEnabled()) {DLog.info("Crystal", "crystalLeaderboardUpdated - Unable to generate JSON Update Info");}
                if(DLog.isInfoLoggingEnabled()) {DLog.info("Crystal", "crystalLeaderboardUpdated: " + e.getMessage());}
			}
		}
		else
		{
			if(DLog.isInfoLoggingEnabled()) {DLog.info("Crystal", "crystalLeaderboardUpdated - Going Native");}
			// The type goes to native code as its ordinal, matching the int type parameter of the
			// static methods, and the presized array is filled by toArray.
			CrystalLeaderboards.Entry[] leaderDataArr = new CrystalLeaderboards.Entry[leaderData.size()];
			this.nativeCrystalLeaderboardUpdated(leaderboardID, type.ordinal(), leaderData.toArray(leaderDataArr), categoriesStillToLoad);
		}
	}
}
