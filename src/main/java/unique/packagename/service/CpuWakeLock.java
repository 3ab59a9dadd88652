/*
 * Keeps one partial CPU wake lock, created on first use from the context's power service, and lets
 * callers hold it with no time limit or for a fixed time. The platform lock counts acquisitions,
 * so acquire and release pair up, while releaseUntilRefCountIsZero drains every count at once. A
 * timed acquire starts a Timer whose task, on its own thread, drains the lock, and any later full
 * release cancels that timer. Public methods synchronize on the instance, and once no count
 * remains the lock object is dropped and rebuilt on next use.
 */
package unique.packagename.service;

import android.content.Context;
import android.os.PowerManager;

import com.jalvatra.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class CpuWakeLock {

	private Context mContext;
	private Timer mReleaseTimer;
	/**
	 * Kept so a firing task can be compared with the current one and ignored when it no longer
	 * matches.
	 */
	private TimerTask mReleaseTimerTask;
	private PowerManager.WakeLock mWakeLock;
	
	public CpuWakeLock(Context context) {
		mContext = context;
	}
	
	public synchronized void acquire() {
		Log.v("CpuWakeLock acquiring...");
		try {
			createWakeLockIfNeeded();
			mWakeLock.acquire();
			Log.d("CpuWakeLock acquired");
		} catch (Exception e) {
			Log.w("CpuWakeLock error acquiring wake lock: "+e);
		}
	}
	
	/**
	 * When the timer fires it drains all counts, including those from plain acquire calls. A
	 * second timed call replaces the earlier timer instead of adding one.
	 */
	public synchronized void acquireForSpecificTimePeriod(long ms) {
		Log.v(String.format("CpuWakeLock acquiring for %d ms...", ms));
		try {
			createWakeLockIfNeeded();
			mWakeLock.acquire();
			Log.d("CpuWakeLock acquired");
			startReleaseTimer(ms);
		} catch (Exception e) {
			Log.w("CpuWakeLock error acquiring wake lock: "+e);
		}
	}
	
	private synchronized void startReleaseTimer(long ms) {
		cancelReleaseTimer();
		Log.v("CpuWakeLock scheduling relase timer...");
		mReleaseTimer = new Timer();
		mReleaseTimerTask = new TimerTask() {
			@Override
			public void run() {
				handleReleaseTimerTaskLaunched(this);
			}
		};
		try {
			mReleaseTimer.schedule(mReleaseTimerTask, ms);
			Log.d(String.format("CpuWakeLock relase timer scheduled for %d ms", ms));
		} catch (Exception e) {
			Log.w("CpuWakeLock release timer schedule error: "+e);
			cleanTimer();
		}
	}
	
	private synchronized void cancelReleaseTimer() {
		Log.v("CpuWakeLock cancelling relase timer");
		if (mReleaseTimer!=null) {
			try {
				mReleaseTimer.cancel();
				Log.d("CpuWakeLock relase timer cancelled");
			} catch (Exception e) {
				Log.w("CpuWakeLock relase timer cancel error: "+e);
			}
			cleanTimer();
		} else {
			Log.v("CpuWakeLock no relase timer scheduled");
		}
	}
	
	private void cleanTimer() {
		mReleaseTimerTask = null;
		mReleaseTimer = null;
	}
	
	/**
	 * Runs on the Timer thread. The identity check filters out a task that was cancelled or
	 * replaced after it had already started.
	 */
	private synchronized void handleReleaseTimerTaskLaunched(TimerTask task) {
		if (task==mReleaseTimerTask) {
			Log.v("CpuWakeLock relase timer launched");
			cleanTimer();
			releaseUntilRefCountIsZero();
		}
	}
	
	private void createWakeLockIfNeeded() {
		if (mWakeLock==null) {
			Log.v("CpuWakeLock initializing");
			PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Vippie");
		}
	}
	
	public synchronized void release() {
		Log.v("CpuWakeLock: releasing wake lock");
		if(mWakeLock != null) {
			try {
				if(mWakeLock.isHeld()) {
					mWakeLock.release();
					Log.i("CpuWakeLock: wake lock released");
				} else {
					Log.v("CpuWakeLock: wake lock already released");
				}
			} catch (Exception e) {
				Log.w("CpuWakeLock error releasing wake lock: "+e);
			}
			// Example: two acquires and then one release leave the lock held, so the object and
			// any timer stay; a second release drops both.
			nullifyIfNotHeld();
			if (mWakeLock == null) {
				cancelReleaseTimer();
			}
		} else {
			Log.v("CpuWakeLock: no wake lock");
		}
	}
	
	private void nullifyIfNotHeld() {
		if (!mWakeLock.isHeld()) {
			mWakeLock = null;
		}
	}
	
	public synchronized void releaseUntilRefCountIsZero() {
		Log.v("CpuWakeLock: releasing wake lock until ref count is zero");
		if(mWakeLock != null) {
			try {
				// Each release lowers the count by one, so three acquires take three passes.
				while(mWakeLock.isHeld()) {
					mWakeLock.release();
				}
				Log.i("CpuWakeLock: wake lock released");
			} catch (Exception e) {
				Log.w("CpuWakeLock error releasing wake lock: "+e);
			}
			nullifyIfNotHeld();
			cancelReleaseTimer();
		} else {
			Log.v("CpuWakeLock: no wake lock");
		}
	}
	
}
