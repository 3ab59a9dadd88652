package unique.packagename;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jalvatra.util.Log;

/**
 * Finishes its activity when a FINISH_ACTION broadcast arrives. Every activity that calls init
 * with the receiver registered closes on one broadcast.
 */
public class ActivityFinishRequestHandler {
	
	public static final String FINISH_ACTION = "unique.packagename.FINISH";
	
	private final FinishRequestReceiver mFinishRequestReceiver =  new FinishRequestReceiver();

	private Activity mActivity;
	
	/**
	 * Supposed to be called in Activity onCreate method
	 * @param activity - activity to handle
	 */
	public void init(final Activity activity) {
		mActivity = activity;
		// destroy asks needFinishOnExit again, so an override must give the same answer at both
		// calls. Otherwise an unregistered receiver is removed, which fails and only logs a
		// warning.
		if (needFinishOnExit()) {
			registerFinishRequestReceiver();
		}
	}
	
	/**
	 * Supposed to be called in Activity onDestroy method
	 */
	public void destroy() {
		if (needFinishOnExit()) {
			unregisterFinishRequestReceiver();
		}
	}

	/**
	 * Registers finish request receiver. Once triggered activity will be finished.
	 */
	private void registerFinishRequestReceiver() {
		try {
			IntentFilter filter = new IntentFilter(FINISH_ACTION);
		    mActivity.registerReceiver(mFinishRequestReceiver, filter);
		} catch(Exception e) {
			Log.w("Error registering finish request receiver");
		}
	}

	/**
	 * Unregisters finish request receiver
	 */
	private void unregisterFinishRequestReceiver() {
		try {
			mActivity.unregisterReceiver(mFinishRequestReceiver);
		} catch(Exception e) {
			Log.w("Error unregistering finish request receiver");
		}
	}
	
	/**
	* @return true if activity should be finished on exit from dialer, false otherwise
	*/
	protected boolean needFinishOnExit() {
		// Subclasses override this to opt out. Returning false skips both registration and
		// unregistration.
		return true;
	}


	private class FinishRequestReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			mActivity.finish();
		}
	}
}
