/*
 * Stand-in for Google Play services' LocationRequest: the wanted update rate and priority. The
 * stand-in FusedLocationApi asks Android's GPS provider for updates at the interval.
 */
package com.google.android.gms.location;

public final class LocationRequest
{
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	long interval = 3600000L;
	long fastestInterval = 600000L;
	// the real default, PRIORITY_BALANCED_POWER_ACCURACY
	int priority = 102;

	public LocationRequest()
	{
	}

	public LocationRequest setInterval(long millis)
	{
		interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis)
	{
		fastestInterval = millis;
		return this;
	}

	public LocationRequest setPriority(int priority)
	{
		this.priority = priority;
		return this;
	}
}
