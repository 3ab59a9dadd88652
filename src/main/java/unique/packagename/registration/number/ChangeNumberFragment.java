package unique.packagename.registration.number;

import android.widget.Toast;

import unique.packagename.features.profile.UserProfileProvider;
import unique.packagename.registration.signup.data.RegistrationNumber;

/**
 * Adds or changes the phone number of the signed-in account (the update requests of
 * SignUpByNumberHandler). Its host implements OnChangeNumberResult and is told the new number;
 * the fragment then removes itself.
 */
public class ChangeNumberFragment extends RegistrationFragment {

    public interface OnChangeNumberResult {
        /**
         * @param unformattedNumber country code and number, without "+"
         */
        void onChangeNumberSuccess(String unformattedNumber);
    }

    @Override
    protected boolean isPhoneNumberAdd() {
        return true;
    }

    /**
     * The account stays as it is; only the profile's number changes.
     */
    @Override
    protected void showAccountActivated(String login, String password, String displayname, RegistrationNumber rgNumber) {
        Toast.makeText(mActivity, provideActivatedAccountText(), Toast.LENGTH_LONG).show();
        UserProfileProvider.getMyProfile().edit().setPhone(rgNumber.preparedNumber).commit();
        ((OnChangeNumberResult) mActivity).onChangeNumberSuccess(rgNumber.preparedNumber);
        onBackPressed();
    }

    public void onBackPressed() {
        getFragmentManager().beginTransaction().remove(this).commit();
    }
}
