/*
 * Coordinates three asynchronous sources: the Google API client connection, the map callback and
 * location fixes. On connect, the map is requested and location updates start. onMapReady installs
 * the camera-idle listener that drives the address lookup. centreMap is called from both the map
 * path and the location path, but it acts only once both a map and a fix exist. It then sets
 * centred and stops updates, so the camera is moved automatically once per activity instance. The
 * navigation drawer opens the other screens or logs out to LoginActivity.
 */
package net.elnorel.jockey.client;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;

import net.elnorel.jockey.AboutActivity;
import net.elnorel.jockey.BestDriversActivity;
import net.elnorel.jockey.ContactActivity;
import net.elnorel.jockey.LoginActivity;
import net.elnorel.jockey.ProfileActivity;
import net.elnorel.jockey.R;
import net.elnorel.jockey.RidesActivity;
import net.elnorel.jockey.TermsActivity;
import net.elnorel.jockey.utils.RequestManager;
import net.elnorel.jockey.utils.RideUtils;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The client's home: the map centres on the device's location, the address under the centre pin
 * is looked up each time the camera stops, and the pickup button hands that position and address
 * to DropOffActivity.
 */
public class ClientMainActivity extends AppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener, OnMapReadyCallback {

    private static final String LOG_TAG = ClientMainActivity.class.getSimpleName();

    /**
     * Read once in onCreate. Logout uses it after the preferences have been cleared.
     */
    private long userId;
    /**
     * Stays null when Play services are unavailable. onStart, onStop and the update helpers all
     * check for null before using it.
     */
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;
    /**
     * Latest fix, from either getLastLocation or the periodic updates.
     */
    private Location lastLocation;
    /**
     * Null until onMapReady. centreMap and onRequestPermissionsResult check it before use.
     */
    private GoogleMap map;
    /**
     * Once true, centreMap does nothing and startLocationUpdates returns early. Later fixes and
     * reconnects therefore never move the camera again.
     */
    private boolean centred;
    /**
     * The camera target at the latest idle. It is null until the first idle, and the pickup button
     * stays disabled until then.
     */
    private LatLng pickupLatLng;
    private TextView pickupView;
    private Button pickupButton;

    /**
     * Looks up the address of a position: it sets a placeholder, then queues a geocoding GET.
     * Success shows the first result's formatted_address. A parse failure or network error keeps
     * the placeholder. Both outcomes re-enable the pickup button.
     */
    private void reverseGeocode(final LatLng latLng) {

        // Concatenating doubles uses Double.toString, so the query has dot decimals in every
        // locale. For example, latitude 15.5 and longitude 32.5 give "15.5,32.5".
        final String input = latLng.latitude + "," + latLng.longitude;

        final String url = "https://maps.googleapis.com/maps/api/geocode/" +
                "json?latlng=" + input + "&key=" + getString(R.string.google_maps_key);

        // Shown while the lookup runs, and left in place if it fails.
        pickupView.setText("Unnamed Road");

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(LOG_TAG, "Result: " + response.toString());

                try {
                    // Only the first result is used. An empty results array makes getJSONObject(0)
                    // throw, which lands in the catch below.
                    String address = response.getJSONArray("results").getJSONObject(0)
                            .getString("formatted_address");
                    pickupView.setText(address);
                } catch (JSONException e) {
                    e.printStackTrace();
                    pickupView.setText("Unnamed Road");
                }
                // Re-enabled in both callbacks, so a failed lookup still lets the client continue
                // with the placeholder text.
                pickupButton.setEnabled(true);
                pickupButton.setText(R.string.client_set_pickup);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                pickupView.setText("Unnamed Road");
                pickupButton.setEnabled(true);
                pickupButton.setText(R.string.client_set_pickup);
            }
        });

        // 5000 ms timeout, one retry at 10000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));

        // This changes a process-wide property, so it applies to every later HttpURLConnection,
        // not just this request.
        System.setProperty("http.keepAlive", "false");

        RequestManager.getInstance(this).addToRequestQueue(request);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Every item, including unknown ids, falls through to closing the drawer, and the listener
     * returns true so the item is shown as selected.
     */
    private NavigationView.OnNavigationItemSelectedListener navItemListener = new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {

            switch (item.getItemId()) {
                case R.id.nav_profile:
                    startActivity(new Intent(ClientMainActivity.this, ProfileActivity.class));
                    break;
                case R.id.nav_my_rides:
                    startActivity(new Intent(ClientMainActivity.this, RidesActivity.class));
                    break;
                case R.id.nav_best_drivers:
                    startActivity(new Intent(ClientMainActivity.this, BestDriversActivity.class));
                    break;
                case R.id.nav_share:
                    RideUtils.showShareDialog(ClientMainActivity.this);
                    break;
                case R.id.nav_about:
                    startActivity(new Intent(ClientMainActivity.this, AboutActivity.class));
                    break;
                case R.id.nav_contact:
                    startActivity(new Intent(ClientMainActivity.this, ContactActivity.class));
                    break;
                case R.id.nav_terms:
                    startActivity(new Intent(ClientMainActivity.this, TermsActivity.class));
                    break;
                case R.id.nav_logout:
                    AlertDialog.Builder builder = new AlertDialog.Builder(ClientMainActivity.this);
                    builder.setTitle(R.string.sure_to_exit);
                    builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {
                            // Clears every default shared preference before the status call.
                            // changeStatus still has the id because userId was copied into the
                            // field in onCreate.
                            di.dismiss();
                            PreferenceManager.getDefaultSharedPreferences(ClientMainActivity.this)
                                    .edit().clear().apply();

                            RideUtils.changeStatus(ClientMainActivity.this, userId, 0);

                            Intent intent = new Intent(ClientMainActivity.this, LoginActivity.class);
                            // The flags start LoginActivity in a new task and clear any activities
                            // above an existing instance of it.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {
                            di.dismiss();
                        }
                    });
                    builder.setCancelable(true);
                    builder.show();

                    break;
            }

            // This also runs for logout, so the drawer closes while the confirmation dialog stays
            // up.
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(Gravity.START);

            return true;
        }
    };

    /**
     * Returns true only for SUCCESS. For a recoverable error it also shows the Play services
     * dialog with request code 9000; in every failure case it returns false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        9000).show();
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/cocon.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        setContentView(R.layout.activity_client_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(navItemListener);

        pickupView = (TextView) findViewById(R.id.tvPickup);

        pickupButton = (Button) findViewById(R.id.bPickup);
        // Kept disabled until the first address lookup finishes. By then the idle listener has set
        // pickupLatLng, so the click never sends a null pickup.
        pickupButton.setEnabled(false);
        pickupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ClientMainActivity.this, DropOffActivity.class);
                // LatLng is Parcelable, so it travels as an extra as-is. The address is the
                // visible text, which may be the placeholder.
                intent.putExtra("pickup", pickupLatLng);
                intent.putExtra("strAddress", pickupView.getText().toString());
                startActivity(intent);
            }
        });

        userId = RideUtils.getUserId(this);

        // Runtime permissions apply from API 23. If either location permission is missing, both
        // are requested, and the answer comes back in onRequestPermissionsResult under code 1231.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION}, 1231);
            }
        }

        // Without Play services the client is never built. onStart then never connects, and the
        // map fragment is never asked for its map.
        if (checkPlayServices()) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API).build();
        } else {
            Toast.makeText(this, "Location not supported in this device", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onConnected follows a successful connect and drives both the map request and the
        // location updates.
        if (googleApiClient != null && !googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        // Any RuntimeException from stopping updates or disconnecting is caught, so super.onStop
        // always runs.
        try {
            if (googleApiClient != null && googleApiClient.isConnected()) {
                // Updates are removed while the client is still connected, because
                // stopLocationUpdates only acts on a connected client.
                stopLocationUpdates();
                googleApiClient.disconnect();
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }

        super.onStop();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The map is requested only once. Reconnects after a later onStart reuse the map already
        // held.
        if (map == null) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        }

        // This does nothing once the map has been centred, so reconnects do not restart updates.
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspended connection is simply reconnected, and onConnected then runs again.
        googleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Null fixes are ignored. A real fix centres the map only if the map is ready and not yet
        // centred.
        if (location != null) {
            lastLocation = location;
            centreMap();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        // The listener fires whenever the camera stops, including after the centring move. That
        // move therefore starts the first address lookup.
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Disabled during the lookup so the button cannot send a new position with the
                // previous address.
                pickupButton.setEnabled(false);
                pickupButton.setText(R.string.looking_for_address);

                // The target is the point under the centre pin.
                pickupLatLng = map.getCameraPosition().target;
                reverseGeocode(pickupLatLng);
            }
        });

        // Either location permission is enough to turn on the my-location layer and its button.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(true);
        }

        // Covers the case where a fix arrived before the map was ready.
        centreMap();
    }

    private void centreMap() {
        // Whichever of map or fix arrives second does the centring. The centred flag makes every
        // later call a no-op.
        if (map == null || lastLocation == null || centred) {
            return;
        }
        centred = true;
        // Centres the camera on the fix at zoom level 16 with no animation.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 16));
        // One fix is all this screen needs, so updates stop right after centring.
        stopLocationUpdates();
    }

    private void startLocationUpdates() {
        // Returns unless at least one of the two location permissions has been granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (centred || googleApiClient == null || !googleApiClient.isConnected()) {
            return;
        }

        // Asks for the last known location as a quick first fix. Passing the activity ties the
        // listener to its lifecycle.
        LocationServices.getFusedLocationProviderClient(this)
                .getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) {
                    lastLocation = location;
                    centreMap();
                }
            }
        });

        // Periodic updates are also requested: every 20000 ms, no faster than 10000 ms, at high
        // accuracy. Whichever fix centres the map first, centreMap removes these updates.
        if (!centred) {
            locationRequest = new LocationRequest();
            locationRequest.setInterval(20000L);
            locationRequest.setFastestInterval(10000L);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        }
    }

    private void stopLocationUpdates() {
        // Removing updates needs a connected client, so a missing or disconnected client is
        // skipped.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 1231 is the request code used in onCreate.
        if (requestCode == 1231) {
            // Only the first result, fine location, is checked. startLocationUpdates then checks
            // both permissions again itself.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocationUpdates();
                // If the map is not ready yet, onMapReady enables the layer itself once it
                // arrives.
                if (map != null) {
                    map.setMyLocationEnabled(true);
                    map.getUiSettings().setMyLocationButtonEnabled(true);
                }
            }
        }
    }
}
