/*
 * Tests the driver's new-ride polling: NewRideService is started as its alarm would start it and
 * asks the backend every 5 s, and ShowRideActivity, which it opens, rings through
 * NotifySoundService and lets the jockey bid or skip. Clients and rides are made straight through
 * the API. The jockey's city and online flag are kept in prefs, and the second test changes the
 * flag between polls. Time is moved with advance, and waitFor covers the network answers.
 */
package net.elnorel.jockey.driver;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import net.elnorel.jockey.DeviceTestBase;
import net.elnorel.jockey.R;
import net.elnorel.jockey.model.Ride;
import net.elnorel.jockey.services.NewRideService;
import net.elnorel.jockey.services.NotifySoundService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewRideServiceTest extends DeviceTestBase
{
	@Test
	public void rideOfTheCityRingsAndTheJockeyBids() throws Exception
	{
		jockeyIn("Kassala");
		JSONObject client = client("Kassala");
		long ride = newRide(client, 0);
		startPolling();
		// The poll answers on its own schedule, so this waits until it has started an activity.
		waitFor("a new ride", () -> shadowOf(app).peekNextStartedActivity() != null);
		ShowRideActivity show = next(ShowRideActivity.class);
		assertEquals("Tahrir Square", ((TextView) show.findViewById(R.id.tvPickup)).getText().toString());
		assertTrue(ringing());
		((EditText) show.findViewById(R.id.etTime)).setText("7");
		((EditText) show.findViewById(R.id.etCost)).setText("40");
		show.findViewById(R.id.bBid).performClick();
		waitFor("the bid sent", show::isFinishing);
		// Reads the bid back as the client of that ride sees it.
		JSONObject bid = call("GET", "/api/rides/bids", "client_id", client.getString("id"), "ride_id", "" + ride)
				.getJSONArray("list").getJSONObject(0);
		assertEquals(40, bid.getInt("jockey_cost"));
		assertEquals(7, bid.getInt("jockey_time"));
	}

	@Test
	public void onlineJockeySeesRidesOfItsCityAndThoseAskedOfItAlone() throws Exception
	{
		JSONObject me = jockeyIn("Omdurman");
		// Offline at first, so the first poll must open nothing.
		prefs.edit().putInt("online", 0).apply();
		// Another jockey, registered without signing this device in, so one Omdurman ride is asked
		// of someone else.
		JSONObject other = signedInElsewhere();
		long city = newRide(client("Omdurman"), 0);
		long mine = newRide(client("Kosti"), me.getLong("id"));
		// Four rides: a city-wide one in Omdurman, one asked of this jockey from Kosti, a
		// city-wide one in Kosti and one asked of the other jockey; only the first two should be
		// shown.
		newRide(client("Kosti"), 0);
		newRide(client("Omdurman"), other.getLong("id"));
		startPolling();
		// A delay on the main looper means the first poll has been answered and the next one is
		// queued.
		waitFor("the next poll", () -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().compareTo(Duration.ZERO) > 0);
		// This call takes the started activity, so null means the offline poll showed nothing.
		assertNull(shadowOf(app).getNextStartedActivity());
		prefs.edit().putInt("online", 1).apply();
		// Back online, the next poll comes 5 s later.
		advance(5000);
		waitFor("new rides", () -> shadowOf(app).peekNextStartedActivity() != null);
		// Both rides arrive in one screen, in the order they were posted.
		assertEquals(List.of(city, mine), ids(nextIntent()));
	}

	@Test
	public void everyAlarmStartKeepsOnePollGoing() throws Exception
	{
		jockeyIn("Atbara");
		List<String> polls = answered("/api/rides/new");
		// Started twice, as two alarm firings would; there must still be one poll per 5 s period,
		// not two.
		Robolectric.buildService(NewRideService.class, new Intent(app, NewRideService.class)).create().startCommand(0, 1)
				.startCommand(0, 2);
		for (int i = 1; i <= 3; i++)
		{
			advance(5000);
			int n = i;
			waitFor("poll " + i, () -> polls.size() >= n);
			// The pause and idle give any extra poll the chance to be counted before the next
			// period.
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(3, polls.size());
	}

	@Test
	public void skippedRideIsNotShownAgain() throws Exception
	{
		jockeyIn("Wad Madani"); // a city name with a space goes in the URL encoded
		JSONObject client = client("Wad Madani");
		newRide(client, 0);
		startPolling();
		waitFor("a new ride", () -> shadowOf(app).peekNextStartedActivity() != null);
		ShowRideActivity show = next(ShowRideActivity.class);
		show.findViewById(R.id.bSkip).performClick();
		// Skipping closes the screen at once, with no network wait.
		assertTrue(show.isFinishing());
		long later = newRide(client, 0);
		advance(5000);
		waitFor("the later ride", () -> shadowOf(app).peekNextStartedActivity() != null);
		// Only the later ride is shown, so the skipped one is remembered across polls.
		assertEquals(List.of(later), ids(nextIntent()));
	}

	@Test
	public void bidNeedsTimeAndCostAndARefusedBidMovesOn() throws Exception
	{
		jockeyIn("Port Sudan");
		JSONObject client = client("Port Sudan");
		long ride = newRide(client, 0);
		startPolling();
		waitFor("a new ride", () -> shadowOf(app).peekNextStartedActivity() != null);
		ShowRideActivity show = next(ShowRideActivity.class);
		((EditText) show.findViewById(R.id.etTime)).setText("5");
		show.findViewById(R.id.bBid).performClick();
		// With the cost empty, the bid is refused on the device with a toast.
		assertEquals(app.getString(R.string.empty_fields), ShadowToast.getTextOfLatestToast());
		// The ride is cancelled before the full bid, so the backend must refuse it.
		call("POST", "/api/rides/cancel", "client_id", client.getString("id"), "ride_id", "" + ride);
		((EditText) show.findViewById(R.id.etCost)).setText("30");
		show.findViewById(R.id.bBid).performClick();
		waitFor("the refusal", show::isFinishing);
		// The backend's refusal is shown as a toast and the screen closes.
		assertEquals("This ride is no longer open for bids", ShadowToast.getTextOfLatestToast());
	}

	/** A signed-in, online jockey of the city. */
	private JSONObject jockeyIn(String city) throws Exception
	{
		JSONObject me = signedIn("jockey", "Driver of " + city);
		prefs.edit().putString("address", city).putInt("online", 1).apply();
		return me;
	}

	private static JSONObject signedInElsewhere() throws Exception
	{
		// Registers a jockey without signing this device in; the registered user is read from
		// data.
		return call("POST", "/api/register", "name", "Other", "phone", newPhone(), "address", "Omdurman", "password", "secret1",
				"user_type", "jockey").getJSONObject("data");
	}

	private static JSONObject client(String city) throws Exception
	{
		return call("POST", "/api/register", "name", "Client of " + city, "phone", newPhone(), "address", city,
				"password", "secret1", "user_type", "client").getJSONObject("data");
	}

	/** A normal ride the client posts, for every driver of its city or (jockey != 0) for that driver alone. */
	private static long newRide(JSONObject client, long jockey) throws Exception
	{
		// The backend answers with the new ride's id in data; a jockey id of 0 posts the ride to
		// all drivers of the city.
		return call("POST", "/api/rides/new", "client_id", client.getString("id"), "type", "normal", "pickup", "Tahrir Square",
				"pickup_lat", "30.0444", "pickup_lng", "31.2357", "destination", "Zamalek", "destination_lat", "30.0609",
				"destination_lng", "31.2197", "distance", "2.5", "cost", "20", "round_trip", "0", "seats", "1", "note", "",
				"special_jockey", jockey == 0 ? "0" : "1", "jockey_id", "" + jockey).getLong("data");
	}

	/** The new-ride polling as the alarm SafeModeActivity sets starts it; its first poll comes 5 s later. */
	private void startPolling()
	{
		// Start flags 0 and start id 1; advancing 5 s brings the first poll.
		Robolectric.buildService(NewRideService.class, new Intent(app, NewRideService.class)).create().startCommand(0, 1);
		advance(5000);
	}

	private static List<Long> ids(Intent intent)
	{
		List<Long> ids = new ArrayList<>();
		// Collects the ids of the rides in the intent, in the order they come.
		for (Ride ride : intent.<Ride>getParcelableArrayListExtra("rides"))
			ids.add(ride.getId());
		return ids;
	}

	/** The ring ShowRideActivity starts: NotifySoundService playing the new-ride sound. */
	private boolean ringing() throws Exception
	{
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NotifySoundService.class.getName(), started.getComponent().getClassName());
		// The shadow player needs media info for a data source before it will play it; this one is
		// 3000 ms long with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.new_ride), new ShadowMediaPlayer.MediaInfo(3000, 0));
		NotifySoundService ring = Robolectric.buildService(NotifySoundService.class, started).create().startCommand(0, 1).get();
		// The service keeps its player in a private field, which is read by reflection to check
		// that it plays in a loop.
		Field field = NotifySoundService.class.getDeclaredField("player");
		field.setAccessible(true);
		MediaPlayer player = (MediaPlayer) field.get(ring);
		return player.isPlaying() && player.isLooping();
	}
}
