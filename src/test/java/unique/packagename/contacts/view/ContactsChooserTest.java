/*
 * Drives the new group chat flow under Robolectric. Three device contacts are stored, and two of
 * them have numbers that were signed up. The signed-in tabs screen then opens the group chat
 * creator from the messages page. The chooser must list only the two signed-up contacts. After one
 * is checked and the invite container is clicked, the creator's window must show that contact's
 * name and not the other's.
 */
package unique.packagename.contacts.view;

import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.contacts.DeviceContacts;
import unique.packagename.contacts.Screens;
import unique.packagename.contacts.Users;
import unique.packagename.messages.groupchat.GroupChatCreateActivity;
import unique.packagename.tabs.TabsFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContactsChooserTest {

    @Test
    public void aNewGroupChatTakesTheContactsCheckedInTheChooser() {
        AppHost host = new AppHost();
        DeviceContacts.register();
        Users.signUp("48600111222");
        Users.signUp("48600111333");
        // Device numbers are stored without the 48 prefix that the signed-up numbers carry, so
        // matching them is left to the app. The third number was never signed up and must stay out
        // of the chooser.
        DeviceContacts.add("Anna", "600 111 222");
        DeviceContacts.add("Andy", "600 111 333");
        DeviceContacts.add("Bob", "600 999 888");
        TabsFragmentActivity tabs = Users.signIn(host);
        ((ViewPager) tabs.findViewById(R.id.viewpager)).setCurrentItem(1);
        host.settle(500);
        tabs.findViewById(R.id.messages_new_fab).performClick();
        host.settle(500);
        tabs.findViewById(R.id.messages_new_gc_msg).performClick();
        GroupChatCreateActivity create = host.waitFor(GroupChatCreateActivity.class, 3000);
        host.settle(500);
        ListView list = (ListView) create.findViewById(android.R.id.list);
        // Rows are expected in alphabetical order of the contacts' names.
        assertEquals(Arrays.asList("[Andy]", "[Anna]"), Screens.rows(list));

        Screens.tap(list, "Anna");
        create.findViewById(R.id.contacts_invite_container).performClick();
        host.settle(500);
        // the group chat being created has the checked contact as its member
        List<String> shown = AppHost.texts(create.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Anna") && !shown.contains("Andy"));
    }
}
