/*
 * Asks the backend whether the current user's account has been confirmed. If it has, it stores the
 * returned profile in shared preferences and posts a notification that opens SafeModeActivity.
 * Work starts only for intents whose int extra data is 1; the request is queued, and its listener
 * does the rest.
 */
package net.elnorel.jockey.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import net.elnorel.jockey.R;
import net.elnorel.jockey.driver.SafeModeActivity;
import net.elnorel.jockey.utils.RequestManager;
import net.elnorel.jockey.utils.RideUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmationService extends IntentService {

    public static final String TAG = ConfirmationService.class.getSimpleName();

    /**
     * The TAG passed to the superclass names the worker thread that runs onHandleIntent.
     */
    public ConfirmationService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent, or an extra other than 1, does nothing; a missing extra reads as 0.
        if(intent != null) {
            int data = intent.getIntExtra("data", 0);

            if(data == 1) {
                requestConfirmation();
            }

        }

    }

    private void requestConfirmation() {

        // onHandleIntent returns once the request is queued, so the result is handled later in the
        // listener and not on this service's worker thread.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                "http://backend.example/api//users/confirmation?user_id=" + RideUtils.getUserId(this),
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d(TAG, response.toString());
                        try {
                            if(response.getInt("status") == 1) {

                                // The notification is built before the profile is written, so its
                                // title uses whatever name is stored at that moment.
                                showWelcomeNotification("Confirmation Done, Welcome Mr Jockey");

                                JSONObject data = response.getJSONObject("data");
                                // Replaces the cached profile with the server copy and removes
                                // new_jk. A missing key throws JSONException before apply, so in
                                // that case nothing is saved.
                                PreferenceManager.getDefaultSharedPreferences(ConfirmationService.this)
                                        .edit()
                                        .putLong("user_id", data.getLong("id"))
                                        .putInt("points", data.getInt("points"))
                                        .putString("name", data.getString("name"))
                                        .putInt("rank", data.getInt("rank"))
                                        .putString("phone", data.getString("phone"))
                                        .putInt("points", data.getInt("points"))
                                        .putString("image", data.getString("image"))
                                        .putString("email", data.getString("email"))
                                        .putString("user_type", data.getString("user_type"))
                                        .putString("emergency_number", data.getString("emergency_number"))
                                        .remove("new_jk")
                                        .apply();

                                stopSelf();

                            }

                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            // Network failures are ignored: nothing is stored, shown or retried.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        RequestManager.getInstance(this).addToRequestQueue(request);

    }

    private void showWelcomeNotification(String welcomeMessage) {

        // Create An Intent That will be run when the notification is selected
        Intent resultIntent = new Intent(this, SafeModeActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with flags 0 reuses any matching PendingIntent that already exists.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);

        // Create the notification builder
        Notification.Builder builder = new Notification.Builder(getApplicationContext());
        // The name falls back to Jockey when none is stored.
        builder.setContentTitle("Welcome Mr " + PreferenceManager.getDefaultSharedPreferences(ConfirmationService.this).getString("name", "Jockey"));
        builder.setContentText(welcomeMessage);
        builder.setSmallIcon(R.drawable.logo);
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);

        Notification notification = builder.build();

        // Notify the user with the defined notification
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is also used by MessagesService, so a newer notification from either one replaces
        // the older one.
        notificationManager.notify(0, notification);
    }

}
