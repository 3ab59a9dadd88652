/*
 * Runs a login screen that accepts either an email or username with a password, or a bare phone
 * number. onCreateView binds the views, builds one login handler for usernames and one for
 * numbers, and opens the inner state handler so later state changes take effect. The login button
 * validates the fields, then logIn sends the request to one of the two handlers. The handlers
 * report back through provider callbacks that post UI work to mHandler, usually dismissing the
 * progress dialog logIn opened. Separately, onResume sends an activation code from the launching
 * intent's data URI on a background thread and shows the result as a toast.
 */
package unique.packagename.registration.id;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.http.FastPostHttp;
import unique.packagename.registration.BaseRegistrationFragment;
import unique.packagename.registration.ChooseLocationCountryAdapter;
import unique.packagename.registration.PhoneNumberUtil;
import unique.packagename.registration.RegistrationDialogProvider;
import unique.packagename.registration.fragment.IOnLoginBtnListener;
import unique.packagename.registration.fragment.SingleActivityLogin;
import unique.packagename.registration.fragment.SingleActivityRegistration;
import unique.packagename.registration.signup.action.ISignUpByNumberStateProvider;
import unique.packagename.registration.signup.action.ISignUpByUsernameStateProvider;
import unique.packagename.registration.signup.action.SignUpByNumberHandler;
import unique.packagename.registration.signup.action.SignUpByUsernameHandler;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;
import unique.packagename.registration.signup.fragment.SignUpByLoginFragment;
import unique.packagename.util.EmailValidator;
import unique.packagename.util.StringUtils;
import unique.packagename.widget.DefocusableEditText;

@Deprecated
public class LoginFragment extends BaseRegistrationFragment{
	protected static final String AUTHORISATION_LINK = "/aa.ashx";
	private static final int CODE_OK = 200;
	public static final String COUNTRY_POSITION = "country_position";
	public static final String HTTP_QUERY_CODE = "code";
	public static final String USER_ID = "user_id";
	public static final String USER_PASSWROD = "user_password";
	private SignUpByNumberHandler mNumberLoginHandler;
	private TableRow mPasswordRow;
	private LinearLayout mLoginBtn;
	private TextView mLostPass;
	private TextView mCc;
	private ImageView mLoginMailIcon;
	private ImageView mLoginPassword;
	private IOnLoginBtnListener mCallback;
	private RegistrationNumber mRegistrationNumber = null;
	private SignUpByUsernameHandler mSignUpByUsernameHandler;
	private DefocusableEditText mPassword;
	private DefocusableEditText mUsername;
	/**
	 * Created in a field initializer, so an overriding getStateHandler runs while this class is
	 * still being constructed, before any subclass fields are assigned.
	 */
	private LoginActivityStateHandler mStateHandler = getStateHandler();

	public static LoginFragment newInstance(){
		return new LoginFragment();
	}
	
	@Override
	protected int getLayoutID(){
		return R.layout.registration_activity_id_login;
	}
	
	@Override
	protected void initCountriesSpiner(){
		// The adapter needs mActivity, so this is only valid once the base class has set it.
		mCountriesAdapter = new ChooseLocationCountryAdapter(mActivity);
		mCountriesSpinner.setAdapter(mCountriesAdapter);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // The base layout must be inflated first; setupLoginComponent looks up views in it and
        // uses base-class views such as mTermsSection.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setupLoginComponent(view);
        setupLoginHandler();
		setupNumberLoginHandler();
		// open() must come before any setRegistrationState call; until then the state handler
		// ignores every state change.
		mStateHandler.open();
		mStateHandler.setRegistrationState(LoginActivityStateHandler.LOGIN_STATE_ZERO);
		// This runs last because it may call switchToAllFromZero, which touches views bound in
		// setupLoginComponent and needs the state handler open.
		setUserFromIntent(mActivity.getIntent());
        return view;
    }

	@Override
	public void onResume(){
		super.onResume();
		// The activation link in the intent is only processed while no account exists on the
		// device.
		if(!Authenticator.hasAccount(getActivity())){
			handleRegistrationURL(mActivity.getIntent());
		}
	}

	private void handleRegistrationURL(Intent intent){
		Uri uri = intent.getData();
		// Without a data URI there is nothing to activate. A URI that lacks the code parameter
		// still sends a request, with a null code.
		if(uri != null){
			String code = uri.getQueryParameter(HTTP_QUERY_CODE);
			makeHttpPostAuthorisation(code);
		}
	}

	/**
	 * The POST runs on a new thread to keep the network call off the caller's thread. If the
	 * request throws, response stays null, and handleSearchResponse reports that as a server
	 * error.
	 */
	private void makeHttpPostAuthorisation(final String query){
		new Thread(){

			@Override
			public void run(){
				String response = null;
				List<NameValuePair> list = new ArrayList<NameValuePair>(2);
				list.add(new BasicNameValuePair("ac", query));
				final FastPostHttp request = new FastPostHttp();
				try{
					response = request.request(list, VippieApplication.getWAServersProvider().createUri(AUTHORISATION_LINK));
				} catch(Exception e){
					Log.e("Error during activating account ", e);
				}
				handleSearchResponse(response);
				Log.d("Response: " + response);
			}
		}.start();
	}

	private void handleSearchResponse(final String response){
		// The result is posted through mHandler because Toasts and getString run on the handler's
		// thread, not on the worker thread that calls this.
		mHandler.post(new Runnable() {

			@Override
			public void run(){
				// Success requires the body to be exactly "200". A body of "200\n", or an empty
				// body, shows the server-error toast.
				if(!StringUtils.isNullOrEmpty(response) && response.equals(String.valueOf(CODE_OK))){
					Toast.makeText(mActivity, getString(R.string.registration_activated_with_link), Toast.LENGTH_SHORT).show();
				} else{
					Toast.makeText(mActivity, getString(R.string.regstate_server_error), Toast.LENGTH_SHORT).show();
				}
			}
		}, "handleSearchResponse");
	}

	private void setupLoginComponent(View v){
		mUsername = (DefocusableEditText)v.findViewById(R.id.registration_user_login);

        mPassword = (DefocusableEditText) v.findViewById(R.id.registration_vippie_pass_value);
		
		mLoginBtn = (LinearLayout) v.findViewById(R.id.registration_vippie_pass_button);
		// The field texts are read before validation, and logIn is only reached when
		// checkFieldsValidity passes. Invalid fields keep the error markers that validation set.
		mLoginBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v){
				hideKeyboard();
				String user = mUsername.getText().toString();
				String pass = mPassword.getText().toString();
				if(checkFieldsValidity()){
					logIn(user, pass);
				}
			}
		});
		
		mUsername.setOnFocusChangeListener(new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus){
				// Leaving the field with digits-only content moves the country spinner to the
				// country found from the number's prefix.
				if(!hasFocus && isPhoneNumberAsUserName()){
					checkNumberCountry();
				}
				// Validation on focus loss is skipped for an empty field, so tabbing past it does
				// not flag an error.
				if(!hasFocus && !StringUtils.isNullOrEmpty(mUsername.getText().toString())){
					validateUsernameField();
				}
				// This checks the view's current focus rather than hasFocus. Gaining focus moves
				// the screen to the final step chosen by getFragmentSwitchFinalStep.
				if(v.hasFocus()){
					switchToAllFromZero();
				}
			}
		});
		mUsername.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mStateHandler.setRegistrationState(getFragmentSwitchFinalStep());
			}
		});

		mPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mStateHandler.setRegistrationState(getFragmentSwitchFinalStep());

			}
		});
		mUsername.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Pressing Next in the username field submits directly only in the number state,
				// where no password is shown or required.
				if (actionId == EditorInfo.IME_ACTION_NEXT && canPerformNoPassLogin()) {
					mLoginBtn.performClick();
					return true;
				}
				return false;
			}
		});

		// Any edit in either field clears the errors on both fields, because a wrong-credentials
		// reply marks both fields at once.
		final TextWatcher watcher = new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){
			}

			@Override
			public void afterTextChanged(Editable s){
				mUsername.setError(null);
				mPassword.setError(null);
			}
		};
		mUsername.addTextChangedListener(watcher);
		mPassword.addTextChangedListener(watcher);
		// Unlike the username field, the password is validated on every focus loss, so leaving it
		// empty shows the "can't leave" error at once.
		mPassword.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			
			@Override
			public void onFocusChange(View v, boolean hasFocus){
				if(!hasFocus){
					validatePasswordField();
				}
				if(v.hasFocus()){
					switchToAllFromZero();
				}
			}
		});
		mLostPass = (TextView)v.findViewById(R.id.registration_login_password_lost);
		mLostPass.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v){
				Intent i = new Intent(android.content.Intent.ACTION_VIEW);
				// The recovery page URL comes from a string resource and opens in whatever app
				// handles ACTION_VIEW.
				i.setData(Uri.parse(getString(R.string.login_forgot_pass_link)));
				startActivity(i);

			}
		});
		// The login screen never shows the base class's terms section. The state handler hides it
		// again in every state.
		mTermsSection.setVisibility(View.GONE);

		setLoginEditTextDoneAction();
		mPasswordRow = (TableRow)v.findViewById(R.id.login_password);
		mCc = (TextView)v.findViewById(R.id.registration_country_code_value);
		mLoginMailIcon = (ImageView)v.findViewById(R.id.login_mail_icon);
		mLoginPassword = (ImageView)v.findViewById(R.id.login_password_icon);
		v.findViewById(R.id.button_provisioning).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The provisioning button does nothing unless the host activity is a
				// SingleActivityLogin.
				if(getActivity() instanceof SingleActivityLogin) {
					((SingleActivityLogin) getActivity()).showProvisioningFragment();
				}
			}
		});
	}



	protected boolean checkFieldsValidity(){
		// The username check runs first and the password check runs unconditionally as the left
		// operand of ||, so both fields get their error markers in one pass.
		boolean isUsernameValid = validateUsernameField();
		// the password is always validated (and flagged), but it is not required for a phone number login
		boolean isPasswordValid = validatePasswordField() || isPhoneNumberAsUserName();
		return isPasswordValid && isUsernameValid;
	}
	
	private boolean validatePasswordField(){
		boolean isPasswordValid = true;
		if(StringUtils.isNullOrEmpty(mPassword.getText().toString())){
			mPassword.setError(getString(R.string.registration_cant_leave));
			isPasswordValid = false;
		}
		return isPasswordValid;
	}

	/**
	 * Valid for an email address, a username or a phone number. An empty field gets the "can't
	 * leave" error, any other text the "incorrect email" error. A valid entry sets no error; old
	 * errors are cleared by the text watcher.
	 */
	private boolean validateUsernameField(){
		// Three inputs are accepted, checked in order: a valid email, a username the sign-up rules
		// accept, or a digits-only entry of proper length.
		boolean isUsernameValid = false;

		if(EmailValidator.isValidEmail(mUsername.getText().toString()) || isUsernameValueValid() || (isPhoneNumberAsUserName() && isNumberValueValid())){
			isUsernameValid = true;
		}else if(TextUtils.isEmpty(mUsername.getText().toString())){
			mUsername.setError(getString(R.string.registration_cant_leave));
		} else {
			mUsername.setError(getString(R.string.registration_email_incorect));
		}
		return isUsernameValid;
	}
	
	private boolean isUsernameValueValid(){
		// isVippieIdValid returns a message resource id; only the "username correct" message
		// counts as valid.
		return SignUpByLoginFragment.isVippieIdValid(mUsername.getText().toString()) == R.string.set_username_msg_username_correct; 
	}
	
	private boolean isNumberValueValid(){
		// Length is checked on the raw field text, without the country prefix.
		return unique.packagename.registration.number.RegistrationFragment.isNumberProperLength(mUsername.getText().toString());
	}

	private void logIn(String user, String pass){
		// Both login paths carry the chosen country prefix and ISO code, even a username login.
		String cc = getChosenCountryPrefix();
		String countryIso = getChosenCountryIso();
		boolean isNumber = isPhoneNumberAsUserName();
		// The dialog opened here stays up until a handler callback calls cancelProgressDialog.
		// Callbacks that post no dismissal leave it showing.
		mProgress = ProgressDialog.show(mActivity, getText(R.string.profile_progress_title), getText(R.string.registration_loging_in));
		if(isNumber){
			// The raw input is normalized against the chosen prefix. The result is kept in
			// mRegistrationNumber because onSmsPending later passes that field to the registration
			// screen.
			String normalizedNumber = unique.packagename.registration.number.RegistrationFragment.normalizeRawNumber(user, cc);
			mRegistrationNumber = new RegistrationNumber(countryIso, cc, normalizedNumber);
			mNumberLoginHandler.sendLoginRequest(mRegistrationNumber);
		}else{
			// A username login sends a RegistrationNumber built from the country data only, with
			// no number.
			RegistrationNumber number = new RegistrationNumber(countryIso, cc);
			mSignUpByUsernameHandler.loginWithVippieIdFP(getActivity(), user, pass, number);
		}
	}
	
	public void resetToStartView(){
		// Only views change here; the state handler's stored login state is left as it was.
		mCountriesSpinner.setEnabled(false);
		mLostPass.setVisibility(View.GONE);
		mCountriesSpinnerFrame.setVisibility(View.GONE);
	}

	private void setLoginEditTextDoneAction(){
		mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Send, Done and Go on the password keyboard all go through the login button's
				// click, so validation always runs first.
				if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
					mLoginBtn.performClick();
					return true;
				}
				return false;
			}
		});
	}

	private boolean isPhoneNumberAsUserName(){
        // Everything except letters, digits, '.', '*' and '_' is stripped, and the rest must be
        // all digits. For example, "+48 600-100" becomes "48600100" and counts as a number, "a1"
        // does not, and an empty field does not, because \d+ needs at least one digit.
        String username = cleanString(getUsernameFromEt());
        return username.matches("\\d+");
	}
		
    private String cleanString(String number) {
        return number.replaceAll("[^a-zA-Z0-9.*_]", "");
    }
    
    private void checkNumberCountry(){
		// The country is looked up from the raw field text, before any cleaning. A null result
		// leaves the spinner selection unchanged.
		PhoneNumberUtil.Country country = checkNumberCountry(getUsernameFromEt());
		if(country != null){
			mCountriesSpinner.setSelection(findCountryPosByIso(country.getIso()), true);
		}
	}
    
	private String getUsernameFromEt(){
		return mUsername.getText().toString();
	}
	
	public void setUserFromIntent(Intent intent){
    	// USER_PASSWROD is the key this screen reads the password extra from; callers must use
    	// this exact constant.
    	String id = intent.getStringExtra(USER_ID);
    	String pass = intent.getStringExtra(USER_PASSWROD);
    	if(intent.hasExtra(COUNTRY_POSITION)){
    		// The default 0 is never used, because this branch only runs when the extra is
    		// present. A restored country position also moves the screen to its final step.
    		mCurrentPosition = intent.getIntExtra(COUNTRY_POSITION, 0);
    		mCountriesSpinner.setSelection(mCurrentPosition);
            switchToAllFromZero();
    	}else{
    		setupCountriesSpiner();
    	}
		// Null or empty extras leave the fields untouched. Setting text also fires the watcher,
		// which clears any errors on both fields.
		if(!StringUtils.isNullOrEmpty(id)){
		   mUsername.setText(id);
		}
		if(!StringUtils.isNullOrEmpty(pass)){
		   mPassword.setText(pass);
		}
    }
	
	private void setupLoginHandler(){
		ISignUpByUsernameStateProvider provider = createLoginStateProvider();
		// The handler reports outcomes through the provider built below; this must run before any
		// logIn.
		mSignUpByUsernameHandler = new SignUpByUsernameHandler(mActivity, provider);
	}
	
	private ISignUpByUsernameStateProvider createLoginStateProvider(){
		// Every callback except onStart posts its work through mHandler, and each posted runnable
		// dismisses the progress dialog. Only some callbacks add a toast, field errors or the
		// existing-account dialog; the rest just close the dialog.
		return new ISignUpByUsernameStateProvider(){


			@Override
			public void seServerInternalError(){

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
					}
				},"seServerInternalError");
			}

			@Override
			public void onUnknownError(){

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
					}
				},"onUnknownError");
			}

			@Override
			public void onStart(){
			}

			@Override
			public void onConnectionError(){

				mHandler.post(new Runnable() {
					@Override
					public void run() {

						cancelProgressDialog();
						Toast.makeText(mActivity, getText(R.string.registration_problem_with_internet_connection), Toast.LENGTH_LONG).show();
					}
				},"onConnectionError");
			}

			@Override
			public void onBadlyDeactivatedAccount(){

				mHandler.post(new Runnable() {
					@Override
					public void run() {

						cancelProgressDialog();
					}
				},"onBadlyDeactivatedAccount");
			}

			@Override
			public void onAccount(final String login, final String password, final String vippieId, final RegistrationNumber registrationNumber){

				mHandler.post(new Runnable() {
					@Override
					public void run() {

						cancelProgressDialog();
						// The dialog comes from the base class and shows its text from
						// provideExistingAccountText.
						showExistingAccountDialog(login, password, vippieId, registrationNumber);
					}
				},"onAccount");
			}

			@Override
			public void onWrongUserPass(){

				mHandler.post(new Runnable() {
					@Override
					public void run() {

						cancelProgressDialog();
						// Both fields are marked, because the server does not say which one was
						// wrong. Focus returns to the username field for a retry.
						mUsername.setError(getString(R.string.registration_wrong_user_pass));
						mPassword.setError(getString(R.string.registration_wrong_user_pass));
						mUsername.requestFocus();
					}
				},"onWrongUserPass");
			}

			@Override
			public void onUsedVippieId(String id){

				mHandler.post(new Runnable() {
					@Override
					public void run() {

						cancelProgressDialog();
					}
				},"onUsedVippieId");
			}

			@Override
			public void onUsedEmail(String initLogin){

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
					}
				},"onUsedEmail");
			}

			@Override
			public void onWrongEmail(String initLogin){

				mHandler.post(new Runnable() {
					@Override
					public void run() {

						cancelProgressDialog();
					}
				},"onWrongEmail");
			}

			@Override
			public void onWaitingForActivation(RegistrationParameters params, RegistrationNumber number){

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
					}
				},"onWaitingForActivation");
			}

			@Override
			public void onNotActivated(){

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
						Toast.makeText(mActivity, getText(R.string.registration_not_activated), Toast.LENGTH_LONG).show();
					}
				},"onNotActivated");
			}

			@Override
			public void onEnd(){

				mHandler.post(new Runnable() {
					@Override
					public void run() {

						cancelProgressDialog();
					}
				},"onEnd");
			}

			@Override
			public void onTooManyDevices(){

				mHandler.post(new Runnable() {
					@Override
					public void run() {

						cancelProgressDialog();
						// The app name is passed in as a format argument of the message.
						Toast.makeText(mActivity, getString(R.string.registration_too_many_devices, getString(R.string.app_name)), Toast.LENGTH_LONG).show();
					}
				},"onTooManyDevices");
			}
		};
	}
	
	private void setupNumberLoginHandler(){
		ISignUpByNumberStateProvider provider = createNumberLoginStateProvider();
		// open takes the device id kept by the base class, and must be called before
		// sendLoginRequest is used.
		mNumberLoginHandler = new SignUpByNumberHandler(mActivity, provider);
		mNumberLoginHandler.open(mDeviceId);
	}
	
	private ISignUpByNumberStateProvider createNumberLoginStateProvider(){
		// For number logins, only sms-pending, connection error, existing account, no account and
		// badly deactivated account do anything. The other callbacks are empty, so they do not
		// close the progress dialog.
		return new ISignUpByNumberStateProvider(){

			@Override
			public void seServerInternalError(){
			}

			@Override
			public void onUnknownError(){
			}

			@Override
			public void onTooManySmsRequests(RegistrationNumber number){
			}

			@Override
			public void onTooManyAuthorizationAttempts(){
			}

			@Override
			public void onSmsPending(RegistrationNumber number){

				mHandler.post(new Runnable() {
					@Override
					public void run() {

						cancelProgressDialog();
					}
				},"onSmsPending");
				// registration by number (1), opened at the number authorization step (2)
				Intent intent = SingleActivityRegistration.setTotalSingleTypeExtra(new Intent(mActivity, SingleActivityRegistration.class), 1);
				// The number handed over is mRegistrationNumber set by logIn, not the number
				// argument of this callback.
				intent = unique.packagename.registration.number.RegistrationFragment.setPredefinedNumberExtra(intent, mRegistrationNumber);
				intent = unique.packagename.registration.number.RegistrationFragment.setPredefinedStateExtra(intent, 2);
				mActivity.startActivity(intent);
				// finishAffinity closes this activity and the others below it in the task that
				// share its affinity, so back navigation does not return to login.
				ActivityCompat.finishAffinity(mActivity);
			}

			@Override
			public void onConnectionError(){

				mHandler.post(new Runnable() {
					@Override
					public void run() {

						cancelProgressDialog();
						Toast.makeText(mActivity, getText(R.string.registration_problem_with_internet_connection), Toast.LENGTH_LONG).show();
					}
				},"onConnectionError");
			}

			@Override
			public void onCallbackUsed(RegistrationNumber number){
			}

			@Override
			public void onCallbackStarted(){
			}

			@Override
			public void onBlacklistedNumberSmsSentError(RegistrationNumber number){
			}

			@Override
			public void onAlreadyExistNumberError(){
			}

			@Override
			public void onAlreadyAssignedNumberError(){
			}

			@Override
			public void onApiErrorSmsSentError(){
			}

			@Override
			public void onWrongNumberSmsSentError(){
			}

			@Override
			public void onRegistrationStepOneResponse(){
			}

			@Override
			public void onRedistrationStepTwoResponse(){
			}

			@Override
			public void onFeedbackSent(boolean feedbackSent){

			}

			@Override
			public void onAccountAlreadyExists(final String login, final String password, final RegistrationNumber number){

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
						// The number path has no user id, so an empty string is passed in its
						// place.
						showExistingAccountDialog(login, password, "", number);
					}
				},"onConnectionError");
			}

			@Override
			public void onNoAccountForNumber(final RegistrationNumber registrationNumber){

				mHandler.post(new Runnable() {
					@Override
					public void run() {

						cancelProgressDialog();
						// The dialog shows the prepared number with a leading "+". Only the
						// positive button does anything; the negative button leaves the user on
						// the login screen.
						RegistrationDialogProvider.getNotRegisteredNumberDialog(mActivity, "+" + registrationNumber.preparedNumber,
							new RegistrationDialogProvider.DialogListener(){

								@Override
								public void onPositive(DialogInterface dialog, Object... args){
									// Unlike onSmsPending, no predefined state extra is set here,
									// so the registration screen starts at its own default step
									// with the number filled in.
									Intent intent = SingleActivityRegistration.setTotalSingleTypeExtra(new Intent(mActivity, SingleActivityRegistration.class), 1);
									intent = unique.packagename.registration.number.RegistrationFragment.setPredefinedNumberExtra(intent, registrationNumber);
									mActivity.startActivity(intent);
									ActivityCompat.finishAffinity(mActivity);
								}

								@Override
								public void onNegative(DialogInterface dialog){
								}
							}).show().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					}
				},"onNoAccountError");
			}

			@Override
			public void onBadlyDeactivatedAccount(){

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
						Toast.makeText(mActivity, "Badly deactivated account error", Toast.LENGTH_LONG).show();
					}
				},"onConnectionError");
			}

			@Override
			public void onWrongAuthorizationCode(){
			}

			@Override
			public void onSmsState(Boolean smsFlag, RegistrationNumber number){
			}

			@Override
			public void onAccountActivationError(){
			}

			@Override
			public void onAccountActivated(String logIn, String password, RegistrationNumber number){
			}
			
		};
	}
	
	@Override
	protected String provideExistingAccountText(){
		return getString(R.string.registration_logged_in);
	}
	
	@Override
	protected void onCountryPicked(int position, String cc){
		// The check allows a country pick before setupLoginComponent has bound mCc.
		if(mCc != null){
			mCc.setText("+" + cc);
		}
	}
	
	private void switchToAllFromZero(){
		mStateHandler.setRegistrationState(getFragmentSwitchFinalStep());
	}
	
	/**
	 * Subclass hook: returning true hides the password row in the zero state.
	 */
	protected boolean isNumberFragment(){
		return false;
	}
	
	/**
	 * Subclass hook for the state the screen switches to when either field is clicked or focused;
	 * here that is the password state.
	 */
	protected int getFragmentSwitchFinalStep(){
		return LoginActivityStateHandler.LOGIN_STATE_PASS;
	}
	
	private void setupPhoneNumber(){
		// Replaces whatever was typed with the stored number without its country prefix; the
		// number state calls this each time it is entered.
		String numberWithoutCc = getPhoneNumberWithoutCc();
		mUsername.setText(numberWithoutCc);
	}
	
	@Override
	public String getName(Context context){
		return null;
	}
	
	@Override
	public void onHiddenChanged(boolean hidden){
		super.onHiddenChanged(hidden);
		// The listener is only told when the fragment becomes visible, and only if one has been
		// set.
		if(!hidden && mCallback != null){
			mCallback.onHiddenChanged(IOnLoginBtnListener.Type.EMAIL);
		}
	}
	
	private boolean canPerformNoPassLogin(){
		// A login without a password is allowed only in the number state.
		return mStateHandler.getLoginState() == LoginActivityStateHandler.LOGIN_STATE_NUMBER;
	}
	
	protected LoginActivityStateHandler getStateHandler(){
		return new LoginActivityStateHandler();
	}
	
	/**
	 * Tracks which of three layouts the screen shows and switches view visibility to match. The
	 * states are 0 (zero), 2 (password) and 3 (number). Calls before open() or after close() are
	 * ignored entirely.
	 */
	protected class LoginActivityStateHandler{
		public static final int LOGIN_STATE_ZERO = 0;
		public static final int LOGIN_STATE_PASS = 2;
		public static final int LOGIN_STATE_NUMBER = 3;
		
		private boolean mWorking = false;
		private int mLoginState = LOGIN_STATE_ZERO;
		
		public void open(){
			mWorking = true;
		}
		
		public void close(){
			mWorking = false;
		}
		
		public int getLoginState(){
			return mLoginState;
		}
		
		public void setRegistrationState(int state){
			if(mWorking){
				// Any int is stored, but a value outside the three states changes no views.
				mLoginState = state;
				switch(state){
					case LOGIN_STATE_ZERO:
						mCc.setVisibility(View.GONE);
						mLoginMailIcon.setVisibility(View.VISIBLE);
						mLoginPassword.setVisibility(View.VISIBLE);
						mCountriesSpinnerFrame.setVisibility(View.GONE);
						// The zero state differs from the password state only in this line, which
						// lets a number-only subclass hide the password row at the start.
						mPasswordRow.setVisibility(isNumberFragment() ? View.GONE : View.VISIBLE);
						mTermsSection.setVisibility(View.GONE);
						mLostPass.setVisibility(View.GONE);
						break;
					case LOGIN_STATE_PASS:
						mCc.setVisibility(View.GONE);
						mLoginMailIcon.setVisibility(View.VISIBLE);
						mLoginPassword.setVisibility(View.VISIBLE);
						mCountriesSpinnerFrame.setVisibility(View.GONE);
						mPasswordRow.setVisibility(View.VISIBLE);
						mTermsSection.setVisibility(View.GONE);
						mLostPass.setVisibility(View.GONE);
						break;
					case LOGIN_STATE_NUMBER:
						mCc.setVisibility(View.VISIBLE);
						mLoginMailIcon.setVisibility(View.GONE);
						mLoginPassword.setVisibility(View.GONE);
						// Entering the number state rewrites the username field, so text typed
						// there is replaced by the stored number.
						setupPhoneNumber();
						mCountriesSpinnerFrame.setVisibility(View.VISIBLE);
						mPasswordRow.setVisibility(View.GONE);
						mTermsSection.setVisibility(View.GONE);
						mLostPass.setVisibility(View.VISIBLE);
						break;
				}
			}
		}
	}
}
