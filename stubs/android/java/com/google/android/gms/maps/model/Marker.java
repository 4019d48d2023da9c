/*
 * Stand-in for Google Play services' maps Marker: a marker on a GoogleMap keeping its position,
 * title and icon; remove() takes it off the map, showInfoWindow() marks its info window as the
 * one shown (one at a time, as on the real map). The public constructor is the stand-in's
 * GoogleMap.addMarker's, with the map's marker list.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker
{
	private final List<Marker> map;
	private final LatLng position;
	private final String title;
	private final BitmapDescriptor icon;
	private boolean infoWindowShown;

	public Marker(MarkerOptions options, List<Marker> map)
	{
		this.map = map;
		position = options.position;
		title = options.title;
		icon = options.icon;
	}

	public void remove()
	{
		map.remove(this);
		infoWindowShown = false;
	}

	public void showInfoWindow()
	{
		for (Marker marker : map)
		{
			marker.infoWindowShown = marker == this;
		}
	}

	public boolean isInfoWindowShown()
	{
		return infoWindowShown;
	}

	public LatLng getPosition()
	{
		return position;
	}

	public String getTitle()
	{
		return title;
	}
}
