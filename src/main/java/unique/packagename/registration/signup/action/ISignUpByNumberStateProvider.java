/*
 * Callbacks through which SignUpByNumberHandler reports each outcome of its registration requests;
 * SignUpActivity implements them, moving each to the main thread and dismissing its progress
 * dialog.
 */
package unique.packagename.registration.signup.action;

import unique.packagename.registration.signup.data.RegistrationNumber;

/**
 * Outcomes of SignUpByNumberHandler requests. Most are called from a worker thread.
 */
public interface ISignUpByNumberStateProvider {

	void seServerInternalError();

	void onUnknownError();

	void onTooManySmsRequests(RegistrationNumber number);

	void onTooManyAuthorizationAttempts();

	/**
	 * SignUpActivity pushes the code screen on this unless that screen is already on top.
	 */
	void onSmsPending(RegistrationNumber number);

	void onConnectionError();

	void onCallbackUsed(RegistrationNumber number);

	void onCallbackStarted();

	void onBlacklistedNumberSmsSentError(RegistrationNumber number);

	void onAlreadyExistNumberError();

	void onAlreadyAssignedNumberError();

	void onApiErrorSmsSentError();

	void onWrongNumberSmsSentError();

	void onRegistrationStepOneResponse();

	void onRedistrationStepTwoResponse();

	void onFeedbackSent(boolean feedbackSent);

	/**
	 * SignUpActivity stores the given login and password as the device's account.
	 */
	void onAccountAlreadyExists(String login, String password, RegistrationNumber number);

	void onNoAccountForNumber(RegistrationNumber number);

	void onBadlyDeactivatedAccount();

	void onWrongAuthorizationCode();

	/**
	 * Boxed; false leads SignUpActivity to offer a callback instead of only ending the progress.
	 */
	void onSmsState(Boolean smsSent, RegistrationNumber number);

	void onAccountActivationError();

	void onAccountActivated(String login, String password, RegistrationNumber number);
}
