package unique.packagename.ui.dialog;

import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * A floating action button with a speed dial: tapping the main button shows or hides the item
 * rows (each a small button with a label in its own container); tapping an item's button or label
 * folds the dial and hands the item's button to the listener.
 */
public class FloatingActionButtonIntegrator {

	private final View mRoot;
	private final View.OnClickListener mListener;
	private final List<View> mContainers = new ArrayList<View>();
	private View mMainFab;
	private boolean mExpanded;

	public FloatingActionButtonIntegrator(View root, View.OnClickListener listener) {
		mRoot = root;
		mListener = listener;
	}

	public void setMainFab(int fabId) {
		mMainFab = mRoot.findViewById(fabId);
		mMainFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setExpanded(!mExpanded);
			}
		});
	}

	public void addSpeeddialItem(int fabId, int textId, int containerId) {
		final View fab = mRoot.findViewById(fabId);
		View.OnClickListener itemListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setExpanded(false);
				mListener.onClick(fab);
			}
		};
		fab.setOnClickListener(itemListener);
		View text = mRoot.findViewById(textId);
		if (text != null) {
			text.setOnClickListener(itemListener);
		}
		mContainers.add(mRoot.findViewById(containerId));
	}

	/**
	 * Folds the dial before the first frame is drawn, whatever the layout shows.
	 */
	public void registerPredraw() {
		final ViewTreeObserver observer = mRoot.getViewTreeObserver();
		observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				mRoot.getViewTreeObserver().removeOnPreDrawListener(this);
				setExpanded(false);
				return true;
			}
		});
	}

	public boolean getFabExpanden() {
		return mExpanded;
	}

	public View getMainFab() {
		return mMainFab;
	}

	private void setExpanded(boolean expanded) {
		mExpanded = expanded;
		for (View container : mContainers) {
			container.setVisibility(expanded ? View.VISIBLE : View.GONE);
		}
		if (mMainFab != null) {
			mMainFab.animate().rotation(expanded ? 45f : 0f).setDuration(150).start();
		}
	}
}
