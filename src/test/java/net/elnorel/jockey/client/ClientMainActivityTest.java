/*
 * Checks that the client's home screen, with a signed-in client and a set device location, shows
 * the looked-up address and centres the map on that point. It then checks that the pickup button
 * opens the drop-off screen with the same point and address as extras. The map helper reads the
 * activity's private map field by reflection, and DropOffActivityTest uses it too.
 */
package net.elnorel.jockey.client;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import net.elnorel.jockey.DeviceTestBase;
import net.elnorel.jockey.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class ClientMainActivityTest extends DeviceTestBase
{
	@Test
	public void pickupAtTheDevicesLocationOpensTheDropOff() throws Exception
	{
		signedIn("client", "Amal");
		setLocation(30.0444, 31.2357);
		ClientMainActivity home = Robolectric.buildActivity(ClientMainActivity.class).setup().get();
		TextView pickup = home.findViewById(R.id.tvPickup);
		// The wait uses the pickup button becoming enabled as the sign that the address has come
		// back, so the text is read only after the lookup has had time to answer.
		waitFor("the pickup address", () -> home.findViewById(R.id.bPickup).isEnabled());
		assertEquals("Tahrir Square, Qasr El Nil, Cairo Governorate, Egypt", pickup.getText().toString());
		assertEquals(new LatLng(30.0444, 31.2357), map(home).getCameraPosition().target);
		home.findViewById(R.id.bPickup).performClick();
		Intent intent = nextIntent();
		assertEquals(DropOffActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(new LatLng(30.0444, 31.2357), intent.getParcelableExtra("pickup"));
		assertEquals(pickup.getText().toString(), intent.getStringExtra("strAddress"));
	}

	/**
	 * Looks up a declared field named map on the object's own class; it throws
	 * NoSuchFieldException if there is none, and returns null if the field is not yet assigned.
	 */
	static GoogleMap map(Object activity) throws Exception
	{
		java.lang.reflect.Field field = activity.getClass().getDeclaredField("map");
		field.setAccessible(true);
		return (GoogleMap) field.get(activity);
	}
}
