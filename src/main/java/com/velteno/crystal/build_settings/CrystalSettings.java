/*
 * Compile-time build constants: the request host, a DLog debug level, a build label and the
 * UDID_SPOOF flag.
 */
package com.velteno.crystal.build_settings;

import com.velteno.crystal.utils.DLog;

public class CrystalSettings 
{
    // Base host that requests are built on
    public static final String BASE_HOST_URL = "sdk-backend.example";
    
    public static final boolean UDID_SPOOF = false;
    
    public static final int DEBUG_LEVEL = DLog.NONE;
    
    public static final String BUILD_VERSION = "CrystalSDK 1.0 build 0006_release_crystal";
}
