package unique.packagename.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs tasks one at a time on its own looper thread, started by requestStart. A task may wait
 * under a tag, where a newer task under the same tag replaces the one still waiting, or wait for
 * a signal, and runs when triggerState sends that signal.
 */
public class LooperExecutor {

	private Handler mHandler;
	private final Map<String, List<Runnable>> mWaitingForSignal = new HashMap<String, List<Runnable>>();

	public synchronized void requestStart() {
		if (mHandler == null) {
			HandlerThread thread = new HandlerThread("LooperExecutor");
			thread.start();
			mHandler = new Handler(thread.getLooper());
		}
	}

	public void execute(Runnable runnable) {
		execute(0, runnable);
	}

	public synchronized void execute(long delayMs, Runnable runnable) {
		if (mHandler == null) {
			// before requestStart a task is dropped, as the executor is not running yet
			com.jalvatra.util.Log.w("LooperExecutor not started, task dropped");
			return;
		}
		mHandler.postDelayed(runnable, delayMs);
	}

	public synchronized void execute(String tag, long delayMs, Runnable runnable) {
		if (mHandler == null) {
			// before requestStart a task is dropped, as the executor is not running yet
			com.jalvatra.util.Log.w("LooperExecutor not started, task dropped");
			return;
		}
		mHandler.removeCallbacksAndMessages(tag);
		mHandler.postAtTime(runnable, tag, SystemClock.uptimeMillis() + delayMs);
	}

	public synchronized void clearQueue(String tag) {
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(tag);
		}
	}

	public synchronized void executeOnSignal(String signal, Runnable runnable) {
		List<Runnable> waiting = mWaitingForSignal.get(signal);
		if (waiting == null) {
			waiting = new ArrayList<Runnable>();
			mWaitingForSignal.put(signal, waiting);
		}
		waiting.add(runnable);
	}

	/**
	 * Queues, in their order, the tasks waiting for the signal; the signal is not remembered for
	 * tasks that wait for it later.
	 */
	public synchronized void triggerState(String signal) {
		List<Runnable> waiting = mWaitingForSignal.remove(signal);
		if (waiting != null) {
			for (Runnable runnable : waiting) {
				execute(runnable);
			}
		}
	}
}
