/*
 * Second step of the top-up flow. It shows the looked-up number and a single-choice list of the
 * products loaded by MobileTopUpActivity. Confirm stores the checked product in the activity and
 * moves on to ConfirmDetailsFragment. It needs MobileTopUpActivity as host, with the lookup
 * already done.
 */
package unique.packagename.features.transfer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.http.HttpAction;

public class SelectAmountFragment extends TransferFragment {

    private TextView mNumber;
    private ImageView mFlag;
    private ListView mList;
    private Button mConfirm;

    /**
     * Returns no HTTP action; this step sends no request and advances by a direct fragment swap.
     */
    @Override
    public HttpAction getAction() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = setLayout(inflater, container);

        mFlag = (ImageView) layout.findViewById(R.id.sel_amnt_flag);
        mNumber = (TextView) layout.findViewById(R.id.sel_amnt_number);
        mNumber.setText(((MobileTopUpActivity) getActivity()).getNumber());

        mList = (ListView) layout.findViewById(R.id.sel_amnt_list);
        mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        AmountsListAdapter adapter = new AmountsListAdapter(getActivity());
        // The adapter gets the activity's own product list, so list positions match getProducts
        // indexes in the click handler.
        adapter.setEntries(((MobileTopUpActivity) getActivity()).getProducts());
        mList.setAdapter(adapter);

        mConfirm = (Button) layout.findViewById(R.id.sel_amnt_confirm);
        mConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MobileTopUpActivity activity = (MobileTopUpActivity) getActivity();
                int selectedPos = mList.getCheckedItemPosition();
                // With no row checked, Confirm does nothing.
                if (selectedPos != ListView.INVALID_POSITION) {
                    TransferProduct item = activity.getProducts().get(selectedPos);
                    activity.setSelectedProduct(item);
                    activity.showFragment(new ConfirmDetailsFragment());

                }

            }
        });
        return layout;
    }

    @Override
    public String getName(Context context) {
        return null;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.select_amount;
    }

}
