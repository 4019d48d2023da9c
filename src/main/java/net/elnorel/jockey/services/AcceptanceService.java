/*
 * Polls the backend for a ride accepted for the signed-in jockey, and when a new one appears it
 * opens the matching ride screen and stops polling. A repeating alarm restarts the service every
 * minute. Each start makes one request at once and arms a Handler to repeat it six seconds later,
 * and each successful response re-arms that timer, so polls run about every six seconds while the
 * service lives. The last seen ride id is kept in shared preferences so the same ride is not
 * opened twice.
 */
package net.elnorel.jockey.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import net.elnorel.jockey.NormalRideActivity;
import net.elnorel.jockey.OpenRideActivity;
import net.elnorel.jockey.model.Ride;
import net.elnorel.jockey.utils.RequestManager;
import net.elnorel.jockey.utils.RideUtils;

import org.json.JSONObject;

public class AcceptanceService extends Service {

    private static final String TAG = AcceptanceService.class.getSimpleName();

    private Runnable pollRunnable;
    private Handler pollHandler;

    private long jockeyId;



    /**
     * The alarm wakes the device and fires every 60,000 ms from now. Because the PendingIntent
     * targets this service with request code 0, scheduling again replaces the same alarm rather
     * than adding a second one.
     */
    public static void scheduleService(Context context) {

        // This intent starts the service that polls for accepted rides
        Intent alarmIntent = new Intent(context, AcceptanceService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, alarmIntent, 0);

        // Repeat the alarm every minute, starting now
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1000 * 60, pendingIntent);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.wtf(TAG, TAG);
        requestRideAcceptance();

        // The old callback is removed before a new Handler is made, so each alarm tick does not
        // stack another six-second chain on top of the running one.
        if (pollHandler != null)
            pollHandler.removeCallbacks(pollRunnable);
        pollHandler = new Handler();
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                requestRideAcceptance();
            }
        };

        pollHandler.postDelayed(pollRunnable, 6 * 1000);

        // Asks the system to recreate the service if it is killed.
        return START_STICKY;

    }

    @Override
    public void onDestroy() {
        // Clearing pollRunnable lets a response that arrives after destruction see null and skip
        // re-arming the timer.
        pollHandler.removeCallbacks(pollRunnable);
        pollRunnable = null;
        super.onDestroy();
    }

    private void requestRideAcceptance() {

        // A stored id of 0 means no user is set, so the alarm is cancelled and the service is no
        // longer restarted.
        jockeyId = RideUtils.getUserId(this);

        if (jockeyId == 0) {
            // Cancel alarm if user_id is not set
            RideUtils.cancelAlarm(AcceptanceService.this, AcceptanceService.class);
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                "http://backend.example/api/rides/accept?jockey_id=" + jockeyId,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d(TAG, response.toString());

                        try {
                            if (response.getInt("status") == 1) {
                                JSONObject data = response.getJSONObject("data");
                                Log.wtf(TAG, data.toString());

                                long currentRideId = PreferenceManager.getDefaultSharedPreferences(AcceptanceService.this).getLong("ride_id", 0);

                                // Only a ride id that differs from the stored one opens a screen.
                                // With 42 stored, a response for ride 42 is ignored, while 43 is
                                // saved and shown.
                                if (data.getLong("ride_id") != currentRideId) {

                                    PreferenceManager.getDefaultSharedPreferences(AcceptanceService.this)
                                            .edit()
                                            .putLong("ride_id", data.getLong("ride_id"))
                                            .apply();

                                    Ride runningRide = new Ride();
                                    runningRide.setId(data.getLong("ride_id"));
                                    runningRide.setPickupAddress(data.getString("type"));
                                    runningRide.setTimestamp(data.getLong("client_id"));
                                    runningRide.setDropName(data.getString("phone"));
                                    runningRide.setPickupName(data.getString("name"));
                                    runningRide.setPickupLat(data.getDouble("pickup_lat"));
                                    runningRide.setPickupLng(data.getDouble("pickup_lng"));
                                    runningRide.setNote(data.getString("note"));

                                    // Destination coordinates are read only for rides whose type
                                    // is not open, and the type also picks the activity below.
                                    if (!data.getString("type").equals("open")) {
                                        runningRide.setDropLat(data.getDouble("destination_lat"));
                                        runningRide.setDropLng(data.getDouble("destination_lng"));
                                    }

                                    // Open the running ride
                                    Intent intent = null;

                                    if (data.getString("type").equals("open")) {
                                        intent = new Intent(AcceptanceService.this, OpenRideActivity.class);
                                    } else {
                                        intent = new Intent(AcceptanceService.this, NormalRideActivity.class);
                                    }

                                    intent.putExtra("running_ride", runningRide);
                                    // A service is not an activity, so starting one from here
                                    // needs FLAG_ACTIVITY_NEW_TASK.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    AcceptanceService.this.startActivity(intent);

                                    // Once the ride is handed over, the alarm is cancelled and the
                                    // service stops, which ends polling.
                                    RideUtils.cancelAlarm(AcceptanceService.this, AcceptanceService.class);
                                    stopSelf();

                                }

                            }

                            // Skips re-arming once onDestroy has run.
                            if(pollHandler == null || pollRunnable == null) {
                                return;
                            }

                            pollHandler.removeCallbacks(pollRunnable);
                            pollHandler.postDelayed(pollRunnable, 6 * 1000);

                        } catch (Exception ex) {
                            // A missing key or wrong type throws before the re-arm, so polling
                            // then waits for the next alarm tick.
                            ex.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors do not re-arm the timer either; the minute alarm starts polling
                // again.
                error.printStackTrace();
            }
        });

        // A 5,000 ms timeout with one retry and a backoff multiplier of 1.0, so a poll gives up
        // after about ten seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        RequestManager.getInstance(this).addToRequestQueue(request);

    }

}
