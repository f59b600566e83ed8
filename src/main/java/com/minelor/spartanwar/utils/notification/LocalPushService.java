package com.minelor.spartanwar.utils.notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs while the game is in the background: NotificationUtils starts it when the game leaves the
 * front and stops it when the game comes back.
 */
public class LocalPushService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
