/*
 * Lets the user search drivers by name and returns the chosen driver's id to the activity that
 * started it. Every text change shows the progress bar and sends a name query. The JSON array
 * reply is turned into Jockey objects in drivers, which backs a new SearchAdapter. Tapping a row
 * looks up the same index in the adapter shown and finishes with RESULT_OK and a jockey_id extra,
 * which DropOffActivity reads in onActivityResult.
 */
package net.elnorel.jockey.client;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.DefaultRetryPolicy;

import java.util.ArrayList;
import java.util.List;

import net.elnorel.jockey.R;
import net.elnorel.jockey.adapter.SearchAdapter;
import net.elnorel.jockey.model.Jockey;
import net.elnorel.jockey.utils.RequestManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SearchableActivity extends ListActivity {

    private static final String TAG = SearchableActivity.class.getSimpleName();

    private TextView resultText;
    private EditText searchInput;
    private ProgressBar progressBar;

    private SearchAdapter adapter;

    /**
     * Filled by the latest response and handed to the adapter built from it.
     */
    private List<Jockey> drivers;

    private void searchDrivers(String name) {
        // Each call replaces the list; the response callback reads the field, so it fills
        // whichever list the most recent call created.
        drivers = new ArrayList<>();

        // GET request
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, "https://backend.example/api/users/drivers/search?name=" + Uri.encode(name), null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonArray) {
                Log.d(TAG, jsonArray.toString());

                try {
                    
                    progressBar.setVisibility(View.INVISIBLE);

                    // Clearing happens only once an adapter exists, so the first search has
                    // nothing to clear.
                    if(adapter != null) {
                        adapter.clear();
                        drivers.clear();
                    }
                    
                    // An empty array shows the no-result text and returns before a new adapter is
                    // set, leaving the cleared one in place.
                    if(jsonArray.length() == 0) {
                        resultText.setVisibility(View.VISIBLE);
                        return;
                    }

                    for(int i=0; i<jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);

                        Jockey jockey = new Jockey();
                        jockey.setId(object.getLong("id"));
                        jockey.setImage(object.getString("image"));
                        jockey.setName(object.getString("name"));
                        
                        drivers.add(jockey);
                    }

                }catch (JSONException ex) {
                    // A malformed entry stops the loop, but the entries parsed before it are still
                    // shown by the adapter built below.
                    ex.printStackTrace();
                }

                // A new adapter is built on every non-empty response rather than refilling the old
                // one.
                adapter = new SearchAdapter(SearchableActivity.this, drivers);
                setListAdapter(adapter);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On error the progress bar is removed and the no-result text shown, while the
                // current list is left as it was.
                progressBar.setVisibility(View.GONE);
                resultText.setVisibility(View.VISIBLE);
                
                volleyError.printStackTrace();
            }
        });

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));

        // an earlier query still pending is dropped, so its answer cannot replace this one's
        request.setTag(TAG);
        RequestManager.getInstance(this).getRequestQueue().cancelAll(TAG);
        RequestManager.getInstance(this).addToRequestQueue(request);
    }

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

        setContentView(R.layout.activity_searchable);

        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);

        resultText = (TextView)findViewById(R.id.tvResult);

        searchInput = (EditText)findViewById(R.id.searchDriver);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                Log.d(TAG, "QUERY: " + charSequence.toString());
                // Every keystroke fires a new request at once; searchDrivers drops the one still pending.
                progressBar.setVisibility(View.VISIBLE);
                resultText.setVisibility(View.GONE);
                searchDrivers(charSequence.toString().trim());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Log.d(TAG, "ITEM: " + adapter.getItem(position).getId());
        
        //go ahead and pass the result back to the calling Activity 
        Intent data = new Intent(SearchableActivity.this, DropOffActivity.class);
        // position indexes the adapter shown, which a newer query's list does not replace until it answers.
        data.putExtra("jockey_id", adapter.getItem(position).getId());
        
        setResult(RESULT_OK, data);
        
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item returns true, but only the home item closes the search without a result.
        if(item.getItemId() == android.R.id.home){
            finish();
        }

        return true;
    }
}
