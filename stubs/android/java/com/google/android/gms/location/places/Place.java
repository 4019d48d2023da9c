/*
 * Stand-in for Google Play services' places Place: a place the place search fragment found, with
 * its name and position.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place
{
	CharSequence getName();

	LatLng getLatLng();
}
