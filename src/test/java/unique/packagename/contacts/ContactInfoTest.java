/*
 * Two contact-screen checks, run over the test Contacts provider. First, a contact whose local
 * number belongs to a signed-up user lists that number in international form and opens the
 * personal details stored for the user. Second, a chat header opens the contact of the chat's user
 * and not Janina, whose e-mail also holds the text jan.
 */
package unique.packagename.contacts;

import android.widget.TextView;

import com.jalvatra.sip.SipUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.messages.ChatUsers;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.tabs.TabsFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContactInfoTest {

    @Test
    public void aContactOpensWithItsNumbersAndTheUsersPersonalDetails() {
        AppHost host = new AppHost();
        DeviceContacts.register();
        String anna = Users.signUp("48600111222");
        // Stores first name, last name, city and country for Anna's user, so the details screen
        // has them to show.
        Users.as(anna, "/pd.ashx", "fn=Anna&ln=Nowak&ci=Krakow&co=PL");
        // Saved without the 48 prefix, yet the numbers list must show +48600111222.
        DeviceContacts.add("Anna", "600 111 222");
        TabsFragmentActivity tabs = Users.signIn(host);

        Screens.tap(tabs.findViewById(android.R.id.list), "Anna");
        ContactInfoActivity info = host.waitFor(ContactInfoActivity.class, 3000);
        assertTrue(AppHost.describe(info), AppHost.texts(info.findViewById(R.id.contact_numbers_list)).contains("+48600111222"));
        info.findViewById(R.id.contact_info_options_personal_details).performClick();
        PersonalDetailsActivity details = host.waitFor(PersonalDetailsActivity.class, 3000);
        // The extra settle lets the details arrive before the texts are read.
        host.settle(1000);
        assertTrue(AppHost.describe(details), AppHost.texts(details.getWindow().getDecorView()).containsAll(
                java.util.Arrays.asList("Anna", "Nowak", "Krakow", "PL")));
    }

    @Test
    public void theHeaderOfAChatOpensItsUsersContactNotOneWhoseEmailHoldsTheLogin() {
        AppHost host = new AppHost();
        DeviceContacts.register();
        String jan = ChatUsers.signUp("jan");
        // Both contacts' e-mail addresses contain jan, so a plain substring match on the login
        // would find both of them.
        DeviceContacts.add("Jan", "jan@example.com");
        DeviceContacts.add("Janina", "janina@example.com");
        Users.signIn(host);

        host.app.startActivity(MessagesFragmentActivity.newInstance(host.app, new SipUri(jan), null));
        MessagesFragmentActivity chat = host.waitFor(MessagesFragmentActivity.class, 5000);
        chat.findViewById(R.id.toolbar_header_view).performClick();
        ContactInfoActivity info = host.waitFor(ContactInfoActivity.class, 3000);
        assertEquals("Jan", ((TextView) info.findViewById(R.id.name)).getText().toString());
    }
}
