package unique.packagename.ui;

import android.content.Context;

/**
 * What dialogs and helpers need from a screen: its context, whether it is finishing, and a way to
 * hear when it finishes.
 */
public interface IActivity {

	Context getContext();

	boolean isFinishing();

	void addActivityListener(IActivityListener listener);

	void removeActivityListener(IActivityListener listener);

	interface IActivityListener {
		void onFinish(IActivity activity);
	}

	interface IActivityStartListener {
		void onActivityStarted();
	}
}
