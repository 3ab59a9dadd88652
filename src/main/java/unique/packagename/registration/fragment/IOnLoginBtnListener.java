package unique.packagename.registration.fragment;

/**
 * Host of the login screens, told which of them was shown again.
 */
public interface IOnLoginBtnListener {

	enum Type {
		EMAIL, PROVISIONING
	}

	void onHiddenChanged(Type type);
}
