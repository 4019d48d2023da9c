/*
 * Stand-in for Google Play services' FusedLocationProviderApi (LocationServices.FusedLocationApi):
 * location updates for a connected GoogleApiClient. The real methods return a PendingResult that
 * the app never reads; these return nothing.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi
{
	void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);

	void removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
