/*
 * Collects an email, username, password and its confirmation plus a country from a spinner, checks
 * them, and hands them to the hosting SignUpActivity to register. Each text field is checked when
 * it loses focus and shows an inline error. The continue button runs the full check in a fixed
 * order, shows a toast for the first failure only, and registers only when every check passes. The
 * spinner is filled from LoginCountryAdapter and preselected from the SIM's country ISO, and its
 * selection becomes the RegistrationNumber sent with the parameters. Other links open the terms or
 * privacy page, or pass the current entries, unvalidated, to the activity's username login screen.
 */
package unique.packagename.registration.signup.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import unique.packagename.R;
import unique.packagename.dialer.SimpleWebView;
import unique.packagename.registration.signup.LoginCountryAdapter;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;
import unique.packagename.util.EmailValidator;
import unique.packagename.util.VippieUserUtil;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass. Use the {@link
 * SignUpByLoginFragment#newInstance} factory method to create an instance of
 * this fragment.
 */
public class SignUpByLoginFragment extends Fragment {

    private static final String TAG = SignUpByLoginFragment.class.getSimpleName();

    private EditText email;

    private EditText username;

    private EditText password;

    private EditText confirmPassword;

    private Spinner countriesSpinner;

    /**
     * Created in setupCountriesSpiner; the country getters and setCountryFromIso read it, so they
     * only work after onViewCreated has run.
     */
    private LoginCountryAdapter countriesAdapter;

    public SignUpByLoginFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments, so no Bundle is set; everything this fragment sends comes from its views
     * at click time.
     */
    public static SignUpByLoginFragment newInstance() {
        return new SignUpByLoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(
                R.layout.sign_up_by_username_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The four fields must be bound before setupInputFieldsListeners and before any click,
        // since every validation reads their text.
        email = (EditText) view.findViewById(R.id.email);
        username = (EditText) view.findViewById(R.id.username);
        password = (EditText) view.findViewById(R.id.password);
        confirmPassword = (EditText) view.findViewById(R.id.confirm_password);

        setupInputFieldsListeners();
        view.findViewById(R.id.button_continue)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passing true runs the full check, which may show a toast, and stores the
                        // result in regParams.isValid; nothing is sent when it is false.
                        RegistrationParameters regParams = getRegistrationParams(
                                true);
                        RegistrationNumber regNumber = getRegistrationNumber();
                        if (regParams.isValid) {
                            register(regParams, regNumber);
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

        TextView signUpByPhoneNumberMessageTextView = (TextView) view.findViewById(
                R.id.sign_up_by_phone_number);
        // The link is hidden as soon as the view is built, so its listener below only fires if the
        // view is made visible again.
        signUpByPhoneNumberMessageTextView.setVisibility(View.GONE);
        signUpByPhoneNumberMessageTextView
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The instanceof check also covers a detached fragment, where getActivity
                        // returns null and the test is false, so the click does nothing.
                        if (getActivity() instanceof SignUpActivity) {
                            ((SignUpActivity) getActivity()).openSignUpByNumberFragment();
                        }
                    }
                });

        view.findViewById(R.id.login_by_email)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Passes false, so the login screen gets whatever was typed, with no
                        // checks and no toasts.
                        if (getActivity() instanceof SignUpActivity) {
                            ((SignUpActivity) getActivity()).openLogInByUsernameFragment(
                                    getRegistrationParams(false),
                                    getRegistrationNumber());
                        }
                    }
                });

        // Bound after the listeners but before setupCountriesSpiner, which attaches the adapter to
        // it.
        countriesSpinner = (Spinner) view.findViewById(R.id.country_spinner);

        setupCountriesSpiner();


    }

    /**
     * The adapter is created and attached before setCountryFromIso, which looks the SIM's country
     * up in it; smoothScroll false makes the first selection jump with no animation.
     */
    protected void setupCountriesSpiner() {
        countriesAdapter = new LoginCountryAdapter(getActivity());
        countriesSpinner.setAdapter(countriesAdapter);

        // perform setting default values
        TelephonyManager telephonyManager = (TelephonyManager) getActivity()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Android gives a lower-case ISO code here, or an empty string when there is no SIM; the
        // adapter lookup decides which position that maps to.
        String countryIso = telephonyManager.getSimCountryIso();
        setCountryFromIso(countryIso, false);
    }

    /**
     * The position comes straight from the adapter's ISO lookup and is passed unchanged to
     * setSelection.
     */
    protected void setCountryFromIso(String countryISO, boolean smoothScroll) {
        int position = countriesAdapter.findCountryPosByIso(countryISO);
        countriesSpinner.setSelection(position, smoothScroll);
    }

    /**
     * Each field is checked when it loses focus, using the same rules as the submit check but
     * without toasts; a failure sets the field's inline error and a pass clears it with null.
     */
    private void setupInputFieldsListeners() {

        // username
        username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Verify the validity of input, only if focus is lost
                if (!hasFocus) {
                    // Reads all four fields without validation; only the username is used here.
                    RegistrationParameters regParams = getRegistrationParams(
                            false);
                    // The result is a string resource id: the 'username correct' id means valid,
                    // and any other id is the message to show.
                    int validity = isVippieIdValid(regParams.user);
                    boolean isCorrectName = validity
                            == R.string.set_username_msg_username_correct;

                    // Set error on typing completion
                    if (!isCorrectName) {
                        // The message is the returned resource formatted with the app name, as in
                        // getValidityStringFormated.
                        String message = getValidityStringFormated(validity);
                        username.setError(message);
                    }
                    // remove error on validation or prepare for next error
                    else {
                        username.setError(null);
                    }
                }
            }
        });
        // password
        password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Verify the validity of input, only if focus is lost
                if (!hasFocus) {
                    RegistrationParameters regParams = getRegistrationParams(
                            false);
                    boolean isValid = isValidPassword(regParams.password, false);

                    // Set error on typing completion
                    if (!isValid) {
                        password.setError(
                                getString(R.string.registration_password_bad));
                    }
                    // remove error on validation or prepare for next error
                    else {
                        password.setError(null);
                    }
                }
            }
        });

        // password confirmation
        confirmPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Verify the validity of input, only if focus is lost
                if (!hasFocus) {
                    RegistrationParameters regParams = getRegistrationParams(
                            false);
                    // Compared with equals, so case and spaces count, and an empty password
                    // matches an empty confirmation.
                    boolean areMatching = arePasswordsMatching(regParams.password,
                            regParams.passwordConf);

                    // Set error on typing completion
                    if (!areMatching) {
                        confirmPassword.setError(getString(R.string.registration_password_not_match));
                    }
                    // remove error on validation or prepare for next error
                    else {
                        confirmPassword.setError(null);
                    }
                }
            }
        });
        // email
        email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Verify the validity of input, only if focus is lost
                if (!hasFocus) {
                    RegistrationParameters regParams = getRegistrationParams(
                            false);
                    boolean isValid = isValidEmail(regParams.email);

                    // Set error on typing completion
                    if (!isValid) {
                        email.setError(getString(R.string.registration_invalid_email));
                    }
                    // remove error on validation or prepare for next error
                    else {
                        email.setError(null);
                    }
                }
            }
        });
    }


    /**
     * Reads the current text of all four fields into a RegistrationParameters. With isValidation
     * true it also runs areRegistrationParamsValid with toasts on and stores the outcome through
     * setValidity; otherwise the validity flag is not set here.
     */
    private RegistrationParameters getRegistrationParams(boolean isValidation) {
        String username = this.username.getText().toString();
        String pass = this.password.getText().toString();
        String confPass = this.confirmPassword.getText().toString();
        String email = this.email.getText().toString();

        RegistrationParameters regParams = new RegistrationParameters(username,
                pass, confPass, email);


        // In validation case we need to check validity, and mark validity flag
        if (isValidation) {
            // Set flags in registration params if the params are valid
            boolean isValid = areRegistrationParamsValid(regParams, true);
            regParams.setValidity(isValid);
        }
        return regParams;
    }

    /**
     * Built from the spinner alone with no phone digits, since this flow signs up by username.
     */
    private RegistrationNumber getRegistrationNumber() {
        String cc = getChosenCountryCode();
        String iso = getChosenCountryIso();

        return new RegistrationNumber(iso, cc);
    }

    /**
     * Maps the spinner's selected index to that country's dialling code in the adapter.
     */
    protected String getChosenCountryCode() {
        return countriesAdapter.getCountryCode(
                countriesSpinner.getSelectedItemPosition());
    }

    protected String getChosenCountryIso() {
        return countriesAdapter.getCountryIso(
                countriesSpinner.getSelectedItemPosition());

    }


    /**
     * Example: with a valid username and a bad password, isValidPassword toasts and returns false,
     * so the match and email checks never run.
     */
    protected boolean areRegistrationParamsValid(
            RegistrationParameters regParams, boolean showError) {
        // Stops at the first invalid entry, so only one error is shown
        return isValidUser(regParams.user, showError)
                && isValidPassword(regParams.password, showError)
                && arePasswordsMatching(regParams.password,
                        regParams.passwordConf, showError)
                && isValidEmail(regParams.email, showError);
    }

    /**
     * Valid only when isVippieIdValid returns the 'username correct' resource id; any other id
     * becomes the toast text when showError is true.
     */
    private boolean isValidUser(String user, boolean showError) {
        boolean isValidEntry = true;
        // validate the username
        int validity = isVippieIdValid(user);
        if (validity != R.string.set_username_msg_username_correct) {
            isValidEntry = false;
            if (showError) {
                String msg = getValidityStringFormated(validity);
                showInvalidToast(msg);
            }
        }
        return isValidEntry;
    }


    /**
     * Static and public so a username can be checked without an instance; it returns a string
     * resource id, not a boolean.
     */
    public static int isVippieIdValid(String user) {
        return VippieUserUtil.isVippieIdValidWithExplain(user);
    }

    /**
     * The validity id must name a format string; the app name fills its first two arguments, and
     * String.format ignores arguments the format does not use.
     */
    protected String getValidityStringFormated(int validity) {
        String vippie = getString(R.string.app_name);
        return getString(validity, vippie, vippie);
    }

    /**
     * The password rules live in VippieUserUtil.isValidPassword; this wrapper only adds the
     * optional toast.
     */
    private boolean isValidPassword(String pass, boolean showError) {
        boolean isValidEntry = true;
        if (!VippieUserUtil.isValidPassword(pass)) {
            isValidEntry = false;
            if (showError) {
                showInvalidToast(getString(R.string.registration_password_bad));
            }
        }

        return isValidEntry;

    }

    private void showInvalidToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Adds the optional toast on top of the bare comparison in the two-argument overload below.
     */
    private boolean arePasswordsMatching(String pass, String confPass,
            boolean showError) {
        boolean isValidEntry = true;
        if (!arePasswordsMatching(pass, confPass)) {
            isValidEntry = false;
            if (showError) {
                showInvalidToast(
                        getString(R.string.registration_password_not_match));
            }
        }

        return isValidEntry;
    }

    private boolean arePasswordsMatching(String pass, String confPass){
        // The callers here pass strings read from EditText text, so pass is never null at this
        // call.
        return pass.equals(confPass);
    }

    /**
     * The focus listener calls this overload because it shows an inline error instead of a toast.
     */
    private boolean isValidEmail(String email) {
        return EmailValidator.isValidEmail(email);
    }

    private boolean isValidEmail(String email, boolean showError) {
        boolean isValidEntry = true;
        if (!isValidEmail(email)) {
            isValidEntry = false;
            if (showError) {
                showInvalidToast(
                        getString(R.string.registration_invalid_email));
            }
        }

        return isValidEntry;
    }

    /**
     * Registration itself happens in SignUpActivity; when the host is any other activity the call
     * is dropped.
     */
    private void register(RegistrationParameters regParams,
            RegistrationNumber regNumber) {
        if (getActivity() instanceof SignUpActivity) {
            ((SignUpActivity) getActivity()).register(regParams, regNumber);
        }
    }

    /**
     * Opens the terms URL from resources in SimpleWebView with the registered-user scope off and
     * zoom forced on.
     */
    protected void openLegalWebView() {
        String webLogUri = getString(R.string.dialer_eula);
        Intent i = new Intent(getActivity(), SimpleWebView.class);
        SimpleWebView.setIsScopeOfRegisteredUser(i, false);
        SimpleWebView.setWebViewUri(i, webLogUri);
        SimpleWebView.setWebZoomingForce(i, true);
        startActivity(i);
    }

    /**
     * Same setup as openLegalWebView; only the URL resource differs.
     */
    protected void openPrivacyPolicyWebView() {
        String webLogUri = getString(R.string.dialer_privacy);
        Intent i = new Intent(getActivity(), SimpleWebView.class);
        SimpleWebView.setIsScopeOfRegisteredUser(i, false);
        SimpleWebView.setWebViewUri(i, webLogUri);
        SimpleWebView.setWebZoomingForce(i, true);
        startActivity(i);
    }


}
