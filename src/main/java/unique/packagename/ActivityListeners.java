package unique.packagename;

import java.util.concurrent.CopyOnWriteArraySet;

import unique.packagename.ui.IActivity;
import unique.packagename.ui.IActivity.IActivityListener;

public class ActivityListeners {
	
	/**
	 * Iteration runs over a snapshot, so a listener may remove itself inside onFinish. Adding the
	 * same listener twice keeps one entry.
	 */
	private CopyOnWriteArraySet<IActivityListener> mActivityListeners = new CopyOnWriteArraySet<IActivityListener>();
	
	/**
	 * Notifies about activity finish
	 * @param activity - activity which has finished
	 */
	public void notifyOnFinish(final IActivity activity) {
		for(final IActivityListener listener : mActivityListeners) {
			listener.onFinish(activity);
		}
	}

	/**
	 * Adds activity listener
	 * @param listener - listener to add
	 */
	public void add(final IActivityListener listener) {
		// Null listeners are dropped here, so notifyOnFinish never calls into null.
		if(listener != null) {
			mActivityListeners.add(listener);
		}
	}

	/**
	 * Removes activity listener
	 * @param listener - listener to remove
	 */
	public void remove(final IActivityListener listener) {
		mActivityListeners.remove(listener);
	}
}
