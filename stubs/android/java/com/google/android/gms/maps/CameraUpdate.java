/*
 * Stand-in for Google Play services' maps CameraUpdate: a change of the camera (made by
 * CameraUpdateFactory) that GoogleMap.moveCamera/animateCamera apply to the current position.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate
{
	private final CameraPosition position;
	private final LatLng target;
	private final float zoom;

	/**
	 * position replaces the whole camera; otherwise a non-null target and a zoom that is not NaN
	 * replace those of the current camera.
	 */
	CameraUpdate(CameraPosition position, LatLng target, float zoom)
	{
		this.position = position;
		this.target = target;
		this.zoom = zoom;
	}

	CameraPosition apply(CameraPosition current)
	{
		if (position != null)
		{
			return position;
		}
		return new CameraPosition(target != null ? target : current.target,
				Float.isNaN(zoom) ? current.zoom : zoom, current.tilt, current.bearing);
	}
}
