/*
 * Stand-in for Google Play services' maps CameraUpdateFactory: camera changes for
 * GoogleMap.moveCamera/animateCamera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory
{
	private CameraUpdateFactory()
	{
	}

	/**
	 * Usable before maps initialize, unlike the library's factory, which then throws.
	 */
	public static CameraUpdate newCameraPosition(CameraPosition cameraPosition)
	{
		return new CameraUpdate(cameraPosition, null, Float.NaN);
	}

	public static CameraUpdate newLatLng(LatLng latLng)
	{
		return new CameraUpdate(null, latLng, Float.NaN);
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom)
	{
		return new CameraUpdate(null, latLng, zoom);
	}

	public static CameraUpdate zoomTo(float zoom)
	{
		return new CameraUpdate(null, null, zoom);
	}
}
