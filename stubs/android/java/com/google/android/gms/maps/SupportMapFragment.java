/*
 * Stand-in for Google Play services' SupportMapFragment (a support-library fragment, so it sits
 * in a <fragment android:name="com.google.android.gms.maps.SupportMapFragment"> of these
 * activities): its view is an empty frame standing for the map, and getMapAsync hands this
 * fragment's one GoogleMap to the callback on the main looper once the view exists, whether it
 * is called before or after the view is made.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment
{
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<OnMapReadyCallback> callbacks = new ArrayList<>();
	private final GoogleMap map = new GoogleMap();

	private final Runnable mapReady = new Runnable()
	{
		@Override
		public void run()
		{
			if (getView() == null)
			{
				return;
			}
			List<OnMapReadyCallback> ready = new ArrayList<>(callbacks);
			callbacks.clear();
			for (OnMapReadyCallback callback : ready)
			{
				callback.onMapReady(map);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		handler.post(mapReady);
		return new FrameLayout(inflater.getContext());
	}

	public void getMapAsync(OnMapReadyCallback callback)
	{
		callbacks.add(callback);
		if (getView() != null)
		{
			handler.post(mapReady);
		}
	}
}
