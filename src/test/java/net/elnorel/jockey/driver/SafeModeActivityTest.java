/*
 * Tests the jockey's home screen. The online switch sets the status at the backend and the online
 * flag in prefs, and starts or stops the NewRideService polling. Location updates are shown as an
 * address and sent to the backend only while online. The tests also cover the drawer items, logout
 * and the back dialog. Backend state is read back through status, which finds the jockey in the
 * driver search, and through sentLatitude, which asks for the jockey's last sent location.
 */
package net.elnorel.jockey.driver;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import net.elnorel.jockey.AboutActivity;
import net.elnorel.jockey.BestDriversActivity;
import net.elnorel.jockey.ContactActivity;
import net.elnorel.jockey.DeviceTestBase;
import net.elnorel.jockey.LoginActivity;
import net.elnorel.jockey.ProfileActivity;
import net.elnorel.jockey.R;
import net.elnorel.jockey.RidesActivity;
import net.elnorel.jockey.services.NewRideService;
import net.elnorel.jockey.utils.RideUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SafeModeActivityTest extends DeviceTestBase
{
	@Test
	public void goesOnlineAndSendsEachLocationShownAsAddress() throws Exception
	{
		JSONObject me = signedIn("jockey", "Hamid");
		// Marked online at the backend first, so the 0 waited for below comes from the screen
		// applying the offline default from prefs.
		call("POST", "/api/users/status", "user_id", me.getString("id"), "status", "1");
		SafeModeActivity home = Robolectric.buildActivity(SafeModeActivity.class).setup().get();
		waitFor("the switch's state at the backend", () -> status(me) == 0);
		// The alarm is cancelled so the check below shows that the switch set it again.
		RideUtils.cancelAlarm(app, NewRideService.class); // set by onCreate: the switch sets it again
		home.findViewById(R.id.swOnline).performClick();
		waitFor("online at the backend", () -> status(me) == 1);
		assertEquals(1, prefs.getInt("online", 0));
		assertTrue(pollsNewRides());
		setLocation(30.0609, 31.2197);
		TextView address = home.findViewById(R.id.tvLocation);
		waitFor("the address", () -> address.getText().toString().startsWith("Zamalek"));
		// While online, the new position also reaches the backend.
		waitFor("the location sent", () -> sentLatitude(me) == 30.0609);
	}

	@Test
	public void goingOfflineStopsPollingAndSendingLocations() throws Exception
	{
		JSONObject me = signedIn("jockey", "Idris");
		prefs.edit().putInt("online", 1).apply();
		SafeModeActivity home = Robolectric.buildActivity(SafeModeActivity.class).setup().get();
		waitFor("online at the backend", () -> status(me) == 1);
		home.findViewById(R.id.swOnline).performClick();
		waitFor("offline at the backend", () -> status(me) == 0);
		assertEquals(0, prefs.getInt("online", 1));
		// Going offline stops the polling service.
		assertEquals(NewRideService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		setLocation(30.0500, 31.2430);
		TextView address = home.findViewById(R.id.tvLocation);
		waitFor("the address", () -> address.getText().toString().startsWith("Downtown"));
		// -1 means the backend holds no running location for the jockey, so nothing was sent while
		// offline.
		assertEquals(-1, sentLatitude(me), 0);
	}

	@Test
	public void backFromAnotherScreenItStillSendsLocations() throws Exception
	{
		JSONObject me = signedIn("jockey", "Munir");
		prefs.edit().putInt("online", 1).apply();
		ActivityController<SafeModeActivity> home = Robolectric.buildActivity(SafeModeActivity.class).setup();
		// advance(0) runs the tasks already posted before and after the activity goes through
		// pause, stop and restart.
		advance(0);
		home.pause().stop().restart().start().resume();
		advance(0);
		setLocation(30.0385, 31.2118);
		waitFor("the location sent", () -> sentLatitude(me) == 30.0385);
	}

	@Test
	public void drawerItemsOpenTheirScreens() throws Exception
	{
		signedIn("jockey", "Jamal");
		SafeModeActivity home = Robolectric.buildActivity(SafeModeActivity.class).setup().get();
		NavigationView nav = home.findViewById(R.id.nav_view);
		// The two arrays run in step: the item at index i must open the screen at index i.
		int[] items = {R.id.nav_balance, R.id.nav_best_drivers, R.id.nav_my_rides, R.id.nav_about, R.id.nav_running_ride,
				R.id.nav_profile, R.id.nav_contact};
		Class<?>[] screens = {AddBalanceActivity.class, BestDriversActivity.class, RidesActivity.class, AboutActivity.class,
				RunningRidesActivity.class, ProfileActivity.class, ContactActivity.class};
		for (int i = 0; i < items.length; i++)
		{
			nav.getMenu().performIdentifierAction(items[i], 0);
			assertEquals(screens[i].getName(), nextIntent().getComponent().getClassName());
		}
		// Share opens a dialog instead of a screen.
		nav.getMenu().performIdentifierAction(R.id.nav_share, 0);
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.bShare));
	}

	@Test
	public void logoutClearsTheUserAndGoesOffline() throws Exception
	{
		JSONObject me = signedIn("jockey", "Karim");
		prefs.edit().putInt("online", 1).apply();
		SafeModeActivity home = Robolectric.buildActivity(SafeModeActivity.class).setup().get();
		waitFor("online at the backend", () -> status(me) == 1);
		// Cleared so the next started intent is the one logout starts.
		shadowOf(app).clearNextStartedActivities();
		((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(LoginActivity.class.getName(), nextIntent().getComponent().getClassName());
		// Logout empties all of prefs, not only the user entries.
		assertTrue(prefs.getAll().isEmpty());
		waitFor("offline at the backend", () -> status(me) == 0);
	}

	@Test
	public void backAsksBeforeLeaving() throws Exception
	{
		signedIn("jockey", "Latif");
		SafeModeActivity home = Robolectric.buildActivity(SafeModeActivity.class).setup().get();
		home.onBackPressed();
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(home.isFinishing());
		home.onBackPressed();
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(home.isFinishing());
	}

	/**
	 * Clicks the given button of the latest alert dialog, then runs the tasks posted on the main
	 * looper.
	 */
	private static void press(int button)
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		advance(0);
	}

	private boolean pollsNewRides()
	{
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// True if any scheduled alarm would start NewRideService.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
			if (NewRideService.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
				return true;
		return false;
	}

	/** The jockey's status (1 online) at the backend. */
	private static int status(JSONObject me)
	{
		try
		{
			// Searches drivers by the jockey's name and reads the status of the entry with the
			// jockey's id.
			JSONArray drivers = call("GET", "/api/users/drivers/search", "name", me.getString("name")).getJSONArray("list");
			// The loop ends only when the id is found; past the end of the list getJSONObject
			// throws, and the exception is rethrown below.
			for (int i = 0; ; i++)
				if (drivers.getJSONObject(i).getLong("id") == me.getLong("id"))
					return drivers.getJSONObject(i).getInt("status");
		}
		catch (Exception e)
		{
			// Checked exceptions are wrapped so callers need not declare them.
			throw new RuntimeException(e);
		}
	}

	private static double sentLatitude(JSONObject me)
	{
		try
		{
			JSONObject answer = call("POST", "/api/rides/running/location", "jockey_id", me.getString("id"));
			// A status of 1 carries the last latitude sent; anything else gives -1.
			return answer.getInt("status") == 1 ? answer.getJSONObject("data").getDouble("lat") : -1;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
