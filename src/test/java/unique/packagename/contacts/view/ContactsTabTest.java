/*
 * Checks the contacts tab of the signed-in screen. By default its list holds only the two contacts
 * whose numbers were signed up, and the search text narrows it. The All switch widens the list to
 * every device contact, but only once the search text is cleared.
 */
package unique.packagename.contacts.view;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.contacts.DeviceContacts;
import unique.packagename.contacts.Screens;
import unique.packagename.contacts.Users;
import unique.packagename.tabs.TabsFragmentActivity;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {

    @Test
    public void theTabListsTheAppsContactsOrAllAndTheSearchBoxNarrowsThem() {
        AppHost host = new AppHost();
        DeviceContacts.register();
        Users.signUp("48600111222");
        Users.signUp("48600111333");
        DeviceContacts.add("Anna", "600 111 222");
        DeviceContacts.add("Andy", "600 111 333");
        DeviceContacts.add("Bob", "+48 600 999 888");
        TabsFragmentActivity tabs = Users.signIn(host);
        ListView list = (ListView) tabs.findViewById(android.R.id.list);
        EditText search = (EditText) tabs.findViewById(R.id.contacts_search);

        assertEquals(Arrays.asList("[Andy]", "[Anna]"), Screens.rows(list));
        // Only one of the two listed names contains this substring, so a single row remains.
        search.setText("nn");
        host.settle(500);
        assertEquals(Arrays.asList("[Anna]"), Screens.rows(list));

        Screens.tap(tabs.getWindow().getDecorView(), "All");
        host.settle(500);
        // With the search still set, switching to All shows the same single row. The third contact
        // appears only after the text is emptied.
        assertEquals(Arrays.asList("[Anna]"), Screens.rows(list));
        search.setText("");
        host.settle(500);
        assertEquals(Arrays.asList("[Andy]", "[Anna]", "[Bob]"), Screens.rows(list));
    }
}
