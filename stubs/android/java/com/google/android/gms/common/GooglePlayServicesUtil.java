/*
 * Stand-in for Google Play services' GooglePlayServicesUtil: these stand-ins are Play services on
 * this machine, so they are always available; the error dialog is there for the codes the real
 * library can report.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil
{
	private GooglePlayServicesUtil()
	{
	}

	public static int isGooglePlayServicesAvailable(Context context)
	{
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode)
	{
		switch (errorCode)
		{
			case ConnectionResult.SERVICE_MISSING:
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			case ConnectionResult.SERVICE_DISABLED:
			case ConnectionResult.SERVICE_INVALID:
				return true;
			default:
				return false;
		}
	}

	/**
	 * A dialog telling the user Play services are not usable, or null where there is no dialog
	 * for the code. The real one offers to install or enable them (request code requestCode).
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode)
	{
		if (!isUserRecoverableError(errorCode))
		{
			return null;
		}
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services are not available (error " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
