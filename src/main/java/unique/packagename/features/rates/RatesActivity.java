/*
 * Shows call and SMS rates for a country picked from a spinner. onCreate looks up the widgets,
 * preselects the country that matches the SIM's country code, hides both section labels while the
 * lists are empty, and creates a RatesProvider. Each spinner selection pulls the dialling prefix
 * out of the chosen entry and asks the provider for rates. The provider answers on a background
 * thread through an IRatesProvider callback, which posts handleRates through mHandler so the
 * adapters and labels are updated on the main thread.
 */
package unique.packagename.features.rates;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvatra.util.Log;

import java.util.Set;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.registration.CountryAdapter;
import unique.packagename.widget.LinearListView;

public class RatesActivity extends VippieActionBarActivity {

    private static final boolean AUTO_LOAD = true;

    private CountryAdapter mCountriesAdapter;
    private Spinner mCountriesSpinner;
    private LinearListView mCallRates;
    private LinearListView mSmsRates;
    private TextView mCallRatesLabel;
    private TextView mSmsRatesLabel;
    private ProgressBar mCountriesProgress;
    /**
     * Bound to the thread that constructs the activity, which is the main thread, so runnables
     * posted here from the provider's worker thread run on the UI thread.
     */
    private Handler mHandler = new Handler();
    private RatesProvider mRatesProvider;
    private int mCurrentPosition = 0;
    private String mCurrentCC = "";
    private boolean firstStart = true;
    private RatesListAdapter mCallRatesAdapter;
    private RatesListAdapter mSmsRatesAdapter;
    private Context mContext;

    @Override
    public String getName() {
        return this.getString(R.string.account_rates);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rates_activity);

        mContext = this;
        // If a selection reaches getRates before setupRatesProvider has run, mRatesProvider is
        // still null and that request is skipped.
        initRatesWidets();
        setupRatesLabels();
        setupRatesProvider();
    }


    private void initRatesWidets() {
        mCallRatesLabel = (TextView) findViewById(R.id.rates_call_rates);
        mSmsRatesLabel = (TextView) findViewById(R.id.rates_sms_rates);
        mCountriesSpinner = (Spinner)findViewById(R.id.rates_country_spiner);
        mCallRates = (LinearListView)findViewById(R.id.rates_cr);
        mSmsRates = (LinearListView)findViewById(R.id.rates_sr);
        mCountriesAdapter = new CountryAdapter(this);
        mCountriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.e("RechargeActivity: on spiner item" + position);
                // The position is stored first because getChosenCountryPrefix reads
                // mCurrentPosition, not the position argument.
                mCurrentPosition = position;
                mCurrentCC = getChosenCountryPrefix();
                final boolean wasFirstStart = firstStart;
                getRates(mCurrentCC);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                mCurrentPosition = 0;
                mCurrentCC = "";
            }
        });
        mCountriesSpinner.setAdapter(mCountriesAdapter);
        setCurrentCountry();
        mCountriesProgress = (ProgressBar)findViewById(R.id.rates_country_progress);
        mCallRatesAdapter = new RatesListAdapter(this);
        mCallRates.setAdapter(mCallRatesAdapter);
        mSmsRatesAdapter = new RatesListAdapter(this);
        mSmsRates.setAdapter(mSmsRatesAdapter);

    }

    /**
     * Each label is shown only when its list has entries; this runs once with empty adapters in
     * onCreate and again after every handleRates.
     */
    private void setupRatesLabels() {
        if (mCallRatesAdapter.isEmpty()) {
            mCallRatesLabel.setVisibility(View.GONE);
        } else {
            mCallRatesLabel.setVisibility(View.VISIBLE);
        }
        if (mSmsRatesAdapter.isEmpty()) {
            mSmsRatesLabel.setVisibility(View.GONE);
        } else {
            mSmsRatesLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the main thread through mHandler; the adapters keep the provider's lists themselves,
     * and notifyDataSetChanged redraws them.
     */
    private void handleRates(RateEntries entries) {
        mCallRatesAdapter.setEntries(entries.getCallRatesList());
        mCallRatesAdapter.notifyDataSetChanged();
        mSmsRatesAdapter.setEntries(entries.getSmsRatesList());
        mSmsRatesAdapter.notifyDataSetChanged();
        setupRatesLabels();
        firstStart = false;
    }

    private void setupRatesProvider() {
        IRatesProvider provider = new IRatesProvider() {

            @Override
            public void onRates(final RateEntries entries) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleRates(entries);
                    }
                });
            }

            @Override
            public void onIsoListReady(Set<String> allAvailableISO) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        };
        mRatesProvider = new RatesProvider(this);
        mRatesProvider.setRatesProvider(provider);
    }

    private void getRates(String cc) {
        if (mRatesProvider != null) {
            mRatesProvider.provideCountryRates(cc);
        }
    }

    private String getChosenCountryPrefix() {
        // The entry text must contain the prefix as "(+NN)": for "Poland (+48) [PL]", start is the
        // index just after "(+" and end is the next ")", which gives "48".
        String country = mCountriesAdapter.getItem(mCurrentPosition).toString();

        int start = country.indexOf("(+") + 2;
        int end = country.indexOf(")", start);

        return country.substring(start, end);
    }

    private void setCurrentCountry() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // The SIM country ISO code, such as "pl", is matched against the adapter's entries; when
        // nothing matches, position 0 is selected.
        String initIso = tm.getSimCountryIso();

        int setPosition = findCountryPosByIso(initIso);
        mCountriesSpinner.setSelection(setPosition, AUTO_LOAD);
    }

    /**
     * Searches for the code upper-cased and in brackets, so "pl" matches an entry containing
     * "[PL]". The first match wins, and an empty code or no match returns 0, the first entry.
     */
    protected int findCountryPosByIso(final String iso) {
        if (!iso.equals("")) {
            for (int i=0;i<mCountriesAdapter.getCount();i++) {
                if (mCountriesAdapter.getItem(i).toString().contains("[" + iso.toUpperCase() + "]")) {
                    return i;
                }
            }
        }
        return 0;
    }
}
