/*
 * Region-selection screen: a spinner of region labels is preselected from the saved region ISO or,
 * when none is saved, from the SIM card's country. Tapping the agree view stores the chosen region
 * in uppercase, sets the web server URL, clears the provisioning server URL, commits, resets the
 * servers provider and opens WelcomeActivity. RegionsAdapter reuses CountryAdapter with the
 * regions array and shows drop-down names without their parenthesised suffix.
 */
package unique.packagename.registration;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsEditor;

public class ChooseLocationActivity extends VippieActionBarActivity
{

    private Spinner mRegionSpinner;

    private RegionsAdapter mRegionAdapter;

    private TextView mAgree;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_choose_location);
        setupActionBar();
        setupOnclicks();
    }


    @Override
    protected void setupActionBar()
    {
        // The action bar may be absent, so the up button and title are set only when one exists.
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            setActionBarTitle(getName());

        }
    }


    @Override
    public String getName()
    {
        return getString(R.string.app_name);
    }


    @Override
    public void setActionBarTitle(String title)
    {
        // A null title leaves the current title in place.
        if (title != null)
        {
            getSupportActionBar().setTitle(title);
        }
    }


    private void setupOnclicks()
    {
        mRegionSpinner = (Spinner) findViewById(R.id.registration_region_spiner);
        mRegionAdapter = new RegionsAdapter(this);
        mRegionSpinner.setAdapter(mRegionAdapter);
        // The default selection is made right after the adapter is attached, so the spinner
        // already has entries to select from.
        selectedRegionByDefault();
        mAgree = (TextView) findViewById(R.id.agree_location);
        mAgree.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The region is stored before WelcomeActivity starts, so the settings are
                // committed by the time the next screen opens.
                storeRegionApiUrl(getRegionIsoFromSpinner());
                startAuthenticationActivity();
            }
        });

    }


    private void startAuthenticationActivity()
    {
        startActivity(new Intent(this, WelcomeActivity.class));
    }


    private String getRegionIsoFromSpinner()
    {
        // getCountryIsoFromLabel returns the "[XX]" part of the label lowercased;
        // storeRegionApiUrl uppercases it again before saving.
        return mRegionAdapter.getCountryIsoFromLabel((String) mRegionSpinner.getSelectedItem());
    }


    private void storeRegionApiUrl(String regionIso)
    {

        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        editor.setSetting("region_iso", regionIso.toUpperCase());

        editor.setSetting("web_server_url", "https://sapi.provider.example");

        // Clear the provisioning server
        editor.setSetting("provisioning_server_url", "");

        editor.commit();

        // The servers provider is reset only after the commit, once the new region and URLs are
        // stored.
        VippieApplication.getWAServersProvider().reset();
    }


    private void selectedRegionByDefault()
    {
        String savedRegionIso = VippieApplication.getSettings().getRegionIso();
        if (!TextUtils.isEmpty(savedRegionIso))
        {

            // The saved ISO is matched by index in regions_iso, so that array's order must follow
            // the regions array shown in the spinner. If no entry equals the saved value, nothing
            // is selected and the spinner keeps its default.
            final String[] regionIsos = getResources().getStringArray(R.array.regions_iso);
            for (int i = 0; i < regionIsos.length; i++)
                if (regionIsos[i].equals(savedRegionIso))
                {
                    mRegionSpinner.setSelection(i);
                    return;
                }
        }
        else
        {
            // With no saved region, the SIM country picks the entry containing its uppercased ISO
            // in brackets; an empty or unknown ISO selects position 0.
            final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            final String countryIso = manager.getSimCountryIso();
            mRegionSpinner.setSelection(findCountryPosByIso(countryIso), true);
        }

    }


    /**
     * Returns the first region label containing "[XX]" with the ISO uppercased, or 0 when the ISO
     * is empty or not found.
     */
    protected int findCountryPosByIso(String iso)
    {
        if (!iso.equals(""))
        {
            for (int i = 0; i < mRegionAdapter.getCount(); i++)
            {
                if (mRegionAdapter.getItem(i).toString().contains("[" + iso.toUpperCase() + "]"))
                    return i;
            }
        }
        return 0;
    }

    /**
     * CountryAdapter over R.array.regions instead of the country list; a missing resource leaves
     * an empty list, so the spinner has no entries.
     */
    private class RegionsAdapter extends CountryAdapter
    {
        public RegionsAdapter(Context context)
        {
            super(context);
        }

        @Override
        protected void loadEntries(Context context)
        {
            try
            {
                mEntries = context.getResources().getStringArray(R.array.regions);
            }
            catch (Resources.NotFoundException e)
            {
                Log.w("RegistrationActivity error loading country spiner entries: " + e);
                mEntries = new String[0];
            }
        }

        @Override
        public View getDropDownView(int index, View convertView, ViewGroup parent)
        {
            if (convertView == null)
                convertView = LayoutInflater.from(mContext).inflate(R.layout.registration_spinner_item, null);

            final String item = (String) getItem(index);
            ((TextView) convertView.findViewById(R.id.label)).setText(prepareCountryName(item));
            updateFlag(convertView, item);
            return convertView;
        }
    }

    @Override
    protected boolean isActivityInScopeOfRegisteredUser()
    {
        return false;
    }
}
