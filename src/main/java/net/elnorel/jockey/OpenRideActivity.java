/*
 * Shows a ride in progress on a map, for either a jockey or a client, according to the stored
 * "user_type" preference. onCreate loads the ride: a jockey gets it from the intent's Ride, and a
 * client gets it from shared preferences. It then builds the pickup Location, wires the
 * bottom-sheet buttons, and starts the map and the Google API client. Once connected, location
 * updates drive onLocationChanged. For a jockey this posts its position and offers the start
 * button near pickup; for a client it polls the jockey's position, recomputes the fare, notifies
 * once when the jockey is near and checks whether the ride has started. Ending a ride posts a
 * rating and destination, clears the stored ride keys and returns to the main screen.
 */
package net.elnorel.jockey;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.github.pavlospt.CircleView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Map;

import net.elnorel.jockey.model.Ride;
import net.elnorel.jockey.services.RideEndService;
import net.elnorel.jockey.utils.RequestManager;
import net.elnorel.jockey.utils.RideUtils;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class OpenRideActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener, com.google.android.gms.maps.OnMapReadyCallback {

    /**
     * Log tag shared by every request callback in this activity.
     */
    private static final String TAG = OpenRideActivity.class.getSimpleName();
    /**
     * Set only in onMapReady, so marker drawing in the network callbacks relies on the map having
     * arrived first.
     */
    private com.google.android.gms.maps.GoogleMap map;
    private Bitmap userMarkerBitmap;
    private Bitmap greenMarkerBitmap;

    /**
     * Pickup point, filled in onCreate from the Ride (jockey) or from preferences (client), and
     * used for the pickup marker and camera.
     */
    private LatLng pickupLatLng;
    /**
     * Location copy of pickupLatLng, so distanceTo can measure metres from any position to the
     * pickup.
     */
    private Location pickupLocation;

    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;
    /**
     * Latest device position, from the last known location or a location update; null until one of
     * those arrives.
     */
    private Location currentLocation;

    private BottomSheetBehavior bottomSheet;
    private Button startRideButton;

    /**
     * Either "jockey" or "client" from preferences; every branch compares against these two
     * literals, so any other value leaves most behaviour off.
     */
    private String userType;
    private String jockeyPhone;
    private String jockeyName;
    private String jockeyImage;
    private long rideId;
    private long userId;
    /**
     * Single marker for the moving party, removed and re-added on each position update so only one
     * is ever on the map.
     */
    private com.google.android.gms.maps.model.Marker driverMarker;
    private long jockeyId;

    /**
     * Assigned only on the jockey path of onCreate; its count is 0 before the ride starts and 1
     * after startRide succeeds.
     */
    private Ride runningRide;

    private long clientId;

    private Button endRideButton;
    private Button emergencyButton;

    /**
     * Whole-number fare last shown in fareView.
     */
    private int fare;
    /**
     * Ensures the "jockey is near" notification fires at most once for this activity instance.
     */
    private boolean nearNotified;
    private CircleView fareView;

    /**
     * Converts metres to a fare at 1.8 per 100 m and truncates toward zero, e.g. 1250 m gives 12.5
     * * 1.8 = 22.5, shown as 22.
     */
    private void updateFare(double distance) {
        fare = (int) (distance / 100.0 * 1.8);
        fareView.setTitleText(fare + "");
    }

    /**
     * Posts the ride end with the given rating and shows a blocking progress dialog until the
     * server answers.
     */
    private void endRide(final float rating) {
        final ProgressDialog dialog = new ProgressDialog(OpenRideActivity.this);
        dialog.setMessage(getString(R.string.please_wait));
        dialog.show();

        StringRequest request = new StringRequest(Request.Method.POST,
                "https://rides.example/api/rides/end", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dialog.dismiss();
                Log.d(TAG, response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int status = jsonObject.getInt("status");
                    // Only status 1 clears state and leaves; any other status leaves the activity
                    // as it is, with the dialog already dismissed.
                    if (status == 1) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                                OpenRideActivity.this);
                        // Removes every stored key describing the current ride so the ended ride
                        // is no longer read as active from preferences.
                        prefs.edit().remove("ride_id")
                                .remove("pickup_lat")
                                .remove("pickup_lng")
                                .remove("destination_lat")
                                .remove("destination_lng")
                                .remove("ride_type")
                                .remove("jockey_id")
                                .remove("jockey_phone")
                                .remove("jockey_image")
                                .remove("jockey_name")
                                .apply();
                        Toast.makeText(OpenRideActivity.this, "Ride has been ended :)",
                                Toast.LENGTH_SHORT).show();
                        RideUtils.openMainScreen(OpenRideActivity.this);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                error.printStackTrace();
                Toast.makeText(OpenRideActivity.this, R.string.connection_error,
                        Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The destination is the device's most recent position at the moment Volley builds
                // the body, not where the ride started.
                params.put("ride_id", rideId+"");
                params.put("rating", rating + "");
                params.put("client_id", userId + "");
                params.put("destination_lat", currentLocation.getLatitude() + "");
                params.put("destination_lng", currentLocation.getLongitude() + "");
                return params;
            }
        };
        // 5 s timeout, one retry and a backoff multiplier of 1.0, so the retry also waits 5 s; the
        // other requests here use the same policy.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        RequestManager.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Registers this activity for connection and failure callbacks; location updates begin only
     * from onConnected.
     */
    private synchronized void buildGoogleApiClient() {
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(com.google.android.gms.location.LocationServices.API).build();
        googleApiClient.connect();
    }

    /**
     * Both permissions must be missing to skip; with either one granted the updates are removed.
     */
    private void stopLocationUpdates() {
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && android.support.v4.app.ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Must run while googleApiClient is connected, which onStop checks before calling it.
        com.google.android.gms.location.LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
    }

    /**
     * Uses locationRequest, which is created only in onConnected, so this is called only after a
     * connection exists.
     */
    private void startLocationUpdates() {
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && android.support.v4.app.ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        com.google.android.gms.location.LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,
                locationRequest, this);
    }

    /**
     * Client side: asks the server where the jockey of this ride is, redraws the jockey marker and
     * updates fare and proximity.
     */
    private void fetchRunningLocation() {
        StringRequest request = new StringRequest(Request.Method.POST,
                "https://rides.example/api/rides/running/location", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int status = jsonObject.getInt("status");
                    if (status == 1) {
                        // The payload arrives as a JSON string inside "data" and is parsed a
                        // second time to reach lat and lng.
                        JSONObject data = new JSONObject(jsonObject.getString("data"));
                        LatLng latLng = new LatLng(Double.parseDouble(data.getString("lat")),
                                Double.parseDouble(data.getString("lng")));

                        if (driverMarker != null) driverMarker.remove();

                        driverMarker = map.addMarker(new com.google.android.gms.maps.model.MarkerOptions()
                                .position(latLng)
                                .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(userMarkerBitmap)));
                        // An empty provider name is enough here because the Location only serves
                        // as a distanceTo operand.
                        Location jockeyLocation = new Location("");
                        jockeyLocation.setLatitude(latLng.latitude);
                        jockeyLocation.setLongitude(latLng.longitude);

                        // Metres from the jockey to the pickup point; the fare shown to the client
                        // is derived from this, not from the client's own position.
                        float distanceFromMe = jockeyLocation.distanceTo(pickupLocation);
                        updateFare(distanceFromMe);

                        Log.wtf(TAG, "FAR: " + distanceFromMe);
                        // Rounds before comparing, so 300.4 m counts as near (300) but 300.5 m
                        // does not (301).
                        if (Math.round(distanceFromMe) <= 300 && !nearNotified) {
                            Notification.Builder builder = new Notification.Builder(getApplicationContext());
                            builder.setContentTitle("Jockey is Near");
                            builder.setContentText(getString(R.string.jockey_near));
                            builder.setSmallIcon(R.drawable.app_logo);
                            builder.setAutoCancel(true);
                            Notification notification = builder.build();
                            NotificationManager manager = (NotificationManager) getSystemService(
                                    Context.NOTIFICATION_SERVICE);
                            // Uses notification id 0, so a later post with the same id would
                            // replace this one instead of stacking.
                            manager.notify(0, notification);
                            nearNotified = true;
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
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
                Map<String, String> params = new HashMap<>();
                // Before the first position is known only jockey_id is sent; the client's
                // coordinates and id are added once currentLocation exists.
                if (currentLocation != null) {
                    params.put("lat", currentLocation.getLatitude() + "");
                    params.put("lng", currentLocation.getLongitude() + "");
                    params.put("client_id", userId + "");
                }
                params.put("jockey_id", jockeyId + "");
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        // Turns off HTTP keep-alive process-wide for connection stacks that read this system
        // property, before the request is queued.
        System.setProperty("http.keepAlive", "false");
        RequestManager.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Jockey side: reports the jockey's own position and draws the marker at the coordinates the
     * server sends back.
     */
    private void fetchJockeyLocation() {
        StringRequest request = new StringRequest(Request.Method.POST, "https://rides.example/api/location/users",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // This endpoint returns lat and lng at the top level, unlike the
                            // running-location endpoint, which nests them in a "data" string.
                            if (driverMarker != null) driverMarker.remove();
                            driverMarker = map.addMarker(new com.google.android.gms.maps.model.MarkerOptions()
                                    .position(new LatLng(jsonObject.getDouble("lat"),
                                            jsonObject.getDouble("lng")))
                                    .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(userMarkerBitmap)));
                        } catch (Exception e1) {
                            e1.printStackTrace();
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
                Map<String, String> params = new HashMap<>();
                // Reads currentLocation directly; onLocationChanged calls this only after it has
                // stored a non-null location.
                params.put("lat", currentLocation.getLatitude()+"");
                params.put("lng", currentLocation.getLongitude()+"");
                params.put("user_id", userId+"");
                // Fixed values identify the caller as a jockey asking for a single record.
                params.put("user_type", "jockey");
                params.put("single", "1");
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        System.setProperty("http.keepAlive", "false");
        RequestManager.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Client side: polls whether the jockey has started the ride, using the ride id in the query
     * string of a GET.
     */
    private void checkRideStarted() {
        Log.d(TAG, "checking ride started");
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                "http://rides.example/api/rides/start?ride_id="+rideId, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());
                        try {
                            // Reveals the fare, emergency and end-ride controls; once fareView is
                            // visible onLocationChanged stops calling this method.
                            if (response.getInt("status") == 1) {
                                fareView.setVisibility(View.VISIBLE);
                                emergencyButton.setVisibility(View.VISIBLE);
                                endRideButton.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        RequestManager.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Jockey side: asks the server to start the ride, and the response decides whether the UI
     * switches to the running state.
     */
    private void startRide() {
        StringRequest request = new StringRequest(Request.Method.POST,
                "http://rides.example/api/rides/start", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Toast toast;
                    if (jsonObject.getInt("status") == 1) {
                        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        fareView.setVisibility(View.VISIBLE);
                        // Count 1 makes onLocationChanged update the fare and stops it from
                        // showing the start button again.
                        runningRide.setCount(1);
                        startRideButton.setVisibility(View.GONE);
                        toast = Toast.makeText(OpenRideActivity.this,
                                jsonObject.getString("data"), Toast.LENGTH_SHORT);
                    }else if(jsonObject.getInt("status") == -1){
                        toast = Toast.makeText(OpenRideActivity.this,
                                jsonObject.getString("data"), Toast.LENGTH_SHORT);
                    }else return;
                    toast.show();
                } catch (Exception e1) {
                    e1.printStackTrace();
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
                Map<String, String> params = new HashMap<>();
                params.put("ride_id", rideId+"");
                // The jockey_id field carries userId because on this path the signed-in user is
                // the jockey.
                params.put("jockey_id", userId+"");
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        RequestManager.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Returns false when Play services are unavailable; for recoverable errors it also shows the
     * system dialog with request code 9000.
     */
    private boolean checkPlayServices() {
        int resultCode = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != com.google.android.gms.common.ConnectionResult.SUCCESS) {
            if (com.google.android.gms.common.GooglePlayServicesUtil.isUserRecoverableError(resultCode))
                com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
            return false;
        }
        return true;
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects right away; onConnected then builds a new request and restarts updates.
        googleApiClient.connect();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null locations are ignored, so currentLocation only ever moves to a real fix.
        if (location != null) {
            currentLocation = location;
            if (userType.equals("jockey")) {
                fetchJockeyLocation();
                // Metres from the jockey's current fix to pickup; once started this same value
                // becomes the fare base.
                float distanceFromPickup = location.distanceTo(pickupLocation);
                Log.d(TAG, "DISTANCE " + distanceFromPickup);
                if (runningRide.getCount() == 1) {
                    updateFare(distanceFromPickup);
                }
                // The start button appears only while the ride is unstarted and the jockey is
                // within 350 m after rounding, e.g. 349.6 m rounds to 350 and is not enough.
                if(Math.round(distanceFromPickup) < 350
                        && runningRide.getCount() == 0) {
                    startRideButton.setVisibility(View.VISIBLE);
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }else if(userType.equals("client")) {
                fetchRunningLocation();
                // Keeps polling the start state on every update until checkRideStarted makes
                // fareView visible.
                if(fareView.getVisibility() == View.GONE) checkRideStarted();
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // High-accuracy updates about every 10 s, and never more often than every 5 s even when
        // other apps request faster fixes.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(5000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        startLocationUpdates();
    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {

    }

    /**
     * Also called again from onRequestPermissionsResult, because without a location permission it
     * returns before drawing anything.
     */
    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
        map = googleMap;

        if (android.support.v4.app.ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && android.support.v4.app.ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        map.setMyLocationEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        // The client seeds currentLocation from the last known fix and polls the jockey at once;
        // this first poll usually runs before the fix arrives and sends only jockey_id.
        if(this.userType.equals("client")) {
            com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(this).getLastLocation().addOnSuccessListener(this,
                    new com.google.android.gms.tasks.OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if(location != null) currentLocation = location;
                        }
                    });
            fetchRunningLocation();
        }else {
            // The jockey marks its own last known position until location updates take over the
            // marker.
            com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(this).getLastLocation().addOnSuccessListener(this,
                    new com.google.android.gms.tasks.OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if(location != null) {
                                currentLocation = location;
                                if (driverMarker != null) driverMarker.remove();
                                driverMarker = map.addMarker(new com.google.android.gms.maps.model.MarkerOptions()
                                        .position(new LatLng(currentLocation.getLatitude(),
                                                currentLocation.getLongitude()))
                                        .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(userMarkerBitmap)));
                            }
                        }
                    });


        }
        // Green pickup marker with its info window opened, then the camera centres on pickup and
        // animates to zoom level 11.
        map.addMarker(new com.google.android.gms.maps.model.MarkerOptions()
                .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(greenMarkerBitmap))
                .position(pickupLatLng)
                .title("Pickup")).showInfoWindow();
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(pickupLatLng));
        map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(11.0f));
    }

    /**
     * Wraps the base context so Calligraphy can apply the default font set up in onCreate.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Builds the rating dialog showing the jockey's name and photo; submitting it is the only path
     * in this class to endRide.
     */
    public void showEndRideDialog() {
        final android.support.v7.app.AlertDialog dialog;

        View view = getLayoutInflater().inflate(R.layout.dialog_end_ride, null);
        Button submit = (Button) view.findViewById(R.id.bSubmit);
        final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
        TextView tvName = (TextView) view.findViewById(R.id.tvName);
        CircleImageView photo = (CircleImageView) view.findViewById(R.id.ivPhoto);

        tvName.setText(jockeyName);
        // The photo path is appended to the uploads base URL; the placeholder shows until the
        // image loads or if it fails.
        Glide.with(this).
                load("http://rides.example/public/uploads/"+jockeyImage)
                .placeholder(R.drawable.user)
                .into(photo);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setView(view);
        builder.setCancelable(true);
        dialog = builder.show();

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The RatingBar value is passed as a float, so half steps, if the bar allows them,
                // reach the server unchanged.
                endRide(ratingBar.getRating());
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // A jockey leaves for the main screen without ending or cancelling the ride.
        if(userType.equals("jockey")) {
            RideUtils.openMainScreen(OpenRideActivity.this);
        }else {
            // A client must confirm, and confirming cancels the ride through RideUtils with this
            // user and ride id.
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setMessage("Ride will be canceled");
            builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    RideUtils.cancelRide(OpenRideActivity.this,userId,rideId);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(true);
            builder.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Font defaults are configured before setContentView so the inflated views pick them up.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/cocon.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        setContentView(R.layout.activity_open_ride);

        // Runtime permissions exist only from Android M; request code 1231 is matched in
        // onRequestPermissionsResult.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(android.support.v4.content.ContextCompat.checkSelfPermission(OpenRideActivity.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    || android.support.v4.content.ContextCompat.checkSelfPermission(OpenRideActivity.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                android.support.v4.app.ActivityCompat.requestPermissions(OpenRideActivity.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION},
                        1231);
            }
        }

        // The map and API client are set up only when Play services are available; otherwise a
        // toast is shown and no location updates ever arrive.
        if (checkPlayServices()) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMapAsync(this);
            buildGoogleApiClient();
        } else
            Toast.makeText(this, "Location not supported in this device",
                    Toast.LENGTH_SHORT).show();

        // The pickup marker is scaled to 150 px and the moving-party marker to 100 px, and both
        // are reused for every marker drawn.
        greenMarkerBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_marker_green);
        greenMarkerBitmap = Bitmap.createScaledBitmap(greenMarkerBitmap, 150, 150, false);

        this.userMarkerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.raksha);
        this.userMarkerBitmap = Bitmap.createScaledBitmap(userMarkerBitmap,100,100,false);

        this.userId = RideUtils.getUserId(this);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
                this);
        // Defaults of 0 and "" apply when the keys are missing; an empty user type selects neither
        // role branch below.
        rideId = preferences.getLong("ride_id", 0);
        userType = preferences.getString("user_type", "");
        fareView = (CircleView) findViewById(R.id.tvCost);
        fareView.setVisibility(View.GONE);

        if(userType.equals("jockey")) {

            RideEndService.scheduleAlarm(this);
            // The jockey path takes the whole ride from the launching intent, and its count
            // decides whether the fare is shown at once.
            runningRide = getIntent().getParcelableExtra("running_ride");
            pickupLatLng = runningRide.getPickupLatLng();
            clientId = runningRide.getTimestamp();
            jockeyPhone = runningRide.getDropName();
            if(runningRide.getCount() == 1) {
                fareView.setVisibility(View.VISIBLE);
            }else {
                fareView.setVisibility(View.GONE);
            }
        }else if(userType.equals("client")) {

            // The client path rebuilds the ride from preferences; pickup coordinates are stored as
            // strings and parsed to doubles.
            jockeyId = preferences.getLong("jockey_id", 0);
            jockeyPhone = preferences.getString("jockey_phone", "");
            jockeyName = preferences.getString("jockey_name", "");
            jockeyImage = preferences.getString("jockey_image", "");

            pickupLatLng = new LatLng(
                    Double.parseDouble(preferences.getString("pickup_lat", "")),
                    Double.parseDouble(preferences.getString("pickup_lng", "")));
        }

        // Built before the map or location callbacks can run, since both distance checks measure
        // against it.
        pickupLocation = new Location("");
        pickupLocation.setLatitude(pickupLatLng.latitude);
        pickupLocation.setLongitude(pickupLatLng.longitude);

        // The bottom sheet holds the call, emergency, end-ride and start-ride controls; most of
        // them collapse it after use.
        View sheet = findViewById(R.id.bottom_sheet);
        bottomSheet = BottomSheetBehavior.from(sheet);
        ((FrameLayout) sheet.findViewById(R.id.up)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //check current state of the bottom sheet
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                if(bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED)
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                else if(bottomSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED)
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        ((Button) sheet.findViewById(R.id.bCall)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL only fills in the dialer with the stored number; the user still
                // places the call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + jockeyPhone));
                startActivity(intent);
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        // Hidden until the server reports the ride started; the confirmed action sends user,
        // jockey and ride ids through RideUtils.
        emergencyButton = (Button) sheet.findViewById(R.id.bEmergency);
        emergencyButton.setVisibility(View.GONE);
        emergencyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(OpenRideActivity.this);
                builder.setTitle(R.string.emergency_note);
                builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        RideUtils.sendEmergency(OpenRideActivity.this,
                                userId, jockeyId, rideId);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(true);
                builder.show();
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        // Hidden at first and made visible by checkRideStarted when the ride has started.
        endRideButton = (Button) sheet.findViewById(R.id.bEndRide);
        endRideButton.setVisibility(View.GONE);
        endRideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEndRideDialog();
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        // Starts hidden for both roles; onLocationChanged shows it to a jockey who is near pickup.
        startRideButton = (Button) sheet.findViewById(R.id.bStartRide);
        if(userType.equals("client")) startRideButton.setVisibility(View.GONE);
        startRideButton.setVisibility(View.GONE);
        startRideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRide();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only the 1231 request from onCreate is handled; the grant is judged by the first
        // permission in the result alone.
        switch (requestCode) {
            case 1231: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // If permission came after setup, this resumes it: it builds the client if
                    // needed, starts updates if already connected, and re-runs onMapReady.
                    if (googleApiClient == null) {
                        buildGoogleApiClient();
                    } else if (googleApiClient.isConnected()) {
                        startLocationUpdates();
                    }
                    if (map != null) {
                        onMapReady(map);
                    }
                }
                return;
            }
        }
    }

    /**
     * Reconnects when returning from the stopped state; onConnected restarts the location updates.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (googleApiClient != null)
            googleApiClient.connect();
    }

    /**
     * Updates are removed before disconnecting, because removing them needs a live connection;
     * runtime errors are logged so stopping always completes.
     */
    @Override
    protected void onStop() {
        try {
            if (googleApiClient != null && googleApiClient.isConnected()) {
                stopLocationUpdates();
                googleApiClient.disconnect();
            }
        }catch(RuntimeException e) {
            e.printStackTrace();
        }
        super.onStop();
    }
}
