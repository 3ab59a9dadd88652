package unique.packagename.features.transfer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import unique.packagename.VippieFragment;
import unique.packagename.http.IHttpAction;

/**
 * One step of the mobile top-up in MobileTopUpActivity.
 */
public abstract class TransferFragment extends VippieFragment {

	/**
	 * @return the request MobileTopUpActivity.executeAction sends for this step, or null when the
	 *         step sends none
	 */
	public abstract IHttpAction getAction();

	protected abstract int getLayoutID();

	public View setLayout(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(getLayoutID(), container, false);
	}
}
