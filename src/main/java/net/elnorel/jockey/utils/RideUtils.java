/*
 * Static helpers shared by the client and jockey screens: great-circle distance and fare math,
 * rank icons, reading the stored user id, image path and Base64 helpers, and Volley POSTs to
 * change status, cancel a ride and send an emergency. The network helpers queue requests through
 * RequestManager with a 5 s timeout and one retry, and report results by toast. cancelAlarm pairs
 * with the services' scheduleAlarm methods. openMainScreen routes by the stored user_type and
 * wipes preferences when it is neither client nor jockey.
 */
package net.elnorel.jockey.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import net.elnorel.jockey.LoginActivity;
import net.elnorel.jockey.R;
import net.elnorel.jockey.client.ClientMainActivity;
import net.elnorel.jockey.driver.SafeModeActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class RideUtils
{
	/**
	 * Haversine great-circle distance in kilometres on a sphere of radius 6371 km. Example: two
	 * points one degree of latitude apart on the same meridian give dLat of about 0.017453 rad, a
	 * of about 7.615e-5, c of about 0.017453 and a result of about 111.19 km.
	 */
	public static double distanceBetween(LatLng c1, LatLng c2)
	{
		int Radius = 6371;// radius of earth in Km
		double lat1 = c1.latitude;
		double lat2 = c2.latitude;
		double lon1 = c1.longitude;
		double lon2 = c2.longitude;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
				Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math
				.sin(dLon / 2) * Math.sin(dLon / 2);
		double c = 2 * Math.asin(Math.sqrt(a));
		double valueResult = Radius * c;
		// km, kmInDec, meter and meterInDec only feed the log line; the method returns the
		// unrounded valueResult.
		double km = valueResult / 1;
		DecimalFormat newFormat = new DecimalFormat("####");
		// The #### pattern formats with no fraction digits, rounding half-even, before the text is
		// parsed back to an int.
		int kmInDec = Integer.valueOf(newFormat.format(km));
		double meter = valueResult % 1000;
		int meterInDec = Integer.valueOf(newFormat.format(meter));
		Log.wtf("DISTANCE", (valueResult + "   KM  " + kmInDec + " Meter   " + meterInDec));

		return valueResult;
	}

	/**
	 * The fare is 7.5 per distance unit, truncated, plus the night extra, raised by 8 when
	 * distance exceeds 0.2 and the total is under 15. Examples at 10:00: distance 1.0 gives 7 and
	 * then 15; distance 3.0 gives 22 unchanged; distance 0.1 gives 0 because it is not above 0.2.
	 * At 21:00, distance 1.0 gives 7 + 5 = 12 and then 20.
	 */
	public static int calculateFare(double distance)
	{
		// Uses the device clock in the default time zone.
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		// night surcharge outside 7:00 - 19:59
		int extra = (hour > 6 && hour < 20) ? 0 : 5;
		// The cast truncates toward zero: 7.5 * 1.3 = 9.75 becomes 9.
		int total = (int) (7.5 * distance) + extra;
		if (1000*distance > 200 && total < 15)
			return total + 8;
		// For distance above 5 this yields the same value as total, since extra is a whole number.
		if (distance > 5)
			return (int) ((7.5 * distance) + extra);
		else
			return total;
	}

	/**
	 * Ranks 1 to 15 map to their own icon; 0, negatives and anything above 15 fall back to the
	 * rank 1 icon.
	 */
	public static int getRankIcon(int rank)
	{
		if (rank == 1)
			return R.drawable.ic_1;
		else if (rank == 2)
			return R.drawable.ic_2;
		else if (rank == 3)
			return R.drawable.ic_3;
		else if (rank == 4)
			return R.drawable.ic_4;
		else if (rank == 5)
			return R.drawable.ic_5;
		else if (rank == 6)
			return R.drawable.ic_6;
		else if (rank == 7)
			return R.drawable.ic_7;
		else if (rank == 8)
			return R.drawable.ic_8;
		else if (rank == 9)
			return R.drawable.ic_9;
		else if (rank == 10)
			return R.drawable.ic_10;
		else if (rank == 11)
			return R.drawable.ic_11;
		else if (rank == 12)
			return R.drawable.ic_12;
		else if (rank == 13)
			return R.drawable.ic_13;
		else if (rank == 14)
			return R.drawable.ic_14;
		else if (rank == 15)
			return R.drawable.ic_15;
		return R.drawable.ic_1;
	}

	/**
	 * Returns 0 when no user_id is stored; NewRideService, RideEndService and JApp treat 0 as
	 * logged out.
	 */
	public static long getUserId(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getLong("user_id", 0);
	}

	/**
	 * Resolves a content URI to a file path through the MediaStore DATA column. A null cursor, an
	 * empty cursor or a missing DATA column falls back to the URI's own path, and the cursor is
	 * closed on every non-null path.
	 */
	@SuppressWarnings("deprecation")
	public static String getFilePath(Context context, Uri selectedImage)
	{
		Cursor cursor = context.getContentResolver().query(selectedImage, null, null, null, null);
		if (cursor == null) return selectedImage.getPath();
		else
		{
			int column = cursor.moveToFirst() ? cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA) : -1;
			String path = column < 0 ? selectedImage.getPath() : cursor.getString(column);
			cursor.close();
			return path;
		}
	}

	/**
	 * Maps the localized jockey and normal-user labels to the stored values jockey and client; any
	 * other label gives an empty string.
	 */
	public static String getUserTypeName(Context context, String prettyUserType)
	{
		if (prettyUserType.equals(context.getString(R.string.user_type_jockey)))
			return "jockey";
		else if (prettyUserType.equals(context.getString(R.string.user_type_normal)))
			return "client";
		else
			return "";
	}

	public static String bitmapToBase64(Bitmap bitmap)
	{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 50 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 50, byteArrayOutputStream);
		byte[] byteArray = byteArrayOutputStream.toByteArray();
		// Base64.DEFAULT wraps the output with newline characters.
		return Base64.encodeToString(byteArray, Base64.DEFAULT);
	}

	/**
	 * POSTs user_id and status as form fields to the status endpoint. A reply whose status is not
	 * 1 shows the server's data text as a toast; network errors and unparseable replies are only
	 * printed.
	 */
	public static void changeStatus(final Context context, final long userId, final int status)
	{
		Log.wtf("Status","");
		StringRequest postRequest = new StringRequest(Request.Method.POST, "http://service.example/api/users/status", new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				Log.d("Change Status", response);
				try
				{
					JSONObject jsonObject = new JSONObject(response);
					if (jsonObject.getInt("status") != 1)
						Toast.makeText(context, jsonObject.getString("data"), Toast.LENGTH_SHORT).show();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				error.printStackTrace();
			}
		})
		{

			// Volley calls getParams to build the form-encoded POST body.
			@Override
			protected Map<String, String> getParams()
			{
				HashMap<String, String> params = new HashMap<>();
				params.put("user_id", "" + userId);
				params.put("status", "" + status);
				return params;
			}
		};

		postRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
		RequestManager.getInstance(context).addToRequestQueue(postRequest);
	}

	/**
	 * Shows a progress dialog, so context must be able to host a dialog. On status 1 it removes
	 * the stored ride and jockey keys, shows a toast and routes to the main screen; any other
	 * status only dismisses the dialog.
	 */
	public static void cancelRide(final Context context, final long clientId, final long rideId)
	{
		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(R.string.please_wait));
		progressDialog.show();
		StringRequest postRequest = new StringRequest(Request.Method.POST, "http://service.example/api/rides/cancel", new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				progressDialog.dismiss();
				try
				{
					JSONObject jsonObject = new JSONObject(response);
					if (jsonObject.getInt("status") == 1)
					{
						// Clears every key of the current ride, so later screens and
						// RideEndService see no active ride.
						PreferenceManager.getDefaultSharedPreferences(context).edit()
								.remove("ride_id")
								.remove("pickup_lat")
								.remove("pickup_lng")
								.remove("destination_lat")
								.remove("destination_lng")
								.remove("ride_type")
								.remove("jockey_id")
								.remove("jockey_phone")
								.remove("jockey_image")
								.remove("jockey_name")
								.apply();
						Toast.makeText(context, "Ride has Canceled", Toast.LENGTH_SHORT).show();
						openMainScreen(context);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				// A network failure keeps the stored ride and shows the connection error.
				progressDialog.dismiss();
				Toast.makeText(context, R.string.connection_error, Toast.LENGTH_SHORT).show();
				error.printStackTrace();
			}
		})
		{

			@Override
			protected Map<String, String> getParams()
			{
				HashMap<String, String> params = new HashMap<>();
				params.put("client_id", clientId + "");
				params.put("ride_id", rideId + "");
				return params;
			}
		};

		postRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
		RequestManager.getInstance(context).addToRequestQueue(postRequest);
	}

	/**
	 * Posts the client, jockey and ride ids to the emergency endpoint and shows the server's data
	 * text whatever the parsed status; a network error only dismisses the dialog.
	 */
	public static void sendEmergency(final Context context, final long clientId, final long jockeyId, final long rideId)
	{
		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(R.string.please_wait));
		progressDialog.show();
		StringRequest postRequest = new StringRequest(Request.Method.POST, "http://service.example/api/rides/emergency", new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				progressDialog.dismiss();
				try
				{
					JSONObject jsonObject = new JSONObject(response);
					if (jsonObject.getInt("status") == 1)
						Toast.makeText(context, jsonObject.getString("data"), Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(context, jsonObject.getString("data"), Toast.LENGTH_SHORT).show();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				progressDialog.dismiss();
				error.printStackTrace();
			}
		})
		{

			@Override
			protected Map<String, String> getParams()
			{
				HashMap<String, String> params = new HashMap<>();
				params.put("client_id", clientId + "");
				params.put("ride_id", rideId + "");
				params.put("jockey_id", jockeyId + "");
				return params;
			}
		};

		postRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
		RequestManager.getInstance(context).addToRequestQueue(postRequest);
	}

	/**
	 * Builds a PendingIntent with the same component, request code 0 and flags 0 as the services'
	 * scheduleAlarm; AlarmManager treats it as the same alarm and cancels it.
	 */
	public static void cancelAlarm(Context context, Class<?> cls)
	{
		Intent intent = new Intent(context, cls);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

	/**
	 * Shows the free-ride dialog. The listener can be attached after show because bShare belongs
	 * to the layout already set on the dialog, and tapping it opens a chooser for a plain-text
	 * share of share_text.
	 */
	public static void showShareDialog(final Context context)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		View dialogLayout = inflater.inflate(R.layout.dialog_free_ride, null);
		Button bShare = (Button) dialogLayout.findViewById(R.id.bShare);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(dialogLayout);
		builder.setCancelable(true);

		builder.show();
		bShare.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				String shareBody = context.getString(R.string.share_text);
				sendIntent.setType("text/plain");
				String shareSub = "Invite";
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
				context.startActivity(Intent.createChooser(sendIntent, "Share via"));
			}
		});
	}

	/**
	 * Picks the home activity from user_type: client and jockey get their own main screens. Any
	 * other value, including the empty default, clears all preferences, returns to login and
	 * reports an expired session.
	 */
	public static void openMainScreen(Context context)
	{
		Intent intent;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String userType = prefs.getString("user_type", "");
		if (userType.equals("client"))
		{
			intent = new Intent(context, ClientMainActivity.class);
			// NEW_TASK allows starting from a non-Activity context such as a service; CLEAR_TOP
			// removes activities above an existing instance.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		else if (userType.equals("jockey"))
		{
			intent = new Intent(context, SafeModeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		else
		{
			intent = new Intent(context, LoginActivity.class);
			PreferenceManager.getDefaultSharedPreferences(context).edit().clear().apply();
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			Toast.makeText(context, "JApp Session Expired", Toast.LENGTH_SHORT).show();
		}
		context.startActivity(intent);
	}
}
