/*
 * Stand-in for Google Play services' ConnectionResult (the real library cannot be used here, see
 * README): the outcome of a connection attempt, with the status codes GooglePlayServicesUtil uses.
 */
package com.google.android.gms.common;

public final class ConnectionResult
{
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	public static final int SERVICE_DISABLED = 3;
	public static final int SERVICE_INVALID = 9;

	private final int statusCode;

	public ConnectionResult(int statusCode)
	{
		this.statusCode = statusCode;
	}

	public int getErrorCode()
	{
		return statusCode;
	}
}
