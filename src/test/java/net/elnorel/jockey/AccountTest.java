/*
 * Robolectric tests for the ride history, profile, best-drivers and info screens. Each test signs
 * a user in, seeds data through call() against the API, builds the activity, and uses waitFor
 * until its asynchronous network answers reach the views. The static helpers ride, endedRide,
 * picture, download, waitForItems and text are shared with AppServicesTest.
 */
package net.elnorel.jockey;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import net.elnorel.jockey.driver.AddBalanceActivity;
import net.elnorel.jockey.standin.BackendStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ride history, profile, best drivers, info screens. */
public class AccountTest extends DeviceTestBase
{
	@Test
	public void historyShowsTheRidesOfClientAndJockey() throws Exception
	{
		JSONObject client = signedIn("client", "Huda");
		long jockey = call("POST", "/api/register", "name", "Omer", "phone", newPhone(), "address", "Khartoum",
				"password", "secret1", "user_type", "jockey").getJSONObject("data").getLong("id");
		// Gives a completed ride priced 45 from the jockey's bid. The open ride below keeps the
		// client's cost of 30.
		endedRide(client.getLong("id"), jockey, 4);
		long open = ride(client.getLong("id"), "open");
		// The open ride is canceled, so the history holds one canceled row and one completed row.
		call("POST", "/api/rides/cancel", "client_id", client.getString("id"), "ride_id", "" + open);

		RidesActivity rides = Robolectric.buildActivity(RidesActivity.class).setup().get();
		List<View> items = waitForItems(rides, 2);
		JSONObject list = call("GET", "/api/users/rides", "user_type", "client", "user_id", client.getString("id"));
		String date = list.getJSONArray("data").getJSONObject(1).getString("created_at");
		// The open ride has no jockey and no destination, so the name is empty and the drop-off
		// shows the set_open_ride label. Rows follow the server's order: item 1 matches entry 1 of
		// the list, whose date is checked next.
		assertItem(items.get(0), "", "Canceled", "Tahrir Square", app.getString(R.string.set_open_ride), "30 SDG");
		assertItem(items.get(1), "Omer", "Completed", "Tahrir Square", "Zamalek", "45 SDG");
		assertEquals(date, text(items.get(1), R.id.tvDate));

		// Switching the stored user to the jockey makes the screen load the jockey's history. It
		// holds only the ended ride, named after the client.
		prefs.edit().putLong("user_id", jockey).putString("user_type", "jockey").apply();
		items = waitForItems(Robolectric.buildActivity(RidesActivity.class).setup().get(), 1);
		assertItem(items.get(0), "Huda", "Completed", "Tahrir Square", "Zamalek", "45 SDG");
	}

	@Test
	public void emptyHistoryShowsItsMessage() throws Exception
	{
		signedIn("client", "Samir");
		RidesActivity rides = Robolectric.buildActivity(RidesActivity.class).setup().get();
		waitFor("the empty message", () -> rides.findViewById(R.id.tvResult).getVisibility() == View.VISIBLE);
		assertEquals(app.getString(R.string.lbl_no_rides), text(rides.getWindow().getDecorView(), R.id.tvResult));
	}

	/** Pulled again, a history that has become empty shows no rows. */
	@Test
	public void refreshedHistoryThatBecameEmptyShowsNoRows() throws Exception
	{
		ride(signedIn("client", "Mona").getLong("id"), "open");
		RidesActivity rides = Robolectric.buildActivity(RidesActivity.class).setup().get();
		RecyclerView list = rides.findViewById(R.id.recycleView);
		assertEquals(1, waitForItems(rides, 1).size());
		// The private userId is pointed at a fresh client with no rides, so the pull-to-refresh
		// gets an empty list from the server.
		java.lang.reflect.Field field = RidesActivity.class.getDeclaredField("userId"); // the server's list is empty now
		field.setAccessible(true);
		field.setLong(rides, signedIn("client", "Nour").getLong("id"));
		pull(rides.findViewById(R.id.swipe));
		waitFor("the empty message", () -> rides.findViewById(R.id.tvResult).getVisibility() == View.VISIBLE);
		// Lets the RecyclerView finish removing its rows before the children are counted.
		advance(100);
		assertEquals(0, list.getChildCount());
	}

	@Test
	public void profileShowsTheStoredUserAndRefreshesPoints() throws Exception
	{
		JSONObject jockey = signedIn("jockey", "Nadir");
		// Stored as the profile reads them. Rank 7 is expected to show the ic_7 drawable.
		prefs.edit().putInt("rank", 7).putString("address", "Kassala").putString("email", "n@mail.example").apply();
		BackendStandIn.postMessage(jockey.getLong("id"), "Bonus", 15);
		// Marking the 15-point message read is what the later wait relies on to see 15 points for
		// this user.
		long message = call("GET", "/api/users/messages/new", "user_id", jockey.getString("id")).getJSONObject("data").getLong("id");
		call("POST", "/api/users/messages/read", "user_id", jockey.getString("id"), "notification_id", "" + message);

		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		assertEquals("Nadir", text(profile.getWindow().getDecorView(), R.id.etName));
		assertEquals(jockey.getString("phone"), text(profile.getWindow().getDecorView(), R.id.etPhone));
		assertEquals("n@mail.example", text(profile.getWindow().getDecorView(), R.id.etEmail));
		assertEquals("Kassala", ((Spinner) profile.findViewById(R.id.spinner)).getSelectedItem());
		ImageView rank = profile.findViewById(R.id.tvRank);
		assertEquals(View.VISIBLE, rank.getVisibility());
		assertEquals(R.drawable.ic_7, shadowOf(((BitmapDrawable) rank.getDrawable()).getBitmap()).getCreatedFromResId());
		waitFor("the points from the backend", () -> prefs.getInt("points", 0) == 15);
		assertEquals("15", text(profile.getWindow().getDecorView(), R.id.tvPoints));

		// A client has no rank, so the rank image is gone.
		signedIn("client", "Rania");
		profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		assertEquals(View.GONE, profile.findViewById(R.id.tvRank).getVisibility());
	}

	@Test
	public void profileUpdateSendsPhotoAndPasswordOnlyWhenGiven() throws Exception
	{
		JSONObject user = signedIn("client", "Tarig");
		// Collects the request URLs under /api/, checked at the end for the profile endpoint.
		List<String> urls = answered("/api/");
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		((EditText) profile.findViewById(R.id.etName)).setText("Tarig Ali");
		update(profile);
		assertEquals("Tarig Ali", prefs.getString("name", ""));
		// With no photo picked, the update stores an empty image name.
		assertEquals("", prefs.getString("image", null));
		// The old password still logs in, so an empty password field leaves the password
		// unchanged.
		assertEquals(1, login(user.getString("phone"), "secret1").getInt("status"));

		profile.findViewById(R.id.ivPhoto).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the gallery", () -> shadowOf(app).peekNextStartedActivity() != null);
		// The gallery's result hands back a 960 by 960 picture file.
		shadowOf(profile).receiveResult(nextIntent(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture(960, 960))));
		((EditText) profile.findViewById(R.id.etPassword)).setText("newpass9");
		update(profile);
		assertEquals(1, login(user.getString("phone"), "newpass9").getInt("status"));
		byte[] photo = download("/public/uploads/" + prefs.getString("image", ""));
		// Bytes 16 to 19 of a PNG hold the IHDR width as a big-endian int. The picked 960 arrives
		// as 480.
		assertEquals(480, java.nio.ByteBuffer.wrap(photo, 16, 4).getInt()); // PNG header: the width, compressed
		assertTrue(urls.contains("https://rides.example/api/users/profile"));
	}

	/** A photo picked from a provider without a file path is refused, not a crash. */
	@Test
	public void photoFromAProviderWithoutAFilePathDoesNotCrashThePick() throws Exception
	{
		signedIn("client", "Huda");
		android.content.pm.ProviderInfo info = app.getPackageManager().resolveContentProvider("net.elnorel.jockey.provider",
				android.content.pm.PackageManager.GET_META_DATA);
		info.grantUriPermissions = true; // as the manifest says; the test's package manager leaves it out
		// The FileProvider serves the content URI below. Because no file path is behind it, the
		// update must show a refusal toast.
		Robolectric.buildContentProvider(android.support.v4.content.FileProvider.class).create(info);
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		profile.findViewById(R.id.ivPhoto).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the gallery", () -> shadowOf(app).peekNextStartedActivity() != null);
		shadowOf(profile).receiveResult(nextIntent(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://net.elnorel.jockey.provider/app_pictures/shared.png")));
		profile.findViewById(R.id.bUpdate).performClick();
		waitFor("the refusal", () -> "Photo can not be read".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** A refused update gives the button back. */
	@Test
	public void refusedProfileUpdateGivesTheButtonBack() throws Exception
	{
		// The first user's phone number is the one the second user then tries to take.
		String taken = signedIn("client", "Hiba").getString("phone");
		signedIn("client", "Hala");
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		((EditText) profile.findViewById(R.id.etPhone)).setText(taken);
		profile.findViewById(R.id.bUpdate).performClick();
		waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("This phone number is already registered", ShadowToast.getTextOfLatestToast());
		// After the refusal the button is enabled again with its normal label, so the user can
		// retry.
		assertTrue(profile.findViewById(R.id.bUpdate).isEnabled());
		assertEquals(app.getString(R.string.update), text(profile.getWindow().getDecorView(), R.id.bUpdate));
	}

	/** With no camera app the camera choice starts nothing; the upload screen hands a camera app a content URI. */
	@Test
	public void cameraChoiceNeedsACameraAppAndGetsAContentUri() throws Exception
	{
		signedIn("client", "Rasha");
		// Makes startActivity fail when no activity resolves the intent, so without a camera app
		// the camera choice starts nothing.
		shadowOf(app).checkActivities(true);
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		profile.findViewById(R.id.ivPhoto).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());

		// Registers a camera activity for ACTION_IMAGE_CAPTURE with the default category, so the
		// capture intent now resolves.
		android.content.ComponentName camera = new android.content.ComponentName("camera.app", "camera.app.Capture");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
		android.content.IntentFilter capture = new android.content.IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		capture.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		pictures.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath()); // as on a device: Pictures is in it
		// The upload screen is the activity class named Test in the app package.
		Activity screen = Robolectric.buildActivity(net.elnorel.jockey.Test.class).setup().get();
		screen.findViewById(R.id.imageView).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The output URI given to the camera uses the content scheme, not file.
		assertEquals("content", ((Uri) nextIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
	}

	@Test
	public void profileRefusesAnEmptyNameOrPhone() throws Exception
	{
		JSONObject user = signedIn("client", "Widad");
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		((EditText) profile.findViewById(R.id.etPhone)).setText("");
		profile.findViewById(R.id.bUpdate).performClick();
		assertEquals("Phone and Name can not be empty", ShadowToast.getTextOfLatestToast());
		((EditText) profile.findViewById(R.id.etPhone)).setText(user.getString("phone"));
		((EditText) profile.findViewById(R.id.etName)).setText("");
		profile.findViewById(R.id.bUpdate).performClick();
		// Both empty-field refusals showed a toast, and neither disabled the button.
		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(profile.findViewById(R.id.bUpdate).isEnabled());
	}

	@Test
	public void bestDriversListShowsPhotoNameRatingAddressRidesAndRank() throws Exception
	{
		long client = signedIn("client", "Sara").getLong("id");
		// The phone-based suffix makes the name unique, so the row can be found among drivers from
		// other tests.
		String name = "Best " + newPhone();
		long jockey = call("POST", "/api/register", "name", name, "phone", newPhone(), "address", "Omdurman", "password",
				"secret1", "user_type", "jockey", "photo", android.util.Base64.encodeToString(
						java.nio.file.Files.readAllBytes(picture(64, 48).toPath()), 0)).getJSONObject("data").getLong("id");
		// Five rides rated 4 give the rating of 4, the "5 rides" label and the ic_2 rank asserted
		// below.
		for (int i = 0; i < 5; i++)
			endedRide(client, jockey, 4);

		BestDriversActivity best = Robolectric.buildActivity(BestDriversActivity.class).setup().get();
		View item = null;
		for (View row : waitForItems(best, 1))
			if (name.equals(text(row, R.id.tvName)))
				item = row;
		assertEquals(4f, ((RatingBar) item.findViewById(R.id.ratingBar)).getRating(), 0);
		assertEquals("Omdurman", text(item, R.id.tvAddress));
		assertEquals("5 rides", text(item, R.id.tvRidesCount));
		assertEquals(R.drawable.ic_2, shadowOf(((BitmapDrawable) ((ImageView) item.findViewById(R.id.tvRank)).getDrawable())
				.getBitmap()).getCreatedFromResId());
		ImageView photo = item.findViewById(R.id.ivPhoto);
		waitFor("the photo", () ->
		{
			advance(100); // Picasso hands its results over in batches
			// A width of 64 shows the driver's uploaded 64 by 48 photo has replaced any
			// placeholder.
			return photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 64;
		});
	}

	@Test
	public void infoScreensOpenWithTheirContent()
	{
		assertTrue(shows(Robolectric.buildActivity(AboutActivity.class).setup().get(), app.getString(R.string.about_body)));
		assertTrue(shows(Robolectric.buildActivity(ContactActivity.class).setup().get(), app.getString(R.string.contact_body)));
		assertTrue(shows(Robolectric.buildActivity(TermsActivity.class).setup().get(), app.getString(R.string.terms_body)));
		// The add-balance screen must show the stored points.
		prefs.edit().putInt("points", 42).apply();
		assertTrue(shows(Robolectric.buildActivity(AddBalanceActivity.class).setup().get(), "42"));
	}

	/**
	 * True when any view in the window shows the text. FIND_VIEWS_WITH_TEXT matches on contained
	 * text, ignoring case.
	 */
	private static boolean shows(Activity activity, String text)
	{
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return !found.isEmpty();
	}

	/**
	 * Waits until both the success toast and the re-enabled button appear, then clears the toasts
	 * so the next update's wait cannot match an old toast.
	 */
	private void update(ProfileActivity profile)
	{
		profile.findViewById(R.id.bUpdate).performClick();
		waitFor("the update's answer", () -> "Profile updated".equals(ShadowToast.getTextOfLatestToast())
				&& profile.findViewById(R.id.bUpdate).isEnabled());
		ShadowToast.reset();
	}

	private static JSONObject login(String phone, String password) throws Exception
	{
		return call("POST", "/api/login", "phone", phone, "password", password);
	}

	/** A picture of the given size as a gallery holds it. */
	static File picture(int width, int height) throws Exception
	{
		// A blank ARGB bitmap of the given size, written to a temp file as PNG. The quality
		// argument has no effect for PNG.
		File file = File.createTempFile("picked", ".png");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	static byte[] download(String path) throws Exception
	{
		// Reads the stored file from the service host at the given path, as used for uploaded
		// images.
		try (InputStream in = new URL("http://service.example" + path).openStream())
		{
			return in.readAllBytes();
		}
	}

	private static void assertItem(View item, String name, String status, String pickup, String dropOff, String price)
	{
		assertEquals(name, text(item, R.id.tvName));
		assertEquals(status, text(item, R.id.tvStatus));
		assertEquals(pickup, text(item, R.id.tvPickup));
		assertEquals(dropOff, text(item, R.id.tvDropOff));
		assertEquals(price, text(item, R.id.tvPrice));
	}

	/** A ride the client posts from Tahrir Square (to Zamalek unless open). */
	static long ride(long clientId, String type) throws Exception
	{
		// Returns the new ride's id from data. Each ride costs 30 and leaves from the same pickup.
		return call("POST", "/api/rides/new", "client_id", "" + clientId, "type", type, "pickup", "Tahrir Square",
				"pickup_lat", "30.0444", "pickup_lng", "31.2357", "cost", "30", "round_trip", "0", "seats", "1", "note", "",
				"special_jockey", "0", "destination", "Zamalek", "destination_lat", "30.0609", "destination_lng", "31.2197",
				"distance", "2.4").getLong("data");
	}

	/** A ride the jockey bids on (45), the client accepts and ends with a rating. */
	static void endedRide(long clientId, long jockeyId, int rating) throws Exception
	{
		// The sequence is post, bid at 45 with a time of 7, accept at that cost, then end with the
		// rating. The ride is completed only after all four calls.
		String id = "" + ride(clientId, "normal");
		call("POST", "/api/rides/bid", "jockey_id", "" + jockeyId, "ride_id", id, "cost", "45", "time", "7");
		call("POST", "/api/rides/accept", "client_id", "" + clientId, "jockey_id", "" + jockeyId, "ride_id", id, "cost", "45",
				"time", "7");
		call("POST", "/api/rides/end", "client_id", "" + clientId, "ride_id", id, "rating", "" + rating);
	}

	/** The list's rows once it holds at least n, laid out on a tall screen so that all are there. */
	static List<View> waitForItems(android.app.Activity activity, int n)
	{
		RecyclerView list = activity.findViewById(R.id.recycleView);
		// A RecyclerView creates views only for rows that fit, so after the adapter holds n items
		// the list is laid out 480 wide and 100000 tall to create a child for every row. Children
		// come back in layout order.
		waitFor(n + " rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() >= n);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 100000);
		List<View> items = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			items.add(list.getChildAt(i));
		return items;
	}

	static String text(View view, int id)
	{
		// Throws if the view with that id is missing or is not a TextView.
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
