/*
 * Stand-in for Google Play services' FusedLocationProviderClient: getLastLocation() completes, on
 * the main looper, with Android's last known GPS location (null when there is none, as the real
 * one can answer).
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FusedLocationProviderClient
{
	private final Context context;

	FusedLocationProviderClient(Context context)
	{
		this.context = context;
	}

	public Task<Location> getLastLocation()
	{
		final TaskCompletionSource<Location> source = new TaskCompletionSource<>();
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				source.setResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
			}
		});
		return source.getTask();
	}
}
