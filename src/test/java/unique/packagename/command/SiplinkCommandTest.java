/*
 * Checks that the provider's contacts add and del commands, sent to the user as SIP messages,
 * change which phone rows carry the app's account type. At sign-in only Kim's number belongs to a
 * signed-up user, giving one such row. Adding Jo and removing Kim must then leave a single row,
 * Jo's, with the number in international form.
 */
package unique.packagename.command;

import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.DeviceContacts;
import unique.packagename.contacts.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SiplinkCommandTest {

    @Test
    public void theProvidersCommandsAddAndRemoveTheAppsNumbersOfContacts() {
        AppHost host = new AppHost();
        DeviceContacts.register();
        String kim = Users.signUp("48600777888");
        long kimId = DeviceContacts.add("Kim", "600 777 888");
        long joId = DeviceContacts.add("Jo", "600 555 666");
        Users.signIn(host);
        // The row count is taken only once the SIP manager is registered, waiting up to 10000.
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return VippieApplication.getSipManager().isRegistered();
            }
        }, 10000);
        // Kim's number matched at sign-in. Jo's did not, as Jo had not signed up yet.
        assertEquals(1, ours(host).size());

        // Jo joins after the phone book was matched, and Kim leaves: the provider tells the app
        String jo = Users.signUp("48600555666");
        // Each phone entry carries the device contact id, the number with its 48 prefix and the
        // user's login.
        fromProvider(host, "SIPLINK_COMMAND: contacts add : {\"phones\":[{\"id\":" + joId + ",\"n\":\"48600555666\",\"l\":\"" + jo + "\"}]}");
        fromProvider(host, "SIPLINK_COMMAND: contacts del : {\"phones\":[{\"id\":" + kimId + ",\"n\":\"48600777888\",\"l\":\"" + kim + "\"}]}");
        List<List<String>> ours = ours(host);
        assertEquals(ours.toString(), 1, ours.size());
        assertTrue(ours.toString(), ours.get(0).containsAll(Arrays.asList("contact_id=" + joId, "data1=+48600555666", "display_name=Jo")));
    }

    /**
     * Phone rows whose account type is the app's own, each as column=value strings.
     */
    private static List<List<String>> ours(AppHost host) {
        return DeviceContacts.rows(Phone.CONTENT_URI, "account_type = ?", host.app.getString(R.string.account_type));
    }

    /** A SIP MESSAGE of the provider's to the user, through the engine. */
    private static void fromProvider(AppHost host, String body) {
        // A temporary engine account for the provider's URI sends the body as text/plain to the
        // user's URI. The account is then removed, and the settle gives the app time to act on the
        // message.
        String uri = "sip:provider@127.0.0.1";
        int line = PJSIPWrapper.createOrModifyAccount("<" + uri + ">", uri, "*", "provider", "pw", uri, true, false, true, "", -1);
        PJSIPWrapper.sendSMS(line, body, "sip:me@127.0.0.1", uri, "text/plain", null, "c1");
        PJSIPWrapper.removeAccount(line);
        host.settle(1000);
    }
}
