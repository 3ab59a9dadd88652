/*
 * Follows the app's own contacts in the phone book across three syncs: the first one, which signIn
 * waits through, a repeat, and one run after Anna leaves the server. While Anna is registered,
 * exactly one Phone row of the app's account type must exist. That row is joined to her phone-book
 * contact and carries her number in international form, her login and her name. After she leaves,
 * no row of that type remains, while her own phone-book number stays.
 */
package unique.packagename.contacts.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.contacts.DeviceContacts;
import unique.packagename.contacts.Users;
import unique.packagename.contacts.auth.Authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {

    @Test
    public void theSplashWaitsForTheFirstSyncWhichWritesTheMatchedUsersAsTheAppsContactsAndLaterSyncsFollowTheServer() {
        AppHost host = new AppHost();
        DeviceContacts.register();
        String anna = Users.signUp("48600111222");
        long annaId = DeviceContacts.add("Anna", "600 111 222");
        // No account is signed up for Bob's number, so he must never get a row of the app's
        // account type.
        DeviceContacts.add("Bob", "+48 600 999 888");
        Users.signIn(host);

        Account account = Authenticator.getAccount(host.app);
        // A "true" CONTACTS_FINISHED_SYNC flag shows that the first sync had finished by the time
        // signIn saw the tabs.
        assertEquals("true", AccountManager.get(host.app).getUserData(account, ContactsSyncAdapter.CONTACTS_FINISHED_SYNC));
        assertOneBuddy(host, annaId, anna);
        // the next sync keeps what the server still matches
        host.runContactsSync(account);
        assertOneBuddy(host, annaId, anna);
        // Anna leaves the service: her contact is the phone book's alone again
        Users.as(anna, "/remove.ashx", "");
        host.runContactsSync(account);
        assertEquals(0, DeviceContacts.rows(Phone.CONTENT_URI, "account_type = ?", host.app.getString(R.string.account_type)).size());
        // Querying by Anna's contact id still finds one Phone row, her own "600 111 222", so
        // removing the app's row left her phone-book entry in place.
        assertEquals(1, DeviceContacts.rows(Phone.CONTENT_URI, "contact_id = ?", String.valueOf(annaId)).size());
    }

    /**
     * Values are compared as the "column=value" strings that DeviceContacts.rows gives. For
     * example, data1 must be +48600111222, which is "600 111 222" with the country code 48 that
     * signIn sets.
     */
    private static void assertOneBuddy(AppHost host, long contactId, String login) {
        List<List<String>> ours = DeviceContacts.rows(Phone.CONTENT_URI, "account_type = ?", host.app.getString(R.string.account_type));
        assertEquals(1, ours.size());
        assertTrue(ours.get(0).toString(), ours.get(0).containsAll(java.util.Arrays.asList("contact_id=" + contactId,
                "data1=+48600111222", "data3=CC Phone:" + login, "display_name=Anna")));
    }
}
