/*
 * Contract for submitting server data, plus the per-item attempt limit AsyncHttpManager checks.
 */
package com.velteno.crystal.http;

import com.velteno.crystal.serverdata.AbstractServerData;

public interface AsyncHttp 
{
    public static final int KMaxAttempts = 2;
    
    abstract void processData(AbstractServerData data);
}
