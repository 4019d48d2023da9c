/*
 * Stand-in for Google Play services' location LocationListener: receives the locations that
 * LocationServices.FusedLocationApi forwards from Android's GPS provider.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener
{
	void onLocationChanged(Location location);
}
