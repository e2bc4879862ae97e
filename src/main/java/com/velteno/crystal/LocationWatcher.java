/*
 * Feeds device location into the session through setLocation. startUpdating registers this
 * listener and pushes the last known fix straight away. Each later fix arrives through
 * onLocationChanged, and stopUpdating unregisters. Provider status callbacks ignore their events.
 */
package com.velteno.crystal;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

public class LocationWatcher implements LocationListener {

	
	LocationManager _locMan;
	
	public LocationWatcher(Context context) {
		_locMan = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	}
	
	public void onLocationChanged(Location location) {
		PrivateSession.sharedInstance().setLocation(location);
	}
	
	public void onStatusChanged(String provider, int status, Bundle data) {
		
	}
	
	public void onProviderDisabled(String provider) {
		
	}
	
	public void onProviderEnabled(String provider) {
		
	}
	
	public void startUpdating() {
		String providerName = LocationManager.GPS_PROVIDER;
		LocationProvider provider = _locMan.getProvider(LocationManager.GPS_PROVIDER);
		// Falls back to the network provider when GPS is not available; if neither exists, no
		// listener is registered.
		if (provider == null) {
			providerName = LocationManager.NETWORK_PROVIDER;
			provider = _locMan.getProvider(LocationManager.NETWORK_PROVIDER);
		}
		if (provider != null)  {
			// Updates are requested at most every 120000 ms (two minutes) or after 1000 metres of
			// movement.
			_locMan.requestLocationUpdates(providerName, 2 * 60 * 1000, 1000.0f, this);
			PrivateSession.sharedInstance().setLocation(_locMan.getLastKnownLocation(providerName));
		}
	}
	
	public void stopUpdating() {
		_locMan.removeUpdates(this);
	}

}
