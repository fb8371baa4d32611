package com.torririo.citymap;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.lordaza.engine.Kernel;

/**
 * Keeps each GPS fix in Kernel.location, where the route and locate-me read it.
 */
public class MyLocationListener implements LocationListener {

	@Override
	public void onLocationChanged(Location location) {
		// Each fix replaces the last one; status and provider changes leave Kernel.location as it
		// is.
		Kernel.location = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
