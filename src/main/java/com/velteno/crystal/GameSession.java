/*
 * Collects game usage records as rows in a JSON array kept under the "gameusagedata" key of the
 * data store's analytics dictionary, and hands that array to the analytics sender. Each row holds
 * a timestamp in milliseconds, the usage id, the caller's config array and a trailing null. A
 * single shared instance is exposed through sharedInstance(). logUsageForId only appends rows and
 * readyToGoGameUsageData only reads them, so rows build up in the dictionary across calls.
 * gameSessionAnalytics separately builds a fixed configuration object.
 */
package com.velteno.crystal;

import com.velteno.crystal.utils.DLog;
import com.velteno.crystal.utils.StringUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is for use in packaging together data for analytics.
 * 
 *
 */
public class GameSession {
	private static final String TAG = "GameSession";
    private static final String KGameUseageData = "gameusagedata";
    /**
     * Longer ids are cut to their first 255 characters, so a 300-character id keeps characters 0
     * to 254.
     */
    private static final int MAX_USEAGE_ID_LENGTH = 255;
    
    /**
     * Static instance created but only ever assigned once
     */
    private static final GameSession _sharedInstance = new GameSession();
    
    /**
     * Column order is fixed: index 0 is the timestamp, 1 the usage id, 2 the config array and 3 an
     * empty slot.
     */
    private JSONArray createNewGameUsageRow(long timeStamp, String usageId, JSONArray gameConfigData)
    {
    	JSONArray newUsageRow = new JSONArray();
    	newUsageRow.put(timeStamp);
    	newUsageRow.put(usageId);
    	newUsageRow.put(gameConfigData);
    	
    	// the fourth column starts out empty
    	newUsageRow.put((String)null);
    	
    	return newUsageRow;
    }
    
    /**
     * Function returns singleton object
     */
    public static GameSession sharedInstance() {
        return _sharedInstance;
    }
    
    /**
     * Gets a JSON object contain the game server data required
     * 
     * @return JSONObject, otherwise null if no data or a problem occurred
     */
    public JSONObject gameSessionAnalytics() {
    	// The object built here is always {"configuration":"none"}. On JSONException the method
    	// logs and returns null rather than a partial object.
    	JSONObject json = null;
    	
    	try {
    		json = new JSONObject();
    		json.put("configuration", "none");
    	}
    	catch (JSONException e) {
            if (DLog.isErrorLoggingEnabled()) {
                DLog.error(TAG, "GameSession gameSessionAnalytics: unable to process game config data", e);
            }
            return null;
        }
    	
    	return json;
    }
    
    /**
     * Function to record a record of game useage data in the analytics dictionary.
     */
    public void logUsageForId(String usageId, JSONArray gameConfigData) {
    	try {
    		if (DLog.isDebugLoggingEnabled()) {
    			DLog.debug(TAG, "GameSession logUsageForId: Going to log some Game Session Useage data");
    		}
    		
        	// A null or empty id ends the call before anything is written to the dictionary.
        	if (StringUtils.isNullOrEmpty(usageId)) {
        		
        		if (DLog.isDebugLoggingEnabled()) {
        			DLog.debug(TAG, "GameSession logUsageForId: usageId is null or empty, nothing to log.");
        		}
        		
        		return;
        	}
        	
        	if (usageId.length() > MAX_USEAGE_ID_LENGTH) {
        		
        		if (DLog.isDebugLoggingEnabled()) {
        			DLog.debug(TAG, "GameSession logUsageForId: usageId to long, trimming usageId.");
        		}
        		
        		usageId = usageId.substring(0, MAX_USEAGE_ID_LENGTH);
        	}
        	
        	JSONArray gameSessionArray = null;
        	
        	// If the session, the data store or the analytics dictionary is null at any level, the
        	// row is silently dropped.
        	if (PrivateSession.sharedInstance() != null) {
        		
        		if (PrivateSession.sharedInstance().dataStore() != null) {
        			
        			if (PrivateSession.sharedInstance().dataStore().analyticsDictionary() != null) {
        				
        				if (PrivateSession.sharedInstance().dataStore().analyticsDictionary().has(KGameUseageData)) {
        					gameSessionArray = PrivateSession.sharedInstance().dataStore().analyticsDictionary().optJSONArray(KGameUseageData);
        				}
        				
        				// optJSONArray returns null when the key holds something other than an
        				// array, so a non-array value is replaced by a fresh array.
        				if (gameSessionArray == null) {
        					gameSessionArray = new JSONArray();
        				}
        				
        				gameSessionArray.put(createNewGameUsageRow(new Date().getTime(), usageId, gameConfigData));
        				
        				// Writing the array back is needed when it was just created; for an
        				// existing array it rewrites the same key.
        				PrivateSession.sharedInstance().dataStore().analyticsDictionary().put(KGameUseageData, gameSessionArray);
        			}
        		}
        	}
    	}
    	catch (JSONException e) {
    		
            if (DLog.isErrorLoggingEnabled()) {
                DLog.error(TAG, "GameSession logUsageForId: Unable to log JSON usage data", e);
            }

            return;
        }
    }
    
    /**
     * Method for the analytics system to pick up data and fire it off. 
     */
    public JSONArray readyToGoGameUsageData() {
    	JSONArray gameSessionArray = null;
    	
    	if ((PrivateSession.sharedInstance() != null) && (PrivateSession.sharedInstance().dataStore() != null) && (PrivateSession.sharedInstance().dataStore().analyticsDictionary() != null)
    			&& PrivateSession.sharedInstance().dataStore().analyticsDictionary().has(KGameUseageData))
        {
			// Returns null when any link in the chain is missing, when the key is absent or when
			// its value is not an array.
			gameSessionArray = PrivateSession.sharedInstance().dataStore().analyticsDictionary().optJSONArray(KGameUseageData);
		}
    	
    	return gameSessionArray;
    }
}
