/*
 * Acts as the driver's home screen in safe mode: an online switch, a navigation drawer and a live
 * address line. The switch state is persisted under the "online" preference and mirrored in
 * onlineStatus. Going online schedules the NewRideService alarm and starts fused location updates;
 * going offline stops that service. Each location fix is reverse-geocoded into locationView and,
 * while online, posted to the server by sendLocation. The GoogleApiClient is built in onCreate
 * after a Play Services check, disconnected in onStop and reconnected in onRestart. onConnected
 * creates the LocationRequest that startLocationUpdates needs, so updates can only begin after the
 * client's first connection.
 */
package net.elnorel.jockey.driver;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Map;

import net.elnorel.jockey.AboutActivity;
import net.elnorel.jockey.BestDriversActivity;
import net.elnorel.jockey.ContactActivity;
import net.elnorel.jockey.LoginActivity;
import net.elnorel.jockey.ProfileActivity;
import net.elnorel.jockey.R;
import net.elnorel.jockey.RidesActivity;
import net.elnorel.jockey.services.AcceptanceService;
import net.elnorel.jockey.services.NewRideService;
import net.elnorel.jockey.utils.RequestManager;
import net.elnorel.jockey.utils.RideUtils;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SafeModeActivity extends AppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private long userId;
    /**
     * Holds 1 for online and 0 for offline. onConnected and onLocationChanged read it to decide
     * whether to track and send the location.
     */
    private int onlineStatus;

    /**
     * Created only in onConnected, and passed to every requestLocationUpdates call.
     */
    private LocationRequest locationRequest;
    private GoogleApiClient googleApiClient;
    /**
     * Set by the last-location lookup and by each fix. sendLocation's parameters read it when
     * Volley builds the request body.
     */
    private Location lastLocation;
    private TextView profilePoints, pointsView, nameView, profileName;
    private ImageView rankImage;
    private CircleImageView profileImage;
    private static final String LOG_TAG = SafeModeActivity.class.getSimpleName();
    private SharedPreferences prefs;
    private Toolbar toolbar;
    private SwitchCompat onlineSwitch;
    private TextView locationView;
    private LatLng latLng;
    private Button switchButton;

    private void reverseGeocode(final LatLng position, final TextView addressView) {

        // Coordinates are joined as "lat,lng", so a fix at 24.5, 46.7 yields latlng=24.5,46.7.
        final String input = position.latitude + "," + position.longitude;

        final String url = "https://maps.googleapis.com/maps/api/geocode/" +
                "json?latlng=" + input + "&key=" + getString(R.string.google_maps_key);

        // The fallback text is set at once so no older address stays visible while the request is
        // pending.
        addressView.setText("Unnamed Road");

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.wtf(LOG_TAG, "Result: " + response.toString());

                try {
                    // Only the first result's formatted_address is used. An empty results array
                    // makes getJSONObject(0) throw, which leads back to the fallback text.
                    String address = response.getJSONArray("results").getJSONObject(0)
                            .getString("formatted_address");
                    addressView.setText(address);
                } catch (JSONException e) {
                    e.printStackTrace();
                    addressView.setText("Unnamed Road");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                addressView.setText("Unnamed Road");
            }
        });

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));

        // Turns off HTTP keep-alive through a JVM-wide system property, so the change affects
        // every HttpURLConnection in the process.
        System.setProperty("http.keepAlive", "false");

        RequestManager.getInstance(this).addToRequestQueue(request);

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Runs on every switch change and on every onResume, so the current state is written to
     * preferences and sent to the server each time the screen returns.
     */
    private void updateOnlineStatus() {

        int status;

        // The offline path stops NewRideService but leaves location updates registered. Later
        // fixes are still geocoded, while onLocationChanged skips sendLocation because
        // onlineStatus is 0.
        if (!onlineSwitch.isChecked()) {
            stopNewRideService();
            Snackbar.make(onlineSwitch, R.string.offline_now,
                    Snackbar.LENGTH_SHORT).show();
            prefs.edit().putInt("online", 0).apply();
            status = 0;
        } else {
            Snackbar.make(onlineSwitch, R.string.online_now,
                    Snackbar.LENGTH_SHORT).show();
            // Updates start here only on a connected client. Otherwise onConnected starts them
            // once the connection comes up with onlineStatus already 1.
            if (googleApiClient != null) {
                if (googleApiClient.isConnected()) {
                    startLocationUpdates();
                }
            }
            NewRideService.scheduleAlarm(this);
            prefs.edit().putInt("online", 1).apply();
            status = 1;
        }

        onlineStatus = status;

        // Reports the same 0 or 1 to the server for this user id.
        RideUtils.changeStatus(this, userId, status);
    }

    private void promptEnableGps() {
        LocationManager manager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);

        // Only the GPS provider is checked. The dialog can't be dismissed by tapping outside, and
        // its positive button opens the system location settings.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_location_on_black_24dp);
            builder.setMessage(getString(R.string.enable_gps));
            builder.setPositiveButton(getString(R.string.submit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int i) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                    di.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int i) {
                    di.dismiss();
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * Each drawer item opens a screen or dialog, and the drawer is then closed for every item,
     * logout included.
     */
    private NavigationView.OnNavigationItemSelectedListener navItemListener = new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {

            switch (item.getItemId()) {
                case R.id.nav_balance:
                    startActivity(new Intent(SafeModeActivity.this, AddBalanceActivity.class));
                    break;
                case R.id.nav_best_drivers:
                    startActivity(new Intent(SafeModeActivity.this, BestDriversActivity.class));
                    break;
                case R.id.nav_my_rides:
                    startActivity(new Intent(SafeModeActivity.this, RidesActivity.class));
                    break;
                case R.id.nav_about:
                    startActivity(new Intent(SafeModeActivity.this, AboutActivity.class));
                    break;
                case R.id.nav_running_ride:
                    startActivity(new Intent(SafeModeActivity.this, RunningRidesActivity.class));
                    break;
                case R.id.nav_profile:
                    startActivity(new Intent(SafeModeActivity.this, ProfileActivity.class));
                    break;
                case R.id.nav_share:
                    RideUtils.showShareDialog(SafeModeActivity.this);
                    break;
                case R.id.nav_contact:
                    startActivity(new Intent(SafeModeActivity.this,
                            ContactActivity.class));
                    break;
                case R.id.nav_logout:
                    AlertDialog.Builder builder = new AlertDialog.Builder(SafeModeActivity.this);
                    builder.setTitle(R.string.sure_to_exit);
                    builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {
                            di.dismiss();
                            // Every default preference is cleared, including "online" and the
                            // profile values. userId is still in memory, so the offline status can
                            // be sent afterwards.
                            PreferenceManager.getDefaultSharedPreferences(SafeModeActivity.this)
                                    .edit().clear().apply();

                            RideUtils.changeStatus(SafeModeActivity.this, userId, 0);

                            Intent intent = new Intent(SafeModeActivity.this, LoginActivity.class);
                            // CLEAR_TOP together with NEW_TASK opens login as the start of a task,
                            // with any copy already in the stack brought to the top.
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

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(Gravity.START);

            // Returning true marks the item as handled and selected.
            return true;
        }
    };

    private boolean checkPlayServices() {
        // Any result other than SUCCESS returns false. The dialog, with request code 9000, is
        // shown only when the error can be resolved by the user.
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

        // Must run before setContentView so the inflated views use the default font.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/cocon.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        setContentView(R.layout.activity_safe_mode);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(navItemListener);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        onlineSwitch = (SwitchCompat) findViewById(R.id.swOnline);

        onlineStatus = prefs.getInt("online", 0);
        // The saved state is restored before the listener is attached, so setChecked here does not
        // fire updateOnlineStatus. onResume applies the state afterwards.
        if (onlineStatus == 1) {
            onlineSwitch.setChecked(true);
        } else {
            onlineSwitch.setChecked(false);
        }

        onlineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                updateOnlineStatus();
            }
        });


        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Request code 1231 is matched in onRequestPermissionsResult. The check and the
                // prompt apply only from API 23, where runtime permissions exist.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION}, 1231);
            }
        }

        // Without Play Services no client is built, so location tracking never starts and only the
        // toast is shown.
        if (checkPlayServices()) {
            promptEnableGps();
            buildGoogleApiClient();
            NewRideService.scheduleAlarm(this);
        } else {
            Toast.makeText(this, "Location not supported in this device", Toast.LENGTH_SHORT).show();
        }

        View headerView = navigationView.getHeaderView(0);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(SafeModeActivity.this, ProfileActivity.class);
                startActivity(i);
            }
        });

        profileImage = (CircleImageView) headerView.findViewById(R.id.profile_image);
        // Image load errors are swallowed. The URL is the uploads path plus the "image"
        // preference, defaulting to default.jpg, with app_logo shown on failure.
        try {
            Picasso.get()
                    .load("http://service.example/public/uploads/" + prefs.getString("image",
                            "default.jpg")).error(R.drawable.app_logo).into(profileImage);
        } catch (Exception ignored) {

        }

        profilePoints = (TextView) headerView.findViewById(R.id.tvPoints);
        // The empty-string prefix converts the int to text, so setText is not given an int that it
        // would read as a resource id.
        profilePoints.setText("" + prefs.getInt("points", 0));

        profileName = (TextView) headerView.findViewById(R.id.tvName);
        profileName.setText(prefs.getString("name", ""));

        pointsView = (TextView) findViewById(R.id.tvPoints);
        pointsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(SafeModeActivity.this, AddBalanceActivity.class);
                startActivity(i);
            }
        });
        pointsView.setText("" + prefs.getInt("points", 0));

        nameView = (TextView) findViewById(R.id.tvName);
        nameView.setText(prefs.getString("name", ""));

        // A missing rank defaults to 1. RideUtils maps it to a drawable id, which is decoded into
        // a bitmap.
        int rank = prefs.getInt("rank", 1);

        int icon = RideUtils.getRankIcon(rank);

        rankImage = (ImageView) findViewById(R.id.tvRank);
        rankImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), icon));

        // Must be set before onResume calls updateOnlineStatus, which sends this id to the server.
        userId = RideUtils.getUserId(this);

        AcceptanceService.scheduleService(this);

        locationView = (TextView) findViewById(R.id.tvLocation);

        switchButton = (Button) findViewById(R.id.bSwitch);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only finishes this activity; no online status is changed here.
                finish();
            }
        });

        Log.d(LOG_TAG, String.valueOf(onlineSwitch.isChecked()));
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer is closed first. Otherwise a confirmation dialog asks before finishing.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.sure_to_exit);
            builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int i) {
                    di.dismiss();
                    SafeModeActivity.this.finish();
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
        }
    }

    @Override
    protected void onResume() {
        // Image and points are re-read from preferences on every resume, so values changed while
        // this screen was hidden are shown.
        Picasso.get()
                .load("http://service.example/public/uploads/" + prefs.getString("image",
                        "default.jpg")).placeholder(R.drawable.app_logo)
                .error(R.drawable.app_logo)
                .into(profileImage);
        pointsView.setText("" + prefs.getInt("points", 0));
        profilePoints.setText("" + prefs.getInt("points", 0));
        updateOnlineStatus();
        super.onResume();
    }

    @Override
    protected void onStop() {
        try {
            // Updates are removed while the client is still connected, because stopLocationUpdates
            // acts only on a connected client. Only then is the client disconnected.
            if (googleApiClient != null) {
                if (googleApiClient.isConnected()) {
                    stopLocationUpdates();
                    googleApiClient.disconnect();
                }
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }

        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reconnecting leads to onConnected, which rebuilds the LocationRequest and resumes
        // updates if online.
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        locationRequest = new LocationRequest();
        // Asks for a fix every 20000 ms and accepts one no faster than every 10000 ms, at high
        // accuracy.
        locationRequest.setInterval(20000L);
        locationRequest.setFastestInterval(10000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // The method stops early only when both fine and coarse permission are missing. Either one
        // alone lets it continue.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (onlineStatus == 1) {
            startLocationUpdates();
        }

        LocationServices.getFusedLocationProviderClient(this)
                .getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) {
                    lastLocation = location;
                    // When a last location exists, updates are requested even if onlineStatus is
                    // 0. Only sending is gated by the online flag.
                    startLocationUpdates();
                    Log.d(LOG_TAG, "onConnected");
                }
            }
        });
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnecting leads back to onConnected, which requests updates again.
        googleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Every fix refreshes lastLocation, latLng and the address line. Only an online driver's
        // fix is also posted.
        if (location != null) {
            lastLocation = location;
            latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            reverseGeocode(latLng, locationView);
            Log.d(LOG_TAG, String.valueOf(googleApiClient.isConnected()));
            if (onlineStatus == 1) {
                sendLocation();
            }
        }
    }

    private void sendLocation() {
        Log.wtf(LOG_TAG, "I'm sending my lat/lng");
        // A form-encoded POST with no handling beyond logging. A failed send is not queued again.
        StringRequest request = new StringRequest(Request.Method.POST,
                "https://service.example/api/location/users",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(LOG_TAG, response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // All values are sent as strings. save_mode is always "1" and user_type is always
                // "jockey".
                Map<String, String> params = new HashMap<>();

                params.put("lat", lastLocation.getLatitude() + "");
                params.put("lng", lastLocation.getLongitude() + "");
                params.put("user_id", userId + "");
                params.put("user_type", "jockey");
                params.put("save_mode", "1");
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));

        System.setProperty("http.keepAlive", "false");

        RequestManager.getInstance(this).addToRequestQueue(request);
    }

    private void startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            // A missing or disconnected client is replaced by a new one that begins connecting.
            // Any exception from the request that follows is caught and printed.
            if (googleApiClient == null || !googleApiClient.isConnected()) {
                buildGoogleApiClient();
            }
            if (googleApiClient != null) {
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * connect() is asynchronous, and this activity receives onConnected or onConnectionFailed
     * afterwards.
     */
    private synchronized void buildGoogleApiClient() {
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
        googleApiClient.connect();
    }

    private void stopLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            if (googleApiClient != null && googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, SafeModeActivity.this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopNewRideService() {
        // Stops a running NewRideService instance. The alarm scheduled through
        // NewRideService.scheduleAlarm is not touched here.
        Intent alarm = new Intent(this, NewRideService.class);
        stopService(alarm);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked. A client is built here only if onCreate did not
        // already build one.
        if (requestCode == 1231) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (googleApiClient == null) {
                    buildGoogleApiClient();
                }
            }
        }
    }
}
