/*
 * Fragments call the public request methods, each of which puts up the single progress dialog and
 * hands the request to SignUpByNumberHandler or SignUpByUsernameHandler. The number handler
 * answers this activity through ISignUpByNumberStateProvider, the username handler through
 * mUsernameStateProvider, which forwards the shared errors to the same methods. Each answer posts
 * to the main thread, dismisses the progress dialog and shows a toast, the code screen, a callback
 * offer or, for a ready account, stores it and moves on. The number handler is opened in onCreate
 * with the device id and closed in onDestroy.
 */
package unique.packagename.registration.signup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.features.profile.UserProfileProvider;
import unique.packagename.registration.DeviceId;
import unique.packagename.registration.RegistrationDialogProvider;
import unique.packagename.registration.contactsSynchronization.SynchronizationOptionsActivity;
import unique.packagename.registration.signup.action.ISignUpByNumberStateProvider;
import unique.packagename.registration.signup.action.ISignUpByUsernameStateProvider;
import unique.packagename.registration.signup.action.SignUpByNumberHandler;
import unique.packagename.registration.signup.action.SignUpByUsernameHandler;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;
import unique.packagename.registration.signup.fragment.LogInByUsernameFragment;
import unique.packagename.registration.signup.fragment.SignUpByLoginFragment;
import unique.packagename.registration.signup.fragment.SignUpByNumberFragment;
import unique.packagename.registration.signup.fragment.SignUpCodeFragment;
import unique.packagename.settings.SettingsEditor;

/**
 * Hosts the sign-up and log-in fragments and runs their requests through SignUpByNumberHandler and
 * SignUpByUsernameHandler. The handlers answer on worker threads, so every answer is moved to the
 * main thread. A new or found account is stored and the user goes on to contact sync options.
 */
public class SignUpActivity extends InnerActivity implements ISignUpByNumberStateProvider {

	/**
	 * True only on intents from newInstanceSignUpByPhoneNumber; when absent getFragment starts
	 * with the login form.
	 */
	private static final String EXTRA_SIGN_UP_BY_PHONE_NUMBER = "extra_sign_up_by_phone_number";

	private SignUpByNumberHandler mNumberHandler;
	private SignUpByUsernameHandler mUsernameHandler;
	/**
	 * The one progress dialog on screen, or null; showProgress and dismissProgress keep at most
	 * one open.
	 */
	private ProgressDialog mProgress;
	/**
	 * Computed once here and used both to open the number handler and in never-got-the-code
	 * feedback, so both send the same id.
	 */
	private String mDeviceId;

	public static Intent newInstanceSignUpByPhoneNumber(Context context) {
		return new Intent(context, SignUpActivity.class).putExtra(EXTRA_SIGN_UP_BY_PHONE_NUMBER, true);
	}

	public static Intent newInstanceSignUpByEmailOrUsername(Context context) {
		return new Intent(context, SignUpActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mNumberHandler = new SignUpByNumberHandler(this, this);
		mDeviceId = DeviceId.generateVippieRegistrationLikeUdidNew(this);
		mNumberHandler.open(mDeviceId);
		// mUsernameStateProvider is an instance field initializer, so it is already set when
		// onCreate runs even though it is declared at the end.
		mUsernameHandler = new SignUpByUsernameHandler(this, mUsernameStateProvider);
	}

	@Override
	protected void onDestroy() {
		// The progress dialog is dismissed while the window still exists, then the number handler
		// is closed before the superclass teardown.
		dismissProgress();
		mNumberHandler.close();
		super.onDestroy();
	}

	@Override
	public Fragment getFragment() {
		return getIntent().getBooleanExtra(EXTRA_SIGN_UP_BY_PHONE_NUMBER, false)
				? SignUpByNumberFragment.newInstance() : SignUpByLoginFragment.newInstance();
	}

	@Override
	protected boolean isActivityInScopeOfRegisteredUser() {
		return false;
	}

	public void openSignUpByNumberFragment() {
		switchContent(SignUpByNumberFragment.newInstance());
	}

	public void openSignUpByLoginFragment() {
		switchContent(SignUpByLoginFragment.newInstance());
	}

	public void openLogInByUsernameFragment(RegistrationParameters params, RegistrationNumber number) {
		// Added to the back stack, so Back returns to the form that led here.
		addToBackStack(LogInByUsernameFragment.newInstance(params, number), null, null);
	}

	public void logIn(String username, String password, RegistrationNumber number) {
		// Every request shows progress first; the handler's answer removes it through showMessage,
		// onAccountReady, offerCallback or the code screen.
		showProgress(R.string.registration_loging_in);
		mUsernameHandler.loginWithVippieIdFP(this, username, password, number);
	}

	public void register(RegistrationParameters params, RegistrationNumber number) {
		showProgress(R.string.please_wait);
		mUsernameHandler.register(params, number);
	}

	public void fireSendSms(RegistrationNumber number) {
		showProgress(R.string.please_wait);
		// Same step one as registrationCall except for the code creation mode, SMS here and
		// callback there.
		mNumberHandler.registerStepOne(number, SignUpByNumberHandler.REGISTRATION_CREATE_CODE_SMS, false);
	}

	public void registrationCall(RegistrationNumber number) {
		showProgress(R.string.please_wait);
		mNumberHandler.registerStepOne(number, SignUpByNumberHandler.REGISTRATION_CREATE_CODE_CALLBACK, false);
	}

	public void sendCode(RegistrationNumber number, String code) {
		showProgress(R.string.please_wait);
		mNumberHandler.registerStepTwo(number, code, false);
	}

	/**
	 * @param preparedNumber country code and number, the key the handler keeps its states under
	 */
	public boolean wasSmsSent(String preparedNumber) {
		return mNumberHandler.wasSmsSent(preparedNumber);
	}

	private void showProgress(int messageId) {
		// Dismissing first means a second request never stacks a second dialog over the first.
		dismissProgress();
		mProgress = ProgressDialog.show(this, getText(R.string.profile_progress_title), getText(messageId));
	}

	private void dismissProgress() {
		if (mProgress != null) {
			mProgress.dismiss();
			// Nulled so later dismissals, such as onEnd after an outcome, do nothing.
			mProgress = null;
		}
	}

	/**
	 * Ends the request in progress and shows the message, if any.
	 */
	private void showMessage(final String message) {
		// Handlers call in from worker threads, so the dialog and toast work is posted to the main
		// thread; a null message only ends the progress, which is how plain success answers are
		// reported.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissProgress();
				if (message != null) {
					Toast.makeText(SignUpActivity.this, message, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private void showMessage(int messageId) {
		showMessage(getString(messageId));
	}

	/**
	 * Stores the account as BaseRegistrationFragment.setUserDataAndGo does for the older screens,
	 * then opens contact sync options and closes the registration screens.
	 */
	private void onAccountReady(final String login, final String password, final String displayName,
			final RegistrationNumber number, int messageId) {
		// Both steps are posted to the main thread in this order, so the progress is gone and the
		// toast shown before the screens change.
		showMessage(messageId);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SettingsEditor editor = VippieApplication.getSettings().getEditor();
				editor.get("settings_key_user_name").setValue(login);
				editor.get("settings_key_password").setValue(password);
				editor.get("settings_key_country_code").setValue(number.countryCode);
				editor.get("settings_key_country_iso").setValue(number.countryIso);
				editor.get("settings_key_registration_username").setValue(number.preparedNumber);
				// Falls back first to the number, then to the login: with an empty displayName and
				// preparedNumber 12345 the stored name is 12345, and with both empty it is the
				// login.
				editor.get("settings_key_display_name").setValue(TextUtils.isEmpty(displayName)
						? (TextUtils.isEmpty(number.preparedNumber) ? login : number.preparedNumber) : displayName);
				editor.commit();
				UserProfileProvider.getMyProfile().edit().setLogin(login).commit();
				Authenticator.registerAppAccount(SignUpActivity.this, login, password, password);
				// Settings and account are written before the sync options screen is started.
				startActivity(new Intent(SignUpActivity.this, SynchronizationOptionsActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				// Closes this screen and the same-affinity screens below it in the task, leaving
				// the sync options screen just started above them.
				ActivityCompat.finishAffinity(SignUpActivity.this);
			}
		});
	}

	private void offerCallback(final RegistrationNumber number) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The progress goes first; Yes starts a callback request, which puts up a new
				// progress dialog, and No leaves the user on the current screen.
				dismissProgress();
				// preparedNumber carries no plus sign, so one is added for display.
				RegistrationDialogProvider.getCallbackStartDialog(SignUpActivity.this, "+" + number.preparedNumber,
						new RegistrationDialogProvider.DialogListener() {
							@Override
							public void onPositive(DialogInterface dialog, Object... params) {
								registrationCall(number);
							}

							@Override
							public void onNegative(DialogInterface dialog) {
							}
						}).show();
			}
		});
	}

	// ISignUpByNumberStateProvider

	@Override
	public void seServerInternalError() {
		showMessage(R.string.regstate_server_error);
	}

	@Override
	public void onUnknownError() {
		showMessage(R.string.regstate_unknown_error);
	}

	@Override
	public void onConnectionError() {
		showMessage(R.string.registration_problem_with_internet_connection);
	}

	@Override
	public void onBadlyDeactivatedAccount() {
		showMessage(R.string.regstate_authentification_error);
	}

	@Override
	public void onTooManySmsRequests(RegistrationNumber number) {
		showMessage(R.string.registration_too_many_sms_request_from_the_same_device);
		// The toast and the callback offer are posted in that order, so the offer follows the
		// message.
		offerCallback(number);
	}

	@Override
	public void onTooManyAuthorizationAttempts() {
		showMessage(R.string.registration_too_many_authorisation_attempts);
	}

	/**
	 * The code screen opens once; a resend from it stays there.
	 */
	@Override
	public void onSmsPending(final RegistrationNumber number) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissProgress();
				// A resend while the code screen is on top only ends the progress; any other
				// screen gets the code screen pushed on the back stack.
				if (!(getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SignUpCodeFragment)) {
					addToBackStack(SignUpCodeFragment.newInstance(number), null, null);
				}
			}
		});
	}

	@Override
	public void onCallbackUsed(final RegistrationNumber number) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissProgress();
				RegistrationDialogProvider.getFeedbackDialog(SignUpActivity.this, new RegistrationDialogProvider.DialogListener() {
					@Override
					public void onPositive(DialogInterface dialog, Object... params) {
						// params[0] is the typed e-mail, possibly empty; no progress dialog is
						// shown and the result comes back through onFeedbackSent.
						mNumberHandler.doNeverGot(number.preparedNumber, mDeviceId, (String) params[0]);
					}

					@Override
					public void onNegative(DialogInterface dialog) {
					}
				}).show();
			}
		});
	}

	@Override
	public void onCallbackStarted() {
		showMessage(R.string.registration_callback_started);
	}

	@Override
	public void onBlacklistedNumberSmsSentError(RegistrationNumber number) {
		// No toast here, only the callback offer.
		offerCallback(number);
	}

	@Override
	public void onAlreadyExistNumberError() {
		showMessage(R.string.registration_already_exist_number);
	}

	@Override
	public void onAlreadyAssignedNumberError() {
		showMessage(R.string.registration_already_assigned_number);
	}

	@Override
	public void onApiErrorSmsSentError() {
		showMessage(R.string.registration_try_in_hour);
	}

	@Override
	public void onWrongNumberSmsSentError() {
		showMessage(R.string.registration_wrong_number);
	}

	@Override
	public void onRegistrationStepOneResponse() {
		showMessage(null);
	}

	@Override
	public void onRedistrationStepTwoResponse() {
		showMessage(null);
	}

	@Override
	public void onFeedbackSent(boolean feedbackSent) {
		showMessage(feedbackSent ? R.string.registration_we_will_get : R.string.registration_we_will_get_error);
	}

	@Override
	public void onAccountAlreadyExists(String login, String password, RegistrationNumber number) {
		// The empty display name makes onAccountReady store the number, or the login if the number
		// is empty, as the display name.
		onAccountReady(login, password, "", number, R.string.registration_existing_account);
	}

	@Override
	public void onNoAccountForNumber(RegistrationNumber number) {
		// Shown as an unknown error; nothing is stored.
		showMessage(R.string.regstate_unknown_error);
	}

	@Override
	public void onWrongAuthorizationCode() {
		showMessage(R.string.registration_wrong_authorisation_code);
	}

	@Override
	public void onSmsState(Boolean smsSent, RegistrationNumber number) {
		// A sent SMS only ends the progress; an unsent one leads to the callback offer instead.
		if (smsSent) {
			showMessage(null);
		} else {
			offerCallback(number);
		}
	}

	@Override
	public void onAccountActivationError() {
		showMessage(null);
	}

	@Override
	public void onAccountActivated(String login, String password, RegistrationNumber number) {
		onAccountReady(login, password, "", number, R.string.registration_activated_account);
	}

	/**
	 * Apart from onStart, whose name the activity's own lifecycle method takes, the answers shared
	 * with the number provider go to the same methods.
	 */
	private final ISignUpByUsernameStateProvider mUsernameStateProvider = new ISignUpByUsernameStateProvider() {

		@Override
		public void seServerInternalError() {
			SignUpActivity.this.seServerInternalError();
		}

		@Override
		public void onUnknownError() {
			SignUpActivity.this.onUnknownError();
		}

		@Override
		public void onStart() {
		}

		@Override
		public void onConnectionError() {
			SignUpActivity.this.onConnectionError();
		}

		@Override
		public void onBadlyDeactivatedAccount() {
			SignUpActivity.this.onBadlyDeactivatedAccount();
		}

		@Override
		public void onEnd() {
			// Ends every request; after an outcome that already dismissed the progress, this only
			// queues a dismissal that does nothing.
			showMessage(null);
		}

		@Override
		public void onAccount(String login, String password, String phone, RegistrationNumber number) {
			// The reported phone is passed as the display name, so an empty phone falls back to
			// the registration number, then the login.
			onAccountReady(login, password, phone, number, R.string.registration_logged_in);
		}

		@Override
		public void onWrongUserPass() {
			showMessage(R.string.registration_wrong_user_pass);
		}

		@Override
		public void onUsedVippieId(String id) {
			// The taken id is not shown; the message is the same for any id.
			showMessage(R.string.set_username_already_in_use_please_choose_another);
		}

		@Override
		public void onUsedEmail(String email) {
			// The e-mail argument is not shown, only the fixed message.
			showMessage(R.string.profile_error_email_used);
		}

		@Override
		public void onWrongEmail(String email) {
			showMessage(R.string.registration_invalid_email);
		}

		/**
		 * The server sent an activation link to the e-mail address; the user logs in once the
		 * account is activated.
		 */
		@Override
		public void onWaitingForActivation(final RegistrationParameters params, final RegistrationNumber number) {
			showMessage(R.string.registration_activation_link_sent);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Posted after the toast, carrying the same params and number the handler
					// reported.
					openLogInByUsernameFragment(params, number);
				}
			});
		}

		@Override
		public void onNotActivated() {
			showMessage(R.string.registration_not_activated);
		}

		@Override
		public void onTooManyDevices() {
			// The message is formatted with the app name.
			showMessage(getString(R.string.registration_too_many_devices, getString(R.string.app_name)));
		}
	};
}
