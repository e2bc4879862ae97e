/*
 * Tracks network connectivity by listening for connectivity-change broadcasts and republishing
 * each interpreted change through NotificationCentre under the name "Reachability", with the
 * current ReachabilityStatus as payload. Registration happens in the constructor, and close()
 * unregisters from the same context. status() returns the last interpreted state, which is
 * NoConnection until a broadcast changes it.
 */
package com.velteno.crystal.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velteno.crystal.NotificationCentre;
import com.velteno.crystal.utils.DLog;

public class Reachability extends BroadcastReceiver
{
    public static final String KNotification = "Reachability";

    private Context _context;
    private ReachabilityStatus _status;

    /**
     * Status starts as NoConnection and is replaced only by onReceive; the receiver is registered
     * here on the given context, which close() later unregisters from.
     */
    public Reachability(Context context)
    {
        _status = ReachabilityStatus.NoConnection;
        _context = context;
        if (DLog.isInfoLoggingEnabled())
        {
            DLog.info("Crystal", "Reachability - Registering broadcast receiver");
        }
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
    
    public void close()
    {
        if (DLog.isInfoLoggingEnabled())
        {
            DLog.info("Crystal", "Reachability - Unregister broadcast receiver");
        }
        _context.unregisterReceiver(this);
    }

    /**
     * A broadcast flagged with no connectivity sets NoConnection; otherwise the network info
     * decides. Example: a broadcast reporting a disconnected network without that flag keeps
     * _status as it was, say Wifi, and announces it again.
     */
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        int type = -1;
        boolean isConnected = false;
        boolean shouldNotify = false;
        
        if (DLog.isInfoLoggingEnabled())
        {
            DLog.info("Crystal", "Reachability - Received network change notification");
        }
        // Examine the intent to find the connectivity situation
        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) 
        {
            if (DLog.isInfoLoggingEnabled())
            {
                DLog.info("Crystal", "Reachability - Network connection lost");
            }
            _status = ReachabilityStatus.NoConnection;
            shouldNotify = true;
        } 
        else 
        {
            // The extra may be absent; type and isConnected then keep their defaults and the
            // not-connected branch below runs.
            NetworkInfo networkInfo = intent.<NetworkInfo>getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            
            if (networkInfo != null) 
            {
                type = networkInfo.getType();
                isConnected = networkInfo.isConnected();
            }
            if (isConnected) 
            {
                // WiMAX counts as Wifi. A connected network of another type, such as Ethernet,
                // leaves shouldNotify false, so _status stays unchanged and nothing is raised.
                if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_WIMAX)
                {
                    if (DLog.isInfoLoggingEnabled())
                    {
                        DLog.info("Crystal", "Reachability - Connected to WIFI network");
                    }
                    _status = ReachabilityStatus.Wifi;
                    shouldNotify = true;
                } 
                else if (type == ConnectivityManager.TYPE_MOBILE) 
                {
                    if (DLog.isInfoLoggingEnabled())
                    {
                        DLog.info("Crystal", "Reachability - Connected to mobile network");
                    }
                    _status = ReachabilityStatus.Mobile;
                    shouldNotify = true;
                }
                else if (type == -1)
                {
                	if (DLog.isInfoLoggingEnabled())
                    {
                       DLog.info("Crystal", "Reachability - No Connection");
                    }
                    _status = ReachabilityStatus.NoConnection;
                    shouldNotify = true;
                }
            }
            else
            {
                // Not connected: notify with the current status
                shouldNotify = true;
            }
        }

        if (shouldNotify) 
        {
            // Listeners receive the enum value itself; onReceive runs on the main thread for a
            // receiver registered without a handler.
            NotificationCentre.sharedInstance().raiseNotification(KNotification, _status);
        }
    }
    
    public ReachabilityStatus status()
    {
        return _status;
    }
}
