/*
 * Runs the mobile top-up flow as fragments swapped in one container: number, amount, confirmation,
 * summary. The current fragment supplies the HTTP action. executeAction runs that action behind a
 * progress dialog and parses the reply according to which fragment is current. A lookup reply
 * stores the number, operator id and product list, which later fragments read through getters.
 * SelectAmountFragment stores the chosen product. The confirmation reply decides whether the
 * summary is shown.
 */
package unique.packagename.features.transfer;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.jalvatra.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.IHttpAction;

public class MobileTopUpActivity extends VippieActionBarActivity {

    private static final int mContainerId = R.id.transfer_fragment_placeholder;
    private String mNumber = "";
    /**
     * Holds the fragment last shown; executeAction uses it both to get the request and to choose
     * how to read the reply.
     */
    private TransferFragment mCurrentFragment;
    private FragmentManager mFragmentManager;
    private ProgressDialog mProgress;
    private ArrayList<TransferProduct> mProducts;
    private JSONObject mResponse = null;
    private String mOperatorId = "";
    private TransferProduct mSelectedProduct = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transfer);

        mFragmentManager = getSupportFragmentManager();
        showFragment(new SelectNumberFragment());

    }

    @Override
    protected void onPause() {
        // Dismisses a still-open progress dialog only when the activity is finishing.
        if (isFinishing()) {
            if (mProgress != null) {
                mProgress.dismiss();
            }
        }
        super.onPause();
    }

    @Override
    public String getName() {
        return getString(R.string.account_mobile_top_up);
    }

    public void showFragment(TransferFragment fragment) {
        mCurrentFragment = fragment;
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        // Uses commitAllowingStateLoss, so a swap still goes through after the activity's state
        // was saved. No back stack entry is added, so Back does not return to an earlier step.
        transaction.replace(mContainerId, fragment).commitAllowingStateLoss();

    }

    protected void executeAction() {
        mProgress = new ProgressDialog(this);
        mProgress.setMessage(getString(R.string.msg_loading));
        mProgress.show();

        // Reads the action from the fragment current when the request starts, before the task
        // runs.
        IHttpAction action = mCurrentFragment.getAction();

        HttpRequestAsyncTask task = new HttpRequestAsyncTask(this) {
            @Override
            public void onResponseResult(HttpActionResponse response) {
                // Dismisses the dialog before anything else, whatever the status.
                mProgress.dismiss();

                Log.d("RESPONSE " + response.getStatus());
                if (HttpActionResponse.Status.OK.equals(response.getStatus())) {

                    try {

                        // Parses only the first result string, as a JSON object.
                        JSONObject object = new JSONObject(response.getResults()[0]);

                        // After the number lookup, reads "result" for the number, the operator id
                        // and the amounts array, then moves on to amount selection.
                        if (mCurrentFragment instanceof SelectNumberFragment) {
                            JSONObject result = object.getJSONObject("result");

                            mNumber = result.getString("phoneNumber");
                            mOperatorId = result.getString("operatorId");

                            mProducts = new ArrayList<TransferProduct>();
                            JSONArray amounts = result.getJSONArray("amounts");
                            // Each array element is read as a string and parsed again. Products
                            // keep array order, which is the order of the positions
                            // SelectAmountFragment looks up in getProducts.
                            for (int i = 0; i < amounts.length(); ++i) {
                                JSONObject amount = new JSONObject(amounts.getString(i));
                                mProducts.add(new TransferProduct(amount));
                            }

                            // Keeps the whole lookup result object for getResponse.
                            mResponse = result;

                            showFragment(new SelectAmountFragment());
                        } else if (mCurrentFragment instanceof ConfirmDetailsFragment) {
                            // optBoolean gives false when "result" is missing or not a boolean, so
                            // such replies show the failure toast.
                            if (object.optBoolean("result")) {
                                showFragment(new SummaryFragment());
                            } else {
                                Toast.makeText(MobileTopUpActivity.this, getString(R.string.summary_failed),
                                        Toast.LENGTH_LONG).show();
                            }

                        }

                    } catch (JSONException e) {
                        // A JSON error is only logged: no toast is shown and the current fragment
                        // stays.
                        Log.e(e);
                    }

                } else {
                    // Any non-OK status shows the generic failure toast and stays on the current
                    // step.
                    Toast.makeText(MobileTopUpActivity.this, getString(R.string.transfer_failed), Toast.LENGTH_LONG)
                            .show();
                }

            }
        };
        task.execute(new IHttpAction[] { action });
    }

    public ArrayList<TransferProduct> getProducts() {
        return mProducts;
    }

    protected String getNumber() {
        return mNumber;
    }

    protected TransferProduct getSelectedProduct() {
        return mSelectedProduct;
    }

    protected void setSelectedProduct(TransferProduct product) {
        mSelectedProduct = product;
    }

    public JSONObject getResponse() {
        return mResponse;
    }

}
