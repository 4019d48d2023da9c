/*
 * Shows the driver's list of running rides, loaded from the server for the signed-in user id, and
 * opens the matching ride screen when one is tapped. loadRunningRides sends a Volley GET, rebuilds
 * the shared rides list from the JSON array and hands it to a new RunningRideAdapter. The adapter
 * reports taps back through onItemClick, which indexes the same list. Pull-to-refresh runs the
 * same load again, and the spinner and the empty-result text are switched by the response and
 * error callbacks.
 */
package net.elnorel.jockey.driver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.List;

import net.elnorel.jockey.NormalRideActivity;
import net.elnorel.jockey.OpenRideActivity;
import net.elnorel.jockey.R;
import net.elnorel.jockey.adapter.RunningRideAdapter;
import net.elnorel.jockey.model.Ride;
import net.elnorel.jockey.services.RideEndService;
import net.elnorel.jockey.utils.RequestManager;
import net.elnorel.jockey.utils.RideUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RunningRidesActivity extends AppCompatActivity implements RunningRideAdapter.RunningRideListener {

    private static final String LOG_TAG = RunningRidesActivity.class.getSimpleName();

    private RecyclerView rideList;
    private RunningRideAdapter ridesAdapter;
    /**
     * Backing list for every adapter this screen creates. It is cleared and refilled on a status-1
     * response, and onItemClick indexes it by adapter position.
     */
    private List<Ride> rides;
    /**
     * Read once in onCreate and sent as the jockey_id query parameter of every load.
     */
    private long jockeyId;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Shown when the server returns an empty array or the load fails, and hidden when rides
     * arrive.
     */
    private TextView resultText;

    @Override
    public void onItemClick(int position) {

        // The position is valid for this list because the adapter was built on the same rides
        // instance.
        Ride ride = rides.get(position);

        // apply() writes the id asynchronously into the default shared preferences. This happens
        // before the RideEndService alarm is scheduled.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putLong("ride_id", ride.getId()).apply();

        RideEndService.scheduleAlarm(this);

        Intent i;

        // pickupAddress holds the JSON "type" value copied in loadRunningRides, so a type of
        // "open" routes to OpenRideActivity.
        if (ride.getPickupAddress().equals("open")) {
            i = new Intent(this, OpenRideActivity.class);
        } else {
            i = new Intent(this, NormalRideActivity.class);
        }

        // The whole Ride object goes into the intent, which compiles only if Ride is Serializable
        // or Parcelable.
        i.putExtra("running_ride", ride);
        startActivity(i);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy swap fonts on views inflated through it.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Configured before setContentView so the layout's views are inflated with the default
        // font path.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/cocon.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        setContentView(R.layout.activity_running_rides);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        rides = new ArrayList<>();

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe);
        // The spinner is on during the first load. Both the response and the error listener turn
        // it off.
        swipeRefresh.setRefreshing(true);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadRunningRides();
            }
        });

        rideList = (RecyclerView) findViewById(R.id.recycleView);
        rideList.setHasFixedSize(true);

        rideList.setLayoutManager(new LinearLayoutManager(this));

        // Must be set before loadRunningRides runs, because the request URL is built from it.
        jockeyId = RideUtils.getUserId(RunningRidesActivity.this);

        resultText = (TextView) findViewById(R.id.tvResult);

        loadRunningRides();
    }

    private void loadRunningRides() {
        // One GET per call. The first load comes from onCreate and later ones come from a swipe.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                "http://service.example/api/rides/running?jockey_id=" + jockeyId,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                swipeRefresh.setRefreshing(false);
                Log.d(LOG_TAG, response.toString());
                try {
                    // When status is not 1 the list is left untouched, but a new adapter is still
                    // built from its old contents below.
                    if (response.getInt("status") == 1) {
                        rides.clear();
                        JSONArray jsonArray = response.getJSONArray("data");
                        // On an empty array the existing adapter, if any, is refreshed with the
                        // now-empty list. The method returns before a new adapter is created.
                        if (jsonArray.length() == 0) {
                            resultText.setVisibility(View.VISIBLE);
                            if (ridesAdapter != null) ridesAdapter.notifyDataSetChanged();
                            return;
                        } else {
                            resultText.setVisibility(View.GONE);
                        }
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            Ride ride = new Ride();
                            // Each JSON key is copied into the setter paired with it here. For
                            // example, "type" goes into pickupAddress and "client_id" into the
                            // timestamp.
                            ride.setId(object.getLong("ride_id"));
                            ride.setSeats(object.getInt("cost"));
                            ride.setPickupAddress(object.getString("type"));
                            ride.setStatus(object.getInt("time"));
                            ride.setCount(object.getInt("status"));
                            ride.setTimestamp(object.getLong("client_id"));
                            ride.setPickupName(object.getString("name"));
                            ride.setDropName(object.getString("phone"));
                            ride.setDropAddress(object.getString("image"));
                            ride.setLabel(object.getString("pickup"));
                            ride.setPickupLat(object.getDouble("pickup_lat"));
                            ride.setPickupLng(object.getDouble("pickup_lng"));
                            // Only non-open rides read the destination keys. Open rides get a
                            // fixed subtitle and keep Ride's default drop coordinates.
                            if (!object.getString("type").equals("open")) {
                                ride.setSubtitle(object.getString("destination"));
                                ride.setDropLat(object.getDouble("destination_lat"));
                                ride.setDropLng(object.getDouble("destination_lng"));
                            } else {
                                ride.setSubtitle(getString(R.string.set_open_ride));
                            }
                            rides.add(ride);
                        }
                    }
                } catch (JSONException e) {
                    // A parse failure keeps any rides added before the bad element, and execution
                    // falls through to build the adapter with them.
                    e.printStackTrace();
                    swipeRefresh.setRefreshing(false);
                    resultText.setVisibility(View.VISIBLE);
                }
                // A fresh adapter and listener are attached on every path except the empty-array
                // return.
                ridesAdapter = new RunningRideAdapter(RunningRidesActivity.this, rides);
                ridesAdapter.setListener(RunningRidesActivity.this);
                rideList.setAdapter(ridesAdapter);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                swipeRefresh.setRefreshing(false);
                resultText.setVisibility(View.VISIBLE);
            }
        });

        // Uses a 5000 ms first timeout and one retry. With a multiplier of 1.0, Volley grows the
        // retry's timeout to 10000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));

        RequestManager.getInstance(this).addToRequestQueue(request);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the toolbar home button acts, by finishing. True is returned for every item.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }

        return true;
    }
}
