package com.velteno.crystal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 *  This private class is used to store persistent values for internal use.
 *  These changes will persist between crashes and restarts.
 */
public class CrystalPreferences {
	
    private SharedPreferences _preferences;
    private SharedPreferences.Editor _editor;

    /**
     * The constructor for creating an instance of CrystalPreferences.
     * 
     * @param context The current <code>Context</code> of the <code>Application</code>
     * @param preferenceName The name of the saved preferences file
     */
    public CrystalPreferences(Context context, String preferenceName)
    {
    	/* Here we load in a flat file of ordered Key/Value pairs if one already exists, 
    	 * or if not, create a new file of the specified name.	
    	 */
		_preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		// One editor is shared by every setter. Each setter commits straight away, so no edits are
		// left pending between calls.
		_editor = _preferences.edit();
    }
    
    /**
     * Returns the saved AppID of the current session or null if none is set.
     * 
     * @return The AppID of the current session or null.
     */
    public String getAppId()
    {
    	return _preferences.getString("app_id", null);
    }
    
    /**
     * Returns the saved C2DM key of the current session or null if none is set.
     * 
     * @return The C2DM key of the current session or null.
     */
    public String getC2dmKey()
    {
    	return _preferences.getString("c2dm_key", null);
    }
    
    /**
     * Returns the current purchase notifications.
     * 
     * @return The Set of outstanding purchase notifications.
     */
    public Set<String> getPurchaseNotifications()
    {
    	// The set is stored as a single comma-separated string, so an item containing a comma
    	// comes back split into two items.
    	String value = _preferences.getString("purchases", null);
    	Set<String> purchases;
    	if (value == null) {
    		purchases = new HashSet<String>();
    	}
    	else {
    		// The stored string always ends with a comma. split drops the trailing empty entry, so
    		// "a,b," gives {"a","b"}. An empty set is stored as "", which splits into {""}, so
    		// reading it back gives a set holding one empty string.
    		String[] purchaseStrings = value.split(",");
    		purchases = new HashSet<String>();
    		for (String p : purchaseStrings) {
    			purchases.add(p);
    		}
    	}
    	return purchases;
    }
    
    /**
     * This method is used to save the current AppID string.
     * 
     * @param appId The appId for the current session or null to unset.
     */
    public void setAppId(String appId)
    {
    	// Putting a null value removes the key, so later reads return null.
    	_editor.putString("app_id", appId);
    	_editor.commit();
    }
    
    /**
     * This method is used to save the current C2DM key string.
     * 
     * @param key The key to save as the C2DM key for this session.
     */
    public void setC2dmKey(String key)
    {
    	_editor.putString("c2dm_key", key);
    	_editor.commit();
    }

    /**
     * This method is used to set the current purchase notifications.
     * 
     * @param value The Set of purchase notifications.  Set to null to remove
     */
    public void setPurchaseNotifications(Set<String> value)
    {
    	if (value == null) {
        	// Removing the key makes getPurchaseNotifications return an empty set rather than
        	// null.
        	_editor.remove("purchases");    		
    	}
    	else {
        	StringBuilder sb = new StringBuilder();
        	for (String p : value) {
        		// Every item gets a trailing comma. For {"a","b"} this stores "a,b,", and the
        		// iteration order follows the set passed in.
        		sb.append(p).append(',');
        	}
        	_editor.putString("purchases", sb.toString());
    	}
    	_editor.commit();
    }
}
