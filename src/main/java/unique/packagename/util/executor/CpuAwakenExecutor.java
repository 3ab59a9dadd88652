package unique.packagename.util.executor;

import android.content.Context;

import unique.packagename.service.CpuWakeLock;

/**
 * Runs Runnables in order on one thread, keeping the CPU awake while any is queued or running.
 */
public class CpuAwakenExecutor extends ActionExecutor<Runnable> {

	private final CpuWakeLock mWakeLock;

	public CpuAwakenExecutor(Context context) {
		mWakeLock = new CpuWakeLock(context);
	}

	@Override
	protected void onExecuting(boolean isExecuting) {
		if (isExecuting) {
			mWakeLock.acquire();
		} else {
			mWakeLock.release();
		}
	}

	@Override
	public void onExecute(Runnable action) {
		action.run();
	}

	/**
	 * A destroy while actions are running lets the wake lock go.
	 */
	@Override
	public synchronized void destroy() {
		super.destroy();
		mWakeLock.releaseUntilRefCountIsZero();
	}
}
