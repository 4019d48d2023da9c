/*
 * Stand-in for Google Play services' maps MarkerOptions: position, title and icon of a marker to
 * add with GoogleMap.addMarker.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
	LatLng position;
	String title;
	BitmapDescriptor icon;

	public MarkerOptions()
	{
	}

	public MarkerOptions position(LatLng latLng)
	{
		position = latLng;
		return this;
	}

	public MarkerOptions title(String title)
	{
		this.title = title;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor iconDescriptor)
	{
		icon = iconDescriptor;
		return this;
	}
}
