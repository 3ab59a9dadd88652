package unique.packagename.features.transfer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import unique.packagename.R;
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

	/**
	 * Shows the number and the chosen product's amounts on a transfer_confirm_details layout.
	 */
	protected void showDetails(View layout, MobileTopUpActivity activity, TransferProduct product) {
		((TextView) layout.findViewById(R.id.transfer_number)).setText(activity.getNumber());
		((TextView) layout.findViewById(R.id.transfer_amount)).setText(product.getDestAmountFormatted());
		((TextView) layout.findViewById(R.id.transfer_cost)).setText(product.getSrcAmountFormatted());
	}
}
