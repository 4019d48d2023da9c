/*
 * Robolectric tests of message polling, the app going to the background, and the image upload
 * screen. Messages are seeded with BackendStandIn.postMessage, and MessagesService is run from the
 * intent its own alarm would fire. Going to the background is driven through
 * ProcessLifecycleOwner, and the started StatusService is run by hand to post the user offline.
 * Results are checked against the backend through call and answer, against prefs, and against
 * logged upload answers.
 */
package net.elnorel.jockey;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import net.elnorel.jockey.driver.SafeModeActivity;
import net.elnorel.jockey.services.AcceptanceService;
import net.elnorel.jockey.services.MessagesService;
import net.elnorel.jockey.services.RideEndService;
import net.elnorel.jockey.services.StatusService;
import net.elnorel.jockey.standin.BackendStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Messages, the app going to the background, the image upload screen. */
public class AppServicesTest extends DeviceTestBase
{
	@Test
	public void unreadMessageAddsPointsNotifiesAndIsMarkedRead() throws Exception
	{
		String user = signedIn("client", "Mona").getString("id");
		BackendStandIn.postMessage(Long.parseLong(user), "Welcome to Jockey", 10);
		BackendStandIn.postMessage(Long.parseLong(user), "Ride tonight: here are twenty points", 20);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// One poll handles one message: 10 points and a single notification.
		pollMessages();
		waitFor("the first message", () -> prefs.getInt("points", 0) == 10 && shadowOf(notifications).size() == 1);
		// Waits until the backend's newest unread message is no longer the first, which means it
		// was marked read.
		waitFor("the first message marked read", () -> !answer("GET", "/api/users/messages/new", "user_id", user)
				.optJSONObject("data").optString("content").equals("Welcome to Jockey"));
		// The second message's date, later compared with the date the notification screen shows.
		String date = call("GET", "/api/users/messages/new", "user_id", user).getJSONObject("data").getString("created_at");
		pollMessages();
		waitFor("the second message", () -> prefs.getInt("points", 0) == 30);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		// The expected text is the message's first 30 characters, ending in a space, followed by "
		// ...", hence the double space.
		assertEquals("Ride tonight: here are twenty  ...", shadowOf(notification).getContentText());

		// Tapping the notification opens ShowNotificationActivity with the full body and date.
		notification.contentIntent.send();
		ShowNotificationActivity shown = next(ShowNotificationActivity.class);
		assertEquals("Ride tonight: here are twenty points", AccountTest.text(shown.getWindow().getDecorView(), R.id.tvBody));
		assertEquals(date, AccountTest.text(shown.getWindow().getDecorView(), R.id.tvDate));
		// Status 0 means no unread message remains once the screen has been shown.
		waitFor("the messages marked read", () -> answer("GET", "/api/users/messages/new", "user_id", user).optInt("status") == 0);
		// The backend holds 10 + 20 = 30 points.
		assertEquals(30, call("GET", "/api/users/points", "user_id", user).getInt("data"));
	}

	@Test
	public void signedOutUserStopsTheMessagePolling()
	{
		// With no signed-in user, polling leaves no alarm scheduled.
		pollMessages();
		assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}

	@Test
	public void backgroundPostsOfflineAndTheDriverHomePostsItsSwitchOnReturn() throws Exception
	{
		String name = "Night " + newPhone();
		signedIn("jockey", name);
		// Stored online status, so the driver home screen posts online on start.
		prefs.edit().putInt("online", 1).apply();
		// Starts the provider that sets up ProcessLifecycleOwner, so stopping the last activity
		// reports the process as stopped.
		Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "net.elnorel.jockey.lifecycle-trojan");
		ActivityController<SafeModeActivity> home = Robolectric.buildActivity(SafeModeActivity.class).setup();
		waitFor("online", () -> status(name) == 1);

		home.pause().stop();
		// Moves past the 700 ms delay ProcessLifecycleOwner waits before reporting the process
		// stopped.
		advance(700);
		// Going to the background stops these two services in this order.
		assertEquals(AcceptanceService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(RideEndService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		Intent started;
		// Skips other started services until the StatusService intent, which carries user_id.
		while (!(started = shadowOf(app).getNextStartedService()).getComponent().getClassName().equals(StatusService.class.getName()))
			;
		// The service is run by hand with that intent, as the system would run it.
		Robolectric.buildService(StatusService.class, started).create().startCommand(0, 1);
		waitFor("offline", () -> status(name) == 0);

		// Returning to the home screen posts the driver online again.
		home.restart().resume();
		waitFor("online again", () -> status(name) == 1);
		home.pause().stop().destroy();
		advance(700); // ProcessLifecycleOwner outlives the test: leave it stopped, with no activity counted
	}

	@Test
	public void pickedImageIsUploadedAsMultipartAndAsBase64() throws Exception
	{
		Activity screen = Robolectric.buildActivity(net.elnorel.jockey.Test.class).setup().get();
		screen.findViewById(R.id.imageView).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the gallery", () -> shadowOf(app).peekNextStartedActivity() != null);
		shadowOf(screen).receiveResult(nextIntent(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(AccountTest.picture(960, 960))));
		screen.findViewById(R.id.upload).performClick();
		// Each upload logs its JSON answer under the tag "Test", so the count of answers tells
		// when each has finished.
		waitFor("the multipart upload's answer", () -> answers().size() == 1);
		screen.findViewById(R.id.b64).performClick();
		waitFor("the base64 upload's answer", () -> answers().size() == 2);
		for (JSONObject answer : answers())
		{
			// Each answer's url path is downloaded to check the stored image.
			byte[] stored = AccountTest.download(new java.net.URL(answer.getString("url")).getPath());
			assertEquals(480, java.nio.ByteBuffer.wrap(stored, 16, 4).getInt()); // PNG header: the width, compressed
		}
	}

	/** The message service run as its alarm runs it. */
	private void pollMessages()
	{
		// scheduleService sets the alarm, and the intent saved in its PendingIntent starts the
		// service exactly as the alarm would.
		MessagesService.scheduleService(app);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		Intent intent = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		Robolectric.buildService(MessagesService.class, intent).create().startCommand(0, 1);
	}

	/** The upload screen's logged answers from the backend. */
	private static List<JSONObject> answers() throws RuntimeException
	{
		List<JSONObject> answers = new ArrayList<>();
		// Only log lines starting with "{" are parsed as answers; other lines under the tag are
		// skipped.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Test"))
			if (item.msg.startsWith("{"))
				answers.add(answer(item.msg));
		return answers;
	}

	private static JSONObject answer(String json)
	{
		try
		{
			return new JSONObject(json);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	private static JSONObject answer(String method, String path, String... params)
	{
		// Wraps the checked exception in a RuntimeException so the call can be used inside waitFor
		// conditions.
		try
		{
			return call(method, path, params);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/** The driver's online status as the backend holds it. */
	private static int status(String name)
	{
		try
		{
			// Takes the first search result by name, which is the driver because each test name
			// carries a unique suffix.
			return answer("GET", "/api/users/drivers/search", "name", name).getJSONArray("list").getJSONObject(0).getInt("status");
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
