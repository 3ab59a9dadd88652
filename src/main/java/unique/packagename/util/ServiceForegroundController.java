/*
 * Wraps an Intent for the given activity class, with the caller's flags and optional extras, in a
 * PendingIntent, builds the notification around it and passes it to Service.startForeground under
 * a fixed id, which stopForeground later removes.
 */
package unique.packagename.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

/**
 * Keeps a service in the foreground with one ongoing notification that opens an activity. A
 * later startForeground replaces the notification.
 */
public class ServiceForegroundController {

	/**
	 * Service.startForeground rejects an id of 0, so any non-zero constant works here.
	 */
	private static final int NOTIFICATION_ID = 1;

	private final Service mService;

	public ServiceForegroundController(Service service) {
		mService = service;
	}

	public void startForeground(int iconResId, String title, String text, String tickerText,
			Class<?> activityClass, int activityFlags, Bundle activityExtras) {
		Intent intent = new Intent(mService, activityClass);
		intent.addFlags(activityFlags);
		if (activityExtras != null) {
			intent.putExtras(activityExtras);
		}
		// For the same activity class this reuses one PendingIntent and replaces its extras with
		// the newest ones.
		PendingIntent contentIntent = PendingIntent.getActivity(mService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new NotificationCompat.Builder(mService)
				.setSmallIcon(iconResId)
				.setContentTitle(title)
				.setContentText(text)
				.setTicker(tickerText)
				.setContentIntent(contentIntent)
				.setOngoing(true)
				.build();
		mService.startForeground(NOTIFICATION_ID, notification);
	}

	public void stopForeground() {
		// Passing true also removes the notification.
		mService.stopForeground(true);
	}
}
