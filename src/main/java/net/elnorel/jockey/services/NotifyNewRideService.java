/*
 * Plays the new-ride sound once per received intent on the IntentService worker thread, blocking
 * that thread for the clip's length so queued intents play one after another.
 */
package net.elnorel.jockey.services;

import android.app.IntentService;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;

import net.elnorel.jockey.R;

public class NotifyNewRideService extends IntentService
{

	private static final String TAG = NotifyNewRideService.class.getSimpleName();
	private MediaPlayer player;

	public NotifyNewRideService()
	{
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		player = MediaPlayer.create(this, R.raw.new_ride);
		player.setLooping(false);
		player.start();
		SystemClock.sleep(player.getDuration());
		player.release();
	}
}
