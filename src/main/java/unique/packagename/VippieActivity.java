/*
 * Gives plain activities a shared lifecycle. onCreate keeps the soft keyboard hidden, sets a
 * 32-bit window format and starts the finish-request handler, and onDestroy stops that handler.
 * The pause and resume hooks keep the application's foreground flag up to date and tell listeners
 * when the activity is finishing.
 */
package unique.packagename;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.jalvatra.util.Log;

import unique.packagename.ui.IActivity;

/**
 * Base for plain (non action bar) activities: finish requests, foreground tracking and finish
 * listeners, as VippieActionBarActivity does for the AppCompat ones.
 */
public abstract class VippieActivity extends Activity implements IActivity {

	/**
	 * Started in onCreate and stopped in onDestroy, so it lives exactly as long as the created
	 * activity.
	 */
	private final ActivityFinishRequestHandler finishRequestHandler = new ActivityFinishRequestHandler();

	private ActivityListeners mListeners = new ActivityListeners();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		VippieActionBarActivity.notifyActivityStarted();
		finishRequestHandler.init(this);
	}

	@Override
	protected void onDestroy() {
		finishRequestHandler.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// isFinishing is true only when the activity is leaving for good, so listeners hear once
		// rather than on every pause.
		if (isFinishing()) {
			mListeners.notifyOnFinish(this);
		}
		VippieApplication.setApplicationForeground(false);
	}

	@Override
	protected void onResume() {
		// This is set before super.onResume. Android pauses the old activity before resuming the
		// new one, so moving between two of these activities leaves the flag true.
		VippieApplication.setApplicationForeground(true);
		super.onResume();
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public void addActivityListener(IActivityListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void removeActivityListener(IActivityListener listener) {
		mListeners.remove(listener);
	}

	protected void hideKeyboard() {
		hideKeyboard(this);
	}

	/**
	 * Hides the soft keyboard of the activity's focused view.
	 */
	public static void hideKeyboard(final Activity activity) {
		// Any failure is logged and the keyboard stays up, including a null getCurrentFocus when
		// no view has focus.
		try {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
			}
		} catch (Exception e) {
			Log.e("Problem hiding keyboard, will not hide", e);
		}
	}
}
