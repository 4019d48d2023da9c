/*
 * Lists the top drivers from the server. onCreate sets up the toolbar, list, progress and
 * empty-message views, then loadDrivers queues one GET request on the shared RequestManager queue.
 * A reply with status 1 turns each entry of its data array into a Jockey in the drivers list, and
 * that list is handed to a new DriverAdapter. Both callbacks hide the progress bar. The empty
 * message appears whenever no driver ended up in the list.
 */
package net.elnorel.jockey;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.List;

import net.elnorel.jockey.adapter.DriverAdapter;
import net.elnorel.jockey.model.Jockey;
import net.elnorel.jockey.utils.RequestManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BestDriversActivity extends AppCompatActivity {
    private static final String TAG = BestDriversActivity.class.getSimpleName();
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView emptyMessageView;
    /**
     * The activity owns this list and gives the same instance to each DriverAdapter it creates. It
     * is cleared and refilled on a successful reply.
     */
    private List<Jockey> drivers;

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
        setContentView(R.layout.activity_best_drivers);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // It is created before loadDrivers, so the response callback always finds a non-null list
        // to clear and fill.
        drivers = new ArrayList<>();

        recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        emptyMessageView = (TextView) findViewById(R.id.tvResult);

        loadDrivers();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    private void loadDrivers() {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "http://service.example/api/users/drivers/best", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressBar.setVisibility(View.GONE);
                        Log.d(TAG, response.toString());

                        try {
                            // For any status other than 1 the list keeps its contents, which is
                            // empty on the first load, so the empty message shows.
                            if (response.getInt("status") == 1) {
                                // Cleared before refilling, so a second successful reply replaces
                                // the drivers instead of adding duplicates.
                                drivers.clear();

                                JSONArray array = response.getJSONArray("data");
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject driver = array.getJSONObject(i);

                                    // DriverAdapter shows the address from phone, the rides count from time and the rank from cost
                                    Jockey jockey = new Jockey();
                                    jockey.setId(driver.getLong("id"));
                                    jockey.setName(driver.getString("name"));
                                    jockey.setImage(driver.getString("image"));
                                    jockey.setRating((float) driver.getDouble("rate"));
                                    jockey.setPhone(driver.getString("address"));
                                    jockey.setTime(driver.getInt("rides"));
                                    jockey.setCost(driver.getInt("rank"));

                                    drivers.add(jockey);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // This runs after both success and parse failure, so the empty message
                        // reflects what was actually parsed.
                        emptyMessageView.setVisibility(drivers.isEmpty() ? View.VISIBLE : View.GONE);
                        recyclerView.setAdapter(new DriverAdapter(BestDriversActivity.this, drivers));
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                error.printStackTrace();
                // On a network or server error no adapter is set, so only the empty message is
                // left on screen.
                emptyMessageView.setVisibility(View.VISIBLE);
            }
        });

        // The policy uses a 5000 ms timeout, one retry and a backoff multiplier of 1.0. Volley
        // adds timeout times multiplier on each retry, so the second attempt waits 5000 + 5000 =
        // 10000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        RequestManager.getInstance(this).addToRequestQueue(request);
    }
}
