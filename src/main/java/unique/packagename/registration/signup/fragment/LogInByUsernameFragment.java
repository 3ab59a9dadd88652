/*
 * Shows a login form built from the arguments set in newInstance: the username and password are
 * filled in from the parameters, and the country spinner is set from the number's ISO code or, if
 * that is empty, from the SIM. Continue builds a new RegistrationNumber from the spinner's current
 * row and hands the typed credentials to the hosting SignUpActivity. The sign-up-by-number and
 * login-by-email links are hidden, and the forgot-password link opens a URL taken from a string
 * resource.
 */
package unique.packagename.registration.signup.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.registration.signup.LoginCountryAdapter;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;

public class LogInByUsernameFragment extends Fragment {

	@SuppressWarnings("unused")
	private static final String TAG = "LogInByUsernameFragment";
	private static final String KEY_REGISTRATION_PARAMETERS = "KEY_REGISTRATION_PARAMETERS";
	private static final String KEY_REGISTRATION_NUMBER = "KEY_REGISTRATION_NUMBER";

	private LoginCountryAdapter countriesAdapter;
	private Spinner countriesSpinner;
	private EditText username;
	private EditText password;

	/**
	 * Both values must be non-null, since onViewCreated dereferences the parameters and
	 * setupCountriesSpiner reads the number's ISO code.
	 */
	public static LogInByUsernameFragment newInstance(RegistrationParameters params, RegistrationNumber number) {
		Bundle bundle = new Bundle();
		bundle.putParcelable(KEY_REGISTRATION_PARAMETERS, params);
		bundle.putParcelable(KEY_REGISTRATION_NUMBER, number);
		LogInByUsernameFragment fragment = new LogInByUsernameFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.log_in_by_username_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		RegistrationParameters params = getArguments().getParcelable(KEY_REGISTRATION_PARAMETERS);
		final RegistrationNumber number = getArguments().getParcelable(KEY_REGISTRATION_NUMBER);

		username = (EditText) view.findViewById(R.id.username);
		// Prefills the fields from the parameters; later edits are read straight from the views
		// when Continue is pressed.
		username.setText(params.user);
		password = (EditText) view.findViewById(R.id.password);
		password.setText(params.password);

		view.findViewById(R.id.button_continue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Built from the spinner at click time, so the argument number only seeds the
				// initial selection and is not sent.
				RegistrationNumber registrationNumber = getRegistrationNumber();
				logIn(username.getText().toString(), password.getText().toString(), registrationNumber);
			}
		});

		countriesSpinner = (Spinner) view.findViewById(R.id.country_spinner);
		setupCountriesSpiner(number);

		((TextView) view.findViewById(R.id.signn_up_text)).setText(getResources().getString(R.string.sign_up_text2));

		// Hidden, but its listener stays attached, so it still works through the activity if the
		// view is shown again.
		view.findViewById(R.id.sign_up_by_phone_number).setVisibility(View.GONE);
		view.findViewById(R.id.sign_up_by_phone_number).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The instanceof check also fails when the fragment is detached and getActivity
				// returns null, so the click then does nothing.
				if (getActivity() instanceof SignUpActivity) {
					((SignUpActivity) getActivity()).openSignUpByNumberFragment();
				}
			}
		});

		view.findViewById(R.id.login_by_email).setVisibility(View.GONE);
		view.findViewById(R.id.login_by_email).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() instanceof SignUpActivity) {
					((SignUpActivity) getActivity()).openSignUpByLoginFragment();
				}
			}
		});

		view.findViewById(R.id.sign_up_by_forgot_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(getString(R.string.login_forgot_pass_link)));
				startActivity(i);
			}
		});
	}

	/**
	 * TextUtils.isEmpty covers both null and "", so a number built with the no-argument
	 * constructor, whose ISO is "", falls back to the SIM country.
	 */
	protected void setupCountriesSpiner(RegistrationNumber number) {
		countriesAdapter = new LoginCountryAdapter(getActivity());
		countriesSpinner.setAdapter(countriesAdapter);
		if (TextUtils.isEmpty(number.countryIso)) {
			setCountryFromIso(((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso(), false);
		} else {
			setCountryFromIso(number.countryIso, false);
		}
	}

	/**
	 * The adapter maps the ISO code to a row, and the selection is set without animation on first
	 * setup.
	 */
	protected void setCountryFromIso(String iso2CountryCode, boolean animate) {
		int countryPos = countriesAdapter.findCountryPosByIso(iso2CountryCode);
		countriesSpinner.setSelection(countryPos, animate);
	}

	/**
	 * Only a SignUpActivity host receives the login; under any other host the press is ignored.
	 */
	private void logIn(String username, String password, final RegistrationNumber registrationNumber) {
		if (getActivity() instanceof SignUpActivity) {
			((SignUpActivity) getActivity()).logIn(username, password, registrationNumber);
		}
	}

	/**
	 * Builds a registration number from the selected country only.
	 * 
	 * @return number with the selected country ISO and code
	 */
	private RegistrationNumber getRegistrationNumber() {
		final String countryCode = getChosenCountryCode();
		final String countryIso2 = getChosenCountryIso();
		// The two-argument constructor leaves rawNumber and preparedNumber empty and sets
		// isEmailRegister to true.
		return new RegistrationNumber(countryIso2, countryCode);
	}

	protected String getChosenCountryCode() {
		// Both getters read the same selected position, so the code and the ISO always come from
		// one row.
		return countriesAdapter.getCountryCode(countriesSpinner.getSelectedItemPosition());
	}

	protected String getChosenCountryIso() {

		return countriesAdapter.getCountryIso(countriesSpinner.getSelectedItemPosition());
	}
}
