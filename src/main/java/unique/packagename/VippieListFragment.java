package unique.packagename;

import android.content.Context;
import android.support.v4.app.ListFragment;

/**
 * Base for the app's list fragments. With no name of its own, a list fragment leaves its host's
 * title as it is.
 */
public abstract class VippieListFragment extends ListFragment implements IVippieFragment {

	@Override
	public String getName(Context context) {
		return null;
	}

	protected void hideKeyboard() {
		if (getActivity() != null) {
			VippieActionBarActivity.hideKeyboard(getActivity());
		}
	}

	protected void setActionBarTitle(int titleId) {
		if (getActivity() instanceof VippieActionBarActivity) {
			((VippieActionBarActivity) getActivity()).setActionBarTitle(getString(titleId));
		}
	}
}
