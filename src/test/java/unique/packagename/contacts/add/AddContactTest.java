/*
 * Drives adding a contact from the contacts tab: the add button opens AddContactActivity, and
 * tapping its "Create" tab must send an Insert intent out of the app. The test then acts as the
 * Contacts app by writing Anna to the device contacts and answering that intent with her contact
 * URI. After the add screen closes, the contacts list must show one row, Anna.
 */
package unique.packagename.contacts.add;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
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
public class AddContactTest {

    @Test
    public void aContactCreatedInTheContactsAppJoinsTheListOnceSynced() {
        AppHost host = new AppHost();
        DeviceContacts.register();
        // Anna's number gets a server account here, so her phone-book entry "600 111 222" has
        // someone on the server to match once signIn sets country code 48.
        Users.signUp("48600111222");
        TabsFragmentActivity tabs = Users.signIn(host);
        tabs.findViewById(R.id.contacts_add_fab).performClick();
        AddContactActivity add = host.waitFor(AddContactActivity.class, 3000);

        Screens.tap(add.findViewById(R.id.add_contact_tabs), "Create");
        host.settle(500);
        // The last intent recorded by host.outside() is taken to be the one the "Create" tap sent.
        Intent insert = host.outside().get(host.outside().size() - 1);
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
        // the Contacts app: the user types Anna's name and number and saves
        long anna = DeviceContacts.add("Anna", "600 111 222");
        host.answer(insert, Activity.RESULT_OK, new Intent().setData(
                android.content.ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, anna)));
        add.finish();
        host.settle(500);
        assertEquals(Arrays.asList("[Anna]"), Screens.rows((ListView) tabs.findViewById(android.R.id.list)));
    }
}
