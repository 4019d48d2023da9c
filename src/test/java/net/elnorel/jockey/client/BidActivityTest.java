/*
 * Exercises the client's bid screen under Robolectric against the backend that the call helpers
 * reach, with a client signed in before each test. Each test creates rides, jockeys and bids over
 * HTTP, builds BidActivity with the ride id in its intent, advances time past the screen's wait,
 * and then checks the bid list, dialogs, started intents, stored preferences or ride status read
 * back from the backend. The bids helper bundles the build, the wait and a fixed layout, so a
 * screen must exist before time is advanced. failedBidListIsAskedForAgainAfterAWait swaps the
 * JVM-wide ProxySelector and restores it in a finally block so later tests still reach the
 * backend.
 */
package net.elnorel.jockey.client;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import net.elnorel.jockey.DeviceTestBase;
import net.elnorel.jockey.NormalRideActivity;
import net.elnorel.jockey.OpenRideActivity;
import net.elnorel.jockey.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BidActivityTest extends DeviceTestBase
{
	/**
	 * Id of the client signed in before each test; every ride is created for it and state reads
	 * its history.
	 */
	private long clientId;

	@Before
	public void client() throws Exception
	{
		// Gives the shadow media player a known duration of 5000 for the raw waiting resource,
		// addressed by its android.resource URI.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.waiting), new ShadowMediaPlayer.MediaInfo(5000, 0));
		clientId = signedIn("client", "Nour").getLong("id");
	}

	@Test
	public void bidsShowAndTheAcceptedOneOpensTheRide() throws Exception
	{
		// The first ride is accepted with Faris and ended with rating 4, so Faris already carries
		// a rating of 4 when he bids on the next ride, as checked on the first row.
		long rated = jockey("Faris");
		long ended = ride("normal");
		bid(rated, ended, 20, 3);
		call("POST", "/api/rides/accept", "client_id", "" + clientId, "jockey_id", "" + rated, "ride_id", "" + ended, "cost", "20", "time", "3");
		call("POST", "/api/rides/end", "client_id", "" + clientId, "ride_id", "" + ended, "rating", "4");
		long rideId = ride("normal");
		bid(rated, rideId, 40, 7);
		// A bid with cost 0 is expected to show no cost, which is why the second row's tvCost must
		// be GONE.
		bid(jockey("Hamid"), rideId, 0, 5);
		RecyclerView list = bids(rideId, 0).findViewById(R.id.recycleView);
		// The rows are expected in the order the bids were placed: Faris first, Hamid second.
		View first = list.getLayoutManager().findViewByPosition(0), second = list.getLayoutManager().findViewByPosition(1);
		assertEquals("Faris", ((TextView) first.findViewById(R.id.tvName)).getText().toString());
		assertEquals("40 SDG", ((TextView) first.findViewById(R.id.tvCost)).getText().toString());
		assertEquals("7 min", ((TextView) first.findViewById(R.id.tvTime)).getText().toString());
		assertEquals(4, ((RatingBar) first.findViewById(R.id.ratingBar)).getRating(), 0);
		assertEquals("Hamid", ((TextView) second.findViewById(R.id.tvName)).getText().toString());
		assertEquals(View.GONE, second.findViewById(R.id.tvCost).getVisibility());
		first.findViewById(R.id.accept).performClick();
		waitFor("the ride screen", () -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(NormalRideActivity.class.getName(), nextIntent().getComponent().getClassName());
		assertEquals(rated, prefs.getLong("jockey_id", 0));
		assertEquals("Faris", prefs.getString("jockey_name", ""));
		assertEquals(rideId, prefs.getLong("ride_id", 0));
		assertEquals("normal", prefs.getString("ride_type", ""));
		// Status 1 means running, so accepting a bid also starts the ride on the backend.
		assertEquals(1, state(rideId));

		// The ride type decides the next screen: a normal ride opens NormalRideActivity, an open
		// ride opens OpenRideActivity.
		long open = ride("open");
		bid(rated, open, 0, 4);
		bids(open, 0).<RecyclerView>findViewById(R.id.recycleView).getLayoutManager().findViewByPosition(0).findViewById(R.id.accept).performClick();
		waitFor("the ride screen", () -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(OpenRideActivity.class.getName(), nextIntent().getComponent().getClassName());
		assertEquals("open", prefs.getString("ride_type", ""));
	}

	@Test
	public void withoutABidTheRideIsCancelledOrOfferedToAllDrivers() throws Exception
	{
		long rideId = ride("normal");
		bids(rideId, 0);
		// With no bid by the end of the wait the screen shows the share dialog and the ride ends
		// up cancelled (status 3); its positive button then starts a chooser that wraps an
		// ACTION_SEND intent.
		Dialog share = dialog(R.string.share_app_note);
		waitFor("the cancel", () -> state(rideId) == 3);
		((AlertDialog) share).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the chooser", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent chooser = nextIntent();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());

		long special = jockey("Tarig"), other = jockey("Wael");
		// The extra pairs ask for Tarig alone, so Wael is not offered the ride until the client
		// opens it to all drivers.
		long forOne = ride("normal", "special_jockey", "1", "jockey_id", "" + special);
		assertEquals(0, offered(other, forOne));
		BidActivity bidScreen = bids(forOne, 1);
		((AlertDialog) dialog(R.string.for_all_drivers)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Opening the ride to all drivers must both offer it to Wael and bring the screen's
		// content back into view, while the ride stays waiting (status 0).
		waitFor("the ride for all drivers", () -> offered(other, forOne) == 1 && bidScreen.findViewById(R.id.content).getVisibility() == View.VISIBLE);
		assertEquals(0, state(forOne));
	}

	@Test
	public void countdownEndAndBackCancelAndGoHome() throws Exception
	{
		long rideId = ride("normal");
		bid(jockey("Sami"), rideId, 30, 6);
		bids(rideId, 0);
		// bids already advanced 30000; another 31000 runs the countdown out, which goes home and
		// cancels the ride.
		advance(31000);
		assertEquals(ClientMainActivity.class.getName(), nextIntent().getComponent().getClassName());
		waitFor("the cancel", () -> state(rideId) == 3);

		long other = ride("normal");
		// Back pressed right after setup, before any wait, also goes home and cancels.
		Robolectric.buildActivity(BidActivity.class, new Intent(app, BidActivity.class).putExtra("ride_id", other)).setup().get()
				.onBackPressed();
		assertEquals(ClientMainActivity.class.getName(), nextIntent().getComponent().getClassName());
		waitFor("the cancel", () -> state(other) == 3);
	}

	@Test
	public void afterBackNoCountdownCancelsAgain() throws Exception
	{
		// Each cancellation here is seen only as one more toast, so the count is taken first as a
		// baseline.
		int toasts = ShadowToast.shownToastCount();
		long rideId = ride("normal");
		bid(jockey("Adil"), rideId, 30, 6);
		bids(rideId, 0).onBackPressed(); // the countdown runs
		assertEquals(ClientMainActivity.class.getName(), nextIntent().getComponent().getClassName());
		advance(31000);
		// After back, the countdown's end starts no second activity; only the single cancel toast
		// appears.
		assertNull(shadowOf(app).peekNextStartedActivity());
		waitFor("the cancel", () -> ShadowToast.shownToastCount() == toasts + 1);

		long early = ride("normal");
		bid(jockey("Badr"), early, 30, 6);
		BidActivity left = Robolectric.buildActivity(BidActivity.class, new Intent(app, BidActivity.class).putExtra("ride_id", early)).setup().get();
		// Leaving before the wait still cancels, yet the list is filled when the wait ends, and
		// its countdown opens nothing either.
		left.onBackPressed(); // before the wait
		nextIntent();
		waitFor("the cancel", () -> ShadowToast.shownToastCount() == toasts + 2);
		advance(30000);
		waitFor("the late bids", () -> left.<RecyclerView>findViewById(R.id.recycleView).getAdapter() != null);
		advance(31000);
		assertNull(shadowOf(app).peekNextStartedActivity());
	}

	@Test
	public void failedBidListIsAskedForAgainAfterAWait() throws Exception
	{
		BidActivity screen = Robolectric.buildActivity(BidActivity.class, new Intent(app, BidActivity.class).putExtra("ride_id", ride("normal"))).setup().get();
		AtomicInteger asked = new AtomicInteger();
		ProxySelector direct = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() // no network
		{
			@Override
			public List<Proxy> select(URI uri)
			{
				asked.addAndGet(uri.toString().contains("bids") ? 1 : 0);
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e)
			{
			}
		});
		try
		{
			advance(30000);
			waitFor("the failure", () -> screen.findViewById(R.id.content).getVisibility() == View.GONE);
			int tries = asked.get();
			// Ten rounds of advance(0), each followed by a 50 sleep, give any retry that would
			// fire without a further wait a chance to appear; the count must not change until
			// another 30000 passes.
			for (int i = 0; i < 10; i++, Thread.sleep(50))
				advance(0);
			assertEquals(tries, asked.get());
			advance(30000);
			waitFor("the next try", () -> asked.get() > tries);
		}
		finally
		{
			ProxySelector.setDefault(direct);
		}
	}

	/** The bid screen for that ride after its wait, its bids (if any) shown. */
	private BidActivity bids(long rideId, int specialJockey)
	{
		Intent intent = new Intent(app, BidActivity.class).putExtra("ride_id", rideId).putExtra("special_jockey", specialJockey);
		BidActivity screen = Robolectric.buildActivity(BidActivity.class, intent).setup().get();
		RecyclerView list = screen.findViewById(R.id.recycleView);
		// The latest dialog is noted so the wait below ends either when the list gets its adapter
		// or when a new dialog replaces it, as in the no-bid case.
		Dialog before = ShadowDialog.getLatestDialog();
		assertEquals(null, list.getAdapter());
		advance(30000);
		waitFor("the bids", () -> list.getAdapter() != null || ShadowDialog.getLatestDialog() != before);
		// A RecyclerView lays out no item views until measured and laid out, so findViewByPosition
		// on the result would return null without this fixed 480 by 800 pass.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return screen;
	}

	private static Dialog dialog(int title)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(dialog.getContext().getString(title), ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
		return dialog;
	}

	private long ride(String type, String... more) throws Exception
	{
		// Default fields of a one-seat ride; pairs passed in more are appended after them, so a
		// key given there appears twice.
		String[] params = {"client_id", "" + clientId, "type", type, "pickup", "Tahrir Square", "pickup_lat", "30.0444",
				"pickup_lng", "31.2357", "cost", "25", "round_trip", "0", "seats", "1", "note", "", "special_jockey", "0",
				"destination", "Dokki", "destination_lat", "30.0385", "destination_lng", "31.2118", "distance", "2.4"};
		String[] all = java.util.Arrays.copyOf(params, params.length + more.length);
		System.arraycopy(more, 0, all, params.length, more.length);
		if (more.length > 0)
			all[17] = "1";
		return call("POST", "/api/rides/new", all).getLong("data");
	}

	private long jockey(String name) throws Exception
	{
		String phone = newPhone();
		return call("POST", "/api/register", "name", name, "phone", phone, "address", "Giza", "password", "secret1",
				"user_type", "jockey").getJSONObject("data").getLong("id");
	}

	private static void bid(long jockeyId, long rideId, int cost, int time) throws Exception
	{
		// The backend must answer status 1, or the bid is treated as failed and the test stops
		// here.
		assertEquals(1, call("POST", "/api/rides/bid", "jockey_id", "" + jockeyId, "ride_id", "" + rideId, "cost", "" + cost,
				"time", "" + time).getInt("status"));
	}

	/** The ride's status as the client's history shows it: 0 waiting, 1 running, 3 cancelled. */
	private int state(long rideId)
	{
		try
		{
			// Scans the client's ride history for the id; any failure or a missing id becomes an
			// AssertionError, so callers, including waitFor conditions, need no throws clause.
			JSONArray rides = call("GET", "/api/users/rides", "user_type", "client", "user_id", "" + clientId).getJSONArray("data");
			for (int i = 0; i < rides.length(); i++)
				if (rides.getJSONObject(i).getLong("id") == rideId)
					return rides.getJSONObject(i).getInt("status");
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
		throw new AssertionError("no ride " + rideId);
	}

	private static int offered(long jockeyId, long rideId)
	{
		try
		{
			// Counts how often the ride appears in the jockey's list of new rides for the address
			// Khartoum: 0 when not offered, 1 when offered.
			JSONArray rides = call("GET", "/api/rides/new", "jockey_id", "" + jockeyId, "jockey_address", "Khartoum").getJSONArray("list");
			int n = 0;
			for (int i = 0; i < rides.length(); i++)
				n += rides.getJSONObject(i).getLong("id") == rideId ? 1 : 0;
			return n;
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}
}
