/*
 * Read-only accessors over a leaderboard response: the current user object and the arrays under
 * "top20", "top20_random" and "top20_friends". Each accessor returns null when its key is missing
 * or holds the wrong JSON type.
 */
package com.velteno.crystal.serverdata;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeaderboardData extends AbstractServerData {
	public LeaderboardData(String url) {
		super();
		setUrl(url);
		_type = AbstractServerDataType.Leaderboard;
	}
	
	public JSONObject currentUser() {
        return _mainDataDictionary.optJSONObject("user");
	}
	
	public JSONArray random20() {
        return _mainDataDictionary.optJSONArray("top20_random");
	}
	
	public JSONArray top20Entries() {
        return _mainDataDictionary.optJSONArray("top20");
	}
	
	public JSONArray top20Friends() {
        return _mainDataDictionary.optJSONArray("top20_friends");
	}
}
