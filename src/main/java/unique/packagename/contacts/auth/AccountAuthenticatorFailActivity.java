package unique.packagename.contacts.auth;

import android.accounts.AccountAuthenticatorActivity;
import android.os.Bundle;
import android.widget.Toast;

import unique.packagename.R;

/**
 * Shown when a second account is requested: only one account of the app's type may exist. It sets
 * no result, so finishing answers the request's AccountAuthenticatorResponse with "canceled".
 */
public class AccountAuthenticatorFailActivity extends AccountAuthenticatorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, R.string.registration_existing_account, Toast.LENGTH_LONG).show();
        finish();
    }
}
