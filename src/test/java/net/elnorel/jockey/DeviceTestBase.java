package net.elnorel.jockey;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.squareup.picasso.PicassoProvider;

import net.elnorel.jockey.standin.BackendStandIn;
import net.elnorel.jockey.utils.RequestManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What a device does before the app's jobs run: the backend stand-in is up, providers exist, permissions granted. */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTestBase
{
	protected Application app;
	protected SharedPreferences prefs;

	@Before
	public void startDevice()
	{
		startBackend();
		app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(PicassoProvider.class, "net.elnorel.jockey.com.squareup.picasso");
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** The backend stand-in, once for all tests: a process of its own that ends with this JVM (its input closes). */
	private static void startBackend()
	{
		if (System.getProperties().get("standin.process") != null)
			return;
		try
		{
			String classes = ClassLoader.getSystemResource(BackendStandIn.class.getName().replace('.', '/') + ".class").getPath();
			classes = classes.substring(0, classes.length() - BackendStandIn.class.getName().length() - ".class".length());
			ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes,
					"-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
					"-Dstandin.keystore=" + System.getProperty("standin.keystore"),
					"-Dstandin.places=" + System.getProperty("standin.places"),
					BackendStandIn.class.getName(), "--until-input-ends");
			builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
			System.getProperties().put("standin.process", builder.start()); // kept: its input stays open while this JVM runs
			for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(100))
				try (java.net.Socket socket = new java.net.Socket("service.example", 443))
				{
					return;
				}
				catch (java.io.IOException e)
				{
					if (System.currentTimeMillis() > end)
						throw e;
				}
		}
		catch (Exception e)
		{
			throw new IllegalStateException("the backend stand-in did not start", e);
		}
	}

	/** Runs the main looper, where Volley answers, until the condition holds (10 s at most). */
	protected static void waitFor(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Lets the app's timers (postDelayed) run, as time passing would. */
	protected static void advance(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}

	/** Pulls the list down, as the user refreshes it. */
	protected static void pull(android.support.v4.widget.SwipeRefreshLayout swipe) throws Exception
	{
		java.lang.reflect.Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
	}

	/** The activity the app started last, created and shown as the system would. */
	protected <T extends Activity> T next(Class<T> activityClass)
	{
		Intent intent = nextIntent();
		assertEquals(activityClass.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	protected Intent nextIntent()
	{
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		return intent;
	}

	protected void setLocation(double lat, double lng)
	{
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		location.setAccuracy(5);
		shadowOf(manager).simulateLocation(location);
	}

	/** A call to the backend stand-in made outside the app (what another user's device or the operator does). */
	protected static JSONObject call(String method, String path, String... params) throws Exception
	{
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < params.length; i += 2)
			form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		boolean get = method.equals("GET");
		HttpURLConnection connection = (HttpURLConnection) new URL("http://service.example" + path
				+ (get && params.length > 0 ? "?" + form : "")).openConnection();
		connection.setRequestMethod(method);
		if (!get)
		{
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(form.toString().getBytes("UTF-8"));
			}
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream())
		{
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; )
				body.write(buffer, 0, n);
		}
		String text = body.toString("UTF-8").trim();
		return new JSONObject(text.startsWith("[") ? "{\"list\":" + text + "}" : text);
	}

	/** The app's requests to the path answered from now on (their URLs), as the backend sees the polling. */
	protected static List<String> answered(String path)
	{
		List<String> urls = new ArrayList<>();
		RequestManager.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue().addRequestFinishedListener(request ->
		{
			if (request.getUrl().contains(path))
				urls.add(request.getUrl());
		});
		return urls;
	}

	private static int phones = (int) (System.nanoTime() % 1000000);

	/** A phone number no other test has used, of the form the app accepts. */
	protected static String newPhone()
	{
		return String.format("0912%06d", ++phones % 1000000);
	}

	/** Registers a user at the backend and stores it in the preferences as the app does after signing in. */
	protected JSONObject signedIn(String userType, String name) throws Exception
	{
		JSONObject user = call("POST", "/api/register", "name", name, "phone", newPhone(), "address", "Khartoum",
				"password", "secret1", "user_type", userType).getJSONObject("data");
		prefs.edit().putLong("user_id", user.getLong("id")).putString("user_type", userType)
				.putString("name", name).putString("phone", user.getString("phone"))
				.putString("address", user.getString("address")).putInt("points", user.getInt("points"))
				.putInt("rank", user.getInt("rank")).putString("image", user.getString("image")).apply();
		return user;
	}
}
