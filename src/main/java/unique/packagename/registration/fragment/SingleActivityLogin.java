package unique.packagename.registration.fragment;

import android.support.v4.app.Fragment;

import unique.packagename.InnerActivity;
import unique.packagename.registration.id.LoginFragment;
import unique.packagename.registration.provisioning.ProvisioningFragment;

/**
 * Hosts the login screen and the provisioning code screen, one at a time. LoginFragment reads the
 * launching intent: the user_id, user_password and country_position extras and, while no account
 * exists, the "code" query parameter of an account activation link.
 */
public class SingleActivityLogin extends InnerActivity {

	@Override
	public Fragment getFragment() {
		return LoginFragment.newInstance();
	}

	public void showProvisioningFragment() {
		switchContent(ProvisioningFragment.newInstance());
	}

	public void showLoginFragment() {
		switchContent(LoginFragment.newInstance());
	}

	@Override
	protected boolean isActivityInScopeOfRegisteredUser() {
		return false;
	}
}
