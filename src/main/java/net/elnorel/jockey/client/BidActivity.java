/*
 * Runs the screen where a client waits for bids on a ride. It plays a looping waiting sound and a
 * ripple animation, and 30 seconds after creation it fetches the bid list from the server into a
 * RecyclerView through BidAdapter, whose accept callback comes back to onAccept. The first
 * non-empty result starts a single 30-second countdown that cancels the ride when it runs out. An
 * empty result either offers to open the request to all drivers, when the intent asked for a
 * special jockey, or cancels the ride and offers to share the app. The canceled and timerStarted
 * flags are shared across the network callbacks and decide whether cancellation and the countdown
 * can happen again.
 */
package net.elnorel.jockey.client;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.github.pavlospt.CircleView;
import com.skyfishjy.library.RippleBackground;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.elnorel.jockey.NormalRideActivity;
import net.elnorel.jockey.OpenRideActivity;
import net.elnorel.jockey.R;
import net.elnorel.jockey.adapter.BidAdapter;
import net.elnorel.jockey.model.Bid;
import net.elnorel.jockey.utils.RequestManager;
import net.elnorel.jockey.utils.RideUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BidActivity extends AppCompatActivity implements
        BidAdapter.BidListener {

    /**
     * Used both as the log tag and as the Volley request tag, so cancelRide can drop this screen's
     * pending bid fetches with cancelAll(TAG).
     */
    private static final String TAG = BidActivity.class.getSimpleName();

    private BidAdapter adapter;
    /**
     * Backing list handed to each new BidAdapter. It is cleared and refilled on every bid
     * response, and onAccept indexes it by adapter position.
     */
    private List<Bid> bids;
    /**
     * userId comes from RideUtils and rideId from the launching intent, which is 0 if the extra is
     * absent. Both go into the requests this screen sends.
     */
    private long userId, rideId;

    /**
     * Makes sure the countdown is started at most once, on the first response that contains bids.
     * loadBids still runs again on refresh or after a rejected accept.
     */
    private boolean timerStarted;

    private RecyclerView recyclerView;

    /**
     * Shows the countdown's remaining seconds. It is hidden when an empty bid list is handled by
     * the cancel path.
     */
    private CircleView counterView;

    private RippleBackground rippleBackground;
    private MediaPlayer mediaPlayer;
    /**
     * Read from the special_jockey intent extra, with a default of 0. A value of 1 makes an empty
     * bid list show the all-drivers dialog instead of cancelling, and it is reset to 0 once that
     * option is submitted.
     */
    private int specialJockey;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set to true only when the server answers a cancel request with status 1. It blocks a second
     * cancel from back and home, and makes onResume return to the main screen.
     */
    private boolean canceled;
    /**
     * Countdown built in onCreate. Its onFinish cancels the ride, so it is stopped in cancelRide
     * and on a successful accept.
     */
    private CountDownTimer timer;

    /**
     * Fetches the current bids for this client and ride with a GET and rebuilds the list from
     * scratch. It is called 30 seconds after onCreate, on pull-to-refresh, 30 seconds after a
     * successful all-drivers request, and when an accept is rejected with status 2. It also runs
     * 30 seconds after its own failure, so a network error keeps retrying every 30 seconds.
     */
    private void loadBids() {

        JsonArrayRequest request = new JsonArrayRequest(
                Request.Method.GET,
                "http://rides.example/api/rides/bids" + "?client_id=" + userId + "&ride_id="
                        + rideId, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray jsonarray) {
                        Log.d(TAG, jsonarray.toString());

                        // Any answer ends the waiting state: the ripple is hidden and the looping
                        // sound is stopped before the list is shown.
                        rippleBackground.stopRippleAnimation();
                        rippleBackground.setVisibility(View.GONE);

                        if (mediaPlayer.isPlaying())
                            mediaPlayer.stop();

                        try {
                            // Cleared before parsing so a refresh never shows stale or duplicated
                            // bids.
                            bids.clear();
                            if (jsonarray.length() == 0) {
                                swipeRefreshLayout.setRefreshing(false);
                                // Special-jockey rides get one chance to widen the request.
                                // Returning here skips the cancel, the counter hiding and the
                                // adapter rebuild below.
                                if (specialJockey == 1) {
                                    showForAllDriversDialog();
                                    return;
                                }
                                // Cancels only if the ride is not already confirmed cancelled;
                                // otherwise the share dialog is not shown again.
                                if (!canceled) {
                                    cancelRide();
                                    showShareDialog();
                                }
                                counterView.setVisibility(View.GONE);
                            } else {
                                swipeRefreshLayout.setVisibility(View.VISIBLE);
                                swipeRefreshLayout.setRefreshing(false);
                                counterView.setVisibility(View.VISIBLE);
                            }

                            // Each JSON object becomes one Bid. A missing or mistyped field
                            // throws, and the catch below keeps the bids parsed before the bad
                            // item, so a failure on the third item still shows the first two.
                            for (int i = 0; i < jsonarray.length(); i++) {
                                Bid bid = new Bid();
                                JSONObject data = jsonarray.getJSONObject(i);
                                bid.setCost(data.getInt("jockey_cost"));
                                bid.setRideId(data.getLong("ride_id"));
                                bid.setName(data.getString("name"));
                                bid.setImage(data.getString("image"));
                                bid.setJockeyId(data.getLong("jockey_id"));
                                bid.setRate((float) data.getDouble("rate"));
                                bid.setTime(data.getInt("jockey_time"));
                                bid.setPhone(data.getString("phone"));
                                bids.add(bid);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A new adapter is built on every response, and the listener is attached
                        // again so taps still reach onAccept.
                        adapter = new BidAdapter(BidActivity.this, bids);
                        adapter.setListener(BidActivity.this);
                        recyclerView.setAdapter(adapter);

                        if (bids.size() > 0) {
                            // Starts the 30-second countdown only on the first non-empty response.
                            // Later refreshes leave the running timer alone, and a ride already
                            // confirmed cancelled never starts it.
                            if (!timerStarted && !canceled) {
                                timer.start();
                                timerStarted = true;
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyerror) {
                // On failure the waiting UI is stopped and another fetch is scheduled 30 seconds
                // later. The spinner is cleared so a pull-to-refresh can also retry at once.
                rippleBackground.stopRippleAnimation();
                rippleBackground.setVisibility(View.GONE);
                mediaPlayer.stop();
                swipeRefreshLayout.setRefreshing(false);
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        loadBids();
                    }
                }, 30 * 1000);
                volleyerror.printStackTrace();

            }
        });

        // Sets a 5000 ms timeout, one retry and a backoff multiplier of 1.0, so the retry also
        // waits 5000 ms. Every request on this screen uses the same policy.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));

        // adding the request to queue
        request.setTag(TAG);
        RequestManager.getInstance(BidActivity.this)
                .addToRequestQueue(request);

    }

    /**
     * Shown when a special-jockey ride gets no bids. Submit widens the request to all drivers;
     * cancel drops the ride and returns to the main screen.
     */
    private void showForAllDriversDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(BidActivity.this);
        builder.setTitle(R.string.for_all_drivers);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.submit,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        requestForAllDrivers();
                        // Reset so that the next empty bid list goes through the normal
                        // cancel-and-share path instead of showing this dialog again.
                        specialJockey = 0;
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        cancelRide();
                        RideUtils.openMainScreen(BidActivity.this);
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Asks the server to open this ride to all drivers, with a progress dialog shown while the
     * POST runs. On status 1 it restores the waiting state and polls once more after 30 seconds.
     * On a network error it cancels through RideUtils rather than cancelRide, so the canceled flag
     * and the timer are not touched on that path.
     */
    private void requestForAllDrivers() {
        final ProgressDialog progressDialog = new ProgressDialog(
                BidActivity.this);
        progressDialog
                .setMessage(getString(R.string.please_wait));
        progressDialog.show();
        StringRequest strReq = new StringRequest(
                Request.Method.POST, "http://rides.example/api/rides/drivers/all", new Response
                .Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                Log.d(TAG, response);

                try {
                    JSONObject jObj = new JSONObject(response);
                    int status = jObj.getInt("status");
                    if (status == 1) {
                        // The list is hidden while the wider request waits; loadBids makes it
                        // visible again when bids arrive.
                        swipeRefreshLayout.setVisibility(View.INVISIBLE);
                        Log.wtf(TAG, "forAll");
                        rippleBackground = (RippleBackground) findViewById(R.id.content);
                        rippleBackground
                                .setVisibility(View.VISIBLE);
                        rippleBackground.startRippleAnimation();
                        // The earlier player was stopped in loadBids, so it is released and a
                        // fresh looping player is created to play the waiting sound again.
                        mediaPlayer.release();
                        mediaPlayer = MediaPlayer.create(BidActivity.this,
                                R.raw.waiting);
                        mediaPlayer.setLooping(true);
                        mediaPlayer.start();
                        new Handler().postDelayed(
                                new Runnable() {

                                    @Override
                                    public void run() {
                                        loadBids();
                                    }
                                }, 30 * 1000);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();
                RideUtils.cancelRide(BidActivity.this, userId,
                        rideId);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting params
                Map<String, String> params = new HashMap<>();
                params.put("client_id", userId + "");
                params.put("ride_id", rideId + "");
                return params;
            }

        };

        strReq.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        // Adding request to request queue
        RequestManager.getInstance(BidActivity.this)
                .addToRequestQueue(strReq);
    }

    /**
     * Tells the server to cancel the ride with a POST of client_id and ride_id. The countdown and
     * any queued bid fetches are stopped before the request is sent, whatever the server answers.
     * The canceled flag is set only on status 1, so a parse or network failure leaves it false and
     * a later back press tries again.
     */
    private void cancelRide() {

        StringRequest strReq = new StringRequest(
                Request.Method.POST, "http://rides.example/api/rides/cancel", new Response
                .Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, response);

                try {
                    JSONObject jObj = new JSONObject(response);
                    int status = jObj.getInt("status");
                    if (status == 1) {
                        canceled = true;

                        Toast.makeText(getApplicationContext(),
                                "Ride has been Canceled",
                                Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting params
                Map<String, String> params = new HashMap<>();
                params.put("client_id", userId + "");
                params.put("ride_id", rideId + "");
                return params;
            }

        };

        strReq.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        // stop the countdown and drop pending requests tagged by this screen before cancelling
        timer.cancel();
        // cancelAll(TAG) runs before the cancel request is queued. That request is never tagged,
        // so it is not dropped along with the bid fetches.
        RequestManager.getInstance(BidActivity.this)
                .getRequestQueue().cancelAll(TAG);
        RequestManager.getInstance(BidActivity.this)
                .addToRequestQueue(strReq);

    }

    /**
     * Shown after a ride is cancelled for lack of bids. Share opens a system chooser with a
     * plain-text message; cancel goes back to the main screen.
     */
    private void showShareDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(BidActivity.this);
        builder.setCancelable(true);
        builder.setTitle(R.string.share_app_note);
        builder.setPositiveButton(R.string.share,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // Any failure to start the chooser is swallowed, and the dialog stays
                        // open.
                        try {
                            Intent i = new Intent(
                                    android.content.Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_SUBJECT, "Ride App");
                            i.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
                            startActivity(Intent.createChooser(i,
                                    "choose one"));
                            dialog.dismiss();
                        } catch (Exception e) {
                        }

                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        RideUtils.openMainScreen(BidActivity.this);
                    }
                });
        builder.show();

    }

    /**
     * Called by BidAdapter with the tapped row's position; it sends the chosen jockey, cost and
     * time to the server. Status 1 stores the jockey and ride details in the default
     * SharedPreferences and opens the ride screen. Status 2 shows the server's message and reloads
     * the bids. Any other status or a network error only dismisses the progress dialog.
     */
    @Override
    public void onAccept(int position) {

        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(this.getString(R.string.please_wait));
        dialog.show();

        // Captured as final so getParams reads this bid even if a later loadBids rebuilds the list
        // before the request is sent.
        final Bid bid = bids.get(position);

        StringRequest strReq = new StringRequest(
                Request.Method.POST, "http://rides.example/api/rides/accept", new Response
                .Listener<String>() {
            @Override
            public void onResponse(String response) {
                dialog.dismiss();
                Log.d(TAG, response);

                try {
                    JSONObject jObj = new JSONObject(response);
                    int status = jObj.getInt("status");
                    if (status == 1) {
                        // Stops the countdown so its onFinish cannot cancel a ride that was just
                        // accepted.
                        timer.cancel();
                        // Pickup, destination and ride type come from the first element of the
                        // reply's data array.
                        JSONObject data = jObj.getJSONArray("data")
                                .getJSONObject(0);

                        SharedPreferences.Editor editor = PreferenceManager
                                .getDefaultSharedPreferences(BidActivity.this)
                                .edit();
                        editor.putLong("jockey_id", bid.getJockeyId());
                        editor.putString("jockey_phone", bid.getPhone());
                        editor.putString("jockey_name", bid.getName());
                        editor.putString("jockey_image", bid.getImage());
                        editor.putLong("ride_id", bid.getRideId());

                        editor.putString("pickup_lat",
                                data.getString("pickup_lat"));
                        editor.putString("pickup_lng",
                                data.getString("pickup_lng"));

                        editor.putString("destination_lat",
                                data.getString("destination_lat"));
                        editor.putString("destination_lng", data.getString("destination_lng"));

                        editor.putString("ride_type", data.getString("type"));
                        // commit writes synchronously, so the values are stored before the next
                        // ride screen starts.
                        editor.commit();

                        Intent intent;
                        // Only the exact string normal opens NormalRideActivity; every other type
                        // value opens OpenRideActivity.
                        if (data.getString("type").equals("normal")) {
                            intent = new Intent(BidActivity.this,
                                    NormalRideActivity.class);
                            intent
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } else {
                            intent = new Intent(BidActivity.this,
                                    OpenRideActivity.class);
                            intent
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);

                        }

                    } else if (status == 2) {
                        Toast.makeText(BidActivity.this,
                                jObj.getString("data"), Toast.LENGTH_SHORT)
                                .show();
                        loadBids();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting params
                Map<String, String> params = new HashMap<>();
                params.put("client_id", userId + "");
                params.put("jockey_id", bid.getJockeyId() + "");
                // Uses the bid's own ride id rather than the rideId field.
                params.put("ride_id", bid.getRideId() + "");
                params.put("cost", bid.getCost() + "");
                params.put("time", bid.getTime() + "");
                return params;
            }

        };

        strReq.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        // Adding request to request queue
        RequestManager.getInstance(BidActivity.this)
                .addToRequestQueue(strReq);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so the default font set in onCreate applies to
        // this screen's views.
        super
                .attachBaseContext(CalligraphyContextWrapper
                        .wrap(newBase));
    }

    /**
     * Replaces the default back behaviour. The ride is cancelled unless it is already confirmed
     * cancelled, then the main screen is opened.
     */
    @Override
    public void onBackPressed() {
        if (!canceled)
            cancelRide();
        RideUtils.openMainScreen(BidActivity.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the default font for Calligraphy-wrapped views.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/cocon.otf").setFontAttrId(R.attr.fontPath)
                .build());
        setContentView(R.layout.activity_bid);
        Toolbar mtoolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mtoolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The waiting sound and ripple run from creation until the first bid response or error.
        mediaPlayer = MediaPlayer.create(this, R.raw.waiting);
        mediaPlayer.setLooping(true);
        mediaPlayer.start();

        rippleBackground = (RippleBackground) findViewById(R.id.content);
        rippleBackground.startRippleAnimation();

        recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        counterView = (CircleView) findViewById(R.id.tvCounter);

        bids = new ArrayList<>();
        userId = RideUtils.getUserId(this);

        // Missing extras default to 0, meaning no special jockey and a ride id of 0.
        if (getIntent() != null) {
            specialJockey = getIntent().getIntExtra("special_jockey", 0);
            rideId = getIntent().getLongExtra("ride_id", 0);
        }

        if (timer != null) {
            timer.cancel();
        }

        // A 30-second countdown that ticks every second. onTick shows whole seconds left using
        // integer division, for example 29400 ms / 1000 = 29. loadBids starts it, not this method.
        timer = new CountDownTimer(30 * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
                counterView.setTitleText((millisUntilFinished / 1000) + "");
            }

            // Time ran out without an accepted bid, so the ride is cancelled and the client goes
            // back to the main screen.
            public void onFinish() {
                Toast.makeText(BidActivity.this, "Ride will be cancelled",
                        Toast.LENGTH_SHORT).show();
                cancelRide();
                RideUtils.openMainScreen(BidActivity.this);
            }
        };

        // The first bid fetch happens 30 seconds after creation. Until then, the waiting sound and
        // ripple are the only feedback.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                loadBids();
            }
        }, 30 * 1000);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);

        // Pull-to-refresh fetches the bids again; loadBids turns the spinner off on both success
        // and failure.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                loadBids();
            }
        });

    }

    /**
     * The toolbar up button acts like back. true is returned for every item, including items the
     * switch does not handle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (!canceled)
                    cancelRide();
                RideUtils.openMainScreen(BidActivity.this);
                break;

        }
        return true;
    }

    @Override
    protected void onPause() {
        // Stops the looping waiting sound when the screen leaves the foreground; onResume does not
        // restart it.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // If the ride was confirmed cancelled while the screen was away, the client goes straight
        // to the main screen on return.
        if (canceled) {
            RideUtils.openMainScreen(BidActivity.this);
        }
        super.onResume();
    }

}
