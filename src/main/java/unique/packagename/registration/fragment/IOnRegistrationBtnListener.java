package unique.packagename.registration.fragment;

/**
 * Host of the phone number registration screen (number.RegistrationFragment).
 */
public interface IOnRegistrationBtnListener {

	/**
	 * The user asked to register another way than by phone number.
	 */
	void onRegistrationTypeChangeClicked();

	/**
	 * The screen left its first state (only the number field shown) for the given one.
	 */
	void onRegistrationZeroStep(int step);
}
