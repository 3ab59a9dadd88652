package unique.packagename.registration.signup.action;

import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;

/**
 * Outcomes of SignUpByUsernameHandler requests, called from its worker thread. Each request
 * reports onStart, at most one outcome and onEnd.
 */
public interface ISignUpByUsernameStateProvider {

	void seServerInternalError();

	void onUnknownError();

	void onStart();

	void onConnectionError();

	void onBadlyDeactivatedAccount();

	void onAccount(String login, String password, String phone, RegistrationNumber number);

	void onWrongUserPass();

	void onUsedVippieId(String id);

	void onUsedEmail(String email);

	void onWrongEmail(String email);

	void onWaitingForActivation(RegistrationParameters params, RegistrationNumber number);

	void onNotActivated();

	void onEnd();

	void onTooManyDevices();
}
