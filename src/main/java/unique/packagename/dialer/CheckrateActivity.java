/*
 * Looks up the call rate for a dialing prefix through the features manager's check-rate handler
 * and shows the destination, rate and duration. The activity finishes at once when no handler is
 * available. A prefix passed in EXTRA_PREFIX is checked immediately with the input controls
 * hidden; otherwise the user types a prefix and presses check. Results reach the listener and are
 * posted to mHandler before touching the views. The listener lives from onCreate to onDestroy.
 */
package unique.packagename.dialer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieActivity;
import unique.packagename.VippieApplication;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.widget.Button;

public class CheckrateActivity extends VippieActivity {

    public static final String EXTRA_PREFIX = "EXTRA_PREFIX";

    private static final int MSG_CHECK_RATE_INFO = 1;

    private ICheckRateHandler mCheckRateHandler;

    private String mPrefix;

    private TextView mTitle;

    private EditText mPrefixEdit;

    private TextView mDestinationText;

    private TextView mRateText;

    private TextView mDurationText;

    private Button mButtonCheck;

    private Button mButtonCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCheckRateHandler = VippieApplication.getFeaturesManager().getCheckRateHandler();
        // The early finish leaves the listener unregistered and the views unset, which is why
        // onDestroy checks the handler for null.
        if (null == mCheckRateHandler) {
            finish();
            return;
        }

        setContentView(R.layout.checkrate);

        mPrefix = getIntent().getStringExtra(EXTRA_PREFIX);

        mTitle = (TextView) findViewById(R.id.checkrate_title);
        mTitle.setText(R.string.checkrate_title);
        mPrefixEdit = (EditText) findViewById(R.id.checkrate_prefix);
        mDestinationText = (TextView) findViewById(R.id.checkrate_info_destination_value);
        mRateText = (TextView) findViewById(R.id.checkrate_info_rate_value);
        mDurationText = (TextView) findViewById(R.id.checkrate_info_duration_value);

        mButtonCheck = (Button) findViewById(R.id.checkrate_btn_checkrate);
        mButtonCancel = (Button) findViewById(R.id.checkrate_btn_cancel);

        mButtonCheck.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPrefix = mPrefixEdit.getText().toString();
                checkRate();
            }
        });

        mButtonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Registered before the automatic checkRate below, so a result reported during that check
        // still reaches the listener.
        mCheckRateHandler.registerListener(mCheckRateListener);

        // A prefix supplied by the caller replaces user input, so the edit field and check button
        // are hidden and the lookup starts immediately.
        if (null != mPrefix) {
            mPrefixEdit.setVisibility(View.GONE);
            mButtonCheck.setVisibility(View.GONE);

            checkRate();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (null != mCheckRateHandler) {
            mCheckRateHandler.unregisterListener(mCheckRateListener);
            mCheckRateHandler = null;
        }
    }

    /**
     * A null or empty prefix is ignored and leaves earlier results on screen. Otherwise the three
     * fields are cleared first, so stale values never sit beside a new request. A failure inside
     * check is only logged, leaving the fields blank.
     */
    protected final void checkRate() {
        if (null != mPrefix && 0 != mPrefix.length()) {
            mDestinationText.setText(null);
            mRateText.setText(null);
            mDurationText.setText(null);

            try {
                AndroidSettings settings = VippieApplication.getSettings();
                mCheckRateHandler.check(this, settings.getUserName(),
                        settings.getPassword(), mPrefix);

            } catch (Exception e) {
                Log.e(e);
            }
        }
    }

    private ICheckRateHandler.ICheckRateListener mCheckRateListener = new ICheckRateHandler.ICheckRateListener() {

        @Override
        public void onCheckRate(ICheckRateHandler.RateInfo rateInfo) {

            // The rate info is handed to mHandler instead of being written to the views here, so
            // only the handler's thread updates the UI.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_CHECK_RATE_INFO, rateInfo));
        }

        @Override
        public void onError() {
        }

    };

    /**
     * Created with the activity, so it is bound to the looper of the thread that constructs the
     * activity, which on Android is the main thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECK_RATE_INFO: {
                    // msg.obj is the RateInfo that onCheckRate attached with obtainMessage.
                    ICheckRateHandler.RateInfo rateInfo = (ICheckRateHandler.RateInfo) msg.obj;
                    mDestinationText.setText(rateInfo.mDestination);
                    mRateText.setText(rateInfo.mRate);
                    mDurationText.setText(rateInfo.mDuration);
                }
                    break;
            }
        }
    };

}
