/*
 * Tests of sign-up in RegisterActivity, the jockey's three document screens (NationalIdActivity,
 * VehicleActivity, CertActivity) and ConfirmationService. The screens are driven through their
 * views. Pictures come from a gallery result, which pickPicture fakes with a real PNG file in the
 * cache directory. Each outcome is checked in three places: the next started activity, the toasts
 * or snackbar, and what the backend reports through call. fill and pickPicture idle the main
 * looper so that spinner and image callbacks have run before the test goes on.
 */
package net.elnorel.jockey;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import net.elnorel.jockey.client.ClientMainActivity;
import net.elnorel.jockey.driver.ConfirmationActivity;
import net.elnorel.jockey.driver.SafeModeActivity;
import net.elnorel.jockey.registation.CertActivity;
import net.elnorel.jockey.registation.NationalIdActivity;
import net.elnorel.jockey.registation.VehicleActivity;
import net.elnorel.jockey.services.ConfirmationService;
import net.elnorel.jockey.utils.RequestManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registering (RegisterActivity), a new jockey's documents and its confirmation. */
public class RegistrationTest extends DeviceTestBase
{
	/** A client registered through the login screen's link, the client is saved and at home; signs in again elsewhere. */
	@Test
	public void newUserRegistersThenSignsIn() throws Exception
	{
		// The listener is added before any request, so every app request whose URL contains /api/
		// is recorded from here on.
		java.util.List<String> urls = answered("/api/");
		// The register link on the login screen must start RegisterActivity; next asserts that and
		// builds it.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.tvRegister).performClick();
		RegisterActivity register = next(RegisterActivity.class);
		String phone = newPhone();
		// Type 1 picks client, so no jockey photo is needed.
		fill(register, phone, 1);
		register.findViewById(R.id.bRegister).performClick();
		// Registration answers asynchronously; polling the main looper lets the response start the
		// home screen.
		waitFor("the client home", () -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(ClientMainActivity.class.getName(), nextIntent().getComponent().getClassName());
		long id = prefs.getLong("user_id", 0);
		// A saved user_id other than 0 means registration stored the new account; the name is
		// first and last name joined by a space.
		assertNotEquals(0, id);
		assertEquals("Sara Ali", prefs.getString("name", ""));
		assertEquals("client", prefs.getString("user_type", ""));

		// Clearing every preference drops the session, as if the same user were on another device.
		prefs.edit().clear().apply(); // the same user on another device
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.etPhone)).setText(phone);
		((EditText) login.findViewById(R.id.etPassword)).setText("secret1");
		// Signs in with the password fill used, secret1.
		login.findViewById(R.id.bLogin).performClick();
		waitFor("the client home", () -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(ClientMainActivity.class.getName(), nextIntent().getComponent().getClassName());
		// Signing in again must restore the same id that registration gave.
		assertEquals(id, prefs.getLong("user_id", 0));
		// The two calls are recorded under different hosts; the URL list is the failure message,
		// so a mismatch shows what was actually requested.
		assertTrue(urls.toString(), urls.containsAll(java.util.Arrays.asList("https://backend.example/api/register",
				"https://service.example/api/login")));
	}

	/** Registration rules: phone of 10 digits from 09/01, a type, the terms (their text opens TermsActivity); a taken phone shows the server's message. */
	@Test
	public void clientRegistrationRules() throws Exception
	{
		// One screen is reused for every rule; fill overwrites all fields each time.
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// One number has only 9 digits and the other starts with 07; both must be refused before
		// any request.
		for (String phone : new String[]{"091234567", "0712345678"})
		{
			fill(register, phone, 1);
			register.findViewById(R.id.bRegister).performClick();
			assertEquals("Incorrect phone number", ShadowToast.getTextOfLatestToast());
		}
		// Type 0 is the spinner's prompt, which counts as no type.
		fill(register, newPhone(), 0);
		register.findViewById(R.id.bRegister).performClick();
		assertEquals(app.getString(R.string.user_type_required), ShadowToast.getTextOfLatestToast());
		fill(register, newPhone(), 1);
		// fill leaves the box checked, so this click unchecks it.
		register.findViewById(R.id.cbTerms).performClick();
		register.findViewById(R.id.bRegister).performClick();
		assertEquals(app.getString(R.string.terms_required), ShadowToast.getTextOfLatestToast());
		// None of the refused attempts may have started a screen.
		assertNull(shadowOf(app).getNextStartedActivity());
		// Tapping the terms text must open TermsActivity; next checks that and consumes the
		// intent.
		register.findViewById(R.id.tvTerms).performClick();
		next(TermsActivity.class);

		// Swaps newPhone's leading 09 for 01 to test the second accepted prefix; for example,
		// 0912004217 becomes 0112004217.
		String taken = "01" + newPhone().substring(2);
		// Registered directly first, so the app's attempt with this number meets a taken phone.
		call("POST", "/api/register", "name", "Other", "phone", taken, "address", "Khartoum", "password", "x1", "user_type", "client");
		fill(register, taken, 1);
		register.findViewById(R.id.bRegister).performClick();
		// The server's refusal is shown in a snackbar rather than a toast, so the test waits for
		// its text view to exist.
		waitFor("the server's message", () -> register.findViewById(R.id.snackbar_text) != null);
		assertEquals("This phone number is already registered",
				((TextView) register.findViewById(R.id.snackbar_text)).getText().toString());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(0, prefs.getLong("user_id", 0));
	}

	/** A jockey registers: the photo card, a gallery photo shown, compressed and sent; the user marked new_jk and sent to the documents. */
	@Test
	public void registersAsJockeyWithPhoto() throws Exception
	{
		// Photo card check: it must stay hidden until jockey is chosen.
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		View card = register.findViewById(R.id.cvJockeyInfo);
		assertEquals(View.GONE, card.getVisibility());
		// Type 2 is jockey; fill idles the looper, so the selection has already shown the card.
		fill(register, newPhone(), 2);
		assertEquals(View.VISIBLE, card.getVisibility());
		ImageView photo = register.findViewById(R.id.ivPhoto);
		// The gallery result is a 1920 by 1440 picture.
		pickPicture(register, photo);
		// A GlideDrawable in the view shows the image loader has finished loading the picked file.
		waitFor("the photo shown", () -> photo.getDrawable() instanceof GlideDrawable);
		register.findViewById(R.id.bRegister).performClick();
		waitFor("the national id step", () -> shadowOf(app).peekNextStartedActivity() != null);
		// A jockey goes on to the national id step, not to a home screen.
		next(NationalIdActivity.class);
		assertEquals(1, prefs.getInt("new_jk", 0));
		assertEquals("jockey", prefs.getString("user_type", ""));
		// The uploaded picture is fetched from the backend by the file name saved in the image
		// preference.
		Bitmap sent = BitmapFactory.decodeStream(new URL("http://service.example/public/uploads/" + prefs.getString("image", "")).openStream());
		// The stored picture must be strictly smaller than the 1920 by 1440 one picked on both
		// sides, so it was scaled down before sending.
		assertTrue(sent.getWidth() < 1920 && sent.getHeight() < 1440);
	}

	/** Jockey documents: national id -> vehicle -> certificate (another owner) -> waiting for confirmation; the stand-in holds all three. */
	@Test
	public void jockeySendsTheThreeDocuments() throws Exception
	{
		// The jockey already exists and is signed in; new_jk marks it as having documents still to
		// send.
		JSONObject user = signedIn("jockey", "Omar Hassan");
		java.util.List<String> urls = answered("/api/");
		prefs.edit().putInt("new_jk", 1).apply();
		NationalIdActivity nationalId = Robolectric.buildActivity(NationalIdActivity.class).setup().get();
		((EditText) nationalId.findViewById(R.id.etNationalId)).setText("1234567890");
		pickPicture(nationalId, nationalId.findViewById(R.id.ivNationalId));
		nationalId.findViewById(R.id.bNext).performClick();
		// Each step sends its document and then starts the next screen, so the test waits for the
		// start every time.
		waitFor("the vehicle step", () -> shadowOf(app).peekNextStartedActivity() != null);
		VehicleActivity vehicle = next(VehicleActivity.class);
		((EditText) vehicle.findViewById(R.id.etVehicleId)).setText("KH 2-4471");
		pickPicture(vehicle, vehicle.findViewById(R.id.ivVehicleImage));
		vehicle.findViewById(R.id.bNext).performClick();
		waitFor("the certificate step", () -> shadowOf(app).peekNextStartedActivity() != null);
		CertActivity cert = next(CertActivity.class);
		// Two of three documents are on file, and the backend still reports status 0.
		assertEquals(0, call("GET", "/api/users/confirmation", "user_id", user.getString("id")).getInt("status"));
		((Spinner) cert.findViewById(R.id.spOwnership)).setSelection(2);
		// The spinner's selection callback runs from the looper, so idling is needed before the
		// layout is checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, cert.findViewById(R.id.ownerLayout).getVisibility());
		((EditText) cert.findViewById(R.id.etOwnerName)).setText("Hassan Omar");
		((EditText) cert.findViewById(R.id.etOwnerPhone)).setText("0911111111");
		pickPicture(cert, cert.findViewById(R.id.ivRegCert));
		cert.findViewById(R.id.bSubmit).performClick();
		waitFor("the confirmation screen", () -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(ConfirmationActivity.class.getName(), nextIntent().getComponent().getClassName());
		// With the certificate sent, the backend reports status 1 for this user.
		assertEquals(1, call("GET", "/api/users/confirmation", "user_id", user.getString("id")).getInt("status"));
		// The URL list is printed if the vehicle upload was not among the recorded requests.
		assertTrue(urls.toString(), urls.contains("https://backend.example/api/register/vehicle"));
	}

	/** With no camera app the camera choice starts nothing; a picture that cannot be read is refused, not sent. */
	@Test
	public void documentPictureNotTakenOrNotReadable() throws Exception
	{
		signedIn("jockey", "Hamid");
		// With activity checking on, an intent that no app handles fails instead of being
		// recorded, which is how a device without a camera app behaves.
		shadowOf(app).checkActivities(true);
		NationalIdActivity nationalId = Robolectric.buildActivity(NationalIdActivity.class).setup().get();
		CertActivity cert = Robolectric.buildActivity(CertActivity.class).setup().get();
		for (View picture : new View[]{nationalId.findViewById(R.id.ivNationalId), cert.findViewById(R.id.ivRegCert)})
		{
			picture.performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		// Neither camera attempt started anything.
		assertNull(shadowOf(app).getNextStartedActivity());
		// With checks off again, the gallery pick intent is recorded even though no gallery app
		// exists.
		shadowOf(app).checkActivities(false); // the gallery is a stand-in

		// The file is never written, so the picked URI points at nothing readable.
		File gone = new File(app.getCacheDir(), "gone.png"); // a gallery entry whose file cannot be read
		VehicleActivity vehicle = Robolectric.buildActivity(VehicleActivity.class).setup().get();
		((EditText) nationalId.findViewById(R.id.etNationalId)).setText("1234567890");
		((EditText) vehicle.findViewById(R.id.etVehicleId)).setText("KH 2-4471");
		for (Activity screen : new Activity[]{nationalId, vehicle})
		{
			// The ternary picks the right picture view for each screen.
			pickPicture(screen, screen.findViewById(screen == vehicle ? R.id.ivVehicleImage : R.id.ivNationalId), gone);
			// Earlier toasts are cleared, so waitFor sees only the answer to this tap.
			ShadowToast.reset();
			screen.findViewById(R.id.bNext).performClick();
			waitFor("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
			// An unreadable picture counts as a missing one and gets the same empty-fields
			// message.
			assertEquals(app.getString(R.string.empty_fields), ShadowToast.getTextOfLatestToast());
		}
		// No step went on to the next screen.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** Document rules: a missing number or picture, no ownership, another owner without details; an owned vehicle needs no owner details. */
	@Test
	public void documentRules() throws Exception
	{
		// Each screen is built on its own with one required part left out.
		signedIn("jockey", "Yasir");
		NationalIdActivity nationalId = Robolectric.buildActivity(NationalIdActivity.class).setup().get();
		((EditText) nationalId.findViewById(R.id.etNationalId)).setText("1234567890");
		nationalId.findViewById(R.id.bNext).performClick();
		assertEquals(app.getString(R.string.empty_fields), ShadowToast.getTextOfLatestToast());
		VehicleActivity vehicle = Robolectric.buildActivity(VehicleActivity.class).setup().get();
		// A picture without a vehicle number is refused.
		pickPicture(vehicle, vehicle.findViewById(R.id.ivVehicleImage));
		vehicle.findViewById(R.id.bNext).performClick();
		assertEquals(app.getString(R.string.empty_fields), ShadowToast.getTextOfLatestToast());
		CertActivity cert = Robolectric.buildActivity(CertActivity.class).setup().get();
		pickPicture(cert, cert.findViewById(R.id.ivRegCert));
		cert.findViewById(R.id.bSubmit).performClick();
		// The certificate picture alone is not enough; the ownership spinner is still on its
		// prompt.
		assertEquals("Ownership field not specified", ShadowToast.getTextOfLatestToast());
		((Spinner) cert.findViewById(R.id.spOwnership)).setSelection(2);
		cert.findViewById(R.id.bSubmit).performClick();
		assertEquals(app.getString(R.string.empty_fields), ShadowToast.getTextOfLatestToast());
		// All the refusals happened before any request or new screen.
		assertNull(shadowOf(app).getNextStartedActivity());
		((Spinner) cert.findViewById(R.id.spOwnership)).setSelection(1);
		cert.findViewById(R.id.bSubmit).performClick();
		waitFor("the confirmation screen", () -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(ConfirmationActivity.class.getName(), nextIntent().getComponent().getClassName());
	}

	/** Confirmation: nothing changes before the documents are on file; then the user is saved and welcomed. */
	@Test
	public void confirmationComesOnceTheDocumentsAreOnFile() throws Exception
	{
		String phone = newPhone();
		// Registered directly, so the preferences hold only what the next line puts there.
		JSONObject user = call("POST", "/api/register", "name", "Zaki Adam", "phone", phone, "address", "Omdurman",
				"password", "secret1", "user_type", "jockey").getJSONObject("data");
		String id = user.getString("id");
		// The name is left unset on purpose: it stays empty until confirmation stores the user.
		prefs.edit().putLong("user_id", user.getLong("id")).putInt("new_jk", 1).apply(); // a jockey whose documents are not all sent
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		Robolectric.buildActivity(ConfirmationActivity.class).setup();
		// Opening ConfirmationActivity starts ConfirmationService; its intent is kept so the
		// service can be run by hand twice.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(ConfirmationService.class.getName(), service.getComponent().getClassName());
		// A one-element array lets the lambda add to a counter, since captured locals must be
		// effectively final.
		int[] answers = {0};
		RequestQueue.RequestFinishedListener<Object> answered = request -> answers[0]++;
		RequestManager.getInstance(app).getRequestQueue().addRequestFinishedListener(answered);
		// handleIntent runs the service's work on the test thread; its request is answered through
		// the main looper, which waitFor keeps running.
		Robolectric.buildIntentService(ConfirmationService.class, service).create().handleIntent();
		waitFor("the first answer", () -> answers[0] == 1);
		// Once the first answer has been counted the listener is removed, so it counts no later
		// requests.
		RequestManager.getInstance(app).getRequestQueue().removeRequestFinishedListener(answered);
		// Without documents on file, new_jk stays 1, no user data is stored and no notification is
		// posted.
		assertEquals(1, prefs.getInt("new_jk", 0));
		assertEquals("", prefs.getString("name", ""));
		assertEquals(0, shadowOf(notifications).size());

		// One picture string is used for all three documents below.
		String picture = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
		// The three uploads go straight to the backend, as another device would send them; empty
		// owner fields stand for an owned vehicle.
		call("POST", "/api/register/national_id", "user_id", id, "national_id", "77", "national_id_image", picture);
		call("POST", "/api/register/vehicle", "user_id", id, "vehicle_id", "KH 1", "vehicle_id_image", picture);
		call("POST", "/api/register/cert", "user_id", id, "owner_name", "", "owner_phone", "", "vehicle_cert", picture);
		// A second run of the same service intent now finds the documents on file.
		Robolectric.buildIntentService(ConfirmationService.class, service).create().handleIntent();
		// The one welcome notification is the sign that the service has handled the answer.
		waitFor("the welcome", () -> shadowOf(notifications).size() == 1);
		// Confirmation clears new_jk and saves the user's name, type and phone from the backend.
		assertEquals(0, prefs.getInt("new_jk", 0));
		assertEquals("Zaki Adam", prefs.getString("name", ""));
		assertEquals("jockey", prefs.getString("user_type", ""));
		assertEquals(phone, prefs.getString("phone", ""));
		// Tapping the welcome notification must open SafeModeActivity, the jockey's home.
		Intent opens = shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent();
		assertEquals(SafeModeActivity.class.getName(), opens.getComponent().getClassName());
	}

	/** Types the form; type 0 is the prompt, 1 client, 2 jockey; the terms box ends checked. */
	private static void fill(RegisterActivity register, String phone, int type)
	{
		((EditText) register.findViewById(R.id.etFirstName)).setText("Sara");
		((EditText) register.findViewById(R.id.etLastName)).setText("Ali");
		((EditText) register.findViewById(R.id.etPhone)).setText(phone);
		((EditText) register.findViewById(R.id.etPassword)).setText("secret1");
		((Spinner) register.findViewById(R.id.user_type)).setSelection(type);
		((android.widget.CheckBox) register.findViewById(R.id.cbTerms)).setChecked(true);
		// Idling lets the spinner's selection callback run, which shows or hides the jockey card,
		// before the caller checks or submits.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Taps the picture, chooses the gallery and returns a picked image file, as the gallery app does. */
	private void pickPicture(Activity activity, View picture) throws Exception
	{
		// nanoTime in the name gives each call its own file, so no image loader cache entry is
		// reused between screens.
		File file = new File(app.getCacheDir(), "picked" + System.nanoTime() + ".png");
		// A blank RGB image of 1920 by 1440 is large enough for the size check after upload.
		ImageIO.write(new BufferedImage(1920, 1440, BufferedImage.TYPE_INT_RGB), "png", file);
		// Delegates with the written file.
		pickPicture(activity, picture, file);
	}

	private void pickPicture(Activity activity, View picture, File file) throws Exception
	{
		// Tapping the picture opens a dialog whose positive button is the gallery choice.
		picture.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The gallery choice must have started an ACTION_PICK intent; next fails if none was
		// started.
		Intent pick = nextIntent();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The file's URI is delivered as the pick's result, as a gallery app would return it.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// The delayed frame lets the view be laid out so the loader can size the image for it.
		advance(100); // a frame: the picture view is laid out for the image loader
	}
}
