/*
 * Application object that applies a default font through Calligraphy, keeps an in-memory list of
 * ride ids shared with the services, and reacts to the whole app going to the background. On
 * ON_STOP from ProcessLifecycleOwner it stops the acceptance and ride-end services. For a
 * logged-in user it also starts StatusService with that user's id.
 */
package net.elnorel.jockey.utils;

import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.elnorel.jockey.R;
import net.elnorel.jockey.services.AcceptanceService;
import net.elnorel.jockey.services.RideEndService;
import net.elnorel.jockey.services.StatusService;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class JApp extends Application implements LifecycleObserver
{

	private static final String TAG = JApp.class.getSimpleName();
	/**
	 * Created in onCreate and held only in memory, so it is empty again after a process restart;
	 * duplicates are allowed.
	 */
	private List<Long> seenRideIds;

	public List<Long> getSeenRideIds()
	{
		// Returns the live list itself, so callers that change it change the shared state.
		return seenRideIds;
	}

	public void addSeenRideId(long rideId)
	{
		seenRideIds.add(rideId);
	}

	@Override
	protected void attachBaseContext(Context newBase)
	{
		// Wrapping the base context lets Calligraphy apply the font configured in onCreate to
		// inflated views.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
	public void destroy()
	{
		RideUtils.cancelAlarm(this, RideEndService.class);
		RideUtils.cancelAlarm(this, AcceptanceService.class);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
				.setDefaultFontPath("fonts/cocon.otf")
				.setFontAttrId(R.attr.fontPath)
				.build());
		// Registers the annotated stop and destroy methods for process-wide lifecycle events.
		ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
		seenRideIds = new ArrayList<>();
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
	public void stop()
	{
		Log.d(TAG, "stop");
		stopService(new Intent(this, AcceptanceService.class));
		stopService(new Intent(this, RideEndService.class));
		long userId = RideUtils.getUserId(this);
		// A user_id of 0 means no logged-in user, so no status service is started.
		if (userId != 0)
		{
			Intent statusServiceIntent = new Intent(this, StatusService.class);
			statusServiceIntent.putExtra("user_id", userId);
			startService(statusServiceIntent);
		}
	}
}
