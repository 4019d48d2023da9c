/*
 * Shows the signed-in user's rides in a list that can be refreshed by swiping. Both the first load
 * and each refresh call loadRides, which fetches the rides for the stored user type and id. The
 * JSON reply is mapped into Ride objects held in one shared list. A new RideAdapter is attached
 * after each completed reply, and an empty-state message is shown for an empty result or an error.
 */
package net.elnorel.jockey;

import android.content.Context;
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

import net.elnorel.jockey.adapter.RideAdapter;
import net.elnorel.jockey.model.Ride;
import net.elnorel.jockey.utils.RequestManager;
import net.elnorel.jockey.utils.RideUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RidesActivity extends AppCompatActivity {
    private static final String TAG = RidesActivity.class.getSimpleName();
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * One list instance is reused across refreshes; loadRides clears and refills it before an
     * adapter is built over it.
     */
    private List<Ride> rides;
    private RideAdapter adapter;
    private long userId;
    private String userType;
    private TextView emptyMessageView;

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
        setContentView(R.layout.activity_rides);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        rides = new ArrayList<>();

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
        // The spinner is turned on before the first load so it shows until a reply arrives; each
        // reply handler turns it off.
        refreshLayout.setRefreshing(true);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadRides();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The user id and type come from stored preferences and are fixed for the life of this
        // screen; they become query parameters.
        userId = RideUtils.getUserId(this);
        userType = PreferenceManager.getDefaultSharedPreferences(this).getString("user_type", "");

        emptyMessageView = (TextView) findViewById(R.id.tvResult);

        loadRides();
    }

    /**
     * Closes the screen on the toolbar's home button. It returns true for every item, so each menu
     * selection counts as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    private void loadRides() {
        // The user type is put into the URL without encoding, so the query is sent exactly as the
        // stored string reads.
        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "http://backend.example/api/users/rides" + "?user_type=" + userType + "&user_id=" + userId, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        refreshLayout.setRefreshing(false);
                        Log.d(TAG, response.toString());

                        try {
                            // Only status 1 rebuilds the list. Any other status leaves the
                            // previous rides in place, and an adapter is still created over them
                            // below.
                            if (response.getInt("status") == 1) {
                                rides.clear();

                                JSONArray array = response.getJSONArray("data");
                                // An empty "data" array shows the message and returns before a new
                                // adapter is created. Because the list was just cleared, notifying
                                // any existing adapter empties it.
                                if (array.length() == 0) {
                                    emptyMessageView.setVisibility(View.VISIBLE);
                                    if (adapter != null) adapter.notifyDataSetChanged();
                                    return;
                                }

                                emptyMessageView.setVisibility(View.GONE);

                                // Each JSON field goes into a Ride setter: destination to
                                // subtitle, pickup to label, created_at to note, cost to seats,
                                // status to count, type to pickupAddress and name to pickupName.
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject ride = array.getJSONObject(i);

                                    Ride m = new Ride();
                                    m.setId(ride.getLong("id"));
                                    m.setSubtitle(ride.getString("destination"));
                                    m.setLabel(ride.getString("pickup"));
                                    m.setNote(ride.getString("created_at"));
                                    m.setSeats(ride.getInt("cost"));
                                    m.setCount(ride.getInt("status"));
                                    m.setPickupAddress(ride.getString("type"));
                                    m.setPickupName(ride.getString("name"));

                                    rides.add(m);
                                }
                            }
                        } catch (JSONException e) {
                            // A parse error part way through keeps the rides already added, so the
                            // adapter created below can show a partial list under the empty
                            // message.
                            e.printStackTrace();
                            emptyMessageView.setVisibility(View.VISIBLE);
                        }

                        // A fresh adapter is attached after every completed reply instead of
                        // notifying the old one.
                        adapter = new RideAdapter(RidesActivity.this, rides);
                        recyclerView.setAdapter(adapter);
                    }
                }, new Response.ErrorListener() {
            // On a network failure the existing adapter and list stay untouched; only the spinner
            // stops and the empty message appears.
            @Override
            public void onErrorResponse(VolleyError error) {
                refreshLayout.setRefreshing(false);
                error.printStackTrace();
                emptyMessageView.setVisibility(View.VISIBLE);
            }
        });

        // Allows one retry, with 5000 ms for the first attempt and 10000 ms for the retry, since
        // the 1.0 backoff multiplier doubles it.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        RequestManager.getInstance(this).addToRequestQueue(request);
    }
}
