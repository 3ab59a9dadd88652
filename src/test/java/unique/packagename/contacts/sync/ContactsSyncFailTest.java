/*
 * Checks that a contacts sync which cannot reach the web server reports an error, and that its
 * last contacts-sync broadcast carries "fail". The server URL is changed to port 1 on the loopback
 * address only after signIn. As a result, sign-in and the splash's first sync still use the test
 * server, and only the sync run here fails.
 */
package unique.packagename.contacts.sync;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.AppHost;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.DeviceContacts;
import unique.packagename.contacts.Users;
import unique.packagename.contacts.auth.Authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContactsSyncFailTest {

    @Test
    public void aFailedUploadIsReportedAsAFailure() {
        AppHost host = new AppHost();
        DeviceContacts.register();
        Users.signIn(host);
        DeviceContacts.add("Carl", "600 222 333");
        VippieApplication.getSettings().getEditor().setSetting("web_server_url", "http://127.0.0.1:1");
        VippieApplication.getSettings().getEditor().commit();
        VippieApplication.getWAServersProvider().reset();

        assertTrue(host.runContactsSync(Authenticator.getAccount(host.app)).hasError());
        // The last contacts sync broadcast; the engine's threads may send others after it.
        String last = null;
        // Only the last matching broadcast is kept. An earlier progress or start broadcast with
        // another value therefore does not decide the result.
        for (Intent intent : host.broadcasts()) {
            if (ContactsSyncAdapter.CONTACTS_SYNC_ACTION.equals(intent.getAction())) {
                last = intent.getStringExtra(ContactsSyncAdapter.CONTACTS_SYNC_ACTION);
            }
        }
        assertEquals("fail", last);
    }
}
