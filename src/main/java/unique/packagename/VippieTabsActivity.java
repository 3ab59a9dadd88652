/*
 * TabActivity base that reports each creation to one process-wide start listener, tracks whether
 * the app is in the foreground through onResume and onPause, and lets other objects register for a
 * finish notice. The finish-request handler is bound in onCreate and released in onDestroy.
 */
package unique.packagename;

import android.app.TabActivity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.WindowManager;

import unique.packagename.ui.IActivity;

public class VippieTabsActivity extends TabActivity implements IActivity {

	/**
	 * Static, so one listener is shared by every instance and the latest setActivityStartListener
	 * call replaces any earlier one.
	 */
	private static IActivityStartListener sActivityStartListener;

	public static void setActivityStartListener(IActivityStartListener activityStartListener) {
		VippieTabsActivity.sActivityStartListener = activityStartListener;
	}

	public static void notifyActivityStarted() {
		if (sActivityStartListener != null) {
			sActivityStartListener.onActivityStarted();
		}
	}

	private final ActivityFinishRequestHandler finishRequestHandler = new ActivityFinishRequestHandler();

	private ActivityListeners mListeners = new ActivityListeners();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the keyboard hidden when the activity opens, and pans the window instead of
		// resizing it when the keyboard does appear.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		notifyActivityStarted();

		finishRequestHandler.init(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		finishRequestHandler.destroy();
		super.onDestroy();
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Listeners are told only when this pause comes with the activity finishing, not on an
		// ordinary pause.
		if (isFinishing()) {
			mListeners.notifyOnFinish(this);
		}
		VippieApplication.setApplicationForeground(false);
	}

	@Override
	protected void onResume() {
		VippieApplication.setApplicationForeground(true);
		super.onResume();
	}

	@Override
	public void addActivityListener(IActivityListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void removeActivityListener(IActivityListener listener) {
		mListeners.remove(listener);
	}
}
