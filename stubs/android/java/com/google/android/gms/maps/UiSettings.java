/*
 * Stand-in for Google Play services' maps UiSettings: which map controls are on.
 */
package com.google.android.gms.maps;

public final class UiSettings
{
	private boolean myLocationButtonEnabled = true;

	UiSettings()
	{
	}

	public void setMyLocationButtonEnabled(boolean enabled)
	{
		myLocationButtonEnabled = enabled;
	}

	public boolean isMyLocationButtonEnabled()
	{
		return myLocationButtonEnabled;
	}
}
