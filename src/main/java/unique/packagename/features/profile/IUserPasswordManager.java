/*
 * A password request reports onRequestStart, then onRequestEnd once the reply is in, then exactly
 * one outcome method; no reply at all reaches onCommunicationError.
 */
package unique.packagename.features.profile;

/**
 * Answers of UserPasswordManager, called from its worker thread.
 */
public interface IUserPasswordManager {

	void onRequestStart();

	void onRequestEnd();

	void onPasswordSetResult();

	void onPasswordExistResult(boolean passwordExist);

	void onPasswordErrorUnknown();

	void onPasswordErrorWrongOldPassword();

	void onPasswordChangedResult();

	void onCommunicationError();

	void onPasswordErrorNewPassEqualsOld();
}
