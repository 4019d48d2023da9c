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
import android.support.v7.app.d;
import android.support.v7.app.e;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.a.m;
import com.a.a.a.p;
import com.a.a.u;
import com.b.a.e_2;
import com.github.pavlospt.CircleView;
import com.google.android.gms.common.api.f;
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

public class OpenRideActivity extends e implements
        f.b_2, f.c, com.google.android.gms.location.e, com.google.android.gms.maps.e {

    private static final String TAG = OpenRideActivity.class.getSimpleName();
    private com.google.android.gms.maps.c map;
    private Bitmap userMarkerBitmap;
    private Bitmap greenMarkerBitmap;

    private LatLng pickupLatLng;
    private Location pickupLocation;

    private f googleApiClient;
    private LocationRequest locationRequest;
    private Location currentLocation;

    private BottomSheetBehavior bottomSheet;
    private Button startRideButton;

    private String userType;
    private String jockeyPhone;
    private String jockeyName;
    private String jockeyImage;
    private long rideId;
    private long clientId;
    private com.google.android.gms.maps.model.e driverMarker;
    private long jockeyId;

    private Ride runningRide;

    private long rideClientId;

    private Button endRideButton;
    private Button emergencyButton;

    private int fare;
    private boolean nearNotified;
    private CircleView fareView;

    private void updateFare(double distance) {
        fare = (int) (distance / 100.0 * 1.8);
        fareView.setTitleText(fare + "");
    }

    private void endRide(final float rating) {
        final ProgressDialog dialog = new ProgressDialog(OpenRideActivity.this);
        dialog.setMessage(getString(R.string.please_wait));
        dialog.show();

        p request = new p(1,
                "http://rides.example/api/rides/end", new com.a.a.p.b_2<String>() {
            @Override
            public void a(String response) {
                dialog.dismiss();
                Log.d(TAG, response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int status = jsonObject.getInt("status");
                    if (status == 1) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                                OpenRideActivity.this);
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
                        RideUtils.goHome(OpenRideActivity.this);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }, new com.a.a.p.a_2() {
            @Override
            public void a(u error) {
                dialog.dismiss();
                error.printStackTrace();
                Toast.makeText(OpenRideActivity.this, R.string.connection_error,
                        Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> n() {
                Map<String, String> params = new HashMap<>();
                params.put("ride_id", rideId+"");
                params.put("rating", rating + "");
                params.put("client_id", clientId + "");
                params.put("destination_lat", currentLocation.getLatitude() + "");
                params.put("destination_lng", currentLocation.getLongitude() + "");
                return params;
            }
        };
        request.a(new com.a.a.e(5000, 1, 1.0f));
        RequestManager.getInstance(this).addToRequestQueue(request);
    }

    private synchronized void buildGoogleApiClient() {
        googleApiClient = new f.a_2(this)
                .a((f.b_2) this)
                .a((f.c) this)
                .a(com.google.android.gms.location.f.a).b();
        googleApiClient.e();
    }

    private void stopLocationUpdates() {
        if (android.support.v4.a.a_2.b(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && android.support.v4.a.a_2.b(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        com.google.android.gms.location.f.b.a(googleApiClient, this);
    }

    private void startLocationUpdates() {
        if (android.support.v4.a.a_2.b(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && android.support.v4.a.a_2.b(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        com.google.android.gms.location.f.b.a(googleApiClient,
                locationRequest, this);
    }

    private void fetchRunningLocation() {
        p request = new p(1,
                "http://rides.example/api/rides/running/location", new com.a.a.p.b_2<String>() {
            @Override
            public void a(String response) {
                Log.d(TAG, response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int status = jsonObject.getInt("status");
                    if (status == 1) {
                        JSONObject data = new JSONObject(jsonObject.getString("data"));
                        LatLng latLng = new LatLng(Double.parseDouble(data.getString("lat")),
                                Double.parseDouble(data.getString("lng")));

                        if (driverMarker != null) driverMarker.a();

                        driverMarker = map.a(new com.google.android.gms.maps.model.f()
                                .a(latLng)
                                .a(com.google.android.gms.maps.model.b_2.a(userMarkerBitmap)));
                        Location jockeyLocation = new Location("");
                        jockeyLocation.setLatitude(latLng.a);
                        jockeyLocation.setLongitude(latLng.b);

                        float distanceFromMe = jockeyLocation.distanceTo(pickupLocation);
                        updateFare(distanceFromMe);

                        Log.wtf(TAG, "FAR: " + distanceFromMe);
                        if (Math.round(distanceFromMe) <= 300 && !nearNotified) {
                            Notification.Builder builder = new Notification.Builder(getApplicationContext());
                            builder.setContentTitle("Jockey is Near");
                            builder.setContentText(getString(R.string.jockey_near));
                            builder.setSmallIcon(R.drawable.app_logo);
                            builder.setAutoCancel(true);
                            Notification notification = builder.build();
                            NotificationManager manager = (NotificationManager) getSystemService(
                                    Context.NOTIFICATION_SERVICE);
                            manager.notify(0, notification);
                            nearNotified = true;
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }, new com.a.a.p.a_2() {
            @Override
            public void a(u error) {
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> n() {
                Map<String, String> params = new HashMap<>();
                if (currentLocation != null) {
                    params.put("lat", currentLocation.getLatitude() + "");
                    params.put("lng", currentLocation.getLongitude() + "");
                    params.put("client_id", clientId + "");
                }
                params.put("jockey_id", jockeyId + "");
                return params;
            }
        };
        request.a(new com.a.a.e(5000, 1, 1.0f));
        System.setProperty("http.keepAlive", "false");
        RequestManager.getInstance(this).addToRequestQueue(request);
    }

    private void fetchJockeyLocation() {
        p request = new p(1, "http://rides.example/api/location/users",
                new com.a.a.p.b_2<String>() {
                    @Override
                    public void a(String response) {
                        Log.d(TAG, response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (driverMarker != null) driverMarker.a();
                            driverMarker = map.a(new com.google.android.gms.maps.model.f()
                                    .a(new LatLng(jsonObject.getDouble("lat"),
                                            jsonObject.getDouble("lng")))
                                    .a(com.google.android.gms.maps.model.b_2.a(userMarkerBitmap)));
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }, new com.a.a.p.a_2() {
            @Override
            public void a(u error) {
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> n() {
                Map<String, String> params = new HashMap<>();
                params.put("lat", currentLocation.getLatitude()+"");
                params.put("lng", currentLocation.getLongitude()+"");
                params.put("user_id", clientId+"");
                params.put("user_type", "jockey");
                params.put("single", "1");
                return params;
            }
        };
        request.a(new com.a.a.e(5000, 1, 1.0f));
        System.setProperty("http.keepAlive", "false");
        RequestManager.getInstance(this).addToRequestQueue(request);
    }

    private void checkRideStarted() {
        Log.d(TAG, "checking ride started");
        m request = new m(0,
                "http://rides.example/api/rides/start?ride_id="+rideId, null,
                new com.a.a.p.b_2<JSONObject>() {
                    @Override
                    public void a(JSONObject response) {
                        Log.d(TAG, response.toString());
                        try {
                            if (response.getInt("status") == 1) {
                                fareView.setVisibility(View.VISIBLE);
                                emergencyButton.setVisibility(View.VISIBLE);
                                endRideButton.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }, new com.a.a.p.a_2() {
            @Override
            public void a(u error) {
                error.printStackTrace();
            }
        });
        request.a(new com.a.a.e(5000, 1, 1.0f));
        RequestManager.getInstance(this).addToRequestQueue(request);
    }

    private void startRide() {
        p request = new p(1,
                "http://rides.example/api/rides/start", new com.a.a.p.b_2<String>() {
            @Override
            public void a(String response) {
                Log.d(TAG, response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Toast toast;
                    if (jsonObject.getInt("status") == 1) {
                        bottomSheet.b(4);
                        fareView.setVisibility(View.VISIBLE);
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
        }, new com.a.a.p.a_2() {
            @Override
            public void a(u error) {
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> n() {
                Map<String, String> params = new HashMap<>();
                params.put("ride_id", rideId+"");
                params.put("jockey_id", clientId+"");
                return params;
            }
        };
        request.a(new com.a.a.e(5000, 1, 1.0f));
        RequestManager.getInstance(this).addToRequestQueue(request);
    }

    private boolean checkPlayServices() {
        int resultCode = com.google.android.gms.common.f.a(this);
        if (resultCode != 0) {
            if (com.google.android.gms.common.f.a(resultCode))
                com.google.android.gms.common.f.a(resultCode, this, 9000).show();
            return false;
        }
        return true;
    }

    @Override
    public void a(int i) {
        googleApiClient.e();
    }

    @Override
    public void a(Location location) {
        if (location != null) {
            currentLocation = location;
            if (userType.equals("jockey")) {
                fetchJockeyLocation();
                float distanceFromPickup = location.distanceTo(pickupLocation);
                Log.d(TAG, "DISTANCE " + distanceFromPickup);
                if (runningRide.getCount() == 1) {
                    updateFare(distanceFromPickup);
                }
                if(Math.round(distanceFromPickup) < 350
                        && runningRide.getCount() == 0) {
                    startRideButton.setVisibility(View.VISIBLE);
                    bottomSheet.b(3);
                }
            }else if(userType.equals("client")) {
                fetchRunningLocation();
                if(fareView.getVisibility() == View.GONE) checkRideStarted();
            }
        }
    }

    @Override
    public void a(Bundle bundle) {
        locationRequest = new LocationRequest();
        locationRequest.a(10000L);
        locationRequest.b(5000L);
        locationRequest.a(100);
        startLocationUpdates();
    }

    @Override
    public void a(com.google.android.gms.common.a_2 connectionResult) {

    }

    @Override
    public void a(com.google.android.gms.maps.c googleMap) {
        map = googleMap;

        if (android.support.v4.a.a_2.b(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && android.support.v4.a.a_2.b(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        map.a(true);
        map.c().a(true);
        if(this.userType.equals("client")) {
            com.google.android.gms.location.f.a(this).a().a(this,
                    new com.google.android.gms.c.b_2<Location>() {
                        @Override
                        public void a(Location location) {
                            if(location != null) currentLocation = location;
                        }
                    });
            fetchRunningLocation();
        }else {
            com.google.android.gms.location.f.a(this).a().a(this,
                    new com.google.android.gms.c.b_2<Location>() {
                        @Override
                        public void a(Location location) {
                            if(location != null) {
                                currentLocation = location;
                                if (driverMarker != null) driverMarker.a();
                                driverMarker = map.a(new com.google.android.gms.maps.model.f()
                                        .a(new LatLng(currentLocation.getLatitude(),
                                                currentLocation.getLongitude()))
                                        .a(com.google.android.gms.maps.model.b_2.a(userMarkerBitmap)));
                            }
                        }
                    });


        }
        map.a(new com.google.android.gms.maps.model.f()
                .a(com.google.android.gms.maps.model.b_2.a(greenMarkerBitmap))
                .a(pickupLatLng)
                .a("Pickup")).b();
        map.a(com.google.android.gms.maps.b_2.a(pickupLatLng));
        map.b(com.google.android.gms.maps.b_2.a(11.0f));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void showEndRideDialog() {
        final android.support.v7.app.d dialog;

        View view = getLayoutInflater().inflate(R.layout.dialog_end_ride, null);
        Button submit = (Button) view.findViewById(R.id.bSubmit);
        final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
        TextView tvName = (TextView) view.findViewById(R.id.tvName);
        CircleImageView photo = (CircleImageView) view.findViewById(R.id.ivPhoto);

        tvName.setText(jockeyName);
        e_2.a(this).
                a("http://rides.example/public/uploads/"+jockeyImage)
                .a(R.drawable.user)
                .a(photo);

        android.support.v7.app.d.a_2 builder = new android.support.v7.app.d.a_2(this);
        builder.b(view);
        builder.a(true);
        dialog = builder.c();

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endRide(ratingBar.getRating());
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if(userType.equals("jockey")) {
            RideUtils.goHome(OpenRideActivity.this);
        }else {
            android.support.v7.app.d.a_2 builder = new android.support.v7.app.d.a_2(this);
            builder.b("Ride will be canceled");
            builder.a(R.string.submit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    RideUtils.cancelRide(OpenRideActivity.this,clientId,rideId);
                }
            });
            builder.b(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.a(true);
            builder.c();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/cocon.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        setContentView(R.layout.activity_open_ride);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(android.support.v4.content.b_2.b(OpenRideActivity.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    || android.support.v4.content.b_2.b(OpenRideActivity.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                android.support.v4.a.a_2.a(OpenRideActivity.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION},
                        1231);
            }
        }

        if (checkPlayServices()) {
            ((SupportMapFragment) f().a(R.id.map))
                    .a(this);
            buildGoogleApiClient();
        } else
            Toast.makeText(this, "Location not supported in this device",
                    Toast.LENGTH_SHORT).show();

        greenMarkerBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_marker_green);
        greenMarkerBitmap = Bitmap.createScaledBitmap(greenMarkerBitmap, 150, 150, false);

        this.userMarkerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.raksha);
        this.userMarkerBitmap = Bitmap.createScaledBitmap(userMarkerBitmap,100,100,false);

        this.clientId = RideUtils.getUserId(this);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
                this);
        rideId = preferences.getLong("ride_id", 0);
        userType = preferences.getString("user_type", "");
        fareView = (CircleView) findViewById(R.id.tvCost);
        fareView.setVisibility(View.GONE);

        if(userType.equals("jockey")) {

            RideEndService.scheduleAlarm(this);
            runningRide = getIntent().getParcelableExtra("running_ride");
            pickupLatLng = runningRide.getPickupLatLng();
            rideClientId = runningRide.getTimestamp();
            jockeyPhone = runningRide.getDropName();
            if(runningRide.getCount() == 1) {
                fareView.setVisibility(View.VISIBLE);
            }else {
                fareView.setVisibility(View.GONE);
            }
        }else if(userType.equals("client")) {

            jockeyId = preferences.getLong("jockey_id", 0);
            jockeyPhone = preferences.getString("jockey_phone", "");
            jockeyName = preferences.getString("jockey_name", "");
            jockeyImage = preferences.getString("jockey_image", "");

            pickupLatLng = new LatLng(
                    Double.parseDouble(preferences.getString("pickup_lat", "")),
                    Double.parseDouble(preferences.getString("pickup_lng", "")));
        }

        pickupLocation = new Location("");
        pickupLocation.setLatitude(pickupLatLng.a);
        pickupLocation.setLongitude(pickupLatLng.b);

        View sheet = findViewById(R.id.bottom_sheet);
        bottomSheet = BottomSheetBehavior.b(sheet);
        ((FrameLayout) sheet.findViewById(R.id.up)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //check current state of the bottom sheet
                bottomSheet.b(3);
                if(bottomSheet.a() == 3)
                    bottomSheet.b(4);
                else if(bottomSheet.a() == 4)
                    bottomSheet.b(3);
            }
        });

        ((Button) sheet.findViewById(R.id.bCall)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + jockeyPhone));
                startActivity(intent);
                bottomSheet.b(4);
            }
        });

        emergencyButton = (Button) sheet.findViewById(R.id.bEmergency);
        emergencyButton.setVisibility(View.GONE);
        emergencyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.support.v7.app.d.a_2 builder = new android.support.v7.app.d.a_2(OpenRideActivity.this);
                builder.a(R.string.emergency_note);
                builder.a(R.string.submit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        RideUtils.sendEmergency(OpenRideActivity.this,
                                clientId, jockeyId, rideId);
                    }
                });
                builder.b(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.a(true);
                builder.c();
                bottomSheet.b(4);
            }
        });

        endRideButton = (Button) sheet.findViewById(R.id.bEndRide);
        endRideButton.setVisibility(View.GONE);
        endRideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEndRideDialog();
                bottomSheet.b(4);
            }
        });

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
        switch (requestCode) {
            case 1231: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (googleApiClient == null) {
                        buildGoogleApiClient();
                    }
                }
                return;
            }
        }
    }

    @Override
    protected void onStop() {
        try {
            if (googleApiClient != null && googleApiClient.j()) {
                stopLocationUpdates();
                googleApiClient.g();
            }
        }catch(RuntimeException e) {
            e.printStackTrace();
        }
        super.onStop();
    }
}
