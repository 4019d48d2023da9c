/*
 * Tests of NormalRideActivity and OpenRideActivity from both sides of a ride. Users, the ride, the
 * bid and its acceptance are set up directly at the backend. The client side then writes the
 * preferences BidActivity would save and opens the screen with the same intent. The jockey side
 * runs AcceptanceService, which must start the screen. From there GPS fixes from moveTo move the
 * device, and each test checks markers, button visibility, notifications and toasts, and what the
 * backend reports about the ride. The fixes counter keeps every new fix a minute newer than the
 * last, so none is dropped.
 */
package net.elnorel.jockey;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RatingBar;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import net.elnorel.jockey.client.ClientMainActivity;
import net.elnorel.jockey.driver.RunningRidesActivity;
import net.elnorel.jockey.driver.SafeModeActivity;
import net.elnorel.jockey.services.AcceptanceService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The ride screens, client and jockey side, opened as the app opens them once a bid is accepted. */
public class RideScreensTest extends DeviceTestBase
{
	/**
	 * Pickup and drop-off coordinates used for every posted ride; offsets of 0.001 degrees of
	 * latitude are about 110 m, as the test comments give.
	 */
	private static final double PICKUP_LAT = 30.0444, PICKUP_LNG = 31.2357, DROP_LAT = 30.0609, DROP_LNG = 31.2197;
	/**
	 * Number of fixes sent by this test; moveTo increments it before using it.
	 */
	private int fixes;

	@Test
	public void clientRidesToTheDropOffAndRatesTheJockey() throws Exception
	{
		// The client is signed in on this device; the jockey exists only at the backend.
		long clientId = signedIn("client", "Amal").getLong("id");
		long jockeyId = user("jockey", "Badr");
		// The jockey's position is on file before the screen opens, so it is drawn as the third
		// marker.
		jockeyAt(jockeyId, PICKUP_LAT + 0.002, PICKUP_LNG); // ~220 m from the pickup
		long rideId = acceptedAsClient(clientId, jockeyId, "normal");
		// screenIntent gives the same intent BidActivity uses to open the ride screen.
		NormalRideActivity ride = Robolectric.buildActivity(NormalRideActivity.class, screenIntent(NormalRideActivity.class)).setup().get();
		// The field name is the screen's own private map field, read by reflection.
		GoogleMap map = map(ride, "googleMap");
		// A route polyline plus pickup, drop-off and jockey markers.
		waitFor("route and markers", () -> map.getPolylines().size() == 1 && map.getMarkers().size() == 3);
		// The jockey's marker is the third one added and has no title.
		assertEquals("[Pickup, Drop Off, null]", titles(map).toString());
		assertEquals(PICKUP_LAT + 0.002, map.getMarkers().get(2).getPosition().latitude, 1e-9);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// At about 220 m the jockey counts as near, so one notification is already posted.
		assertEquals(1, shadowOf(notifications).size());
		// At about 330 m from the drop-off the end button stays hidden.
		moveTo(DROP_LAT + 0.003, DROP_LNG); // ~330 m from the drop-off
		advance(100);
		assertEquals(View.GONE, ride.findViewById(R.id.bEndRide).getVisibility());
		// At about 280 m it is shown, so the limit lies between those two distances.
		moveTo(DROP_LAT + 0.0025, DROP_LNG); // ~280 m
		waitFor("the end button", () -> ride.findViewById(R.id.bEndRide).getVisibility() == View.VISIBLE);
		ride.findViewById(R.id.bEndRide).performClick();
		Dialog rating = ShadowDialog.getLatestDialog();
		((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(4);
		rating.findViewById(R.id.bSubmit).performClick();
		waitFor("home", () -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(ClientMainActivity.class.getName(), nextIntent().getComponent().getClassName());
		// Ending the ride removes ride_id from the preferences.
		assertFalse(prefs.contains("ride_id"));
		// The backend now reports the ride as ended with status 1.
		assertEquals(1, call("GET", "/api/rides/end", "jockey_id", "" + jockeyId, "ride_id", "" + rideId).getInt("status"));
		// Search can return other users named Badr from earlier tests, so the loop picks this
		// jockey by id.
		org.json.JSONArray jockeys = call("GET", "/api/users/drivers/search", "name", "Badr").getJSONArray("list");
		double rate = 0;
		for (int i = 0; i < jockeys.length(); i++)
			if (jockeys.getJSONObject(i).getLong("id") == jockeyId)
				rate = jockeys.getJSONObject(i).getDouble("rate");
		// The delta of 0 requires exactly 4.0: this is the only rating the new jockey has.
		assertEquals(4.0, rate, 0);
	}

	@Test
	public void jockeyDrivesToThePickupAndStartsTheRide() throws Exception
	{
		long jockeyId = signedIn("jockey", "Badr").getLong("id");
		JSONObject client = call("POST", "/api/register", "name", "Amal", "phone", newPhone(), "address", "Khartoum",
				"password", "secret1", "user_type", "client").getJSONObject("data");
		// An empty list is passed because the accept answer is not needed on the jockey side.
		long rideId = postBidAccept(client.getLong("id"), jockeyId, "normal", new ArrayList<>());
		// The jockey device learns of the acceptance through AcceptanceService, which must open
		// the normal ride screen.
		NormalRideActivity ride = openedAsJockey(NormalRideActivity.class);
		GoogleMap map = map(ride, "googleMap");
		waitFor("the route", () -> map.getPolylines().size() == 1);
		// At about 440 m the marker moves but the start button stays hidden.
		moveTo(PICKUP_LAT + 0.004, PICKUP_LNG); // ~440 m away
		waitFor("the jockey's marker", () -> map.getMarkers().size() == 3);
		assertEquals(PICKUP_LAT + 0.004, map.getMarkers().get(2).getPosition().latitude, 1e-9);
		assertEquals(View.GONE, ride.findViewById(R.id.bStartRide).getVisibility());
		// Polls the backend until the app has sent this exact latitude; position returns 0 while
		// it cannot be read.
		waitFor("the position sent", () -> position(jockeyId) == PICKUP_LAT + 0.004);
		// At about 220 m the start button appears.
		moveTo(PICKUP_LAT + 0.002, PICKUP_LNG); // ~220 m away
		waitFor("the start button", () -> ride.findViewById(R.id.bStartRide).getVisibility() == View.VISIBLE);
		assertEquals(PICKUP_LAT + 0.002, map.getMarkers().get(2).getPosition().latitude, 1e-9);
		ride.findViewById(R.id.bCall).performClick();
		Intent dial = nextIntent();
		// Action and data are joined into one string so a single assertion checks both the dial
		// action and the client's number.
		assertEquals(Intent.ACTION_DIAL + " tel:" + client.getString("phone"), dial.getAction() + " " + dial.getData());
		// Stop and restart stand for the dialer covering the screen and the user coming back.
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(ride); // the dialer covers the screen, then back
		InstrumentationRegistry.getInstrumentation().callActivityOnRestart(ride);
		shadowOf(Looper.getMainLooper()).idle();
		moveTo(PICKUP_LAT + 0.001, PICKUP_LNG);
		// A new position reaching the backend shows tracking resumed after the restart.
		waitFor("the position sent after the call", () -> position(jockeyId) == PICKUP_LAT + 0.001);
		ride.findViewById(R.id.bStartRide).performClick();
		// The start button hides once the backend has accepted the start.
		waitFor("the ride started", () -> ride.findViewById(R.id.bStartRide).getVisibility() == View.GONE);
		// The backend reports the ride as started with status 1.
		assertEquals(1, call("GET", "/api/rides/start", "ride_id", "" + rideId).getInt("status"));
		// Going back from the jockey's ride screen leads to SafeModeActivity.
		ride.onBackPressed();
		assertEquals(SafeModeActivity.class.getName(), nextIntent().getComponent().getClassName());
	}

	@Test
	public void clientSeesTheOpenRideFareOnceStartedAndEndsItWhereItIs() throws Exception
	{
		long clientId = signedIn("client", "Amal").getLong("id");
		long jockeyId = user("jockey", "Badr");
		jockeyAt(jockeyId, PICKUP_LAT + 0.002, PICKUP_LNG);
		// Open rides have no drop-off, so only the pickup and jockey markers are drawn.
		long rideId = acceptedAsClient(clientId, jockeyId, "open");
		OpenRideActivity ride = Robolectric.buildActivity(OpenRideActivity.class, screenIntent(OpenRideActivity.class)).setup().get();
		GoogleMap map = map(ride, "map");
		waitFor("the jockey's marker", () -> map.getMarkers().size() == 2);
		assertEquals("[Pickup, null]", titles(map).toString());
		// Before the ride starts, a fix leaves the fare hidden.
		moveTo(PICKUP_LAT, PICKUP_LNG);
		advance(100);
		assertEquals(View.GONE, ride.findViewById(R.id.tvCost).getVisibility());
		// The jockey starts the ride and reaches the drop-off directly at the backend; the
		// client's fix then makes the screen update.
		call("POST", "/api/rides/start", "ride_id", "" + rideId, "jockey_id", "" + jockeyId);
		jockeyAt(jockeyId, DROP_LAT, DROP_LNG);
		moveTo(DROP_LAT, DROP_LNG);
		float[] meters = new float[1];
		// The expected fare uses the same straight-line distance between pickup and drop-off, in
		// metres.
		Location.distanceBetween(DROP_LAT, DROP_LNG, PICKUP_LAT, PICKUP_LNG, meters);
		com.github.pavlospt.CircleView fare = ride.findViewById(R.id.tvCost);
		// The fare is metres divided by 100 times 1.8, cut to an int; for example 2,000 m would
		// show 36. The end and emergency buttons are also expected once the ride has started.
		waitFor("the fare", () -> fare.getVisibility() == View.VISIBLE && fare.getTitleText().equals("" + (int) (meters[0] / 100.0 * 1.8))
				&& ride.findViewById(R.id.bEndRide).getVisibility() == View.VISIBLE
				&& ride.findViewById(R.id.bEmergency).getVisibility() == View.VISIBLE);
		ride.findViewById(R.id.bEndRide).performClick();
		// The rating dialog is submitted without setting stars.
		ShadowDialog.getLatestDialog().findViewById(R.id.bSubmit).performClick();
		waitFor("home", () -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(ClientMainActivity.class.getName(), nextIntent().getComponent().getClassName());
		assertFalse(prefs.contains("ride_id"));
		// The first ride in the client's history is this one, the only ride the new client has.
		JSONObject ended = call("GET", "/api/users/rides", "user_type", "client", "user_id", "" + clientId).getJSONArray("data").getJSONObject(0);
		// Status 2 is what the backend reports for an ended ride.
		assertEquals(2, ended.getInt("status"));
		// The destination differs from the Zamalek the ride was posted with, so ending the open
		// ride replaced it with a fuller place name.
		assertEquals("Zamalek, Cairo Governorate, Egypt", ended.getString("destination"));
	}

	@Test
	public void jockeyStartsAnOpenRideWithin350MetresAndTheFareGrows() throws Exception
	{
		long jockeyId = signedIn("jockey", "Badr").getLong("id");
		// The client is created only at the backend; its id is passed straight to postBidAccept.
		long rideId = postBidAccept(user("client", "Amal"), jockeyId, "open", new ArrayList<>());
		OpenRideActivity ride = openedAsJockey(OpenRideActivity.class);
		GoogleMap map = map(ride, "map");
		// About 330 m is close enough for an open ride's start button, unlike the normal ride case
		// above.
		moveTo(PICKUP_LAT + 0.003, PICKUP_LNG); // ~330 m away
		waitFor("the start button", () -> ride.findViewById(R.id.bStartRide).getVisibility() == View.VISIBLE);
		// Latitudes are compared exactly: the map marker must hold the same double that moveTo
		// gave.
		waitFor("the jockey's marker", () -> map.getMarkers().size() == 2 && map.getMarkers().get(1).getPosition().latitude == PICKUP_LAT + 0.003);
		// The same fix must also have reached the backend as the jockey's position.
		assertEquals(PICKUP_LAT + 0.003, position(jockeyId), 1e-9);
		ride.findViewById(R.id.bStartRide).performClick();
		com.github.pavlospt.CircleView fare = ride.findViewById(R.id.tvCost);
		// Starting shows the fare view.
		waitFor("the fare", () -> fare.getVisibility() == View.VISIBLE);
		assertEquals(1, call("GET", "/api/rides/start", "ride_id", "" + rideId).getInt("status"));
		// Stop and restart stand for a phone call covering the screen.
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(ride); // a call, then back
		InstrumentationRegistry.getInstrumentation().callActivityOnRestart(ride);
		shadowOf(Looper.getMainLooper()).idle();
		// Moving about 2.2 km from the pickup must grow the fare, which shows that tracking
		// resumed after the restart.
		moveTo(PICKUP_LAT + 0.02, PICKUP_LNG); // ~2.2 km away
		float[] meters = new float[1];
		Location.distanceBetween(PICKUP_LAT + 0.02, PICKUP_LNG, PICKUP_LAT, PICKUP_LNG, meters);
		// The fare uses the same formula as the client side, with the distance from the pickup to
		// the jockey's current fix.
		waitFor("the fare grown", () -> fare.getTitleText().equals("" + (int) (meters[0] / 100.0 * 1.8)));
		ride.onBackPressed();
		assertEquals(SafeModeActivity.class.getName(), nextIntent().getComponent().getClassName());
	}

	@Test
	public void startedRideReopenedFromTheRunningRidesShowsItsFareAndNoStartButton() throws Exception
	{
		long jockeyId = signedIn("jockey", "Badr").getLong("id");
		long rideId = postBidAccept(user("client", "Amal"), jockeyId, "open", new ArrayList<>());
		// The ride is started at the backend before any screen opens, so it is listed as running.
		call("POST", "/api/rides/start", "ride_id", "" + rideId, "jockey_id", "" + jockeyId);
		RunningRidesActivity list = Robolectric.buildActivity(RunningRidesActivity.class).setup().get();
		RecyclerView rides = list.findViewById(R.id.recycleView);
		// A new jockey has exactly this one running ride.
		waitFor("the running rides", () -> rides.getChildCount() == 1);
		// Tapping the row must open the open-ride screen for it.
		rides.getChildAt(0).performClick();
		OpenRideActivity ride = next(OpenRideActivity.class);
		com.github.pavlospt.CircleView fare = ride.findViewById(R.id.tvCost);
		// The fare is visible as soon as the screen opens, before any fix arrives.
		assertEquals(View.VISIBLE, fare.getVisibility());
		// Waiting for the map makes sure the screen is connected before the fix is sent.
		map(ride, "map");
		moveTo(PICKUP_LAT + 0.001, PICKUP_LNG);
		waitFor("the fare", () -> !fare.getTitleText().isEmpty());
		// A ride that has already started never shows the start button.
		assertEquals(View.GONE, ride.findViewById(R.id.bStartRide).getVisibility());
	}

	@Test
	public void clientIsToldOnlyWithin300MetresOfThePickupAndMaySendAnEmergency() throws Exception
	{
		long clientId = signedIn("client", "Amal").getLong("id");
		long jockeyId = user("jockey", "Badr");
		// About 330 m from the pickup is too far for the near notification.
		jockeyAt(jockeyId, PICKUP_LAT + 0.003, PICKUP_LNG); // ~330 m
		acceptedAsClient(clientId, jockeyId, "normal");
		NormalRideActivity ride = Robolectric.buildActivity(NormalRideActivity.class, screenIntent(NormalRideActivity.class)).setup().get();
		GoogleMap map = map(ride, "googleMap");
		waitFor("the jockey's marker", () -> map.getMarkers().size() == 3);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notifications).size());
		// The emergency button is hidden while the jockey is still far away.
		assertEquals(View.GONE, ride.findViewById(R.id.bEmergency).getVisibility());
		// At about 280 m the jockey counts as near; the client's own fix that follows lets the
		// screen check the position again.
		jockeyAt(jockeyId, PICKUP_LAT + 0.0025, PICKUP_LNG); // ~280 m
		moveTo(PICKUP_LAT, PICKUP_LNG);
		waitFor("the notification", () -> shadowOf(notifications).size() == 1);
		assertEquals(app.getString(R.string.jockey_near),
				shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
		ride.findViewById(R.id.bEmergency).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the server's answer", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Emergency reported", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void clientBackAsksThenCancelsTheRide() throws Exception
	{
		long clientId = signedIn("client", "Amal").getLong("id");
		long jockeyId = user("jockey", "Badr");
		long rideId = acceptedAsClient(clientId, jockeyId, "open");
		OpenRideActivity ride = Robolectric.buildActivity(OpenRideActivity.class, screenIntent(OpenRideActivity.class)).setup().get();
		// Going back asks before cancelling; the negative button keeps the ride.
		ride.onBackPressed();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// After a short wait the backend still reports status 0, so nothing was cancelled.
		advance(100);
		assertEquals(0, call("GET", "/api/rides/end", "jockey_id", "" + jockeyId, "ride_id", "" + rideId).getInt("status"));
		ride.onBackPressed();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("home", () -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(ClientMainActivity.class.getName(), nextIntent().getComponent().getClassName());
		// Both ride_id and jockey_id must be gone from the preferences.
		assertFalse(prefs.contains("ride_id") || prefs.contains("jockey_id"));
		// Status 3 is what the backend reports for a cancelled ride.
		assertEquals(3, call("GET", "/api/rides/end", "jockey_id", "" + jockeyId, "ride_id", "" + rideId).getInt("status"));
	}

	@Test
	public void clientCannotEndOrCancelARideTheJockeyCancelled() throws Exception
	{
		long clientId = signedIn("client", "Amal").getLong("id");
		long jockeyId = user("jockey", "Badr");
		// The jockey is already at the drop-off, so the end button can appear.
		jockeyAt(jockeyId, DROP_LAT, DROP_LNG);
		long rideId = acceptedAsClient(clientId, jockeyId, "normal");
		NormalRideActivity ride = Robolectric.buildActivity(NormalRideActivity.class, screenIntent(NormalRideActivity.class)).setup().get();
		// The cancel request carries the jockey's id in client_id, standing for the jockey
		// cancelling.
		call("POST", "/api/rides/cancel", "client_id", "" + jockeyId, "ride_id", "" + rideId); // the jockey cancels
		moveTo(DROP_LAT, DROP_LNG);
		waitFor("the end button", () -> ride.findViewById(R.id.bEndRide).getVisibility() == View.VISIBLE);
		ride.findViewById(R.id.bEndRide).performClick();
		// Ending is tried first, then cancelling through back; the backend refuses both.
		ShadowDialog.getLatestDialog().findViewById(R.id.bSubmit).performClick();
		ride.onBackPressed();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Each request shows a ProgressDialog; once none is still showing, both answers have
		// arrived.
		waitFor("both answers", () -> !ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		// No screen was started and ride_id is still stored, so the client stays on the ride.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		assertEquals(rideId, prefs.getLong("ride_id", 0));
	}

	@Test
	public void jockeyCannotStartARideTheClientCancelled() throws Exception
	{
		long jockeyId = signedIn("jockey", "Badr").getLong("id");
		long clientId = user("client", "Amal");
		long rideId = postBidAccept(clientId, jockeyId, "normal", new ArrayList<>());
		NormalRideActivity ride = openedAsJockey(NormalRideActivity.class);
		// The client cancels before the jockey reaches the pickup.
		call("POST", "/api/rides/cancel", "client_id", "" + clientId, "ride_id", "" + rideId);
		moveTo(PICKUP_LAT, PICKUP_LNG);
		// The start button still appears, because it depends on distance only.
		waitFor("the start button", () -> ride.findViewById(R.id.bStartRide).getVisibility() == View.VISIBLE);
		ride.findViewById(R.id.bStartRide).performClick();
		waitFor("the server's answer", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("This ride is already cancelled", ShadowToast.getTextOfLatestToast());
		// After the refusal the button stays visible, so the ride is not marked as started.
		assertEquals(View.VISIBLE, ride.findViewById(R.id.bStartRide).getVisibility());
	}

	@Test
	public void locationAllowedOnlyWhenTheNormalRideAsksStillDrawsAndTracks() throws Exception
	{
		long clientId = signedIn("client", "Amal").getLong("id");
		long jockeyId = user("jockey", "Badr");
		jockeyAt(jockeyId, PICKUP_LAT + 0.002, PICKUP_LNG);
		acceptedAsClient(clientId, jockeyId, "normal");
		// allowedLate opens the screen with location denied and grants it through the permission
		// result.
		NormalRideActivity ride = allowedLate(Robolectric.buildActivity(NormalRideActivity.class, screenIntent(NormalRideActivity.class)));
		GoogleMap map = map(ride, "googleMap");
		waitFor("route and markers", () -> map.getPolylines().size() == 1 && map.getMarkers().size() == 3);
		// Tracking works after the late grant: reaching the drop-off shows the end button.
		moveTo(DROP_LAT, DROP_LNG);
		waitFor("the end button", () -> ride.findViewById(R.id.bEndRide).getVisibility() == View.VISIBLE);
	}

	@Test
	public void locationAllowedOnlyWhenTheOpenRideAsksStillDrawsAndTracks() throws Exception
	{
		long jockeyId = signedIn("jockey", "Badr").getLong("id");
		postBidAccept(user("client", "Amal"), jockeyId, "open", new ArrayList<>());
		// startCommand with flags 0 and start id 1 runs the service once.
		Robolectric.buildService(AcceptanceService.class).create().startCommand(0, 1);
		waitFor("the ride screen", () -> shadowOf(app).peekNextStartedActivity() != null);
		// The intent the service started is used to build the screen, which opens with location
		// denied.
		OpenRideActivity ride = allowedLate(Robolectric.buildActivity(OpenRideActivity.class, nextIntent()));
		GoogleMap map = map(ride, "map");
		moveTo(PICKUP_LAT + 0.003, PICKUP_LNG);
		// The start button and both markers show that the map and tracking came up after the late
		// grant.
		waitFor("the start button and both markers", () -> ride.findViewById(R.id.bStartRide).getVisibility() == View.VISIBLE
				&& map.getMarkers().size() == 2);
	}

	/** A first run: the screen opens without the location permission, connects, then the user allows it. */
	private <T extends Activity> T allowedLate(org.robolectric.android.controller.ActivityController<T> screen)
	{
		// Both location permissions are denied before the screen is created.
		String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
		shadowOf(app).denyPermissions(location);
		T activity = screen.setup().get();
		// Idling lets the screen connect and ask for the permissions.
		shadowOf(Looper.getMainLooper()).idle();
		// The screen's own request code and permission list are read back, so the result matches
		// what was asked.
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		shadowOf(app).grantPermissions(location);
		// The two zeros are PackageManager.PERMISSION_GRANTED for both permissions, given only
		// after they were really granted.
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
		return activity;
	}

	/**
	 * Reads the jockey's latitude as the backend has it.
	 */
	private static double position(long jockeyId)
	{
		try
		{
			return call("POST", "/api/rides/running/location", "jockey_id", "" + jockeyId).getJSONObject("data").getDouble("lat");
		}
		catch (Exception e)
		{
			// A failed read gives 0, which matches no test latitude, so waitFor keeps polling
			// instead of failing on an exception.
			return 0;
		}
	}

	/** The jockey's device learns of the accepted bid (AcceptanceService) and opens the ride. */
	private <T extends Activity> T openedAsJockey(Class<T> screen)
	{
		// Runs the service once on the jockey's device; its answer starts the ride screen through
		// the main looper.
		Robolectric.buildService(AcceptanceService.class).create().startCommand(0, 1);
		waitFor("the ride screen", () -> shadowOf(app).peekNextStartedActivity() != null);
		// next fails if the started screen is not the expected class.
		return next(screen);
	}

	private static long user(String type, String name) throws Exception
	{
		// Registers a user directly at the backend and returns only its id; nothing goes into the
		// preferences.
		return call("POST", "/api/register", "name", name, "phone", newPhone(), "address", "Khartoum", "password", "secret1",
				"user_type", type).getJSONObject("data").getLong("id");
	}

	/** The jockey's device sends its position. */
	private static void jockeyAt(long jockeyId, double lat, double lng) throws Exception
	{
		// The single flag is sent with the jockey's position as this device would send it.
		call("POST", "/api/location/users", "user_id", "" + jockeyId, "user_type", "jockey", "lat", "" + lat, "lng", "" + lng, "single", "1");
	}

	/** The client posts the ride, the jockey bids, the client accepts: at the stand-in; returns the ride id. */
	private static long postBidAccept(long clientId, long jockeyId, String type, List<JSONObject> accepted) throws Exception
	{
		// The new ride's id is the data field of the answer.
		long rideId = call("POST", "/api/rides/new", "client_id", "" + clientId, "type", type, "pickup", "Tahrir Square",
				"pickup_lat", "" + PICKUP_LAT, "pickup_lng", "" + PICKUP_LNG, "cost", "20", "round_trip", "0", "seats", "1",
				"note", "", "special_jockey", "0", "destination", "Zamalek", "destination_lat", "" + DROP_LAT,
				"destination_lng", "" + DROP_LNG, "distance", "2.3").getLong("data");
		// The jockey bids 25 with a time of 5, and the client accepts the same values.
		call("POST", "/api/rides/bid", "jockey_id", "" + jockeyId, "ride_id", "" + rideId, "cost", "25", "time", "5");
		// The accept answer is added to the caller's list, the only way this method hands it back
		// beside the ride id.
		accepted.add(call("POST", "/api/rides/accept", "client_id", "" + clientId, "jockey_id", "" + jockeyId, "ride_id",
				"" + rideId, "cost", "25", "time", "5"));
		// Returns the id of the ride that was posted, bid on and accepted.
		return rideId;
	}

	/** A ride accepted on the client's device: the preferences BidActivity saves from the bid and the answer. */
	private long acceptedAsClient(long clientId, long jockeyId, String type) throws Exception
	{
		List<JSONObject> answer = new ArrayList<>();
		long rideId = postBidAccept(clientId, jockeyId, type, answer);
		// The first and only bid on this ride gives the jockey's phone, name and image.
		JSONObject bid = call("GET", "/api/rides/bids", "client_id", "" + clientId, "ride_id", "" + rideId).getJSONArray("list").getJSONObject(0);
		// The first entry of the accept answer's data holds the ride's coordinates as strings.
		JSONObject data = answer.get(0).getJSONArray("data").getJSONObject(0);
		// commit writes synchronously, so the ride screen built next reads every value.
		prefs.edit().putLong("jockey_id", jockeyId).putString("jockey_phone", bid.getString("phone"))
				.putString("jockey_name", bid.getString("name")).putString("jockey_image", bid.getString("image"))
				.putLong("ride_id", rideId).putString("pickup_lat", data.getString("pickup_lat"))
				.putString("pickup_lng", data.getString("pickup_lng")).putString("destination_lat", data.getString("destination_lat"))
				.putString("destination_lng", data.getString("destination_lng")).putString("ride_type", type).commit();
		return rideId;
	}

	/** The intent BidActivity opens the ride screen with. */
	private Intent screenIntent(Class<? extends Activity> screen)
	{
		// These flags match how BidActivity opens the ride screen.
		return new Intent(app, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	/** The device moves: a GPS fix a minute after the last one (Robolectric drops fixes sooner than the request interval,
	 * measured by getElapsedRealtimeNanos). */
	private void moveTo(double lat, double lng)
	{
		// The GPS provider is enabled before each fix.
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		// Each fix is a minute later than the last; for the third call the time is now plus
		// 180,000 ms.
		location.setTime(System.currentTimeMillis() + 60000L * ++fixes);
		// Elapsed realtime moves the same amount in nanoseconds (60,000,000,000 per fix).
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + 60000000000L * fixes);
		// Accuracy 5 marks a precise fix.
		location.setAccuracy(5);
		shadowOf(manager).simulateLocation(location);
	}

	/**
	 * Waits until the screen has set its private map field, then returns that map.
	 */
	private static GoogleMap map(Activity screen, String field) throws Exception
	{
		// getDeclaredField looks only in the screen's own class, so the field must be declared
		// there.
		java.lang.reflect.Field f = screen.getClass().getDeclaredField(field);
		f.setAccessible(true);
		waitFor("the map", () -> {
			try
			{
				return f.get(screen) != null;
			}
			catch (IllegalAccessException e)
			{
				// A BooleanSupplier cannot throw checked exceptions, so access failure is rethrown
				// as an AssertionError.
				throw new AssertionError(e);
			}
		});
		return (GoogleMap) f.get(screen);
	}

	/**
	 * Marker titles in the order the map returns them; a marker without a title gives null.
	 */
	private static List<String> titles(GoogleMap map)
	{
		List<String> titles = new ArrayList<>();
		for (Marker marker : map.getMarkers())
			titles.add(marker.getTitle());
		return titles;
	}
}
