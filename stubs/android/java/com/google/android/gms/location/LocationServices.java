/*
 * Stand-in for Google Play services' LocationServices: the location API for GoogleApiClient, the
 * fused location API and the fused location client. Locations come from Android's LocationManager
 * GPS provider: requestLocationUpdates registers an Android listener there (on the main looper,
 * at the request's interval) that forwards each location to the gms LocationListener, and
 * removeLocationUpdates unregisters it.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices
{
	public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API");

	public static final FusedLocationProviderApi FusedLocationApi = new GpsFusedLocationApi();

	private LocationServices()
	{
	}

	public static FusedLocationProviderClient getFusedLocationProviderClient(Context context)
	{
		return new FusedLocationProviderClient(context);
	}

	private static final class GpsFusedLocationApi implements FusedLocationProviderApi
	{
		private final Map<LocationListener, android.location.LocationListener> forwarders = new HashMap<>();

		@Override
		public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener)
		{
			LocationManager manager = locationManager(client);
			// a new request for the same listener replaces its earlier one, as in the real API
			android.location.LocationListener forwarder = forwarders.remove(listener);
			if (forwarder != null)
			{
				manager.removeUpdates(forwarder);
			}
			forwarder = new android.location.LocationListener()
			{
				@Override
				public void onLocationChanged(Location location)
				{
					listener.onLocationChanged(location);
				}
			};
			forwarders.put(listener, forwarder);
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0, forwarder, Looper.getMainLooper());
		}

		@Override
		public void removeLocationUpdates(GoogleApiClient client, LocationListener listener)
		{
			LocationManager manager = locationManager(client);
			android.location.LocationListener forwarder = forwarders.remove(listener);
			if (forwarder != null)
			{
				manager.removeUpdates(forwarder);
			}
		}

		private static LocationManager locationManager(GoogleApiClient client)
		{
			if (!client.isConnected())
			{
				throw new IllegalStateException("GoogleApiClient is not connected yet.");
			}
			return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		}
	}
}
