/*
 * Base fragment for registration screens: it inflates the subclass layout, opens the terms and
 * privacy pages in an in-app web view, and fills a country spinner whose labels look like "Poland
 * (+48) [PL]". When the view is created, it preselects the SIM card's country unless a position
 * above 0 is already held. Each selection, automatic or by hand, reaches the subclass through
 * onCountryPicked, together with the dialing prefix parsed from the label. Country lookups match
 * the "[ISO]" or "(+code)" part of each label. Once an account is confirmed, setUserDataAndGo
 * stores the credentials and number, registers the app account, opens the synchronization options
 * screen and closes the activities below it.
 */
package unique.packagename.registration;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.VippieFragment;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.dialer.SimpleWebView;
import unique.packagename.features.profile.UserProfileProvider;
import unique.packagename.features.tellfriend.TellFriendUtils;
import unique.packagename.registration.contactsSynchronization.SynchronizationOptionsActivity;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.util.FragmentHandler;
import unique.packagename.util.StringUtils;

public abstract class BaseRegistrationFragment extends VippieFragment
{

    /**
     * Compile-time switch between the two finishing paths in showRegFinish; with false the toast
     * branch runs and the dialog branch is never reached.
     */
    private static final boolean EXIT_WITH_DIALOG = false;
    protected Activity mActivity;
    /**
     * Derived from the host activity in onCreateView, once per view creation.
     */
    protected String mDeviceId;


    /**
     * Index into mCountriesAdapter of the chosen country, written by the spinner listener and by
     * setCountryFromIso. 0 also serves as the fallback when no ISO matches or nothing is selected,
     * and setupCountriesSpiner treats 0 or less as "nothing chosen yet".
     */
    protected int mCurrentPosition = 0;
    protected Spinner mCountriesSpinner;
    protected CountryAdapter mCountriesAdapter;
    protected LinearLayout mCountriesSpinnerFrame;
    protected LinearLayout mTermsSection;

    /**
     * Progress dialog a subclass may show; cancelProgressDialog dismisses it and drops the
     * reference.
     */
    protected ProgressDialog mProgress;
    protected TextView mTerms;
    protected TextView mPrivacy;

    protected FragmentHandler mHandler = new FragmentHandler(this);

    public static final long VIPPIE_LOGO_HIDE_DELAY = 500;

    protected abstract int getLayoutID();

    protected abstract void onCountryPicked(final int position, final String ccPrefix);


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflation comes first because setupBasicRegUi looks up every view in this root.
        View root = setLayout(inflater, container);
        mActivity = getActivity();
        mDeviceId = DeviceId.generateVippieRegistrationLikeUdidNew(mActivity);

        // The view fields must be assigned before the two listener setups, which call
        // setOnClickListener on mTerms and mPrivacy.
        setupBasicRegUi(root);
        setupTermsListener();
        setupPrivacyListener();
        // This must must be before setupCountriesSpiner()
        initCountriesSpiner();
        return root;
    }


    @Override
    public void onPause()
    {
        super.onPause();
        // Dismissing here keeps a progress dialog from staying up once the fragment is paused; the
        // reference is cleared, so a second call does nothing.
        cancelProgressDialog();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // setupCountriesSpiner reads mCountriesAdapter through findCountryPosByIso and
        // getChosenCountryPrefix, which is why the adapter is built earlier, in onCreateView.
        setupCountriesSpiner();
        // The selection listener is installed only after the initial SIM-based selection, so
        // setCountryFromIso has to inform the subclass itself.
        setupCountryChooseListener();
    }


    public View setLayout(LayoutInflater inflater, ViewGroup container)
    {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutID(), container, false);
    }

    private void setupBasicRegUi(View root)
    {

        mTerms = (TextView) root.findViewById(R.id.registration_terms);
        mPrivacy = (TextView) root.findViewById(R.id.registration_privacy);

        mTermsSection = (LinearLayout) root.findViewById(R.id.terms);
        mCountriesSpinner = (Spinner) root.findViewById(R.id.registration_country_spiner);
        mCountriesSpinnerFrame = (LinearLayout) root.findViewById(R.id.registration_country_spiner_frame);

    }


    /**
     * Opens the page named by the dialer_eula string in SimpleWebView, with zooming forced on and
     * the registered-user scope flag set to false; openPrivacyPolicyWebView builds the same intent
     * for dialer_privacy.
     */
    protected void openLegalWebView()
    {
        String url = getString(R.string.dialer_eula);
        Intent browser = new Intent(mActivity, SimpleWebView.class);
        SimpleWebView.setIsScopeOfRegisteredUser(browser, false);
        SimpleWebView.setWebViewUri(browser, url);
        SimpleWebView.setWebZoomingForce(browser, true);
        startActivity(browser);

    }


    protected void openPrivacyPolicyWebView()
    {
        String url = getString(R.string.dialer_privacy);
        Intent browser = new Intent(mActivity, SimpleWebView.class);
        SimpleWebView.setIsScopeOfRegisteredUser(browser, false);
        SimpleWebView.setWebViewUri(browser, url);
        SimpleWebView.setWebZoomingForce(browser, true);
        startActivity(browser);
    }


    protected void setupTermsListener()
    {
        mTerms.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openLegalWebView();
            }
        });
    }


    protected void setupPrivacyListener()
    {
        mPrivacy.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openPrivacyPolicyWebView();
            }
        });
    }


    /**
     * Both showExistingAccountDialog and showAccountActivated end in showRegFinish and differ only
     * in the message, which subclasses can change by overriding the matching provide...Text
     * method.
     */
    protected void showExistingAccountDialog(final String login, final String password, final String displayname,
                                             final RegistrationNumber rgNumber)
    {
        showRegFinish(login, password, displayname, provideExistingAccountText(), rgNumber);
    }

    /**
     * Returns text which will be displayed as native toast or dialog content to inform user that his account is
     * registered
     */
    protected String provideExistingAccountText()
    {
        return getText(R.string.registration_existing_account).toString();
    }


    /**
     * Shows dialog or native Toast
     *
     * @param login    Provided username
     * @param password Provided password
     */
    protected void showAccountActivated(final String login, final String password, String displayname,
                                        RegistrationNumber rgNumber)
    {
        showRegFinish(login, password, displayname, provideActivatedAccountText(), rgNumber);
    }


    /**
     * Shows dialog or native toast with provided text and launches desired action after it
     *
     * @param login      Provided username
     * @param password   Provided password
     * @param rgNumber
     * @param displayname
     * @param text       Text for display
     */
    private void showRegFinish(final String login, final String password, String displayname, String text, final RegistrationNumber rgNumber)
    {
        if (EXIT_WITH_DIALOG)
        {
            showRegFinishDialog(login, password, displayname, text, rgNumber);
        }
        else
        {
            showRegFinishToast(login, password, displayname, text, rgNumber);
        }
    }


    private void showRegFinishDialog(final String login, final String password, String displayname, String dialogText, final RegistrationNumber rgNumber)
    {

        // The positive button dismisses the dialog and continues to the account setup. The
        // negative handler does nothing, so the user stays on this screen. The shown dialog's
        // window is widened to full width.
        RegistrationDialogProvider.getAccountActivatedDialog(mActivity, dialogText,
                new RegistrationDialogProvider.DialogListener()
                {
                    @Override
                    public void onPositive(DialogInterface dialog, Object... params)
                    {
                        dialog.dismiss();
                        onExistingAccount(login, password, displayname, rgNumber);
                    }


                    @Override
                    public void onNegative(DialogInterface dialog)
                    {
                    }
                }).show().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }


    private void showRegFinishToast(String login, String password, String displayName, String toastText, RegistrationNumber rgNumber)
    {
        // The toast is queued before setUserDataAndGo closes the activities; a toast stays on
        // screen independently of the activity that made it.
        Toast.makeText(mActivity, toastText, Toast.LENGTH_LONG).show();
        onExistingAccount(login, password, displayName, rgNumber);
    }

    /**
     * Returns text which will be displayed as native toast or dialog content to inform user that his account was
     * activated
     */
    public String provideActivatedAccountText()
    {
        return getText(R.string.registration_activated_account).toString();
    }


    private void onExistingAccount(String login, String password, String displayname, RegistrationNumber mSignUpNumber)
    {
        setUserDataAndGo(login, password, displayname, mSignUpNumber);

    }


    /**
     * Persists the registration result and leaves the registration flow. The settings are
     * committed first, then the profile login and the app account are written. finishAffinity runs
     * only after the next activity has started: it closes this activity and those below it in the
     * task, leaving the newly started one above them.
     */
    public void setUserDataAndGo(String login, String password, String displayname, RegistrationNumber mSignUpNumber)
    {
        Log.d("BaseRegistrationFragment: saving userData to prefs");
        // An empty display name falls back to the prepared number; if that is empty too, the check
        // below stores the login instead. For example, displayname "" with preparedNumber
        // "48123456789" stores "48123456789".
        if (StringUtils.isNullOrEmpty(displayname))
        {
            displayname = mSignUpNumber.preparedNumber;
        }
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        editor.get("settings_key_user_name").setValue(login);
        editor.get("settings_key_password").setValue(password);
        editor.get("settings_key_country_code").setValue(mSignUpNumber.countryCode);
        editor.get("settings_key_country_iso").setValue(mSignUpNumber.countryIso);
        editor.get("settings_key_registration_username").setValue(mSignUpNumber.preparedNumber);
        if (TextUtils.isEmpty(displayname))
        {
            editor.get("settings_key_display_name").setValue(login);
        }
        else
        {
            editor.get("settings_key_display_name").setValue(displayname);
        }

        editor.commit();


        UserProfileProvider.getMyProfile().edit()
                .setLogin(login)
                .commit();

        Authenticator.registerAppAccount(mActivity, login, password, password);

        final Intent intent = new Intent(mActivity, SynchronizationOptionsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        ActivityCompat.finishAffinity(mActivity);

    }


    protected void initCountriesSpiner()
    {
        // The adapter must exist before setupCountriesSpiner or any lookup by ISO or code, since
        // all of them read it.
        mCountriesAdapter = new ChooseLocationCountryAdapter(mActivity);
        mCountriesSpinner.setAdapter(mCountriesAdapter);
    }


    protected void setupCountriesSpiner()
    {
        // The SIM country is used only when no position above 0 is held, so a choice kept in this
        // fragment instance survives recreation of its view.
        if (mCurrentPosition <= 0)
        {
            TelephonyManager manager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
            String countryIso = manager.getSimCountryIso();
            Log.d("Recieved countryIso: " + countryIso);
            // getSimCountryIso may return an empty string, which findCountryPosByIso maps to
            // position 0, as it does any unknown code.
            setCountryFromIso(countryIso, false);

        }
    }

    /**
     * set country from iso and change position on spinner
     * @param isAnimate is postion change need to be animated
     */
    protected void setCountryFromIso(String iso, boolean isAnimate)
    {
        // The subclass is told directly here, because in onViewCreated the item-selected listener
        // is installed only after this call. Example: iso "pl" finds the entry containing "[PL]",
        // and the prefix "48" is passed on.
        mCurrentPosition = findCountryPosByIso(iso);
        mCountriesSpinner.setSelection(mCurrentPosition, isAnimate);
        onCountryPicked(mCurrentPosition, getChosenCountryPrefix());
        
    }

    protected void setupCountryChooseListener()
    {
        mCountriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                // Keeps mCurrentPosition in step with the spinner, so getChosenCountryPrefix and
                // getChosenCountryIso read the label the user sees.
                mCurrentPosition = pos;
                onCountryPicked(pos, getChosenCountryPrefix());
            }


            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                // Falls back to the first entry when the selection is cleared.
                mCurrentPosition = 0;
            }
        });
    }


    protected PhoneNumberUtil.Country checkNumberCountry(String number)
    {
        // The selected item is the whole label, such as "Poland (+48) [PL]", not a bare code. It
        // is passed as the default argument of getCountryForNumberWithDefault.
        String countryCode = (String) mCountriesSpinner.getSelectedItem();

        PhoneNumberUtil phoneUtil = new PhoneNumberUtil(mActivity);
        PhoneNumberUtil.Country phoneNumberCountryIso = phoneUtil.getCountryForNumberWithDefault(number, countryCode);
        Log.d(String.format("BaseRegistrationFragment: checkNumberCountry for number: %s result: %s", number,
                phoneNumberCountryIso));

        return phoneNumberCountryIso;
    }


    protected String getChosenCountryPrefix()
    {
        // The label is read at mCurrentPosition, so that field must already hold the chosen index;
        // both setCountryFromIso and the listener set it before calling onCountryPicked.
        String label = mCountriesAdapter.getItem(mCurrentPosition).toString();
        String ccStart = "(+";
        String ccEnd = ")";

        // For the label "Poland (+48) [PL]", "(+" is at 7, so start is 9. The ")" is found at 11,
        // so the result is "48". The search for ")" begins at start, so if none follows, substring
        // throws.
        int start = label.indexOf(ccStart) + ccStart.length();
        int end = label.indexOf(ccEnd, start);

        return label.substring(start, end);
    }


    protected String getChosenCountryIso()
    {
        String label = mCountriesAdapter.getItem(mCurrentPosition).toString();
        String ccStart = "[";
        String ccEnd = "]";

        // The same scheme applies with brackets: "[" at 13 gives start 14 and "]" is at 16, so the
        // result is "PL" in the case stored in the label.
        int start = label.indexOf(ccStart) + ccStart.length();
        int end = label.indexOf(ccEnd, start);

        return label.substring(start, end);
    }



    /**
     * Linear scan for the first label containing the ISO uppercased in brackets, so "pl" matches
     * "[PL]". An empty ISO or no match yields 0, the first entry.
     */
    protected int findCountryPosByIso(String iso)
    {
        if (!iso.equals(""))
        {
            for (int i = 0; i < mCountriesAdapter.getCount(); i++)
            {
                if (mCountriesAdapter.getItem(i).toString().contains("[" + iso.toUpperCase() + "]"))
                    return i;
            }
        }
        return 0;
    }


    /**
     * Same scan on the "(+code)" part: "48" matches "(+48)", and the closing parenthesis keeps "4"
     * from matching "(+48)".
     */
    protected int findCountryPosByCc(String cc)
    {
        if (!cc.equals(""))
        {
            for (int i = 0; i < mCountriesAdapter.getCount(); i++)
            {
                if (mCountriesAdapter.getItem(i).toString().contains("(+" + cc + ")"))
                    return i;
            }
        }
        return 0;
    }

    /**
     * Reads the line number and SIM country from TelephonyManager and strips the dialing code
     * found for that country. Example: "+48123456789" with SIM ISO "pl" loses the "+" to give
     * "48123456789", which starts with "48" and becomes "123456789". A null number or an empty SIM
     * ISO yields "".
     */
    protected String getPhoneNumberWithoutCc()
    {
        TelephonyManager manager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        String number = manager.getLine1Number();
        String countryIso = manager.getSimCountryIso();
        String countryCode = findCountryCcByIso(countryIso);

        Log.e("Obtained phone number is: " + number);
        if (number != null && !"".equals(countryIso))
        {
            number = number.replace("+", "");
            // If no label matches the ISO, the code is "": startsWith("") is true and
            // replaceFirst("", "") leaves the number unchanged. replaceFirst takes a regex, which
            // matches a digits-only code literally.
            if (number.startsWith(countryCode))
            {
                number = number.replaceFirst(countryCode, "");
            }
            Log.d("RegistrationActivity setting number as: " + number);
        }
        else
        {
            number = "";
        }

        return number;
    }


    /**
     * Finds the first label containing the uppercased ISO in brackets and returns its code through
     * extractCountryCode; an empty ISO or no match gives "".
     */
    protected String findCountryCcByIso(String iso)
    {
        if (!iso.equals(""))
        {
            for (int i = 0; i < mCountriesAdapter.getCount(); i++)
            {
                if (mCountriesAdapter.getItem(i).toString().contains("[" + iso.toUpperCase() + "]"))
                    return extractCountryCode(mCountriesAdapter.getItem(i).toString());
            }
        }
        return "";
    }


    /**
     * indexOf("(+") plus 2 points at the first digit, and the first ")" ends the code: "Poland
     * (+48) [PL]" gives s 9 and e 11, so the result is "48". If ")" does not come after s, or
     * parsing throws, the empty string is returned.
     */
    protected String extractCountryCode(String str)
    {
        String temp = "";
        try
        {
            String start = "(+";
            String end = ")";
            int s = str.indexOf(start) + start.length();
            int e = str.indexOf(end);
            if (s >= 0 && e > s)
                temp = str.substring(s, e);
        }
        catch (Exception e)
        {
            Log.e("Error getting country code from iso", e);
        }
        return temp;
    }

    public static void sendMailToSupport(Context context)
    {
        // Builds a mailto URI with the support_email address and an empty encoded subject and
        // body, and hands it to TellFriendUtils.sendEmail.
        TellFriendUtils
                .sendEmail(
                        context,
                        "mailto:" + context.getString(R.string.support_email) + "?subject="
                                + Uri.encode("").toString() + "&body="
                                + Uri.encode(""));
    }
    /**
     * Instance shortcut that uses the fragment's activity as the context.
     */
    protected void sendMailToSupport()
    {
        sendMailToSupport(mActivity);
    }


    @Override
    public void onDetach()
    {
        // The log line runs before super.onDetach, while getActivity() still returns the host.
        Log.d("BaseRegistrationFragment, detaching fragment " +  getActivity().getClass().getName());
        super.onDetach();
    }


    protected void cancelProgressDialog()
    {
        if (mProgress != null)
        {
            mProgress.dismiss();
            mProgress = null;
        }
    }


    /**
     * Hides the soft keyboard for whichever view holds focus. With no focused view there is no
     * window token and nothing is done; any exception is logged and ignored.
     */
    protected void hideKeyboard()
    {
        try
        {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    android.app.Activity.INPUT_METHOD_SERVICE);
            if (imm!= null && getActivity().getCurrentFocus()!= null)
            {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }
        }
        catch (Exception e)
        {
            Log.e("Problem hiding keyboard, will not hide", e);
        }
    }
}
