/*
 * Reacts to a broadcast by setting a wake-up alarm three seconds later, which broadcasts
 * START_ACTION back to this receiver. That second delivery then either registers or only starts
 * the notification service.
 */
package unique.packagename.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvatra.util.Log;

import unique.packagename.VippieApplication;
import unique.packagename.notification.NotificationService;

public class ServiceAutoStarter extends BroadcastReceiver {

	private static final String START_ACTION = "com.ccphone.pbx.startDialer";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The boot broadcast schedules START_ACTION, which comes back here to start.
		if (START_ACTION.equals(intent.getAction())) {
			start(context);
		} else {
			handleReceived(context);
		}
	}

	protected void handleReceived(Context context) {
		Intent intent = new Intent(START_ACTION);
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires even while the device sleeps. The same action and request code 0 yield
        // the same PendingIntent, so a repeat broadcast replaces the pending alarm.
        long timestamp = System.currentTimeMillis()+3*1000;
        am.set(AlarmManager.RTC_WAKEUP, timestamp, pending);
	}
	
	public static void start(Context context )   {
		Log.i("ServiceAutoStarter.onReceive()");
		// All three checks must pass. Otherwise no registration happens and only the notification
		// service is started.
		if (VippieApplication.getSettings().autoStartSipManager() && VippieApplication.isRegisterPossible() && VippieApplication.isAutoRegisterPossible()) {
			Log.i("Register triggered after phone boot");
			VippieApplication.setApplicationRunning(true);		
			VippieApplication.register();
		} else {
			NotificationService.startService(context);
			Log.i("ServiceAutoStarter - Service service start skipped");
		}
	}
	

	
}
