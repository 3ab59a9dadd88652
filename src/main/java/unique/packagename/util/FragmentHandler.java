package unique.packagename.util;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.jalvatra.util.Log;

import java.lang.ref.WeakReference;

/**
 * Posts work to the main thread for a fragment. A task runs only if the fragment is still added
 * to its activity when the task comes up; otherwise it is dropped and its tag logged.
 */
public class FragmentHandler extends Handler {

	private final WeakReference<Fragment> mFragment;

	public FragmentHandler(Fragment fragment) {
		super(Looper.getMainLooper());
		mFragment = new WeakReference<Fragment>(fragment);
	}

	public boolean post(final Runnable runnable, final String tag) {
		return post(new Runnable() {
			@Override
			public void run() {
				Fragment fragment = mFragment.get();
				if (fragment != null && fragment.isAdded()) {
					runnable.run();
				} else {
					Log.d("FragmentHandler dropped " + tag + ": fragment gone");
				}
			}
		});
	}
}
