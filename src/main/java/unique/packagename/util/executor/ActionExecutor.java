/*
 * Runs queued actions one at a time on a single worker thread, handing each one to the subclass's
 * onExecute. post and postAtFront enqueue under the executor's own monitor and wake the worker,
 * which polls the queue, waits while it is empty and reports busy or idle changes through
 * onExecuting. init must be called before posting, and destroy interrupts the worker.
 */
package unique.packagename.util.executor;

import com.jalvatra.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public abstract class ActionExecutor<T> implements IActionExecutor<T> {
	
	private static final String TAG = "ActionExecutor";

	private Queue<T> mActions;
	private T mCurrentAction;
	private boolean mExecuting;
	private ExecutorThread mExecutorThread;

	public ActionExecutor() {
		mActions = createQueue();
	}

	/**
	 * Lets subclasses supply a different queue type; postAtFront also calls it to rebuild the
	 * queue.
	 */
	protected Queue<T> createQueue() {
		return new LinkedList<T>();
	}
	
	protected Queue<T> getQueue() {
		return mActions;
	}
	
	/**
	 * mCurrentAction is non-null only while onExecute runs, so post's status text can show the
	 * running action.
	 */
	private void execute(T action) {
		mCurrentAction = action;
		try {
			onExecute(action);
		} catch (RuntimeException e) {
			// A failed action is skipped so the worker thread keeps running.
			Log.e(TAG + " action failed: " + action, e);
		} finally {
			mCurrentAction = null;
		}
	}
	
	/**
	 * Called only when the busy flag actually flips, always while the executor's monitor is held.
	 */
	protected void onExecuting(boolean isExecuting) { }

	@Override
	public synchronized boolean containsActionsOfType(Class<? extends T> actionClass) {
		for (T action : mActions) {
			if (isActionOfType(action, actionClass)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches subclasses too, so removing a base type also removes all of its subtypes.
	 */
	protected boolean isActionOfType(T action, Class<? extends T> actionClass) {
		return actionClass.isAssignableFrom(action.getClass());
	}

	@Override
	public synchronized void removeActionsOfType(Class<? extends T> actionClass) {
		for (Iterator<T> actionIter = mActions.iterator(); actionIter.hasNext();) {
			T action = actionIter.next();
			if (isActionOfType(action, actionClass)) {
				actionIter.remove();
			}
		}
	}

	@Override
	public synchronized void post(T action) {
		if (mExecutorThread == null) {
			throw new IllegalStateException("Executor not inited");
		}
		mActions.offer(action);
		
		String.format("ActionExecutor post action:%s current:%s total:%d", 
				action, 
				mCurrentAction, 
				mActions.size());
		
		startExecuting();
	}

	/**
	 * notifyAll wakes the worker blocked in waitForAction, because that thread waits on this same
	 * monitor.
	 */
	private synchronized void startExecuting() {
		notifyExecuting(true);
		notifyAll();
	}

	private void notifyExecuting(boolean executing) {
		if (mExecuting != executing) {
			mExecuting = executing;
			onExecuting(mExecuting);
		}
	}
	
	@Override
	public synchronized void postAtFront(T action) {
		if (mExecutorThread == null) {
			throw new IllegalStateException("Executor not inited");
		}
		// Rebuilds the queue with the new action first and the old ones kept in order, e.g. [B, C]
		// plus A gives [A, B, C].
		Queue<T> previous = mActions;
		mActions = createQueue();
		mActions.offer(action);
		mActions.addAll(previous);
		
		String.format("ActionExecutor post at front action:%s current:%s total:%d", 
				action, 
				mCurrentAction, 
				mActions.size());
		
		startExecuting();
	}
	
	@Override
	public synchronized void init() {
		startExecutorThread();
	}

	@Override
	public synchronized void destroy() {
		stopExecutorThread();
	}
	
	private void startExecutorThread() {
		if (mExecutorThread == null) {
			mExecutorThread = new ExecutorThread();
			mExecutorThread.start();
		}

	}

	/**
	 * The interrupt breaks the worker out of its wait, or stops it at the next loop check; the
	 * action being run finishes, and any still queued are left unrun.
	 */
	private void stopExecutorThread() {
		if (mExecutorThread != null) {
			mExecutorThread.interrupt();
			mExecutorThread = null;
		}
	}
	
	public abstract void onExecute(T action);
	
	private class ExecutorThread extends Thread {

		/**
		 * The lock is the outer executor, so the synchronized methods and the worker share one
		 * monitor.
		 */
		private Object mLock = ActionExecutor.this;
		
		@Override
		public void run() {
			super.run();
			T action = null;
			while (!this.isInterrupted()) {
				action = waitForAction(action);
				// Re-checked because waitForAction returns null after an interruption, and that
				// null must not be executed.
				if (!this.isInterrupted()) {
					execute(action);
				}
				else {
					break;
				}
			}
		}

		private T waitForAction(T action) {
			T nextAction;
			synchronized (mLock) {
				while ((nextAction = mActions.poll()) == null) {
					try {
						// Reports idle just before blocking, so onExecuting(false) fires once the
						// queue has drained.
						notifyExecuting(false);		
						mLock.wait();
					} catch (InterruptedException e) {
						this.interrupt();
						break;
					}
				}
				return nextAction;
			}
		}
	}
}
