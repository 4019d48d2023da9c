/*
 * Stand-in for Google Play services' maps Polyline: a line drawn on a GoogleMap, keeping its
 * points, width and colour. The public constructor is the stand-in's GoogleMap.addPolyline's.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline
{
	private final List<LatLng> points;
	private final float width;
	private final int color;

	public Polyline(PolylineOptions options)
	{
		points = new ArrayList<>(options.points);
		width = options.width;
		color = options.color;
	}

	public List<LatLng> getPoints()
	{
		return new ArrayList<>(points);
	}

	public float getWidth()
	{
		return width;
	}

	public int getColor()
	{
		return color;
	}
}
