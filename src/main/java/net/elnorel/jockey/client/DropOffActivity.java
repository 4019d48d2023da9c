/*
 * Lets a client choose a drop-off point for a ride whose pickup arrives in the launching intent,
 * price it and post it to the backend. Once the map is ready, a listener registered on it fires
 * repeatedly. Each time, it disables the drop-off button and reverse-geocodes the position read
 * through map.getCameraPosition().target into the drop-off text. Pressing the button reads that same position, checks
 * the distance, sets the fare and opens the bottom sheet. Submitting from the sheet captures seats
 * and note, and a dialog either posts at once or opens SearchableActivity, whose chosen jockey id
 * returns through onActivityResult and is posted with specialJockey set to 1. A successful post
 * opens BidActivity with the returned ride id.
 */
package net.elnorel.jockey.client;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.shawnlin.numberpicker.NumberPicker;

import java.util.HashMap;
import java.util.Map;

import net.elnorel.jockey.LoginActivity;
import net.elnorel.jockey.R;
import net.elnorel.jockey.utils.RequestManager;
import net.elnorel.jockey.utils.RideUtils;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Registered as its own connection, failure, location and map callback, so the callback methods
 * below are entry points called from outside this class rather than by its own code.
 */
public class DropOffActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener, com.google.android.gms.maps.OnMapReadyCallback {
    
    private static final String TAG = DropOffActivity.class.getSimpleName();
    
    // widgets
    private TextView labelText;
    private TextView pickupText;
    private TextView dropOffText;
    private TextView costLabelText;
    private TextView costText;
    private NumberPicker seatPicker;
    private EditText noteInput;
    private AppCompatCheckBox roundTripBox;
    private Button submitButton;
    private Button dropOffButton, openRideButton;
    private PlaceAutocompleteFragment placesFragment;
    
    //fields
    private BottomSheetBehavior bottomSheet;
    private com.google.android.gms.common.api.GoogleApiClient apiClient;
    private GoogleMap map;
    private Location lastLocation;
    /**
     * roundTrip is 0 or 1, set only by the round-trip checkbox, and posted as round_trip.
     */
    private int roundTrip;
    /**
     * Defaults to 1 and is overwritten from the seat picker when the sheet is submitted.
     */
    private int seats = 1;
    private String note = "";
    /**
     * Recomputed by the drop-off button and then adjusted in place by the round-trip checkbox, so
     * it holds whatever costText last displayed.
     */
    private int cost;
    private LatLng pickupLatLng;
    private LatLng dropOffLatLng;
    /**
     * Set to "normal" here and by the drop-off button; only that value makes submitRide include
     * destination and distance.
     */
    private String rideType = "normal";
    /**
     * Assigned only when a drop-off passes both range checks in the drop-off click handler, then
     * posted unchanged as the distance parameter.
     */
    private double distance;
    
    private long userId;
    
    /**
     * Placeholder shown while a lookup is pending and whenever it fails or returns nothing
     * parseable.
     */
    private final String defaultAddress = "Unnamed road";

    /**
     *
     * Use Google volley library to request the Google Geocoding API to get the address from the provided latitude and 
     * longitude as string params 
     * The response is JSON which is parsed to get the address
     * After the address is found, it is set to the provided textView
     */ 
    private void fetchAddress(LatLng latLng, final TextView textView) {
        // The two coordinate fields are joined as "a,b" to form the latlng query value.
        String lat = latLng.latitude + "", lng = latLng.longitude + "";
        String latLngQuery = lat + "," + lng;
        String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng="+latLngQuery+"&key="+getString(R.string.google_maps_key);

        // Written before the request, so an address from a previous lookup is not left showing
        // while this one is in flight.
        textView.setText(defaultAddress);

        // GET request
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.wtf(TAG, "Result: " + jsonObject.toString());

                try {
                    // Only the first result's formatted_address is used; an empty results array
                    // throws JSONException and falls through to the placeholder branch.
                    String address = jsonObject.getJSONArray("results").getJSONObject(0).getString("formatted_address");

                    textView.setText(address);

                    // set the drop off button to enabled since address has been found
                    dropOffButton.setEnabled(true);
                    dropOffButton.setText(R.string.set_drop_off);
                }catch (JSONException ex) {
                    ex.printStackTrace();
                    // All three outcomes (success, bad JSON, request error) re-enable the button,
                    // undoing the disable the map listener applies before each lookup.
                    textView.setText(defaultAddress);

                    dropOffButton.setEnabled(true);
                    dropOffButton.setText(R.string.set_drop_off);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                textView.setText(defaultAddress);

                dropOffButton.setEnabled(true);
                dropOffButton.setText(R.string.set_drop_off);
            }
        });

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1 , 1.0f));

        // This is a process-wide system property, so it applies to every later connection made in
        // the app, not just this request.
        System.setProperty("http.keepAlive", "false");

        // The request runs asynchronously; textView and dropOffButton are only updated later, from
        // the callbacks above.
        RequestManager.getInstance(this).addToRequestQueue(request);
    }
    
    //fields 
    private int specialJockey;
    /**
     * specialJockey is 1 when a driver picked in SearchableActivity is posted and 0 when all
     * drivers are chosen; jockeyId is only posted while it is 1.
     */
    private long jockeyId;
    private AlertDialog driverDialog;

    /**
     * Submit the ride details to the server using the Volley library.
     * A progress dialog is shown during this process.
     * If ride creation is successful, the BidActivity is shown and the Ride ID passed to it. 
     */
    private void submitRide() {
        // Dismissed in both the success and error callbacks, so every outcome clears the dialog.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.show();
        
        // POST request
        final StringRequest request = new StringRequest(Request.Method.POST, "https://backend.example/api/rides/new", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                progressDialog.dismiss();
                
                Log.d(TAG, s);
                
                // The body must be a JSON object with an integer status; a parse failure shows the
                // connection error, and any status other than 1 or -1 leaves the user on this screen
                // with nothing shown.
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    
                    //if ride creation was successfull
                    if(jsonObject.getInt("status") == 1) {
                        // specialJockey is forwarded together with the ride id, which is read from
                        // data as a long.
                        Intent goToBid = new Intent(DropOffActivity.this, BidActivity.class);
                        goToBid.putExtra("special_jockey", specialJockey);
                        goToBid.putExtra("ride_id", jsonObject.getLong("data"));
                        startActivity(goToBid);
                    }
                    // session expired
                    else if(jsonObject.getInt("status") == -1) {
                        Intent loginIntent = new Intent(DropOffActivity.this, LoginActivity.class);

                        // Clearing all default shared preferences drops the stored session before
                        // login opens; CLEAR_TOP removes activities above LoginActivity in the
                        // task.
                        PreferenceManager.getDefaultSharedPreferences(DropOffActivity.this).edit().clear().apply();

                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(loginIntent);
                    }
                    
                }catch (JSONException ex) {
                    ex.printStackTrace();
                    Toast.makeText(DropOffActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressDialog.dismiss();
                
                // A network failure only shows a toast, leaving the entered ride details in place
                // for another try.
                Toast.makeText(DropOffActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
                volleyError.printStackTrace();
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                // Values are read when this method runs, not when submitRide was called, so they
                // reflect the text views and fields at that later moment.
                Map<String, String> params = new HashMap<>();
                
                // Destination, its coordinates and distance are only included for the normal type;
                // pickup, price and options are always sent.
                if(rideType.equals("normal")) {
                    // dropOffLatLng must already be set, by the drop-off button or a place
                    // selection, or this dereference fails.
                    params.put("destination_lat", dropOffLatLng.latitude+"");
                    params.put("destination_lng", dropOffLatLng.longitude+"");
                    params.put("destination", dropOffText.getText().toString());
                    params.put("distance", distance+"");
                }
                
                params.put("pickup_lat", pickupLatLng.latitude + "");
                params.put("pickup_lng", pickupLatLng.longitude + "");
                params.put("pickup", pickupText.getText().toString());
                params.put("cost", cost + "");
                params.put("round_trip", roundTrip + "");
                params.put("seats", seats + "");
                params.put("note", note);
                params.put("type", rideType);
                params.put("client_id", userId + "");
                params.put("special_jockey", specialJockey + "");
                
                // jockey_id is only added for a chosen driver; otherwise the server receives
                // special_jockey 0 and no id.
                if(specialJockey == 1)params.put("jockey_id", jockeyId + "");
                
                params.put("client_id", userId + "");
                
                return params;
            }
        };
        
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        
        RequestManager.getInstance(this).addToRequestQueue(request);
    }

    
    /**
     * Create the GoogleApiClient
     */
    private synchronized void createApiClient() {
        // This activity is passed as both callback targets before the client is built, so
        // onConnected, onConnectionSuspended and onConnectionFailed below are the methods that get invoked.
        apiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(com.google.android.gms.location.LocationServices.API).build();

        apiClient.connect();
    }

    /**
     * Check if the device supports using the Google Play Services.
     * @return boolean value
     */
    private boolean checkPlayServices() {
        // Returns true only for result code 0. Every other code returns false, and the error
        // dialog (request code 9000) is shown only when the second check on that code passes.
        int resultCode = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        
        if(resultCode != com.google.android.gms.common.ConnectionResult.SUCCESS) {
            if(com.google.android.gms.common.GooglePlayServicesUtil.isUserRecoverableError(resultCode))
                com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
            
            else {
                return false;
            }
            
            return false;
        }
        
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Font settings are applied before setContentView, so the layout is inflated with them;
        // attachBaseContext wraps the context for the same library.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/cocon.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        setContentView(R.layout.activity_drop_off);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The fragment must exist in activity_drop_off, since the next line dereferences it
        // without a check.
        placesFragment = (PlaceAutocompleteFragment)getFragmentManager().findFragmentById(R.id.placesAutocomplete);
        
        placesFragment.setOnPlaceSelectedListener(new com.google.android.gms.location.places.ui.PlaceSelectionListener() {
            @Override
            public void onError(Status status) {
            }

            @Override
            public void onPlaceSelected(com.google.android.gms.location.places.Place place) {
                Log.d(TAG, "PLACE: " + place.getName().toString());
                
                // This path relies on map already being set by the map-ready callback, because the
                // camera move dereferences it.
                dropOffLatLng = place.getLatLng();
                dropOffText.setText(place.getName().toString());
                map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(dropOffLatLng, 12.0f));
            }
        });

        dropOffButton = (Button) findViewById(R.id.bDropOff);

        dropOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rideType = "normal";
                // The drop-off is read from the map at click time, so pressing the button after
                // choosing a place uses whatever map.getCameraPosition().target returns at that moment.
                dropOffLatLng = map.getCameraPosition().target;
                // The detail views are made visible before the range checks, so they appear even
                // when the drop-off is rejected below.
                dropOffText.setVisibility(View.VISIBLE);
                labelText.setVisibility(View.VISIBLE);
                costLabelText.setVisibility(View.VISIBLE);
                roundTripBox.setVisibility(View.VISIBLE);

                double distanceCost = RideUtils.distanceBetween(pickupLatLng, dropOffLatLng);
                Log.d(TAG, "Utils Distance: " + distanceCost);
                
                // Values above 15 are rejected outright, leaving cost and distance unchanged, and the
                // sheet cannot be submitted until a drop-off is accepted.
                if(distanceCost > 15) {
                    Toast.makeText(DropOffActivity.this, "Unacceptable drop off", Toast.LENGTH_SHORT).show();
                    submitButton.setEnabled(false);
                    return;
                }

                // The value times 1000 must exceed 100: 0.08 gives 80 and shows the set-drop-off
                // toast, while 2.5 gives 2500 and is accepted.
                if((distanceCost * 1000) > 100) {
                    distance = distanceCost;
                    cost = RideUtils.calculateFare(distanceCost);
                    // The fare has a floor of 15: a computed fare of 9 becomes 15, while 22 is
                    // kept.
                    if(cost < 15)cost = 15;
                    // A round trip already checked keeps its fare.
                    if(roundTrip == 1)cost = (cost * 2) - 5;
                    costText.setText(String.format(getString(R.string.sdg), cost));
                    // expand the bottom sheet
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                    submitButton.setEnabled(true);
                }
                else{
                    Toast.makeText(DropOffActivity.this, R.string.have_to_set_drop_off, Toast.LENGTH_SHORT).show();
                    submitButton.setEnabled(false);
                }

                Log.d(TAG, "Distance/Meters: " + distance);
                Log.d(TAG, "Distance/KM: " + distance / 1000);
            }
        });
        
        openRideButton = (Button)findViewById(R.id.bOpenRide);
        openRideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(DropOffActivity.this, "This feature is under development ...", Toast.LENGTH_SHORT).show();
            }
        });

        View bottomSheetView = findViewById(R.id.bottom_sheet);

        bottomSheet = BottomSheetBehavior.from(bottomSheetView);

        labelText = (TextView)bottomSheetView.findViewById(R.id.tvLabel);
        pickupText = (TextView)bottomSheetView.findViewById(R.id.tvPickup);
        dropOffText = (TextView)bottomSheetView.findViewById(R.id.tvDropOff);
        costLabelText = (TextView) bottomSheetView.findViewById(R.id.costLabel);
        seatPicker = (NumberPicker)bottomSheetView.findViewById(R.id.npSeats);
        costText = (TextView)bottomSheetView.findViewById(R.id.tvCost);
        noteInput = (EditText)bottomSheetView.findViewById(R.id.etNote);
        roundTripBox = (AppCompatCheckBox)bottomSheetView.findViewById(R.id.cbRoundTrip);
        
        roundTripBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checking doubles the fare and subtracts 5, and unchecking reverses it: 20
                // becomes 35, and (35 + 5) / 2 brings it back to 20.
                if(b) {
                    roundTrip = 1;
                    
                    cost = (cost * 2) - 5;
                    costText.setText(String.format(getString(R.string.sdg), cost));
                }

                else {
                    roundTrip = 0;
                    
                    cost = (cost + 5)/2;
                    costText.setText(String.format(getString(R.string.sdg), cost));
                }

            }
        });
        
        FrameLayout flTop = (FrameLayout)bottomSheetView.findViewById(R.id.flTop);
        
        flTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // collapse the bottom sheet
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });
        
        submitButton = (Button)bottomSheetView.findViewById(R.id.bSubmit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Seats and note are captured only here; the picker and the note field are not
                // read anywhere else.
                seats = seatPicker.getValue();
                note = noteInput.getText().toString();
                
                // Notes over 100 characters stop the submit before the sheet is collapsed or the
                // dialog appears.
                if(note.length() > 100) {
                    Toast.makeText(DropOffActivity.this, "Note length is too long", Toast.LENGTH_SHORT).show();
                    return;
                }
                
                // Puts the sheet into the same state the flTop handler uses, then shows the driver
                // choice.
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                showDriverDialog();
            }
        });

        // get pickup location passed in the intent
        if(getIntent() != null) {
            Intent intent = getIntent();
            // The launching intent must carry a pickup LatLng, which the distance check, the
            // map-ready callback and the POST all use without null checks.
            pickupLatLng = intent.getParcelableExtra("pickup");
            String strAddress = intent.getStringExtra("strAddress");
            
            // A missing strAddress extra gives null, which leaves the pickup text empty.
            pickupText.setText(strAddress);
        }

        // Without Play services no client is built, so onConnected never runs and the map fragment
        // is never asked for its map.
        if(checkPlayServices()) {
            createApiClient();
        }
        else
            Toast.makeText(this, "Location not supported in this device", Toast.LENGTH_SHORT).show();
        
        // Fetched once per creation and posted as client_id.
        userId = RideUtils.getUserId(this);
    }
    
    /**
     * Show a dialog to ask user if they want to request for a specific driver or not
     */
    public void showDriverDialog() {

        // Inflated with no parent; each call builds a fresh dialog with fresh listeners.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_choose_driver, null);
        
        Button allDrivers = (Button)dialogView.findViewById(R.id.bAllDrivers);
        ImageView searchIcon = (ImageView)dialogView.findViewById(R.id.searchDriver);

        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent goToSearch = new Intent(DropOffActivity.this, SearchableActivity.class);
                // Request code 9000 is the one onActivityResult checks; the dialog stays open
                // during the search and is dismissed when a driver comes back.
                startActivityForResult(goToSearch, 9000);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(dialogView);
        builder.setCancelable(true);

        final AlertDialog dialog = builder.show();
        driverDialog = dialog;

        allDrivers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Posts to all drivers, even after an earlier search result set specialJockey to 1.
                dialog.dismiss();
                specialJockey = 0;
                submitRide();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result for the search request triggers a special-driver post; a cancelled
        // search leaves specialJockey and jockeyId untouched.
        if(resultCode == RESULT_OK && requestCode == 9000) {
            //jockey_id has been found so go ahead and request the jockey
            if(data != null) {
                if(driverDialog != null)driverDialog.dismiss();
                specialJockey = 1;
                // A missing jockey_id extra yields 0, which is still posted as jockey_id because
                // specialJockey is already 1.
                jockeyId = data.getLongExtra("jockey_id", 0);
                
                submitRide();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item returns true, but only the home item closes the screen.
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Load the map once the GoogleApiClient connects
     */
    @Override
    public void onConnected(Bundle bundle) {
        ( (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map) ).getMapAsync(this);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Repeats the call createApiClient makes right after building the client, so the existing
        // client is reused rather than rebuilt.
        apiClient.connect();
    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Only non-null values replace lastLocation.
        if(location != null){
            lastLocation = location;
        }
    }
    
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored before the permission check, so place selection and the drop-off button can use
        // it even when the method returns early below.
        map = googleMap;
        
        if(android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && 
                android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Without either location permission the method returns before the marker, camera move
            // and map listener are set up, so no address lookups run.
            return ;
        }
        
        map.setMyLocationEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        
        Bitmap origin = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_green);
        // The marker bitmap is scaled to 120 by 120 pixels without filtering.
        Bitmap originSmall = Bitmap.createScaledBitmap(origin, 120, 120, false);
        
        map.addMarker(new com.google.android.gms.maps.model.MarkerOptions().position(pickupLatLng).icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(originSmall)));
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(pickupLatLng, 16));

        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {

                //disable drop off button until dropoff address has been found
                dropOffButton.setEnabled(false);
                dropOffButton.setText(R.string.looking_for_address);

                // Sends for lookup the same position the drop-off button later reads; the button
                // stays disabled until fetchAddress answers.
                fetchAddress(map.getCameraPosition().target, dropOffText);
            }
        });
    }

    /**
     * Disconnect the GoogleApiClient when the Activity is stopped
     */
    @Override
    protected void onStop() {
        super.onStop();

        // apiClient is nulled only inside the branch that calls disconnect(), so onRequestPermissionsResult
        // can rebuild it later. Runtime failures here are logged rather than rethrown.
        try {
            if (apiClient != null) {
                if (apiClient.isConnected()) {
                    apiClient.disconnect();

                    apiClient = null;
                }
            }
        }catch (RuntimeException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // A granted 1231 result rebuilds the client only when apiClient is null; denials and
            // other request codes do nothing.
            case 1231:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(apiClient == null) {
                        createApiClient();
                    }
                }
                break;
        }
    }
}
