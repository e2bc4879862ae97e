/*
 * Wraps a player record held in _mainDataDictionary. The getters read fields with fallbacks: int
 * counts fall back to 0 or -1, booleans to false, and maps, lists and strings to null or "". The
 * get*-based getters log the JSONException before falling back. setBalances and setGoods create
 * the dictionary if needed, replace one field, then re-serialize the whole dictionary into
 * _postData. The post bytes therefore match the dictionary as of the last setter call.
 */
package com.velteno.crystal.serverdata;

import com.velteno.crystal.utils.DLog;
import com.velteno.crystal.utils.JSONUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerData extends AbstractServerData {
	
	public static enum CrystalUser {
        NotFetched,
        Guest,
        SignedUp,
	}
	
	public PlayerData(String url) {
		super();
		_type = AbstractServerDataType.PlayerData;
		setUrl(url);			
	}
	
	/**
	 * Copies every key into a map of doubles. A value that is not numeric becomes 0.0:
	 * {"gold":5,"gem":"x"} gives gold=5.0 and gem=0.0.
	 */
	private Map<String, Double> itemCounts(JSONObject obj) {
		HashMap<String, Double> retMap = new HashMap<String, Double>();
        Iterator keys = obj.keys();
        while (keys.hasNext()) {
            String key = (String)keys.next();
            retMap.put(key, obj.optDouble(key, 0.0));
        }
    	return retMap;
	}
	
	/**
	 * Must run before a setter writes, since the setters put straight into the dictionary.
	 */
	private void prepareForPost() {
		if (_mainDataDictionary == null) {
			_mainDataDictionary = new JSONObject();
		}
	}
	
	/**
	 * Serializes the entire dictionary, including fields that came from the server, not just the
	 * field a setter changed.
	 */
	private void setPostData() {
		String jsonString = _mainDataDictionary.toString();
		try {
			_postData = jsonString.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * getInt throws when "badge" is missing or not numeric; the error is logged and 0 is returned.
	 */
	public int badge() {
		int result = 0;
		if (_mainDataDictionary != null) {
			try {
				result = _mainDataDictionary.getInt("badge");
			} catch (JSONException e) {
				if (DLog.isErrorLoggingEnabled()) {
					DLog.error("Crystal", "PlayerData - error getting Badge count", e);
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns null for a missing field, a non-object value or an empty object, so callers cannot
	 * tell an empty balance set from none.
	 */
	public Map<String, Double> balances() {
		if (_mainDataDictionary != null) {
			JSONObject obj = _mainDataDictionary.optJSONObject("balances");
			if (obj != null && obj.length() > 0) {
                return itemCounts(obj);
			}							
		}
		return null;
	}
	
	public String crystalAlias() {
		if (_mainDataDictionary != null) {
			// optString gives "" when the key is absent. Null comes back only when there is no
			// dictionary.
			return _mainDataDictionary.optString("crystaluser");
		}
		return null;
	}
	
	/**
	 * -1 separates a missing or unreadable count from a real count of zero.
	 */
	public int crystalFriends() {
		int result = -1;
		if (_mainDataDictionary != null) {
			try {
				result = _mainDataDictionary.getInt("crystalfriends");
			} catch (JSONException e) {
				if (DLog.isErrorLoggingEnabled()) {
					DLog.error("Crystal", "PlayerData - error getting Crystal friends count", e);
				}
			}
		}
		return result;		
	}
	
	public String crystalPlayerId() {
		String result = null;
		if (_mainDataDictionary != null) {
			try {
				// The id is read as an int and returned as its decimal string, for example 42
				// becomes "42". It is null when missing or not numeric.
				result = Integer.valueOf(_mainDataDictionary.getInt("crystalplayerid")).toString();
			} catch (JSONException e) {
				if (DLog.isErrorLoggingEnabled()) {
					DLog.error("Crystal", "PlayerData - error getting Crystal Player ID", e);
				}
			}
		}
		return result;		
	}
	
	public boolean facebookUser() {
		boolean result = false;
		if (_mainDataDictionary != null) {
			try {
				result = _mainDataDictionary.getBoolean("facebookuser");
			} catch (JSONException e) {
				if (DLog.isErrorLoggingEnabled()) {
					DLog.error("Crystal", "PlayerData - error getting Facebook User", e);
				}
			}
		}
		return result;			
	}
	
	public int gameFriends() {
		int result = -1;
		if (_mainDataDictionary != null) {
			try {
				result = _mainDataDictionary.getInt("gamefriends");
			} catch (JSONException e) {
				if (DLog.isErrorLoggingEnabled()) {
					DLog.error("Crystal", "PlayerData - error getting game friends count", e);
				}
			}
		}
		return result;
	}
	
	/**
	 * Each element goes through optString, so numbers or objects come back as their string form.
	 * Returns null for an absent or empty array.
	 */
	public List<String> gifts() {
		if (DLog.isInfoLoggingEnabled()) {
			DLog.info("Crystal", "PlayerData - gifts called");
		}
		if (_mainDataDictionary != null) {
			JSONArray gifts = _mainDataDictionary.optJSONArray("gifts");
			if (gifts != null && gifts.length() > 0) {
				List<String> list = new ArrayList<String>();
				for (int i = 0; i < gifts.length(); i++) {
					list.add(gifts.optString(i));
				}
				if (DLog.isInfoLoggingEnabled()) {
					DLog.info("Crystal", "PlayerData - returning gift data");
				}
				return list;
			}
		}
		if (DLog.isInfoLoggingEnabled()) {
			DLog.info("Crystal", "PlayerData - no gift data, returning null");
		}
		return null;
	}
	
	public Map<String, Double> giftsLeft() {
		if (_mainDataDictionary != null) {
			JSONObject obj = _mainDataDictionary.optJSONObject("giftsLeft");
			if (obj != null && obj.length() > 0) {				
				return itemCounts(obj);
			}						
		}
		return null;
	}

	public Map<String, Double> goods() {
		if (_mainDataDictionary != null) {
			JSONObject obj = _mainDataDictionary.optJSONObject("goods");
			if (obj != null && obj.length() > 0) {
				return itemCounts(obj);
			}
		}
		return null;		
	}
	
	public boolean isCrystalUser() {
		boolean result = false;
		if (DLog.isDebugLoggingEnabled()) { DLog.debug("PlayerData", "+PlayerData::isCrystalUser"); }
		if (_mainDataDictionary != null) {
			if (DLog.isDebugLoggingEnabled()) { DLog.debug("PlayerData", "Has data dictionary"); }
			// optInt yields 0 for an absent or non-numeric "guestuser", so such a record counts as
			// a Crystal user. Only a nonzero flag gives false.
			Integer guestFlag = _mainDataDictionary.optInt("guestuser");
			if (guestFlag != null) {				
				result = guestFlag == 0;
				if (DLog.isDebugLoggingEnabled()) {
					DLog.debug("PlayerData", "Has guestuser field, and the user is a crystal user = "+result); 
				}
			}
		}
		if (DLog.isDebugLoggingEnabled()) { DLog.debug("PlayerData", "-PlayerData::isCrystalUser"); }
		return result;
	}
	
	/**
	 * Replaces the whole "balances" object, then rebuilds the post bytes; setGoods does the same
	 * for "goods".
	 */
	public void setBalances(Map<String, Double> balances) {
		prepareForPost();
		try {
			JSONObject balancesJson = JSONUtils.getJSON(balances);
			_mainDataDictionary.put("balances", balancesJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setPostData();
	}
	
	public void setGoods(Map<String, Double> goods) {
		prepareForPost();
		try {
			JSONObject goodsJson = JSONUtils.getJSON(goods);
			_mainDataDictionary.put("goods", goodsJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setPostData();
	}
	
	public String termsAccepted() {
		if (_mainDataDictionary != null) {
            // The explicit null fallback makes an absent key return null, unlike crystalAlias,
            // which returns "".
            return _mainDataDictionary.optString("termsAccepted", null);
		}
		return null;
	}
	
	/**
	 * getBoolean accepts true/false or the strings "true"/"false". Anything else is logged and
	 * gives false.
	 */
	public boolean twitterUser() {
		boolean result = false;
		if (_mainDataDictionary != null) {
			try {
				result = _mainDataDictionary.getBoolean("twitteruser");
			} catch (JSONException e) {
				if (DLog.isErrorLoggingEnabled()) {
					DLog.error("Crystal", "PlayerData - error getting Twitter User", e);
				}
			}
		}
		return result;			
	}
}
