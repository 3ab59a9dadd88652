package unique.packagename.features.transfer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import unique.packagename.R;
import unique.packagename.http.IHttpAction;

/**
 * Last step, after the top-up went through: the number and the amount sent.
 */
public class SummaryFragment extends TransferFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = setLayout(inflater, container);
		MobileTopUpActivity activity = (MobileTopUpActivity) getActivity();
		TransferProduct product = activity.getSelectedProduct();
		showDetails(layout, activity, product);
		layout.findViewById(R.id.transfer_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		return layout;
	}

	@Override
	public IHttpAction getAction() {
		return null;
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
