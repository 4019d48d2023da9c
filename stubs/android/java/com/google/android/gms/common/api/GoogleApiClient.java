/*
 * Stand-in for Google Play services' GoogleApiClient: connect() always succeeds; as with the real
 * client it is asynchronous, so the client becomes connected and onConnected(null) reaches the
 * registered callbacks later, on the main looper. Nothing makes a connection fail or be suspended
 * here, so failure listeners are accepted and never called.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder
	{
		private final Context context;
		private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

		public Builder(Context context)
		{
			this.context = context;
		}

		public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api)
		{
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener)
		{
			callbacks.add(listener);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
		{
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient(context, callbacks);
		}
	}

	private final Context context;
	private final List<ConnectionCallbacks> callbacks;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean connected;

	private final Runnable connectTask = new Runnable()
	{
		@Override
		public void run()
		{
			connected = true;
			for (ConnectionCallbacks callback : new ArrayList<>(callbacks))
			{
				callback.onConnected(null);
			}
		}
	};

	private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks)
	{
		this.context = context;
		this.callbacks = new ArrayList<>(callbacks);
	}

	public void connect()
	{
		if (connected)
		{
			return;
		}
		handler.removeCallbacks(connectTask);
		handler.post(connectTask);
	}

	public void disconnect()
	{
		handler.removeCallbacks(connectTask);
		connected = false;
	}

	public boolean isConnected()
	{
		return connected;
	}

	public Context getContext()
	{
		return context;
	}
}
