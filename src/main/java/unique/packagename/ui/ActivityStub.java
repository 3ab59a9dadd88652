package unique.packagename.ui;

import android.content.Context;

/**
 * This is a class intended to be used with non Activities
 * that use IActivity but are never active.
 */
public class ActivityStub implements IActivity {
	private Context mContext;

	public ActivityStub(Context context) {
		mContext = context;
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	@Override
	public boolean isFinishing() {
		// Never reports finishing and drops listeners, so dialogs shown through this stub are
		// never dismissed on finish.
		return false;
	}

	@Override
	public void addActivityListener(IActivityListener l) {
	}

	@Override
	public void removeActivityListener(IActivityListener l) {
	}

}
