package com.minelor.spartanwar.utils.notification;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.minelor.ge.R;
import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.google.gcm.GCMUtils;
import com.minelor.spartanwar.utils.common.CommonUtils;

/**
 * Push notifications: registration with the push server, and showing pushed messages.
 */
public class NotificationUtils {

	private static final String CHANNEL_ID = "push";

	private static Context mContext = null;

	private static int notificationId = 0;

	/**
	 * Also starts the push registration.
	 */
	public static void init() {
		initJNI();
		mContext = GameActivity.gameActivity.getApplicationContext();
		GCMUtils.registerGCMService(GameActivity.gameActivity);
	}

	public static void purge() {
		CommonUtils.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				releaseJNI();
			}
		});
	}

	/**
	 * Sends the registration id to the push server, off the main thread.
	 */
	public static void registeGCMOnServer(final String registrationId) {
		final Context context = mContext;
		new Thread("RegisterOnPushServer") {
			public void run() {
				GCMUtils.register(context, registrationId);
			}
		}.start();
	}

	/**
	 * A dialog with the message; with a url it also offers to open it in the browser.
	 */
	public static AlertDialog createAlertDialog(final Context context, String message, final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(R.string.app_name).setMessage(message);
		if (url == null) {
			builder.setPositiveButton(R.string.ok, null);
		} else {
			builder.setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
			}).setNegativeButton(R.string.no, null);
		}
		return builder.create();
	}

	/**
	 * Posts the message as a notification; a tap opens the url in the browser, or else the game.
	 */
	public static void generateNotification(Context context, String message, String url) {
		Intent intent = url == null ? new Intent(context, GameActivity.class)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder.setChannelId(CHANNEL_ID);
		}
		builder.setSmallIcon(R.drawable.icon).setContentTitle(context.getString(R.string.app_name))
				.setContentText(message).setContentIntent(contentIntent).setAutoCancel(true);
		manager.notify(++notificationId, builder.build());
	}

	/**
	 * The game went to the background.
	 */
	public static void startLocalPushService() {
		mContext.startService(new Intent(mContext, LocalPushService.class));
	}

	/**
	 * The game is in front again.
	 */
	public static void stopLocalPushService() {
		mContext.stopService(new Intent(mContext, LocalPushService.class));
	}

	private static native void initJNI();

	private static native void releaseJNI();
}
