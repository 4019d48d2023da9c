/*
 * Runs the live-ride screen for both a jockey and a client, choosing its behaviour from the
 * user_type preference read in onCreate. onCreate loads the pickup and drop points, from the
 * launching intent for a jockey or from saved preferences for a client, and then starts the map
 * and the fused location client. onMapReady places the pickup and drop markers and chains
 * DownloadTask into RouteParserTask to fetch, decode and draw the route. Each later location fix
 * reaches onLocationChanged: a jockey posts its own position and may be offered the start button
 * near pickup, while a client polls the jockey's position, gets a near alert once per activity
 * instance and may end the ride near the drop point. Ending the ride posts a rating and clears the
 * saved ride preferences.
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
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.elnorel.jockey.model.Ride;
import net.elnorel.jockey.services.RideEndService;
import net.elnorel.jockey.utils.RequestManager;
import net.elnorel.jockey.utils.RideUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Acts as its own listener for apiClient connection events, fused location fixes and map
 * readiness, so those callbacks share the fields below directly.
 */
public class NormalRideActivity extends AppCompatActivity implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener, com.google.android.gms.maps.OnMapReadyCallback {
	/**
	 * The signed-in user's own id; depending on role it is sent as client_id when rating or
	 * polling and as jockey_id when starting a ride.
	 */
	private long userId;
	private long clientId;
	/**
	 * Set only for a client, from the jockey_id preference, and 0 if that key is absent.
	 */
	private long jockeyId;
	/**
	 * Read from the ride_id preference in onCreate, 0 if absent, and sent with the start, rating,
	 * emergency and cancel calls.
	 */
	private long rideId;
	private String jockeyName;
	private String jockeyPhone;
	private String jockeyImage;
	/**
	 * Latest device fix; it stays null until the first last-location result or location update
	 * arrives.
	 */
	private Location currentLocation;
	/**
	 * Location copies of the pickup and drop LatLngs, built in onCreate so that distanceTo can
	 * measure meters to them.
	 */
	private Location pickupLocation;
	private Location dropLocation;
	private LatLng pickupLatLng;
	private LatLng dropLatLng;
	/**
	 * Marker bitmaps decoded and scaled in onCreate; they must exist before any marker using them
	 * is added.
	 */
	private Bitmap pickupIcon;
	private Bitmap dropIcon;
	private Bitmap jockeyIcon;
	/**
	 * One marker for the jockey's position, shared by both roles; each placement removes the
	 * previous marker before adding a new one.
	 */
	private com.google.android.gms.maps.model.Marker jockeyMarker;
	private GoogleApiClient apiClient;
	private LocationRequest locationRequest;
	private Button startRideButton;
	private Button emergencyButton;
	private Button endRideButton;
	/**
	 * Set only for a jockey, from the running_ride intent extra; its count is 0 until startRide
	 * succeeds and then becomes 1, which stops the start button from being offered again.
	 */
	private Ride runningRide;
	/**
	 * Must be jockey or client, because only those branches in onCreate assign pickupLatLng and
	 * dropLatLng, which are read right after them.
	 */
	private String userType;
	private BottomSheetBehavior bottomSheet;
	private com.google.android.gms.maps.GoogleMap googleMap;
	private static final String TAG = NormalRideActivity.class.getSimpleName();
	/**
	 * Becomes true after the first near-pickup notification, so later polls inside 300 m don't
	 * post it again; nothing resets it within this instance.
	 */
	private boolean nearAlertSent;

	/**
	 * Builds a Directions API JSON request from decimal lat,lng pairs; for example, origin (1.5,
	 * 2.25) becomes origin=1.5,2.25. Only the two points and sensor=false are sent.
	 */
	private String buildDirectionsUrl(LatLng origin,LatLng dest){
		String str_origin = "origin="+origin.latitude+","+origin.longitude;
		String str_dest = "destination="+dest.latitude+","+dest.longitude;
		String sensor = "sensor=false";
		String parameters = str_origin+"&"+str_dest+"&"+sensor;
		String output = "json";
		String url = "https://maps.googleapis.com/maps/api/directions/"+output+"?"+parameters;
		return url;
	}

	/**
	 * Reads the whole response body line by line and joins the lines without line breaks, since
	 * only the JSON text matters. Any failure inside the try is logged and yields an empty string;
	 * only closing the stream in finally can throw IOException to the caller.
	 */
	private String downloadUrl(String strUrl) throws IOException{
		String data = "";
		InputStream iStream = null;
		HttpURLConnection urlConnection = null;
		try{
			URL url = new URL(strUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.connect();
			iStream = urlConnection.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
			StringBuffer sb  = new StringBuffer();
			String line = "";
			while( ( line = br.readLine())  != null){
				sb.append(line);
			}
			data = sb.toString();
			Log.d("downloadUrl", data.toString());
			br.close();
		}catch(Exception e){
			Log.d("Exception", e.toString());
		}finally{
			if (iStream != null)
				iStream.close();
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		return data;
	}

	/**
	 * Turns a Directions API JSON reply into lists of lat/lng string maps, which RouteParserTask
	 * turns back into LatLng points.
	 */
	public class DirectionsParser{
		// Decodes an encoded polyline string into a list of coordinates
		private List<LatLng> decodePolyline(String encoded) {
			// Follows the encoded polyline format: each character minus 63 gives a group whose low
			// 5 bits are payload and whose 0x20 bit means more groups follow. Each decoded value
			// is a delta from the previous point.
			List<LatLng> poly = new ArrayList<LatLng>();
			int index = 0, len = encoded.length();
			int lat = 0, lng = 0;
			// A string that ends partway through a value makes charAt throw; parseRoutes catches
			// this and returns the routes gathered so far.
			while (index < len) {
				int b,shift = 0,result = 0;
				do {
					// Groups arrive least significant first, so each one is shifted 5 bits further
					// left. For example, 'A' is 65, and 65 - 63 = 2 with no 0x20 bit, so result is
					// 2.
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				// The lowest bit carries the sign: result 2 gives +1, result 3 gives ~1 = -2, and
				// '?' gives 0, meaning no change.
				int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
				lat += dlat;
				shift = 0;
				result = 0;
				do{
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
				lng += dlng;
				// The running sums are in units of 1e-5 degrees, so a lat sum of 1 becomes
				// 0.00001.
				LatLng p = new LatLng((( (double) lat / 1E5)), (((double) lng / 1E5) ));
				poly.add(p);
			}
			return poly;
		}

		/**
		 * Walks routes, then legs, then steps, decodes each step's polyline.points and appends
		 * every point to the path list as a map of lat and lng strings. JSON errors are printed
		 * and other exceptions are ignored; either way the list built so far is returned, and it
		 * is empty if routes is missing.
		 */
		public List<List<HashMap<String, String>>> parseRoutes(JSONObject jObject){
			List<List<HashMap<String, String>>> routes = new ArrayList<List<HashMap<String, String>>>() ;
			JSONArray jRoutes;
			JSONArray jLegs;
			JSONArray jSteps;
			try {
				jRoutes = jObject.getJSONArray("routes");
				for(int i=0;i<jRoutes.length();i++){
					jLegs = ( (JSONObject)jRoutes.get(i)).getJSONArray("legs");
					List path = new ArrayList<HashMap<String, String>>();
					for(int j=0;j<jLegs.length();j++){
						jSteps = ( (JSONObject)jLegs.get(j)).getJSONArray("steps");
						for(int k=0;k<jSteps.length();k++){
							String polyline = "";
							polyline = (String) ( (JSONObject) ( (JSONObject)jSteps.get(k)).get("polyline")).get("points");
							List<LatLng> list = decodePolyline(polyline);
							for(int l=0;l<list.size();l++){
								HashMap<String, String> hm = new HashMap<String, String>();
								hm.put("lat", Double.toString((list.get(l)).latitude) );
								hm.put("lng", Double.toString((list.get(l)).longitude) );
								path.add(hm);
							}
						}
						routes.add(path);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}catch (Exception e){
			}
			return routes;
		}
	}

	/**
	 * Fetches the directions JSON off the main thread and hands the text to RouteParserTask; when
	 * the download fails, the parser receives an empty string.
	 */
	private class DownloadTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... url) {
			String data = "";
			try{
				data = downloadUrl(url[0]);
				Log.d("Background Task data", data.toString());
			}catch(Exception e){
				Log.d("Background Task",e.toString());
			}
			return data;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try{
				new RouteParserTask().execute(result);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parses and decodes the route JSON in the background, then builds the polyline on the main
	 * thread, where the map may be touched.
	 */
	private class RouteParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>> >{
		@Override
		protected List<List<HashMap<String, String>> > doInBackground(String... jsonData) {
			JSONObject jObject;
			List<List<HashMap<String, String>> > routes = null;
			try{
				// Empty or non-JSON input throws here, which leaves routes null.
				jObject = new JSONObject(jsonData[0]);
				Log.d("ParserTask",jsonData[0].toString());
				DirectionsParser parser = new DirectionsParser();
				Log.d("ParserTask", parser.toString());
				routes = parser.parseRoutes(jObject);
				Log.d("ParserTask","Executing routes");
				Log.d("ParserTask",routes.toString());
			}catch(Exception e){
				Log.d("ParserTask",e.toString());
				e.printStackTrace();
			}
			return routes;
		}

		@Override
		protected void onPostExecute(List<List<HashMap<String, String>>> result) {
			PolylineOptions lineOptions = null;
			try{
				// A null result makes result.size() throw; the catch below absorbs it, so nothing
				// is drawn.
				for(int i=0;i<result.size();i++){
					ArrayList<LatLng> points = new ArrayList<LatLng>();
					// Each path gets a fresh PolylineOptions, so after the loop lineOptions holds
					// only the final entry, set 10 px wide and blue.
					lineOptions = new PolylineOptions();
					List<HashMap<String, String>> path = result.get(i);
					for(int j=0;j<path.size();j++){
						HashMap<String,String> point = path.get(j);
						double lat = Double.parseDouble(point.get("lat"));
						double lng = Double.parseDouble(point.get("lng"));
						LatLng position = new LatLng(lat, lng);
						points.add(position);
					}
					lineOptions.addAll(points);
					lineOptions.width(10.0f);
					lineOptions.color(Color.BLUE);
					Log.d("onPostExecute","onPostExecute lineoptions decoded");
				}
				// Drawing the last route's polyline on the map
				if(lineOptions != null) {
					googleMap.addPolyline(lineOptions);
				}else{
					Log.d("onPostExecute","without Polylines drawn");
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Posts the ride id, the star rating and the user's id to end the ride, behind a progress
	 * dialog that is dismissed on any reply. Only status 1 clears the saved ride preferences,
	 * shows the end message and opens the main screen; any other status leaves the screen as it
	 * is.
	 */
	private void submitRating(float rating) {
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.please_wait));
		dialog.show();
		StringRequest strRequest = new StringRequest(
				Request.Method.POST,
				"http://ridehost.example/api/rides/end",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						dialog.dismiss();
						Log.d(TAG, response);
						try {
							JSONObject jObj = new JSONObject(response);
							int success = jObj.getInt("status");
							if (success == 1) {
								PreferenceManager.getDefaultSharedPreferences(NormalRideActivity.this)
										.edit()
										.remove("ride_id")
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
								Toast.makeText(NormalRideActivity.this, R.string.end_ride_message, Toast.LENGTH_SHORT).show();
								RideUtils.openMainScreen(NormalRideActivity.this);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						dialog.dismiss();
						error.printStackTrace();
						Toast.makeText(NormalRideActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
					}
				}
		) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				// Volley calls this when it builds the form body, so rideId and userId are read at
				// send time; a rating of 4.5f goes out as 4.5.
				params.put("ride_id", "" + rideId);
				params.put("rating", "" + rating);
				params.put("client_id", "" + userId);
				return params;
			}
		};
		// Sets a 5 s timeout and one retry; the backoff multiplier of 1 means the retry also waits
		// 5 s. The other requests use the same policy.
		strRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
		RequestManager.getInstance(this).addToRequestQueue(strRequest);
	}

	/**
	 * Registers this activity for connection callbacks and connects at once; onConnected then
	 * builds locationRequest and starts updates, so updates cannot begin before the connection
	 * exists.
	 */
	private synchronized void buildApiClient() {
		apiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(com.google.android.gms.location.LocationServices.API)
				.build();
		apiClient.connect();
	}

	/**
	 * Returns without removing updates when neither location permission is held, since the fused
	 * location call needs one of them.
	 */
	private void stopLocationUpdates() {
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		com.google.android.gms.location.LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
	}

	/**
	 * Uses the same permission guard; locationRequest must already exist, which onConnected
	 * ensures by building it first.
	 */
	private void startLocationUpdates() {
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		com.google.android.gms.location.LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
	}

	/**
	 * Used by a client: polls the server for the jockey's position, redraws the jockey marker
	 * there and checks the jockey's distance to pickup.
	 */
	private void fetchRunningLocation() {
		StringRequest jsonRequest = new StringRequest(
				Request.Method.POST,
				"https://ridehost.example/api/rides/running/location",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.d(TAG, response);
						try {
							JSONObject jObj = new JSONObject(response);
							int success = jObj.getInt("status");
							if (success == 1) {
								// The data field comes back as a JSON string that holds lat and
								// lng as strings, so it is parsed a second time.
								JSONObject jData = new JSONObject(jObj.getString("data"));
								LatLng latLng = new LatLng(Double.parseDouble(jData.getString("lat")), Double.parseDouble(jData.getString("lng")));
								if(jockeyMarker != null)
									jockeyMarker.remove();
								jockeyMarker = googleMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions()
										.position(latLng)
										.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(jockeyIcon)));

								Location loc = new Location("");
								loc.setLatitude(latLng.latitude);
								loc.setLongitude(latLng.longitude);

								// distanceTo gives meters; because of rounding, 300.4 m still
								// counts as near, while 300.6 m rounds to 301 and returns early.
								float distance = pickupLocation.distanceTo(loc);
								Log.wtf(TAG, "FAR: " + distance);
								if (Math.round(distance) > 300)
									return;
								if(nearAlertSent)
									return;
								// Near alert: posted with notification id 0 and the app's
								// jockey_parked sound, and it also reveals the emergency button.
								Notification.Builder builder = new Notification.Builder(getApplicationContext());
								builder.setContentTitle("Jockey is Near");
								builder.setContentText(getString(R.string.jockey_near));
								builder.setSmallIcon(R.drawable.app_logo);
								builder.setAutoCancel(true);
								// notification sound resource
								builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.jockey_parked));
								Notification notification = builder.build();
								NotificationManager nManager = ((NotificationManager) NormalRideActivity.this.getSystemService(Context.NOTIFICATION_SERVICE));
								nManager.notify(0, notification);
								emergencyButton.setVisibility(View.VISIBLE);
								nearAlertSent = true;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
					}
				}
		) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				// On the first poll from onMapReady the last-location lookup may not have finished
				// yet, so the client's coordinates and id are left out until currentLocation is
				// set; jockey_id is always sent.
				if (currentLocation != null) {
					params.put("lat", "" + currentLocation.getLatitude());
					params.put("lng", "" + currentLocation.getLongitude());
					params.put("client_id", "" + userId);
				}
				params.put("jockey_id", "" + jockeyId);
				return params;
			}
		};
		RequestManager.getInstance(this).addToRequestQueue(jsonRequest);
	}

	/**
	 * Jockey action that asks the server to start rideId. Status 1 hides the start button and sets
	 * the ride count to 1; status -1 only shows the server's message. In every case, including a
	 * parse error, the bottom sheet then collapses.
	 */
	private void startRide() {
		StringRequest strRequest = new StringRequest(
				Request.Method.POST,
				"http://ridehost.example/api/rides/start",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.d(TAG, response);
						try {
							JSONObject jObj = new JSONObject(response);
							int success = jObj.getInt("status");
							if (success == 1) {
								startRideButton.setVisibility(View.GONE);
								runningRide.setCount(1);
								Toast.makeText(NormalRideActivity.this, jObj.getString("data"), Toast.LENGTH_SHORT).show();
							}
							else if (success == -1)
							{
								Toast.makeText(NormalRideActivity.this, jObj.getString("data"), Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);

					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						Toast.makeText(NormalRideActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
					}
				}
		) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("ride_id", "" + rideId);
				// The jockey's own user id is sent as jockey_id.
				params.put("jockey_id", "" + userId);
				return params;
			}
		};
		strRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
		// This system property applies to the whole process, not just this request.
		System.setProperty("http.keepAlive", "false");
		RequestManager.getInstance(this).addToRequestQueue(strRequest);
	}

	/**
	 * Jockey side: posts currentLocation with user_type jockey and single=1, and the reply is only
	 * logged. Callers must set currentLocation first, because getParams reads it without a null
	 * check; onLocationChanged does this before calling.
	 */
	private void sendLocation() {

		Log.wtf(TAG, "send");
		StringRequest jsonRequest = new StringRequest(
				Request.Method.POST,
				"https://ridehost.example/api/location/users",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.d(TAG, response);
						try {
							JSONObject jObj = new JSONObject(response);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
					}
				}
		) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("lat", "" + currentLocation.getLatitude());
				params.put("lng", "" + currentLocation.getLongitude());
				params.put("user_id", "" + userId);
				params.put("user_type", "jockey");
				params.put("single", "1");
				return params;
			}
		};
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
		System.setProperty("http.keepAlive", "false");
		RequestManager.getInstance(this).addToRequestQueue(jsonRequest);
	}

	/**
	 * Returns true only when Play services report SUCCESS; for a problem the user can fix, it
	 * first shows the platform's error dialog with request code 9000.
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
		apiClient.connect();
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location == null)
			return;
		currentLocation = location;
		if(jockeyMarker != null)
			jockeyMarker.remove();
		// Client: refreshes the jockey marker from the server, and once the client is within 300 m
		// (rounded) of the drop point, shows the end-ride button and expands the sheet. The marker
		// removed above stays off the map until the poll reply redraws it.
		if (userType.equals("client")) {
			fetchRunningLocation();
			Location loc = new Location("");
			loc.setLatitude(dropLatLng.latitude);
			loc.setLongitude(dropLatLng.longitude);
			float distance = currentLocation.distanceTo(loc);
			Log.wtf(TAG, "Distance: " + distance);
			if (Math.round(distance) < 300) {
				endRideButton.setVisibility(View.VISIBLE);
				bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
			}

		} else if (userType.equals("jockey")) {
			// Jockey: draws its own marker, reports the fix, and offers the start button within
			// 300 m of pickup only while the ride count is still 0.
			if (jockeyMarker != null)
				jockeyMarker.remove();
			jockeyMarker = googleMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions()
					.position(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()))
					.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(jockeyIcon)));
			sendLocation();
			float distance = currentLocation.distanceTo(pickupLocation);
			Log.wtf(TAG, "DistanceD: " + distance);
			if (Math.round(distance) < 300 && runningRide.getCount() == 0) {
				startRideButton.setVisibility(View.VISIBLE);
				bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
			}
		}

	}

	@Override
	public void onConnected(Bundle bundle) {
		// Asks for high accuracy, with a nominal 10 s interval but accepting fixes as often as
		// every 5 s.
		locationRequest = new LocationRequest();
		locationRequest.setInterval(10000L);
		locationRequest.setFastestInterval(5000L);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		startLocationUpdates();
	}

	@Override
	public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {
	}

	@Override
	public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
		this.googleMap = googleMap;
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		this.googleMap.setMyLocationEnabled(true);
		this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
		// Client: seeds currentLocation from the last known fix and polls the jockey immediately.
		// Jockey: places its own marker at the last known fix.
		if (userType.equals("client")) {
			com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(this).getLastLocation().addOnSuccessListener(this, new com.google.android.gms.tasks.OnSuccessListener<Location>() {
				@Override
				public void onSuccess(Location location) {
					if (location != null) {
						currentLocation = location;
					}
				}
			});
			fetchRunningLocation();
		} else {
			com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(this).getLastLocation().addOnSuccessListener(this, new com.google.android.gms.tasks.OnSuccessListener<Location>() {
				@Override
				public void onSuccess(Location location) {
					if (location != null) {
						currentLocation = location;
						if (jockeyMarker != null)
							jockeyMarker.remove();
						jockeyMarker = googleMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions()
								.position(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()))
								.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(jockeyIcon)));
					}
				}
			});
		}
		// Opens the pickup marker's info window so its title shows right away.
		googleMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions()
				.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(pickupIcon))
				.position(pickupLatLng)
				.title("Pickup")).showInfoWindow();
		googleMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions()
				.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(dropIcon))
				.position(dropLatLng)
				.title("Drop Off"));

		// The route request always runs from pickup to drop, whatever the role.
		String url = buildDirectionsUrl(pickupLatLng,dropLatLng);
		Log.d("onMapClick",url.toString());
		DownloadTask downloadTask = new DownloadTask();
		downloadTask.execute(url);

		// Moves the camera to pickup at zoom 13 with an 80 degree tilt.
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(pickupLatLng)
				.zoom(13)
				.tilt(80)
				.build();
		googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	/**
	 * Shows the jockey's name and a rating bar, with the photo loaded from the uploads path by the
	 * saved file name (user.jpg by default) and a placeholder until it loads. Submit passes the
	 * rating to submitRating and closes the dialog.
	 */
	public void showEndRideDialog() {
		View view = getLayoutInflater().inflate(R.layout.dialog_end_ride, null);
		Button button = (Button) view.findViewById(R.id.bSubmit);
		final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
		TextView name = (TextView) view.findViewById(R.id.tvName);
		CircleImageView image = (CircleImageView) view.findViewById(R.id.ivPhoto);

		name.setText(jockeyName);
		Glide.with(NormalRideActivity.this).load("http://ridehost.example/public/uploads/" + jockeyImage).placeholder(R.drawable.user)
				.into(image);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view);
		builder.setCancelable(true);
		final AlertDialog dialog = builder.show();

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submitRating(ratingBar.getRating());
				dialog.dismiss();
			}
		});
	}

	@Override
	public void onBackPressed() {
		if(userType.equals("jockey"))
			RideUtils.openMainScreen(this);
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Ride will be canceled");

			builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					RideUtils.cancelRide(NormalRideActivity.this, userId, rideId);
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

		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/cocon.otf").setFontAttrId(R.attr.fontPath).build());
		setContentView(R.layout.activity_normal_ride);

		// Request code 1231 is matched in onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= 23 && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1231);
		// Without Play services, neither the map nor the API client is started and only a toast is
		// shown.
		if (checkPlayServices()) {
			SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			supportMapFragment.getMapAsync(this);
			buildApiClient();
		} else {
			Toast.makeText(this, "Location not supported in this device", Toast.LENGTH_SHORT).show();
		}

		// Pickup and drop markers are scaled to 150 px squares and the jockey marker to 100 px.
		pickupIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_green);
		pickupIcon = Bitmap.createScaledBitmap(pickupIcon, 150, 150, false);
		dropIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_red);
		dropIcon = Bitmap.createScaledBitmap(dropIcon, 150, 150, false);
		jockeyIcon = BitmapFactory.decodeResource(getResources(), R.drawable.raksha);
		jockeyIcon = Bitmap.createScaledBitmap(jockeyIcon, 100, 100, false);

		userId = RideUtils.getUserId(this);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		userType = sharedPreferences.getString("user_type", "");
		rideId = sharedPreferences.getLong("ride_id", 0);
		// Jockey: ride data comes from the running_ride extra, and the ride-end alarm is
		// scheduled.
		if(userType.equals("jockey")) {
			RideEndService.scheduleAlarm(this);
			runningRide = getIntent().getParcelableExtra("running_ride");
			pickupLatLng = runningRide.getPickupLatLng();
			dropLatLng = runningRide.getDropLatLng();
			clientId = runningRide.getTimestamp();
			jockeyPhone = runningRide.getDropName();
		} else if(userType.equals("client")) {
			jockeyId = sharedPreferences.getLong("jockey_id", 0);
			jockeyPhone = sharedPreferences.getString("jockey_phone", "");
			jockeyName = sharedPreferences.getString("jockey_name", "");
			jockeyImage = sharedPreferences.getString("jockey_image", "user.jpg");
			pickupLatLng = new LatLng(Double.parseDouble(sharedPreferences.getString("pickup_lat", "")), Double.parseDouble(sharedPreferences.getString("pickup_lng", "")));
			dropLatLng = new LatLng(Double.parseDouble(sharedPreferences.getString("destination_lat", "")), Double.parseDouble(sharedPreferences.getString("destination_lng", "")));
		}

		pickupLocation = new Location("");
		pickupLocation.setLatitude(pickupLatLng.latitude);
		pickupLocation.setLongitude(pickupLatLng.longitude);
		dropLocation = new Location("");
		dropLocation.setLatitude(dropLatLng.latitude);
		dropLocation.setLongitude(dropLatLng.longitude);

		View bottomSheetView = findViewById(R.id.bottom_sheet);
		bottomSheet = BottomSheetBehavior.from(bottomSheetView);
		FrameLayout layout = (FrameLayout) bottomSheetView.findViewById(R.id.up);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
				if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED)
					bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
				else if (bottomSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED)
					bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
			}
		});

		Button callButton = (Button) bottomSheetView.findViewById(R.id.bCall);
		// ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
		// needed.
		callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + jockeyPhone));
				startActivity(intent);
				bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
			}
		});

		// Hidden at first for both roles; fetchRunningLocation reveals it along with the near
		// alert.
		emergencyButton = (Button) bottomSheetView.findViewById(R.id.bEmergency);
		if(userType.equals("jockey"))
			emergencyButton.setVisibility(View.GONE);
		emergencyButton.setVisibility(View.GONE);
		emergencyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(NormalRideActivity.this);
				builder.setTitle(R.string.emergency_note);

				builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						RideUtils.sendEmergency(NormalRideActivity.this, userId, jockeyId, rideId);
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

		// Hidden until onLocationChanged finds a client within 300 m of the drop point.
		endRideButton = (Button) bottomSheetView.findViewById(R.id.bEndRide);
		endRideButton.setVisibility(View.GONE);
		endRideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEndRideDialog();
				bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
			}
		});

		// Hidden at first for both roles; onLocationChanged shows it when a jockey is within 300 m
		// of pickup before the ride has started.
		startRideButton = (Button) bottomSheetView.findViewById(R.id.bStartRide);
		if (userType.equals("client"))
			startRideButton.setVisibility(View.GONE);
		startRideButton.setVisibility(View.GONE);
		startRideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startRide();
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1231: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (apiClient == null)
						buildApiClient();
					else if (apiClient.isConnected())
						startLocationUpdates();
					if (googleMap != null)
						onMapReady(googleMap);
				}
				return;
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (apiClient != null)
			apiClient.connect();
	}

	@Override
	protected void onStop() {
		try {
			if (apiClient != null && apiClient.isConnected()) {
				stopLocationUpdates();
				apiClient.disconnect();
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		super.onStop();
	}
}
