/*
 * Loops the new-ride sound from the first start command until the service is stopped; further
 * starts while it plays do nothing, and onDestroy stops and releases the player.
 */
package net.elnorel.jockey.services;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import net.elnorel.jockey.R;

public class NotifySoundService extends Service
{

	private MediaPlayer player;

	@Override
	public IBinder onBind(Intent intent)
	{
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onDestroy()
	{
		player.stop();
		player.release();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (player == null)
		{
			player = MediaPlayer.create(this, R.raw.new_ride);
			player.setLooping(true);
			player.start();
		}
		return START_NOT_STICKY;
	}
}
