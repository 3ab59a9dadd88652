package unique.packagename.features.transfer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.http.HttpTransferDo;
import unique.packagename.http.IHttpAction;

/**
 * Third step. Shows the number and the chosen product; confirming sends the top-up (MobileTopUp.Do)
 * for the operator and country of the lookup.
 */
public class ConfirmDetailsFragment extends TransferFragment {

	private final HttpTransferDo mAction = new HttpTransferDo();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = setLayout(inflater, container);
		final MobileTopUpActivity activity = (MobileTopUpActivity) getActivity();
		final TransferProduct product = activity.getSelectedProduct();
		showDetails(layout, activity, product);
		layout.findViewById(R.id.transfer_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject lookup = activity.getResponse();
				mAction.setRequestBody(new String[] { activity.getNumber(), lookup.optString("countryCode"),
						lookup.optString("operatorId"), product.getProductId() });
				activity.executeAction();
			}
		});
		return layout;
	}

	@Override
	public IHttpAction getAction() {
		return mAction;
	}

	@Override
	protected int getLayoutID() {
		return R.layout.transfer_confirm_details;
	}

	@Override
	public String getName(Context context) {
		return null;
	}
}
