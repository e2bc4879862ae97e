/*
 * Converts between JSON text, org.json objects and Java maps and lists. Parsing failures are
 * printed and turned into null results instead of being thrown. The exception is getJSON, which
 * throws JSONException.
 */
package com.velteno.crystal.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONUtils {
	
	public static JSONObject ParseJson (String jsonData)
	{
		if (DLog.isInfoLoggingEnabled()) {
			DLog.info("JSONUtils", "JSONUtils::ParseJson - Attempting to parse JSON string \"" + jsonData + "\"");
		}
		JSONObject JSONOBJ = null;
		try{
			JSONTokener jasonParser = new JSONTokener(jsonData);
			// A top-level value that is not an object, such as an array, fails this cast and is
			// caught. The result is then null, just as for malformed text.
			JSONOBJ = (JSONObject) jasonParser.nextValue();
		}catch (JSONException e)
			{
			e.printStackTrace();
		}catch ( Exception e) {
			e.printStackTrace();
		}
		return JSONOBJ;
	};
	
	/**
	 * Nested maps become nested JSONObjects through recursion. Keys must be Strings, or the cast
	 * throws ClassCastException, and lists and other values are put as they are.
	 */
	public static JSONObject getJSON(Map<?, ?> map) throws JSONException {
	 
		Set<?> entries = map.entrySet();
	    Iterator<?> it = entries.iterator();
	    JSONObject json = new JSONObject();
	     
	    while (it.hasNext()) {
	        Map.Entry<?,?> meEntry = (Map.Entry<?, ?>) it.next();
	        String keyStr = (String) meEntry.getKey();
	        Object valObj = meEntry.getValue();
	        
	        if (Map.class.isInstance(valObj)) {
	        	valObj = getJSON((Map<?,?>)valObj);
	        }
	         
	        json.put(keyStr, valObj);
	    }
	    return json;
	}
	
	/**
	 * Makes a shallow copy, so nested objects and arrays stay org.json types. If any key cannot be
	 * read, the whole result is null.
	 */
	public static Map<String, Object> jsonObjectToDictionary(JSONObject json)
	{
		Map<String, Object> dict = new HashMap<String, Object>();
		
		Iterator<String> iterator = json.keys();
	    
	    while( iterator.hasNext( ) )
	    {
	        String strKey = iterator.next();
	        
	        Object value = null;
	        
	        try {
	        	value = json.get(strKey);
	        } catch (JSONException e) {
	            e.printStackTrace();
	            return null;
	        }
	        
	        dict.put(strKey, value);
	    }
	    
	    return dict;
	}

	public static JSONArray listToJsonArray(List<Object> list)
	{
		return new JSONArray(list);
	}

	public static JSONArray stringListToJsonArray(List<String> list)
	{
		return new JSONArray(list);
	}
	
	public static JSONArray stringToJsonArray(String string)
	{
		JSONArray array = null;
		try {
			array = new JSONArray(string);
		} catch (JSONException e) {
			e.printStackTrace();
		}
			
		return array;
	}
}
