package unique.packagename.contacts.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.registration.WelcomeActivity;

/**
 * This class is an implementation of AbstractAccountAuthenticator for
 * authenticating accounts of the application's account type.
 */
public class Authenticator extends AbstractAccountAuthenticator {
    /**
     * Ties the authenticator to one account type, which it reads from the account_type resource;
     * every lookup below filters on that type.
     */
    private final static String TAG = "Authenticator";
    private Context mContext;

    public Authenticator(Context context) {
        super(context);
        mContext = context;
    }


    /*
     * The user has requested to add a new account to the system. If there is no account yet, we return an intent
     * that will launch our welcome screen; otherwise an intent that tells the user only one account is allowed.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures,
                             Bundle options) {
        Bundle reply = new Bundle();

        // Only one account of this type is allowed. Any existing account of the type, whatever its
        // name, sends the request down this branch.
        if (hasAccount(mContext)) {
            // already have account , limit to one !

            final Intent intent = new Intent(mContext, AccountAuthenticatorFailActivity.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            reply.putParcelable(AccountManager.KEY_INTENT, intent);

        } else {
            //no account yet
            final Intent intent = new Intent(mContext, WelcomeActivity.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

            //this AccountAuthenticatorResponse will get the result of the wizard
            reply.putParcelable(AccountManager.KEY_INTENT, intent);
        }
        return reply;
    }

    /**
     * Gives true when at least one account of the configured type exists. Any exception is logged
     * and reported as false.
     */
    public static Boolean hasAccount(Context context) {
        return hasAccount(context, "");
    }

    /**
     * An empty name matches any account of the type. A non-empty name needs an exact,
     * case-sensitive match on Account.name.
     */
    private static Boolean hasAccount(Context context, String name) {
        Boolean has = false;
        try {
            Account[] vippieAccounts = AccountManager.get(context).getAccountsByType(context.getString(R.string.account_type));
            // The loop runs when the list is empty, where it finds nothing, or when a name is
            // given. The else is reached only when accounts exist and no name is given.
            if (vippieAccounts == null || vippieAccounts.length <= 0 || !"".equals(name)) {
                for (int index = 0; index < vippieAccounts.length; index++) {
                    if (vippieAccounts[index].name.equals(name)) {
                        has = true;
                        break;
                    }
                }
            } else {
                // no name given: any account of our type counts
                has = true;
            }//end if

        } catch (Exception e) {
            Log.w(TAG, "hasAccount error: " + e);
            has = false;
        }
        return has;
    }

    /**
     * Returns the first account of the type in the order AccountManager lists them. Gives null
     * when there is none or when the lookup throws.
     */
    public static Account getAccount(Context context) {
        Account account;

        try {
            Account[] accounts = AccountManager.get(context).getAccountsByType(context.getString(R.string.account_type));
            account = accounts != null && accounts.length > 0 ? accounts[0] : null;
        } catch (Exception e) {
            Log.w(TAG, "getAccount error: " + e);
            account = null;
        }
        return account;
    }

    /**
     * The account must be added before the token and user data are set, because AccountManager
     * attaches both to an existing account.
     */
    public static void registerAppAccount(Context context, String accountName, String password, String authToken) {

        Account account = new Account(accountName, context.getString(R.string.account_type));
        AccountManager accountManager = AccountManager.get(context);
        // If the account already exists, this returns false and leaves the stored password as it
        // was. The token and user data below are still written.
        accountManager.addAccountExplicitly(account, password, null);

        accountManager.setAuthToken(account, "", authToken);

        // The flag is stored as the string "true", so readers must compare strings.
        accountManager.setUserData(account, "contacts_sync_upload_contact_enable", "true");

    }


    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response,
                                     Account account,
                                     Bundle options) {
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse r, String s) {
        return null;
    }

    /*
     * Returns a default auth token for the account, or an empty bundle if the account has no password.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response,
                               Account account,
                               String authTokenType,
                               Bundle loginOptions) {
        Bundle reply = new Bundle();

        String password = AccountManager.get(mContext).getPassword(account);
        // The stored password only decides whether a token is returned; its value never goes into
        // the reply. The token is the same constant for every account and every authTokenType.
        String authToken = password == null ? null : "defaultToken";

        if (authToken == null) {
            return reply;
        } else {

            reply.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            reply.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            reply.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            return reply;
        }
    }


    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response,
                              Account account, String[] features) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response,
                                    Account account, String authTokenType, Bundle loginOptions) {
        return null;
    }


    /**
     * @return A Bundle result. The result will contain either:
     * <li><code>KEY_BOOLEAN_RESULT</code>,</li> true(false) if account can be removed (cannot be removed) . <li><code>KEY_ERROR_CODE</code> and <code>KEY_ERROR_MESSAGE</code> to indicate an error</li>
     */
    @Override
    public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) {

        Bundle result = new Bundle();
        // While the registered flag is set, removal is refused for any account passed in, not just
        // a particular one.
        if (VippieApplication.getSettings().getWasRegistered()) {
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            result.putString(AccountManager.KEY_ERROR_CODE, "001");
            // The cast assumes the resource has no style markup. Styled text comes back as a
            // Spanned, and the cast would then throw.
            result.putString(AccountManager.KEY_ERROR_MESSAGE, (String) mContext.getText(R.string.account_sync_progress));
        } else {
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        }

        return result;
    }

}
