/*
 * Stand-in for Google Play services' PlaceAutocompleteFragment (a framework fragment, as the real
 * one): its view is a search box (an EditText). When the user types a name and presses the
 * keyboard's search action or enter, the name is looked up on a background thread through the
 * Google geocoding web service (GET https://maps.googleapis.com/maps/api/geocode/json?address=..
 * &key=.., the key read from the manifest meta-data com.google.android.geo.API_KEY as the real
 * library reads it); the first result becomes a Place (name: its formatted_address, position:
 * its geometry.location) handed to onPlaceSelected on the main thread and shown in the box.
 * No result, an unreadable answer, a failed request or a missing key go to onError.
 */
package com.google.android.gms.location.places.ui;

import android.app.Fragment;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceAutocompleteFragment extends Fragment
{
	private static final String TAG = "PlaceAutocomplete";
	private static final String API_KEY = "com.google.android.geo.API_KEY";
	// CommonStatusCodes.NETWORK_ERROR and CommonStatusCodes.ERROR
	private static final int NETWORK_ERROR = 7;
	private static final int ERROR = 13;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private PlaceSelectionListener listener;
	private EditText searchInput;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		searchInput = new EditText(inflater.getContext());
		searchInput.setHint("Search");
		searchInput.setSingleLine(true);
		searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
			{
				boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
				if (actionId != EditorInfo.IME_ACTION_SEARCH && !enter)
				{
					return false;
				}
				if (!enter || event.getAction() == KeyEvent.ACTION_DOWN)
				{
					search(view.getText().toString().trim());
				}
				return true;
			}
		});
		return searchInput;
	}

	public void setOnPlaceSelectedListener(PlaceSelectionListener listener)
	{
		this.listener = listener;
	}

	private void search(final String name)
	{
		if (name.isEmpty())
		{
			return;
		}
		final String key = apiKey();
		if (key == null)
		{
			Log.e(TAG, "No " + API_KEY + " meta-data in the manifest");
			deliver(null, new Status(ERROR, "API key not found: add meta-data " + API_KEY + " to the manifest"));
			return;
		}
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					String url = "https://maps.googleapis.com/maps/api/geocode/json?address="
							+ URLEncoder.encode(name, "UTF-8") + "&key=" + URLEncoder.encode(key, "UTF-8");
					JSONObject result = new JSONObject(get(url)).getJSONArray("results").getJSONObject(0);
					JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
					deliver(new FoundPlace(result.getString("formatted_address"),
							new LatLng(location.getDouble("lat"), location.getDouble("lng"))), null);
				}
				catch (IOException e)
				{
					deliver(null, new Status(NETWORK_ERROR, e.toString()));
				}
				catch (JSONException e)
				{
					deliver(null, new Status(ERROR, "No place found for \"" + name + "\": " + e.getMessage()));
				}
			}
		}, "place-search").start();
	}

	private String apiKey()
	{
		try
		{
			ApplicationInfo info = getActivity().getPackageManager()
					.getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
			return info.metaData == null ? null : info.metaData.getString(API_KEY);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return null;
		}
	}

	private static String get(String url) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder body = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null)
			{
				body.append(line);
			}
			reader.close();
			return body.toString();
		}
		finally
		{
			connection.disconnect();
		}
	}

	private void deliver(final Place place, final Status status)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (place != null && searchInput != null)
				{
					searchInput.setText(place.getName());
				}
				if (listener == null)
				{
					return;
				}
				if (place != null)
				{
					listener.onPlaceSelected(place);
				}
				else
				{
					listener.onError(status);
				}
			}
		});
	}

	private static final class FoundPlace implements Place
	{
		private final String name;
		private final LatLng latLng;

		FoundPlace(String name, LatLng latLng)
		{
			this.name = name;
			this.latLng = latLng;
		}

		@Override
		public CharSequence getName()
		{
			return name;
		}

		@Override
		public LatLng getLatLng()
		{
			return latLng;
		}
	}
}
