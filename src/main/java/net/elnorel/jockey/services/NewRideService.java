/*
 * Polls the ride server every 5 seconds while the stored user type is jockey, and opens
 * ShowRideActivity with any rides not yet in the app-wide seen list kept by JApp. A 60-second
 * repeating alarm from scheduleAlarm restarts the service, and each onStartCommand drops any
 * pending poll and posts a fresh runnable on a new Handler. fetchNewRides sends one Volley GET
 * through RequestManager. Only its success listener posts the next poll, so the chain ends after a
 * request error, a parse exception or a zero user id until the alarm fires again.
 */
package net.elnorel.jockey.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;

import net.elnorel.jockey.model.Ride;
import net.elnorel.jockey.driver.ShowRideActivity;
import net.elnorel.jockey.utils.JApp;
import net.elnorel.jockey.utils.RequestManager;
import net.elnorel.jockey.utils.RideUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewRideService extends Service
{
	private static final String TAG = NewRideService.class.getSimpleName();
	/**
	 * handler and pollRunnable are replaced together in onStartCommand and read as fields by the
	 * response listener, so a reply arriving after a restart reschedules the newest runnable.
	 */
	private Handler handler;
	private Runnable pollRunnable;
	private long jockeyId;
	private String address, userType;
	private SharedPreferences prefs;
	/**
	 * Rebuilt on every non-empty response and passed whole to ShowRideActivity.
	 */
	private ArrayList<Ride> rides;

	public static void scheduleAlarm(Context context)
	{
		Intent intent = new Intent(context, NewRideService.class);
		// Request code 0 and flags 0 match the PendingIntent that RideUtils.cancelAlarm builds,
		// which lets that method cancel this alarm.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
		AlarmManager manager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		// RTC_WAKEUP with a start time of now fires at once, then every 60000 ms (one minute),
		// waking the device if needed.
		manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60000L, pendingIntent);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Start-only service; binding yields no interface.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		userType = prefs.getString("user_type", "");
		Log.d(TAG, "User Type: " + userType);
		// Any user type other than jockey, including the empty default, cancels the repeating
		// alarm and schedules no poll.
		if (!userType.equals("jockey"))
			RideUtils.cancelAlarm(this, NewRideService.class);
		else
		{
			address = prefs.getString("address", "");
			// Removes the poll still pending from the previous start, so repeated alarm starts do
			// not stack parallel 5-second chains.
			if (handler != null)
				handler.removeCallbacks(pollRunnable);
			handler = new Handler();
			pollRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					fetchNewRides();
				}
			};
			// The first fetch runs 5 s after this start; later ones are posted from the response
			// listener.
			handler.postDelayed(pollRunnable, 5000);
		}
		// Asks the system to recreate the service after it is killed; the intent argument is never
		// read, so a null intent on recreation is not used.
		return START_STICKY;
	}

	private void fetchNewRides()
	{
		final JApp app = ((JApp) getApplicationContext());
		int size = app.getSeenRideIds().size();
		Log.d(TAG, "Seen Size: " + size);
		jockeyId = RideUtils.getUserId(this);
		Log.d(TAG, "user " + jockeyId);
		// A missing user_id (0) is treated as logged out: the alarm is cancelled and no request is
		// sent.
		if (jockeyId == 0)
			RideUtils.cancelAlarm(this, NewRideService.class);
		else
		{
			// Only the address is percent-encoded; jockeyId is a long and needs no encoding.
			JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, "http://service.example/api/rides/new?jockey_id=" + jockeyId + "&jockey_address=" + Uri.encode(address), null, new Response.Listener<JSONArray>()
			{
				@Override
				public void onResponse(JSONArray response)
				{
					Log.wtf(TAG, response.toString());
					try
					{
						// An empty array skips the ride handling but still reaches the
						// rescheduling step below.
						if(response.length()>0)
						{
							rides = new ArrayList<>();
							for (int i = 0; i < response.length(); i++)
							{
								// The typed getters throw JSONException for a missing key; the
								// catch below then skips the rest of the array and the
								// rescheduling, so polling stops until the next alarm start.
								JSONObject jsonObject = response.getJSONObject(i);
								// Rides whose id is already in the shared seen list are left out
								// of this batch.
								if (app.getSeenRideIds().contains(jsonObject.getLong("id")))
								{
									Log.wtf(TAG, "Contain ride id: " + jsonObject.getLong("id"));
								}
								else
								{
									app.getSeenRideIds().remove(jsonObject.getLong("id"));
									Log.wtf(TAG, "Remove ride id: " + jsonObject.getLong("id"));
									Ride ride = new Ride();
									ride.setSeats((int) jsonObject.getDouble("cost"));
									ride.setId(jsonObject.getLong("id"));
									ride.setPickupName(jsonObject.getString("name"));
									ride.setTimestamp(jsonObject.getInt("client_id"));
									ride.setDropAddress(jsonObject.getString("image"));
									ride.setPaid(jsonObject.getInt("using_points") == 1);
									ride.setCategory(jsonObject.getInt("seats"));
									ride.setStatus(jsonObject.getInt("status"));
									ride.setShared(jsonObject.getInt("round_trip") == 1);
									ride.setNote(jsonObject.getString("note"));
									ride.setFare(jsonObject.getDouble("distance"));
									ride.setLabel(jsonObject.getString("pickup"));
									ride.setPickupLat(jsonObject.getDouble("pickup_lat"));
									ride.setPickupLng(jsonObject.getDouble("pickup_lng"));

									ride.setPickupAddress(jsonObject.getString("type"));

									// open rides have no destination
									if (!jsonObject.getString("type").equals("open"))
									{
										ride.setSubtitle(jsonObject.getString("destination"));
										ride.setDropLat(jsonObject.getDouble("destination_lat"));
										ride.setDropLng(jsonObject.getDouble("destination_lng"));
									}
									Log.wtf(TAG, "" + ride.getPickupLatLng().latitude);
									rides.add(ride);
								}
							}
							boolean found = false;
							// Rides are shown only when the preference online is 1; with the
							// default 0 the batch is built and dropped.
							if (prefs.getInt("online", 0) == 1)
							{
								for (int i = 0; i < rides.size(); i++)
								{

									// rides holds only ids that were absent from the seen list at
									// parse time, so this loop sets found as soon as the list has
									// one entry.
									if (!app.getSeenRideIds().contains(rides.get(i).getId()))
									{
										found = true;
										break;
									}
								}
								if (found)
								{
									Intent intent = new Intent(NewRideService.this, ShowRideActivity.class);
									// Required to start an activity from a service context.
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									// Ride must implement Parcelable for this extra.
									intent.putParcelableArrayListExtra("rides", rides);
									startActivity(intent);
								}
							}
						}

						// Each next poll is posted 5 s after the previous response arrives, so
						// polls never overlap; a zero id at this point tears the chain down
						// instead.
						if (jockeyId == 0)
						{
							handler.removeCallbacks(pollRunnable);
							handler = null;
							pollRunnable = null;
						}
						else
						{
							handler.removeCallbacks(pollRunnable);
							handler.postDelayed(pollRunnable, 5000);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					// Errors are only printed; no new poll is posted here.
					error.printStackTrace();
				}
			});

			// 5000 ms timeout, one retry and backoff multiplier 1.0: at most two 5 s attempts
			// before the error listener runs.
			jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
			// Turns off HTTP keep-alive for the whole process, affecting every later
			// HttpURLConnection and not just this request.
			System.setProperty("http.keepAlive", "false");
			RequestManager.getInstance(this).addToRequestQueue(jsonArrayRequest);
		}
	}
}
