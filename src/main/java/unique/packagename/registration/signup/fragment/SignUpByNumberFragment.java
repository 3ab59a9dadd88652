/*
 * Lets the user sign up with a phone number: a country spinner and a number field, both prefilled
 * from the SIM, produce a RegistrationNumber that goes to SignUpActivity to request an SMS code.
 * On continue, the typed number is normalized with the chosen dialling code and accepted only if
 * it is 5 to 15 characters long; otherwise the field shows an inline error. Other links switch the
 * host to the email sign-up screen or open the terms and privacy pages.
 */
package unique.packagename.registration.signup.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.dialer.SimpleWebView;
import unique.packagename.registration.PhoneNumberUtil;
import unique.packagename.registration.signup.NumberCountryAdapter;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.registration.signup.data.RegistrationNumber;

/**
 * Sign up with phone number fragment.
 */
public class SignUpByNumberFragment extends Fragment {

    private static final String TAG = SignUpByNumberFragment.class
            .getSimpleName();

    private EditText number;

    private Spinner countriesSpinner;

    private NumberCountryAdapter countriesAdapter;

    /**
     * NUMBER_MIN_LENGTH and NUMBER_MAX_LENGTH are inclusive bounds on the normalized number's
     * length, checked in isNumberProperLength.
     */
    public static final int NUMBER_MIN_LENGTH = 5;

    public static final int NUMBER_MAX_LENGTH = 15;


    public SignUpByNumberFragment() {
        // Required empty public constructor
    }

    /**
     * Create new instance of {@link unique.packagename.registration.signup.fragment.SignUpByNumberFragment}
     * fragment.
     *
     * @return A new instance of fragment SignUpByNumberFragment.
     */
    public static SignUpByNumberFragment newInstance() {
        return new SignUpByNumberFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.sign_up_by_number_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners are attached first, but none run before a click, and by then the spinner and
        // number field below are bound.
        setupListeners(view);

        countriesSpinner = (Spinner) view.findViewById(R.id.country_spinner);

        // Must come before getPhoneNumberWithoutCc, which reads countriesAdapter to find the
        // dialling code.
        setupCountriesSpiner();

        number = (EditText) view.findViewById(R.id.phone_number);

        number.setText(getPhoneNumberWithoutCc());


    }

    /**
     * Example: a SIM number "+48123456789" whose country maps to code "48" loses the plus and then
     * the leading "48", leaving "123456789". If the SIM number is null or the SIM country is
     * empty, the field starts empty.
     */
    protected String getPhoneNumberWithoutCc(){
        TelephonyManager tMgr = (TelephonyManager) getActivity()
                .getSystemService(Context.TELEPHONY_SERVICE);

        // Read the SIM's number and country, then strip the country code
        String phoneNumber = tMgr.getLine1Number();
        String countryIso = tMgr.getSimCountryIso();
        String cc = countriesAdapter.findCountryCodeByIso(countryIso);


        if (phoneNumber != null && !"".equals(countryIso)) {
            phoneNumber = phoneNumber.replace("+", "");
            // The prefix is removed only when the number really starts with the code, so a number
            // without it is kept whole.
            if (phoneNumber.startsWith(cc)) {
                phoneNumber = phoneNumber.replaceFirst(cc, "");
            }
        } else {
            phoneNumber = "";
        }
        return phoneNumber;
    }

    /**
     * The adapter is attached before the ISO lookup that sets the first selection, which jumps
     * with no animation.
     */
    protected void setupCountriesSpiner() {
        countriesAdapter = new NumberCountryAdapter(getActivity());
        countriesSpinner.setAdapter(countriesAdapter);

        // perform setting default values
        TelephonyManager telephonyManager = (TelephonyManager) getActivity()
                .getSystemService(Context.TELEPHONY_SERVICE);
        String countryIso = telephonyManager.getSimCountryIso();
        setCountryFromIso(countryIso, false);
    }

    protected void setCountryFromIso(String countryISO, boolean smoothScroll) {
        int position = countriesAdapter.findCountryPosByIso(countryISO);
        countriesSpinner.setSelection(position, smoothScroll);
    }


    /**
     * Wires the four clickable views; the email link tells the host to switch to the login-based
     * sign-up screen.
     */
    private void setupListeners(View view) {

        view.findViewById(R.id.button_continue).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        signUp();
                    }
                });

        TextView loginWithEmail = (TextView) view
                .findViewById(R.id.sign_up_login_with_email);

        loginWithEmail.setOnClickListener(
                new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        if (getActivity() instanceof SignUpActivity){
                            ((SignUpActivity)getActivity()).openSignUpByLoginFragment();
                        }
                    }
                });

        view.findViewById(R.id.sign_up_terms)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openLegalWebView();
                    }
                });
        view.findViewById(R.id.sign_up_privacy)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPrivacyPolicyWebView();
                    }
                });

    }

    protected void openLegalWebView() {
        String webLogUri = getString(R.string.dialer_eula);
        Intent i = new Intent(getActivity(), SimpleWebView.class);
        SimpleWebView.setIsScopeOfRegisteredUser(i, false);
        SimpleWebView.setWebViewUri(i, webLogUri);
        SimpleWebView.setWebZoomingForce(i, true);
        startActivity(i);
    }

    protected void openPrivacyPolicyWebView() {
        String webLogUri = getString(R.string.dialer_privacy);
        Intent i = new Intent(getActivity(), SimpleWebView.class);
        SimpleWebView.setIsScopeOfRegisteredUser(i, false);
        SimpleWebView.setWebViewUri(i, webLogUri);
        SimpleWebView.setWebZoomingForce(i, true);
        startActivity(i);
    }

    /**
     * The typed number is normalized against the chosen country code before the length check, so
     * the 5 to 15 limit applies to regNumber.rawNumber, not to the raw text.
     */
    private void signUp() {
        RegistrationNumber regNumber = new RegistrationNumber(
                getChosenCountryIso(),
                getChosenCountryCode(), getRawNumberNormalized());
        if (isNumberProperLength(regNumber.rawNumber)) {
            fireSendSms(regNumber);
        } else {
            showWrongLengthError();
        }
    }

    protected String getChosenCountryCode() {
        return countriesAdapter.getCountryCode(
                countriesSpinner.getSelectedItemPosition());
    }

    protected String getChosenCountryIso() {
        return countriesAdapter.getCountryIso(
                countriesSpinner.getSelectedItemPosition());

    }


    /**
     * Example: "1234" (4 characters) fails, "12345" (5) and any 15-character number pass, and 16
     * characters fail; null input throws.
     */
    public static boolean isNumberProperLength(String number) {
        return number.length() >= NUMBER_MIN_LENGTH
                && number.length() <= NUMBER_MAX_LENGTH;
    }

    /**
     * Final, so subclasses cannot override it; normalization is done by PhoneNumberUtil using the
     * spinner's dialling code.
     */
    protected final String getRawNumberNormalized() {
        String rawNumber = number.getText().toString();

        return PhoneNumberUtil.normalizeRawNumberForRegistration(rawNumber,
                getChosenCountryCode());
    }

    /**
     * Loads the message through the field's own context; TextView clears the error once the user
     * edits the text.
     */
    private void showWrongLengthError() {
        Context ctx = number.getContext();
        number.setError(
                ctx.getString(R.string.registration_wrong_number_length));
    }

    /**
     * Sending the SMS is left to SignUpActivity; nothing happens when the host is another
     * activity.
     */
    private void fireSendSms(RegistrationNumber regNumber) {
        if (getActivity() instanceof SignUpActivity){
            ((SignUpActivity)getActivity()).fireSendSms(regNumber);
        }
    }
}
