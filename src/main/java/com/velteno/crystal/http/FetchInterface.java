/*
 * Contract to look up server data by URL and queue it with a priority and retry limit.
 */
package com.velteno.crystal.http;

import com.velteno.crystal.serverdata.AbstractServerData;
import com.velteno.crystal.serverdata.FetchPriority;

public interface FetchInterface 
{
    abstract public AbstractServerData serverDataForUrl(String url);
    abstract public FetchManagerResourceStatus queueServerData(AbstractServerData serverData, FetchPriority fetchPriority, int maxRetries);
}
