package unique.packagename.registration.signup.action;

/**
 * Receives the delivery state of the registration SMS, on the checker's thread.
 */
public interface IRegistrationSmsStateChecker {

	void onSmsState(String status, RegistrationSmsStateChecker.RegistrationSmsState state);
}
