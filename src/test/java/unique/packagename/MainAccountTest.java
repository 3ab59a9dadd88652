/*
 * Checks that launching Main for a signed-up user, with the device contacts provider registered,
 * ends in the tabs screen with the account's contacts sync flag already set to "true", and that
 * the events sync flag reaches "true" afterwards.
 */
package unique.packagename;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.contacts.DeviceContacts;
import unique.packagename.tabs.TabsFragmentActivity;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainAccountTest {

    @Test
    public void withAStoredPasswordTheSplashRunsTheFirstSyncsAndOpensTheTabs() {
        AppHost host = new AppHost();
        DeviceContacts.register();
        final Account account = host.signedUp("ann");
        host.launch(new Intent(host.app, Main.class).setAction(Intent.ACTION_MAIN));
        host.waitFor(TabsFragmentActivity.class, 10000);
        final AccountManager manager = AccountManager.get(host.app);
        assertEquals("true", manager.getUserData(account, "com.ccphone.pbx.CONTACTS_FINISHED_SYNC"));
        // The events flag is polled for up to ten seconds rather than asserted at once, so it may
        // still be unset when the tabs first appear.
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return "true".equals(manager.getUserData(account, "com.ccphone.pbx.EVENTS_SYNC_FINISHED"));
            }
        }, 10000);
    }
}
