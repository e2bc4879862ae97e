/*
 * Pulls a fetch status out of a payload map, falling back to ResourceUnavailable.
 */
package com.velteno.crystal.utils;

import com.velteno.crystal.http.FetchManagerResourceStatus;

import java.util.Map;

public class NotificationUtils {
	
	public static FetchManagerResourceStatus resourceStatus(Object object)
	{
		FetchManagerResourceStatus status = FetchManagerResourceStatus.ResourceUnavailable;
		
		if (Map.class.isInstance(object))
		{
			Map<?,?> map = (Map<?,?>) object;
			
			if (map.containsKey("status"))
			{
				// If the key is present with a null value, the result is null.
				status = (FetchManagerResourceStatus) map.get("status");
			}
		}
		
		return status;
	}
}
