/*
 * Tests of LoginActivity's routing. A user already stored in the preferences is sent straight on:
 * a client to ClientMainActivity with an alarm set for MessagesService, a jockey still marked
 * new_jk to ConfirmationActivity. Otherwise typed phone and password are checked, locally for
 * empty fields and by the backend for the password.
 */
package net.elnorel.jockey;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.EditText;

import net.elnorel.jockey.client.ClientMainActivity;
import net.elnorel.jockey.driver.ConfirmationActivity;
import net.elnorel.jockey.driver.SafeModeActivity;
import net.elnorel.jockey.services.MessagesService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends DeviceTestBase
{
	@Test
	public void launcherOpensTheLoginScreen() throws Exception
	{
		// Start is handed this test and is expected to come back with the login screen as the
		// first screen shown.
		assertTrue(new Start().launchFor(this) instanceof LoginActivity);
	}

	@Test
	public void signedInClientGoesHomeWithMessagesScheduled() throws Exception
	{
		// signedIn registers the client at the backend and writes its preferences, so the login
		// screen finds a session as soon as it is created.
		signedIn("client", "Amal");
		Robolectric.buildActivity(LoginActivity.class).setup();
		// No click happens here: creating the screen alone must start the client home.
		assertEquals(ClientMainActivity.class.getName(), nextIntent().getComponent().getClassName());
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The next scheduled alarm's PendingIntent is unwrapped to its saved intent, which must
		// target MessagesService.
		assertEquals(MessagesService.class.getName(),
				shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void newJockeyWaitsForConfirmation() throws Exception
	{
		signedIn("jockey", "Badr");
		// With new_jk set to 1 the same stored jockey is routed to confirmation instead of a home
		// screen.
		prefs.edit().putInt("new_jk", 1).apply();
		Robolectric.buildActivity(LoginActivity.class).setup();
		assertEquals(ConfirmationActivity.class.getName(), nextIntent().getComponent().getClassName());
	}

	@Test
	public void signsInWithPhoneAndPassword() throws Exception
	{
		String phone = newPhone();
		// Registered at the backend only, so the preferences are empty and the form must be used.
		call("POST", "/api/register", "name", "Kamal", "phone", phone, "address", "Khartoum", "password", "pass77",
				"user_type", "jockey");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		signIn(login, phone, "pass77");
		// The login answer arrives through the main looper, so the test polls until some activity
		// is started.
		waitFor("the driver home", () -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(SafeModeActivity.class.getName(), nextIntent().getComponent().getClassName());
		assertEquals("Kamal", prefs.getString("name", ""));
		assertEquals("jockey", prefs.getString("user_type", ""));
		// The login screen finishes itself once the user is signed in.
		assertTrue(login.isFinishing());
	}

	@Test
	public void wrongPasswordOrEmptyFieldIsRefused() throws Exception
	{
		String phone = newPhone();
		call("POST", "/api/register", "name", "Lina", "phone", phone, "address", "Khartoum", "password", "right1",
				"user_type", "client");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// An empty password is refused at once, with no request, so the toast is checked without
		// waiting.
		signIn(login, phone, "");
		assertEquals(app.getString(R.string.empty_fields), ShadowToast.getTextOfLatestToast());
		signIn(login, phone, "wrong1");
		// The wrong password does go to the backend; waiting until the toast is no longer the
		// empty-fields text means the reply has been shown.
		waitFor("the server's answer", () -> !app.getString(R.string.empty_fields).equals(ShadowToast.getTextOfLatestToast()));
		// The same failing login, made directly, gives the exact message the app is expected to
		// show.
		JSONObject answer = call("POST", "/api/login", "phone", phone, "password", "wrong1");
		assertEquals(answer.getString("data"), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		// Nothing was saved: user_id keeps its default of 0.
		assertEquals(0, prefs.getLong("user_id", 0));
	}

	/**
	 * Fills both fields and taps the login button, the same way a user would.
	 */
	private static void signIn(LoginActivity login, String phone, String password)
	{
		((EditText) login.findViewById(R.id.etPhone)).setText(phone);
		((EditText) login.findViewById(R.id.etPassword)).setText(password);
		login.findViewById(R.id.bLogin).performClick();
	}
}
