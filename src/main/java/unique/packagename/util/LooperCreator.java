package unique.packagename.util;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * Starts a thread with its own Looper and hands the Looper out.
 */
public class LooperCreator {

	private final HandlerThread mThread;

	public LooperCreator() {
		mThread = new HandlerThread("LooperCreator");
		mThread.start();
	}

	/**
	 * Waits until the thread's Looper is ready.
	 */
	public Looper getLooper() {
		return mThread.getLooper();
	}
}
