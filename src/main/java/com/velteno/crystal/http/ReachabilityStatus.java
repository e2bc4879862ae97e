/*
 * Connectivity states published by Reachability; connectionType maps Mobile to "cell",
 * NoConnection to "none" and Wifi to "wifi".
 */
package com.velteno.crystal.http;

public enum ReachabilityStatus 
{
    NoConnection,
    Wifi,
    Mobile;
    
    public String connectionType()
    {
        String retValue = null;
        switch (this)
        {
        case Mobile:
            retValue = "cell";
            break;

        case NoConnection:
            retValue = "none";
            break;

        case Wifi:
            retValue = "wifi";
            break;
        }
        return retValue;
    }
}
