package unique.packagename.registration.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;

import unique.packagename.InnerActivity;
import unique.packagename.registration.number.RegistrationFragment;
import unique.packagename.registration.signup.SignUpActivity;

/**
 * Hosts the phone number registration screen. The number put on the launching intent with
 * RegistrationFragment.setPredefinedNumberExtra is handed to the fragment as its arguments, where
 * it reads it; the state extra it reads from this intent.
 */
public class SingleActivityRegistration extends InnerActivity implements IOnRegistrationBtnListener {

	private static final String EXTRA_TOTAL_SINGLE_TYPE = "extra_total_single_type";

	/**
	 * Registration by phone number, the one type this activity hosts.
	 */
	public static final int TYPE_NUMBER = 1;

	public static Intent setTotalSingleTypeExtra(Intent intent, int type) {
		return intent.putExtra(EXTRA_TOTAL_SINGLE_TYPE, type);
	}

	@Override
	public Fragment getFragment() {
		if (getIntent().getIntExtra(EXTRA_TOTAL_SINGLE_TYPE, TYPE_NUMBER) != TYPE_NUMBER) {
			onRegistrationTypeChangeClicked();
			return null;
		}
		RegistrationFragment fragment = new RegistrationFragment();
		fragment.setArguments(getIntent().getExtras());
		return fragment;
	}

	@Override
	public void onRegistrationTypeChangeClicked() {
		startActivity(SignUpActivity.newInstanceSignUpByEmailOrUsername(this));
		finish();
	}

	@Override
	public void onRegistrationZeroStep(int step) {
	}

	@Override
	protected boolean isActivityInScopeOfRegisteredUser() {
		return false;
	}
}
