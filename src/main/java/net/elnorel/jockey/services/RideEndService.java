/*
 * Checks every three minutes, while the user is a jockey with a stored ride_id, whether the server
 * reports that ride as ended, and then clears ride_id, posts a notification and stops itself.
 * onStartCommand runs on each firing of the 60-second repeating alarm from scheduleAlarm and
 * builds a Handler and runnable. The runnable reads preferences and calls checkRideEnd, whose
 * listeners post the next run. Once ride_id is gone or the user type changes, the runnable posts
 * nothing and the chain stops.
 */
package net.elnorel.jockey.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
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
import com.android.volley.toolbox.JsonObjectRequest;

import net.elnorel.jockey.R;
import net.elnorel.jockey.utils.RequestManager;
import net.elnorel.jockey.utils.RideUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RideEndService extends Service
{
	
	private static final String TAG = RideEndService.class.getSimpleName();
	private long rideId;
	private Handler handler;
	private Runnable pollRunnable;
	private long jockeyId;
	private SharedPreferences prefs;
	
	public static void scheduleAlarm(Context context)
	{
		Intent intent = new Intent(context, RideEndService.class);
		// Matches the PendingIntent that RideUtils.cancelAlarm rebuilds for this class, so that
		// call can cancel the one-minute alarm.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
		AlarmManager manager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60000L, pendingIntent);
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	private void showNotification(String message)
	{
		Notification.Builder builder = new Notification.Builder(getApplicationContext());
		builder.setContentTitle("Ride");
		builder.setContentText(message);
		builder.setSmallIcon(R.drawable.logo);
		builder.setAutoCancel(true);
		// The notification sound is the jockey_parked raw resource, addressed by an
		// android.resource URI with the resource id.
		builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.jockey_parked));
		Notification notification = builder.build();
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Fixed id 0: each new ride-end notification replaces the previous one.
		manager.notify(0, notification);
	}
	
	private void checkRideEnd()
	{
		jockeyId = RideUtils.getUserId(this);
		// A user_id of 0 cancels the alarm and sends nothing; no further run is posted, so the
		// chain ends.
		if (jockeyId == 0)
			RideUtils.cancelAlarm(this, RideEndService.class);
		else
		{
			Log.wtf(TAG, "Looking for " + rideId);
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, "http://service.example/api/rides/end?jockey_id=" + jockeyId + "&ride_id=" + rideId, null, new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response)
				{
					Log.d(TAG, response.toString());
					try
					{
						// Status 1 or 3 counts as ended; any other status just waits for the next
						// poll.
						if (response.getInt("status") == 1 || response.getInt("status") == 3)
						{
							// Removing ride_id makes the next run skip checkRideEnd, which ends
							// the polling chain.
							PreferenceManager.getDefaultSharedPreferences(RideEndService.this).edit()
									.remove("ride_id").apply();
							showNotification(response.getString("data"));
							stopSelf();
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					// Runs on every response, including after stopSelf or a JSON error, so the
					// next check comes three minutes (180000 ms) later.
					handler.removeCallbacks(pollRunnable);
					handler.postDelayed(pollRunnable, 3 * 60 * 1000);
				}
			}, new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					// A failed request still schedules the next check three minutes later.
					handler.removeCallbacks(pollRunnable);
					handler.postDelayed(pollRunnable, 3 * 60 * 1000);
					error.printStackTrace();
				}
			});
			
			// At most two 5 s attempts before the error listener runs.
			jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
			RequestManager.getInstance(this).addToRequestQueue(jsonObjectRequest);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		handler = new Handler();
		pollRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				prefs = PreferenceManager.getDefaultSharedPreferences(RideEndService.this);
				if (prefs.getString("user_type", "").equals("jockey"))
				{
					rideId = prefs.getLong("ride_id", 0);
					// The default 0 means no active ride, so no request is made and nothing
					// reposts the runnable.
					if (rideId > 0)
						checkRideEnd();
				}
			}
		};
		// The first check happens three minutes after each start command.
		handler.postDelayed(pollRunnable, 3 * 60 * 1000);
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// Drops any pending check so it cannot run after the service is destroyed.
		handler.removeCallbacks(pollRunnable);
		super.onDestroy();
	}
}
