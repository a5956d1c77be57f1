/*
 * Builds and posts a notification whenever a broadcast arrives: the title is the app's label, the
 * text is the intent's "message" extra, and the notification id is its "notification_id" extra, 0
 * when absent.
 */
package org.cocos2dx.cpp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

// Fired by the alarm that BaseAppActivity.showLocalNotification sets: posts its message.
public class LocalNotificationReceiver extends BroadcastReceiver {
	/**
	 * All local notifications share this single channel.
	 */
	private static final String CHANNEL_ID = "local_notifications";

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
		Notification.Builder builder;
		// From Android O a notification must name a channel; creating a channel whose id already
		// exists does not add a second one, so this may run on every broadcast.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setContentTitle(appName)
				.setContentText(intent.getStringExtra("message"))
				.setSmallIcon(context.getApplicationInfo().icon)
				.setAutoCancel(true);
		// Posting again with the same id replaces the earlier notification instead of adding
		// another.
		manager.notify(intent.getIntExtra("notification_id", 0), builder.build());
	}
}
