/*
 * Achievement server data; achievements() returns the payload's "achievements" array, or null when
 * the payload or that array is absent.
 */
package com.velteno.crystal.serverdata;

import org.json.JSONArray;

// ---- Achievement Data ---- //
public class AchievementData extends AbstractServerData
{
	public AchievementData( String url )
    {
        _type = AbstractServerDataType.Achievement;
        setUrl( url );
    }
	
	public JSONArray achievements()
	{
		return ( _mainDataDictionary != null ) ? _mainDataDictionary.optJSONArray( "achievements" ) : null;
	}
}
