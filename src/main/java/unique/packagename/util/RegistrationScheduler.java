package unique.packagename.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jalvatra.util.Log;

import java.util.Calendar;

/**
 * Implements simple schedule of delayed registration/unregistration request. It
 * uses AlarmManager to schedule AlarmTimer activated after given delay.
 * 
 * Registered IListener will be notified about timer end by Intent.
 * Additionally may be specified if registration request means registration or
 * unregistration of SIP server. <b>true</b> means force unregister and
 * <b>false</b> means register.
 * 
 * 
 * When timer cannot be or was cancelled meaning of registration request will be
 * lost...
 * 
 * 
 * 
 * 
 */
public class RegistrationScheduler {

	private static final String EXTRA_FORCE_UNREGISTER = "force_unregister";
	private static final String ACTION_POSTPONED_REGISTER = RegistrationScheduler.class
			.getName();

	private static final int ALARM_INTENT_REQUEST_CODE = 1;

	public static interface IListener {
		/**
		 * Used when alarm timer expires and notifies about registration request
		 * 
		 * @param forceUnregister
		 *            means forced unregister
		 */
		public void onRegisterRequest(boolean forceUnregister);
	}

	private IListener mListener;
	private Context mContext;
	private AlarmManager mAlarmManager;
	private PendingIntent mAlarmIntent;
	private final RegistrationSchedulerBroadcastReceiver mReceiver = new RegistrationSchedulerBroadcastReceiver();

	public RegistrationScheduler(Context aContext) {
		mContext = aContext;
		mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
	}

	public synchronized void setListener(IListener aListener) {
		mListener = aListener;
	}

	/**
	 * Only one alarm can be pending. A request made while one is pending is ignored, and the first
	 * delay and flag are kept.
	 */
	public synchronized void registerAfter(long delayInMs, boolean aForceUnregister) {
		if (mAlarmIntent == null) {
			try {
				Log.d(String.format(
						"RegistrationScheduler scheduled registration after %d ms"
								+ " - forceUnregister:%b", delayInMs,
						aForceUnregister));

				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.MILLISECOND, (int) delayInMs);

				Intent intent = new Intent(ACTION_POSTPONED_REGISTER);
				intent.putExtra(EXTRA_FORCE_UNREGISTER, aForceUnregister);
				// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this request code,
				// so only this intent's extra is delivered.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(
						mContext, ALARM_INTENT_REQUEST_CODE, intent,
						PendingIntent.FLAG_CANCEL_CURRENT);

				// The receiver is registered before the alarm is armed, so the broadcast has a
				// listener when it fires.
				mReceiver.register();
				mAlarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
				// Set only after both steps succeed. On an exception, onNoActiveTimer() resets the
				// state and unregisters the receiver.
				mAlarmIntent = pendingIntent;
			} catch (Exception ex) {
				Log.w("RegistrationScheduler register after error: " + ex);
				onNoActiveTimer();
			}

		} else {
			Log.w("RegistrationScheduler register schedule request ignored - already scheduled");
		}
	}

	public synchronized void cancel() {
		if (mAlarmIntent != null) {
			try {
				mAlarmManager.cancel(mAlarmIntent);
			} catch (Exception ex) {
				Log.w("RegistrationScheduler registration timer cancel error: " + ex);
			}
			// The state is reset even if AlarmManager.cancel threw.
			onNoActiveTimer();
			Log.d("RegistrationScheduler registration timer cancelled");
		}
	}

	private void onNoActiveTimer() {
		mAlarmIntent = null;
		mReceiver.unregister();
	}

	private synchronized void onRegisterRequest(boolean forceUnregister) {
		// State is cleared before the listener runs, so the listener can call registerAfter()
		// again from inside the callback.
		onNoActiveTimer();
		if (mListener != null) {
			mListener.onRegisterRequest(forceUnregister);
		}
	}

	private class RegistrationSchedulerBroadcastReceiver extends
			BroadcastReceiver {

		private void register() {
			try {
				IntentFilter filter = new IntentFilter(
						ACTION_POSTPONED_REGISTER);
				Utils.registerAppReceiver(mContext, mReceiver, filter);
			} catch (Exception ex) {
				Log.w("RegistrationScheduler registering receiver error: " + ex);
			}
		}

		private void unregister() {
			try {
				// Unregistering a receiver that is not registered throws, and that exception is
				// logged here rather than propagated.
				mContext.unregisterReceiver(mReceiver);
			} catch (Exception ex) {
				Log.w("RegistrationScheduler unregistering receiver error: " + ex);
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as false, meaning register.
			boolean reasonUnregister = intent.getBooleanExtra(
					EXTRA_FORCE_UNREGISTER, false);
			RegistrationScheduler.this.onRegisterRequest(reasonUnregister);
		}
	}
}
