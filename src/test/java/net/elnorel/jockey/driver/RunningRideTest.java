/*
 * Each test builds accepted rides through the API. acceptedRide registers one jockey and one
 * client on its first call, keeps them in me and client, posts a ride asked of that jockey, bids
 * 35 for 9 minutes and accepts the bid. Services are then started as their alarms would start them
 * and time is advanced. The results are read from started activities, the ride_id pref, scheduled
 * alarms and notification 0.
 */
package net.elnorel.jockey.driver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import net.elnorel.jockey.DeviceTestBase;
import net.elnorel.jockey.NormalRideActivity;
import net.elnorel.jockey.OpenRideActivity;
import net.elnorel.jockey.R;
import net.elnorel.jockey.model.Ride;
import net.elnorel.jockey.services.AcceptanceService;
import net.elnorel.jockey.services.RideEndService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** What the jockey's device does with the rides its bids won: AcceptanceService, RunningRidesActivity, RideEndService. */
public class RunningRideTest extends DeviceTestBase
{
	/**
	 * Null in each new test instance until acceptedRide fills them, so rides made in one test
	 * share a jockey and client.
	 */
	private JSONObject me, client;

	@Test
	public void acceptedBidOpensTheRideAndSavesItsId() throws Exception
	{
		long ride = acceptedRide("normal");
		ServiceController<?> service = start(AcceptanceService.class);
		waitFor("the ride screen", () -> shadowOf(app).peekNextStartedActivity() != null);
		service.destroy(); // after its stopSelf
		// After the service is destroyed, no further poll may be left queued on the main looper.
		assertFalse("polls after it stopped", pollScheduled());
		Intent intent = next(NormalRideActivity.class).getIntent();
		Ride shown = intent.getParcelableExtra("running_ride");
		assertEquals(ride, shown.getId());
		// The shown Ride holds the client's id in its timestamp and the client's phone in its drop
		// name.
		assertEquals(client.getLong("id"), shown.getTimestamp());
		assertEquals(client.getString("phone"), shown.getDropName());
		assertEquals(30.0609, shown.getDropLatLng().latitude, 1e-9);
		assertEquals(ride, prefs.getLong("ride_id", 0));
	}

	@Test
	public void acceptedOpenRideOpensItsScreenOnce() throws Exception
	{
		long ride = acceptedRide("open");
		start(AcceptanceService.class);
		waitFor("the ride screen", () -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(OpenRideActivity.class.getName(), nextIntent().getComponent().getClassName());
		// One more poll period passes, and the open ride must not open a second screen.
		advance(6000);
		waitFor("the next poll", RunningRideTest::pollScheduled);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(ride, prefs.getLong("ride_id", 0));
	}

	@Test
	public void runningRidesListedAndATapOpensOne() throws Exception
	{
		acceptedRide("normal");
		long open = acceptedRide("open");
		RunningRidesActivity list = Robolectric.buildActivity(RunningRidesActivity.class).setup().get();
		RecyclerView rides = list.findViewById(R.id.recycleView);
		// Two rows, one for each accepted ride; the second row is the open ride.
		waitFor("the list", () -> rides.getChildCount() == 2);
		View second = rides.getChildAt(1);
		assertEquals(client.getString("name"), ((TextView) second.findViewById(R.id.tvName)).getText().toString());
		assertEquals("Tahrir Square", ((TextView) second.findViewById(R.id.tvPickup)).getText().toString());
		// The 9 comes from the accepted bid's time.
		assertEquals("9 min", ((TextView) second.findViewById(R.id.tvTime)).getText().toString());
		second.performClick();
		Intent intent = nextIntent();
		assertEquals(OpenRideActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(open, intent.<Ride>getParcelableExtra("running_ride").getId());
		// Tapping a row stores its ride id and sets an alarm for RideEndService.
		assertEquals(open, prefs.getLong("ride_id", 0));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(RideEndService.class.getName(),
				shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void refreshAfterTheLastRideWasCancelledEmptiesTheList() throws Exception
	{
		long ride = acceptedRide("normal");
		RunningRidesActivity list = Robolectric.buildActivity(RunningRidesActivity.class).setup().get();
		RecyclerView rides = list.findViewById(R.id.recycleView);
		waitFor("the list", () -> rides.getChildCount() == 1);
		call("POST", "/api/rides/cancel", "client_id", client.getString("id"), "ride_id", "" + ride);
		// A pull on the swipe view reloads the list from the backend.
		pull(list.findViewById(R.id.swipe));
		waitFor("the empty list", () -> list.findViewById(R.id.tvResult).getVisibility() == View.VISIBLE && rides.getChildCount() == 0);
	}

	@Test
	public void noRunningRidesSaysSo() throws Exception
	{
		signedIn("jockey", "Qasim");
		RunningRidesActivity list = Robolectric.buildActivity(RunningRidesActivity.class).setup().get();
		waitFor("the answer", () -> list.findViewById(R.id.tvResult).getVisibility() == View.VISIBLE);
	}

	@Test
	public void rideEndedByTheClientIsToldAndForgotten() throws Exception
	{
		long ride = acceptedRide("normal");
		prefs.edit().putLong("ride_id", ride).apply();
		call("POST", "/api/rides/end", "client_id", client.getString("id"), "ride_id", "" + ride, "rating", "4");
		start(RideEndService.class);
		// The end check runs on a 3-minute period.
		advance(3 * 60 * 1000);
		waitFor("the notification", () -> notified() != null);
		assertEquals("Ride " + ride + " has ended", notified().extras.getString(Notification.EXTRA_TEXT));
		// Once the end is reported, the stored ride id is removed.
		assertFalse(prefs.contains("ride_id"));
	}

	@Test
	public void runningRideIsLeftAloneUntilCancelled() throws Exception
	{
		long ride = acceptedRide("normal");
		prefs.edit().putLong("ride_id", ride).apply();
		List<String> polls = answered("/api/rides/end");
		// A second start, as a repeated alarm would make, must not add a second poll each period.
		start(RideEndService.class).startCommand(0, 2); // the alarm starts it again
		advance(3 * 60 * 1000);
		waitFor("both polls", () -> polls.size() == 2);
		assertNull(notified());
		assertEquals(ride, prefs.getLong("ride_id", 0));
		call("POST", "/api/rides/cancel", "client_id", client.getString("id"), "ride_id", "" + ride);
		advance(3 * 60 * 1000);
		waitFor("the notification", () -> notified() != null);
		assertEquals("Ride " + ride + " was cancelled", notified().extras.getString(Notification.EXTRA_TEXT));
		assertFalse(prefs.contains("ride_id"));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// Three polls across the periods so far: starting twice did not double them.
		assertEquals("one poll a period", 3, polls.size());
	}

	/** A ride of a new client that accepted the signed-in jockey's bid (cost 35, 9 minutes away). */
	private long acceptedRide(String type) throws Exception
	{
		if (me == null)
		{
			me = signedIn("jockey", "Rashid");
			// The client is registered without signing the device in, so the jockey stays the
			// current user.
			client = call("POST", "/api/register", "name", "Salma", "phone", newPhone(), "address", "Khartoum",
					"password", "secret1", "user_type", "client").getJSONObject("data");
		}
		String id = client.getString("id");
		long ride = call("POST", "/api/rides/new", "client_id", id, "type", type, "pickup", "Tahrir Square", "pickup_lat", "30.0444",
				"pickup_lng", "31.2357", "destination", "Zamalek", "destination_lat", "30.0609", "destination_lng", "31.2197",
				"distance", "2.5", "cost", "20", "round_trip", "0", "seats", "1", "note", "", "special_jockey", "1",
				"jockey_id", me.getString("id")).getLong("data");
		// The bid and the acceptance use the same cost and time, which the screens show later.
		call("POST", "/api/rides/bid", "jockey_id", me.getString("id"), "ride_id", "" + ride, "cost", "35", "time", "9");
		call("POST", "/api/rides/accept", "client_id", id, "jockey_id", me.getString("id"), "ride_id", "" + ride, "cost", "35",
				"time", "9");
		return ride;
	}

	/** The service as its alarm starts it. */
	private ServiceController<?> start(Class<? extends Service> service)
	{
		// Start flags 0 and start id 1; the controller is returned so a test can start the service
		// again.
		return Robolectric.buildService(service, new Intent(app, service)).create().startCommand(0, 1);
	}

	/** The poll answered: its next one waits on the main looper. */
	private static boolean pollScheduled()
	{
		// A delay above zero means a task is queued on the main looper.
		return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().compareTo(Duration.ZERO) > 0;
	}

	private Notification notified()
	{
		// Reads the notification with id 0, or null when none was posted.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}
}
