/*
 * Reads the fixes the system location service already holds, without asking for new ones.
 */
package com.calvarix.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The last known position of the device, from the GPS, network or passive provider.
 */
public class LocationRequest {

	/**
	 * Returns the first last-known fix of the GPS, network and passive providers, or null when
	 * none has one or the location permission is missing.
	 */
	public static Location getProvidersLocation(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) return null;
		String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
		// The order decides the result: GPS is asked first, so an older GPS fix wins over a newer
		// network fix. Example: with no GPS fix but a network fix, the network fix is returned. A
		// failure on one provider moves on to the next.
		for (String provider : providers) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null) return location;
			} catch (SecurityException | IllegalArgumentException e) {
				// No permission, or the provider is not on this device.
			}
		}
		return null;
	}
}
