/*
 * Tests the drop-off screen: choosing a destination by place search or by moving the map, pricing
 * it through RideUtils' fare rules, refusing bad input, and posting the ride either to all drivers
 * or to one driver picked in SearchableActivity. Each posted ride is checked at the backend
 * through waitingFor, which asks which new rides a given jockey is offered. The at helper shifts
 * the default time zone so a chosen hour picks the day or night rate, and restoreZone puts the
 * captured zone back after each test.
 */
package net.elnorel.jockey.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import net.elnorel.jockey.DeviceTestBase;
import net.elnorel.jockey.R;
import net.elnorel.jockey.utils.RideUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DropOffActivityTest extends DeviceTestBase
{
	/**
	 * The pickup that open passes in, and the fixed end of the distance checks.
	 */
	private static final LatLng TAHRIR = new LatLng(30.0444, 31.2357);
	/**
	 * Captured when JUnit builds the test instance, before any call to at replaces the default
	 * zone.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone()
	{
		TimeZone.setDefault(zone);
	}

	@Test
	public void placeSearchedByNameIsPricedAndPostedToAllDrivers() throws Exception
	{
		// Noon, so the day rate applies; the 17 and 29 SDG below depend on it.
		at(12);
		JSONObject client = signedIn("client", "Huda");
		DropOffActivity dropOff = open();
		EditText search = (EditText) dropOff.getFragmentManager().findFragmentById(R.id.placesAutocomplete).getView();
		search.setText("Zamalek");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		TextView dropOffText = dropOff.findViewById(R.id.tvDropOff);
		waitFor("the place", () -> dropOffText.getText().toString().startsWith("Zamalek"));
		// The search result also recentres the map on the place.
		assertEquals(new LatLng(30.0609, 31.2197), ClientMainActivityTest.map(dropOff).getCameraPosition().target);
		waitFor("the address", () -> dropOff.findViewById(R.id.bDropOff).isEnabled());
		dropOff.findViewById(R.id.bDropOff).performClick();
		TextView cost = dropOff.findViewById(R.id.tvCost);
		assertEquals("17 SDG", cost.getText().toString()); // 2.4 km by day
		CheckBox roundTrip = dropOff.findViewById(R.id.cbRoundTrip);
		roundTrip.performClick();
		assertEquals("29 SDG", cost.getText().toString());
		roundTrip.performClick();
		assertEquals("17 SDG", cost.getText().toString());
		roundTrip.performClick();
		// The checkbox state is read each time the price is worked out, so pressing drop off again
		// keeps the round-trip price rather than falling back to the one-way fare.
		dropOff.findViewById(R.id.bDropOff).performClick(); // pressed again, the round trip still checked
		assertEquals("29 SDG", cost.getText().toString());
		((NumberPicker) dropOff.findViewById(R.id.npSeats)).setValue(3);
		((EditText) dropOff.findViewById(R.id.etNote)).setText("Blue gate");
		dropOff.findViewById(R.id.bSubmit).performClick();
		// The choice dialog offers posting to all drivers or searching for one; this path posts to
		// all.
		ShadowDialog.getLatestDialog().findViewById(R.id.bAllDrivers).performClick();
		Intent bids = posted();
		// The default -1 makes a missing extra fail instead of passing as 0.
		assertEquals(0, bids.getIntExtra("special_jockey", -1));
		// A new jockey is signed in only to get an id to ask the backend with; the ride must be
		// among the rides offered to that jockey.
		JSONObject ride = waitingFor(signedIn("jockey", "Omar").getLong("id"), bids.getLongExtra("ride_id", 0));
		assertEquals(client.getLong("id"), ride.getLong("client_id"));
		assertEquals(29, ride.getInt("cost"));
		assertEquals(1, ride.getInt("round_trip"));
		assertEquals(3, ride.getInt("seats"));
		assertEquals("Blue gate", ride.getString("note"));
		assertEquals("Zamalek, Cairo Governorate, Egypt", ride.getString("destination"));
		assertEquals("Tahrir Square", ride.getString("pickup"));
		// The map distance is 2.395 km, so 0.05 allows the stored value to be rounded.
		assertEquals(2.4, ride.getDouble("distance"), 0.05);
	}

	@Test
	public void driverFoundByNameGetsTheRideAlone() throws Exception
	{
		signedIn("client", "Sara");
		long other = signedIn("jockey", "Yasir").getLong("id");
		// The timestamp suffix makes the later search match exactly one driver, even when earlier
		// runs left drivers named Mahjoub.
		String name = "Mahjoub " + System.nanoTime();
		long chosen = signedIn("jockey", name).getLong("id");
		// Signed in again so the client, not the last jockey, is the current user when the screen
		// opens.
		signedIn("client", "Sara");
		DropOffActivity dropOff = open();
		// Moving the camera sets the drop-off to the map's centre, about 1.3 km away from the
		// pickup.
		ClientMainActivityTest.map(dropOff).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(30.0500, 31.2430)));
		waitFor("the address", () -> dropOff.findViewById(R.id.bDropOff).isEnabled());
		dropOff.findViewById(R.id.bDropOff).performClick();
		dropOff.findViewById(R.id.bSubmit).performClick();
		Dialog choice = ShadowDialog.getLatestDialog();
		choice.findViewById(R.id.searchDriver).performClick();
		Intent searchIntent = nextIntent();
		SearchableActivity search = Robolectric.buildActivity(SearchableActivity.class, searchIntent).setup().get();
		((EditText) search.findViewById(R.id.searchDriver)).setText(name.toLowerCase());
		ListView list = search.getListView();
		waitFor("the driver", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		shadowOf(list).performItemClick(0);
		assertTrue(search.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		// Hands the search's result back to the drop-off screen as if the search had returned,
		// which posts the ride to that driver with special_jockey 1.
		shadowOf(dropOff).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		Intent bids = posted();
		assertEquals(1, bids.getIntExtra("special_jockey", 0));
		long rideId = bids.getLongExtra("ride_id", 0);
		assertNotNull(waitingFor(chosen, rideId));
		assertNull(waitingFor(other, rideId));
		// The choice dialog must be closed once the chosen driver is set.
		assertFalse(choice.isShowing());

		// Submitting again posts another ride with a new id, which the driver who was not chosen
		// is then offered.
		dropOff.findViewById(R.id.bSubmit).performClick(); // the same ride again, now to all drivers
		ShadowDialog.getLatestDialog().findViewById(R.id.bAllDrivers).performClick();
		bids = posted();
		assertEquals(0, bids.getIntExtra("special_jockey", -1));
		assertNotNull(waitingFor(other, bids.getLongExtra("ride_id", 0)));
	}

	@Test
	public void driverTappedWhileTheNextQueryIsPendingIsTheOneShown() throws Exception
	{
		String name = "Kamal " + System.nanoTime();
		long shown = signedIn("jockey", name).getLong("id");
		SearchableActivity search = Robolectric.buildActivity(SearchableActivity.class).setup().get();
		EditText query = search.findViewById(R.id.searchDriver);
		query.setText(name);
		ListView list = search.getListView();
		waitFor("the driver", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// Appending starts a new query that matches nobody; the tap comes before it answers, so it
		// must pick the driver still on screen.
		query.append("x");
		shadowOf(list).performItemClick(0);
		assertEquals(shown, shadowOf(search).getResultIntent().getLongExtra("jockey_id", 0));
	}

	@Test
	public void dropOffTooFarTooNearOrLongNoteIsRefused() throws Exception
	{
		at(12);
		signedIn("client", "Rami");
		DropOffActivity dropOff = open();
		GoogleMap map = ClientMainActivityTest.map(dropOff);
		TextView cost = dropOff.findViewById(R.id.tvCost);
		dropOff.findViewById(R.id.bDropOff).performClick();
		// No drop-off has been set yet, so pricing is refused with a toast.
		assertEquals(app.getString(R.string.have_to_set_drop_off), ShadowToast.getTextOfLatestToast());
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(30.1219, 31.4056))); // the airport, 19 km
		dropOff.findViewById(R.id.bDropOff).performClick();
		assertEquals("Unacceptable drop off", ShadowToast.getTextOfLatestToast());
		// A refused drop-off leaves the cost empty.
		assertEquals("", cost.getText().toString());
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(30.0470, 31.2360))); // 300 m
		dropOff.findViewById(R.id.bDropOff).performClick();
		assertEquals("15 SDG", cost.getText().toString());
		EditText note = dropOff.findViewById(R.id.etNote);
		// 101 characters is one over the limit: a toast is shown and no dialog opens.
		note.setText(new String(new char[101]).replace('\0', 'n'));
		dropOff.findViewById(R.id.bSubmit).performClick();
		assertEquals("Note length is too long", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		// Exactly 100 characters is accepted, so the limit includes 100.
		note.setText(new String(new char[100]).replace('\0', 'n'));
		dropOff.findViewById(R.id.bSubmit).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(dropOff.findViewById(R.id.bSubmit).isEnabled());
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(30.1219, 31.4056)));
		dropOff.findViewById(R.id.bDropOff).performClick(); // refused: not to be posted with the last fare
		// After a refused drop-off the submit button is disabled, so the earlier fare cannot be
		// posted.
		assertFalse(dropOff.findViewById(R.id.bSubmit).isEnabled());
	}

	@Test
	public void fareAndDistanceRules()
	{
		// Distance is in kilometres; Tahrir to Zamalek is about 2.395.
		assertEquals(2.395, RideUtils.distanceBetween(TAHRIR, new LatLng(30.0609, 31.2197)), 0.005);
		assertEquals(0, RideUtils.distanceBetween(TAHRIR, TAHRIR), 0);
		at(12);
		assertEquals(1, RideUtils.calculateFare(0.2));      // 7.5 a km, cut to whole pounds
		assertEquals(10, RideUtils.calculateFare(0.3));     // over 200 m and under 15: 8 more
		// 1.9 × 7.5 = 14.25, cut to 14, which is under 15, so 8 is added: 22.
		assertEquals(22, RideUtils.calculateFare(1.9));
		// 2 × 7.5 = 15 exactly, which is not under 15, so nothing is added.
		assertEquals(15, RideUtils.calculateFare(2));
		assertEquals(75, RideUtils.calculateFare(10));
		at(22);
		// Night adds 5 at every distance here: at 10 km, 75 becomes 80.
		assertEquals(20, RideUtils.calculateFare(1));       // at night 5 more
		assertEquals(80, RideUtils.calculateFare(10));
		// Hours 6 and 20 are charged as night while 7 and 19 are day, so the day rate runs from 7
		// through 19.
		at(6);
		assertEquals(80, RideUtils.calculateFare(10));
		at(7);
		assertEquals(75, RideUtils.calculateFare(10));
		at(19);
		assertEquals(75, RideUtils.calculateFare(10));
		at(20);
		assertEquals(80, RideUtils.calculateFare(10));
	}

	/** The clock as it reads at that hour of the day wherever it is now. */
	private static void at(int hour)
	{
		// The offset is the wanted hour minus the current UTC hour, in milliseconds. For example,
		// at 9 UTC, at(12) gives +3 h, so the local clock reads 12; minutes are unchanged, and a
		// negative offset works the same way.
		int now = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(new SimpleTimeZone((hour - now) * 3600000, "at" + hour));
	}

	private DropOffActivity open()
	{
		// The same extras ClientMainActivity sends: the pickup point and its address text.
		Intent intent = new Intent(app, DropOffActivity.class).putExtra("pickup", TAHRIR).putExtra("strAddress", "Tahrir Square");
		DropOffActivity dropOff = Robolectric.buildActivity(DropOffActivity.class, intent).setup().get();
		// The drop-off button's enabled state is taken as the sign that the screen is ready.
		waitFor("the map", () -> dropOff.findViewById(R.id.bDropOff).isEnabled());
		return dropOff;
	}

	private Intent posted()
	{
		// Posting goes through the network, so this waits until BidActivity has been started and
		// then checks that it is the activity started.
		waitFor("the ride posted", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent intent = nextIntent();
		assertEquals(BidActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The ride as the stand-in offers it to that jockey, null when it does not. */
	private static JSONObject waitingFor(long jockeyId, long rideId) throws Exception
	{
		// Asks for new rides as that jockey with the address Khartoum, then scans the list for the
		// ride id.
		JSONArray rides = call("GET", "/api/rides/new", "jockey_id", "" + jockeyId, "jockey_address", "Khartoum").getJSONArray("list");
		for (int i = 0; i < rides.length(); i++)
			if (rides.getJSONObject(i).getLong("id") == rideId)
				return rides.getJSONObject(i);
		return null;
	}
}
