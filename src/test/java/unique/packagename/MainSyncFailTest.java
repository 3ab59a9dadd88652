/*
 * Checks that when the contacts upload cannot reach the web server, launching Main still opens the
 * tabs and leaves the account's contacts sync flag unset.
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

import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MainSyncFailTest {

    @Test
    public void aFailedContactsSyncStillEndsTheSplashInTheTabs() {
        AppHost host = new AppHost();
        DeviceContacts.register();
        Account account = host.signedUp("bob");
        // a start before synced the events but not the contacts; now a phone book to upload, and a
        // server that can't be reached
        AccountManager.get(host.app).setUserData(account, "com.ccphone.pbx.EVENTS_SYNC_FINISHED", "true");
        DeviceContacts.add("Anna", "600 111 222");
        // Port 1 on loopback gives a server address that refuses connections; the servers provider
        // is reset only after the setting is committed, before the launch.
        VippieApplication.getSettings().getEditor().setSetting("web_server_url", "http://127.0.0.1:1");
        VippieApplication.getSettings().getEditor().commit();
        VippieApplication.getWAServersProvider().reset();
        host.launch(new Intent(host.app, Main.class).setAction(Intent.ACTION_MAIN));
        host.waitFor(TabsFragmentActivity.class, 10000);
        // A null flag, not "false", is what shows the contacts sync did not finish.
        assertNull(AccountManager.get(host.app).getUserData(account, "com.ccphone.pbx.CONTACTS_FINISHED_SYNC"));
    }
}
