package net.elnorel.jockey.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import net.elnorel.jockey.utils.RideUtils;

/**
 * Started by JApp when the app goes to the background: posts the user offline.
 */
public class StatusService extends Service
{

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		long userId = intent.getLongExtra("user_id", 0);
		RideUtils.changeStatus(this, userId, 0);
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
