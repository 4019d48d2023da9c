/*
 * Checks the backend every five minutes for a new message for the stored user, using a repeating
 * alarm that starts this service. A message with status 1 is copied into a Place object, its
 * points are added to the locally stored total, and it is reported as read. A notification with a
 * custom sound then opens ShowNotificationActivity with the message attached. userId is filled by
 * fetchNewMessages and read later by markMessageRead's request.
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
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import net.elnorel.jockey.R;
import net.elnorel.jockey.ShowNotificationActivity;
import net.elnorel.jockey.model.Place;
import net.elnorel.jockey.utils.RequestManager;
import net.elnorel.jockey.utils.RideUtils;

import org.json.JSONObject;

public class MessagesService extends Service {

    private static final String TAG = MessagesService.class.getSimpleName();

    /**
     * Set on every fetch; markMessageRead's parameters read it when that request is sent.
     */
    private long userId;

    /**
     * Tells the backend the message was read. The response is only logged and failures are
     * printed, with one retry after a 5,000 ms timeout.
     */
    private void markMessageRead(final long notificationId) {

        StringRequest readRequest = new StringRequest(Request.Method.POST,
                "http://backend.example/api/users/messages/read",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.d(TAG, response);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }) {

            // The numbers become text by concatenation with an empty string.
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("user_id", userId + "");
                params.put("notification_id", notificationId + "");

                return params;

            }

        };


        readRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        RequestManager.getInstance(this).addToRequestQueue(readRequest);

    }

    /**
     * The alarm wakes the device every 300,000 ms (five minutes), starting now; the same intent
     * with request code 0 means scheduling again replaces the alarm.
     */
    public static void scheduleService(Context context) {

        // This intent starts the service that checks for new messages
        Intent alarmIntent = new Intent(context, MessagesService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, alarmIntent, 0);

        // Repeat the alarm every five minutes, starting now
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 5 * 60 * 1000, pendingIntent);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        fetchNewMessages();
        // Asks the system to recreate the service if it is killed.
        return START_STICKY;

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void fetchNewMessages() {

        userId = RideUtils.getUserId(this);

        // A stored id of 0 means no user is set, so the alarm is cancelled and polling stops.
        if (userId == 0) {
            // Cancel alarm if user_id is not set
            RideUtils.cancelAlarm(MessagesService.this, MessagesService.class);
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                "http://backend.example/api/users/messages/new?user_id=" + userId,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d(TAG, response.toString());
                        try {
                            if (response.getInt("status") == 1) {

                                JSONObject message = response.getJSONObject("data");

                                Place newMessage = new Place();

                                String titleMessage = message.getString("content");
                                // Long messages are shortened for the notification text. A
                                // 45-character message shows its first 30 characters plus " ...",
                                // 34 in all, while the full content stays in the Place name.
                                if (titleMessage.length() > 30) {
                                    titleMessage = titleMessage.substring(0, 30) + " ...";
                                }

                                // The message is held in a Place: id, content as name, points as
                                // kind, created_at as address, and the read flag as active.
                                newMessage.setId(message.getLong("id"));
                                newMessage.setName(message.getString("content"));
                                newMessage.setKind(message.getInt("points"));
                                newMessage.setAddress(message.getString("created_at"));
                                newMessage.setActive(message.getJSONObject("pivot").getInt("is_user_read") == 1);

                                // Positive points are added to the stored total, so 120 stored
                                // plus 15 gives 135; zero or negative values leave it unchanged.
                                if (message.getInt("points") > 0) {

                                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MessagesService.this);
                                    int currentPoints = sharedPreferences.getInt("points", 0);
                                    sharedPreferences.edit().putInt("points", currentPoints + message.getInt("points")).apply();

                                }

                                // Create An Intent That will be run when the notification is selected
                                Intent resultIntent = new Intent(MessagesService.this, ShowNotificationActivity.class);
                                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                resultIntent.putExtra("message", newMessage);
                                // FLAG_UPDATE_CURRENT replaces the extras of the existing
                                // PendingIntent with request code 0, so a tap opens the latest
                                // message and not an earlier one.
                                PendingIntent pendingIntent = PendingIntent.getActivity(MessagesService.this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                // The message is marked read as soon as it arrives, before the
                                // user opens it.
                                markMessageRead(newMessage.getId());

                                // Create the notification builder
                                Notification.Builder builder = new Notification.Builder(MessagesService.this);
                                builder.setContentTitle(getString(R.string.new_message));
                                builder.setContentText(titleMessage);
                                builder.setSmallIcon(R.drawable.logo);
                                builder.setAutoCancel(true);
                                builder.setContentIntent(pendingIntent);
                                builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.jockey_parked));

                                Notification notification = builder.build();

                                // Notify the user with the defined notification
                                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                // Id 0 is also used by ConfirmationService, so a newer
                                // notification from either one replaces the older one.
                                notificationManager.notify(0, notification);
                            }

                        } catch (Exception ex) {
                            // A missing key or wrong type abandons the message without a
                            // notification.
                            ex.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only printed; the next alarm tick tries again.
                error.printStackTrace();
            }
        });

        RequestManager.getInstance(this).addToRequestQueue(request);

    }


}
