/*
 * Keeps a queue of waiting rides plus one current ride. addRides merges the rides from each
 * incoming intent, leaving out duplicates and ids in JApp's seen set. showNextRide takes the next
 * unseen ride from the queue and fills the views. Skipping a ride, or getting any server reply to
 * a bid, marks the ride seen and moves on. When the queue runs out the activity finishes, and
 * onDestroy stops the sound service started in onCreate.
 */
package net.elnorel.jockey.driver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.elnorel.jockey.R;
import net.elnorel.jockey.model.Ride;
import net.elnorel.jockey.services.NotifySoundService;
import net.elnorel.jockey.utils.JApp;
import net.elnorel.jockey.utils.RequestManager;
import net.elnorel.jockey.utils.RideUtils;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Shows the new rides NewRideService found, one at a time, while the new ride sound rings.
 * The Ride fields carry NewRideService's values as RunningRidesActivity maps them: cost in seats,
 * type in pickupAddress, name in pickupName, pickup in label, destination in subtitle,
 * seats in category and round trip in shared.
 */
public class ShowRideActivity extends AppCompatActivity {

    private static final String TAG = ShowRideActivity.class.getSimpleName();

    /**
     * Rides still waiting to be shown. The current ride has already been removed from this list.
     */
    private ArrayList<Ride> rides;
    /**
     * Null while no ride is on screen. onClick then ignores taps, and onNewIntent uses null to
     * decide whether to show the next ride.
     */
    private Ride currentRide;
    private long jockeyId;
    private JApp app;

    private TextView nameView, pickupView, dropOffView, costView, seatsView, roundTripView, noteView;
    private EditText timeInput, costInput;
    private Button bidButton, skipButton;

    /**
     * Copied from the inputs on each bid press and read later by getParams.
     */
    private String bidTime, bidCost;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/cocon.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        setContentView(R.layout.activity_show_ride);

        nameView = (TextView) findViewById(R.id.tvName);
        pickupView = (TextView) findViewById(R.id.tvPickup);
        dropOffView = (TextView) findViewById(R.id.tvDropOff);
        costView = (TextView) findViewById(R.id.tvCost);
        seatsView = (TextView) findViewById(R.id.tvSeats);
        roundTripView = (TextView) findViewById(R.id.tvRoundTrip);
        noteView = (TextView) findViewById(R.id.tvNote);
        timeInput = (EditText) findViewById(R.id.etTime);
        costInput = (EditText) findViewById(R.id.etCost);
        bidButton = (Button) findViewById(R.id.bBid);
        skipButton = (Button) findViewById(R.id.bSkip);

        app = (JApp) getApplication();
        jockeyId = RideUtils.getUserId(this);

        rides = new ArrayList<>();
        // Filled before showNextRide runs, which finishes the activity if the queue is still
        // empty.
        addRides(getIntent());

        // Started once per creation and stopped in onDestroy, so the sound lasts as long as the
        // screen does.
        startService(new Intent(this, NotifySoundService.class));

        showNextRide();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        addRides(intent);
        // New rides only join the queue while a ride is on screen. The current ride is never
        // replaced.
        if (currentRide == null) {
            showNextRide();
        }
    }

    @Override
    protected void onDestroy() {
        stopService(new Intent(this, NotifySoundService.class));
        super.onDestroy();
    }

    public void onClick(View view) {
        if (currentRide == null) {
            return;
        }

        // Skipping marks the ride seen, so later intents carrying the same id will not queue it
        // again.
        if (view.getId() == R.id.bSkip) {
            app.addSeenRideId(currentRide.getId());
            showNextRide();
        } else if (view.getId() == R.id.bBid) {
            bidTime = timeInput.getText().toString().trim();
            bidCost = costInput.getText().toString().trim();

            // Inputs are trimmed, so spaces alone count as empty and no bid is sent.
            if (bidTime.isEmpty() || bidCost.isEmpty()) {
                Toast.makeText(this, R.string.empty_fields, Toast.LENGTH_SHORT).show();
                return;
            }

            sendBid(currentRide.getId());
        }
    }

    private void addRides(Intent intent) {
        ArrayList<Ride> newRides = intent.getParcelableArrayListExtra("rides");
        if (newRides == null) {
            return;
        }

        for (Ride ride : newRides) {
            // A ride is dropped if it is the current ride or already queued. For example, with
            // ride 7 on screen and 8 queued, an intent carrying 7, 8 and 9 adds only 9.
            boolean listed = currentRide != null && currentRide.getId() == ride.getId();
            for (Ride waiting : rides) {
                if (waiting.getId() == ride.getId()) {
                    listed = true;
                }
            }
            // Rides already skipped or bid on are left out.
            if (!listed && !app.getSeenRideIds().contains(ride.getId())) {
                rides.add(ride);
            }
        }
    }

    private void showNextRide() {
        currentRide = null;

        while (!rides.isEmpty()) {
            Ride ride = rides.remove(0);
            // The seen set is checked again here because an id can be marked seen after it was
            // queued. Such rides are discarded.
            if (!app.getSeenRideIds().contains(ride.getId())) {
                currentRide = ride;
                break;
            }
        }

        if (currentRide == null) {
            // Ends the screen once no unseen ride is left.
            finish();
            return;
        }

        nameView.setText(currentRide.getPickupName());
        pickupView.setText(currentRide.getLabel());
        // The "open" value shows the open-ride text instead of a destination.
        if (currentRide.getPickupAddress().equals("open")) {
            dropOffView.setText(R.string.set_open_ride);
        } else {
            dropOffView.setText(currentRide.getSubtitle());
        }
        costView.setText(String.format(getString(R.string.sdg), currentRide.getSeats()));
        seatsView.setText(String.format(getString(R.string.show_ride_seats_format), currentRide.getCategory()));
        roundTripView.setVisibility(currentRide.isShared() ? View.VISIBLE : View.GONE);
        noteView.setText(currentRide.getNote());

        // Inputs are cleared so values typed for the previous ride are not sent with this one.
        timeInput.setText("");
        costInput.setText("");
        bidButton.setEnabled(true);
        skipButton.setEnabled(true);
    }

    private void sendBid(final long rideId) {
        // Both buttons stay disabled during the request, so the ride cannot be skipped or bid on
        // twice while the request is in flight.
        bidButton.setEnabled(false);
        skipButton.setEnabled(false);

        StringRequest request = new StringRequest(Request.Method.POST, "http://service.example/api/rides/bid",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, response);

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getInt("status") == 1) {
                                Toast.makeText(ShowRideActivity.this, R.string.show_ride_bid_sent, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(ShowRideActivity.this, jsonObject.getString("data"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Any server reply, including a rejection or unparsable text, marks the
                        // ride seen and moves on. Only a network error keeps the ride on screen.
                        app.addSeenRideId(rideId);
                        showNextRide();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // On a network error the same ride stays on screen with its inputs intact, so the
                // bid can be resent.
                bidButton.setEnabled(true);
                skipButton.setEnabled(true);
                Toast.makeText(ShowRideActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Ids are sent as decimal strings. Cost and time are sent exactly as typed, after
                // trimming.
                params.put("jockey_id", jockeyId + "");
                params.put("ride_id", rideId + "");
                params.put("cost", bidCost);
                params.put("time", bidTime);
                return params;
            }
        };

        // 5000 ms timeout, one retry at 10000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));

        System.setProperty("http.keepAlive", "false");
        RequestManager.getInstance(this).addToRequestQueue(request);
    }
}
