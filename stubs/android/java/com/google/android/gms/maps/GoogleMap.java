/*
 * Stand-in for Google Play services' GoogleMap (this machine has no map renderer): keeps the
 * markers and polylines the app adds and the camera position. Each camera move or animation
 * sets the new position at once and, as on the real map, the camera-idle listener is called
 * afterwards on the main looper (once for moves made in a row). getMarkers() and getPolylines()
 * are the stand-in's own, for reading what the app drew.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap
{
	public interface OnCameraIdleListener
	{
		void onCameraIdle();
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new ArrayList<>();
	private final List<Polyline> polylines = new ArrayList<>();
	private final UiSettings uiSettings = new UiSettings();
	// the whole world, as a map with no camera set shows it
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2.0f, 0, 0);
	private OnCameraIdleListener cameraIdleListener;
	private boolean myLocationEnabled;

	private final Runnable cameraIdle = new Runnable()
	{
		@Override
		public void run()
		{
			if (cameraIdleListener != null)
			{
				cameraIdleListener.onCameraIdle();
			}
		}
	};

	GoogleMap()
	{
	}

	public Marker addMarker(MarkerOptions options)
	{
		Marker marker = new Marker(options, markers);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options)
	{
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		return polyline;
	}

	public void moveCamera(CameraUpdate update)
	{
		cameraPosition = update.apply(cameraPosition);
		handler.removeCallbacks(cameraIdle);
		handler.post(cameraIdle);
	}

	public void animateCamera(CameraUpdate update)
	{
		moveCamera(update);
	}

	public CameraPosition getCameraPosition()
	{
		return cameraPosition;
	}

	public void setOnCameraIdleListener(OnCameraIdleListener listener)
	{
		cameraIdleListener = listener;
	}

	public UiSettings getUiSettings()
	{
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled)
	{
		myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled()
	{
		return myLocationEnabled;
	}

	public List<Marker> getMarkers()
	{
		return Collections.unmodifiableList(markers);
	}

	public List<Polyline> getPolylines()
	{
		return Collections.unmodifiableList(polylines);
	}
}
