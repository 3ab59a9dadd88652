/*
 * Exercises the long-press menu of the contacts list. "View in Contacts" must send a view intent
 * and "Edit contact" an edit intent, each carrying Anna's contact URI, and "Delete" must remove
 * Bob from the list. Between these steps the test acts as the Contacts app: it inserts a phone
 * data row for Anna and answers the edit intent. It then checks that the "On the app" filter lists
 * Anna.
 */
package unique.packagename.contacts.add;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import unique.packagename.AppHost;
import unique.packagename.contacts.DeviceContacts;
import unique.packagename.contacts.Screens;
import unique.packagename.contacts.Users;
import unique.packagename.tabs.TabsFragmentActivity;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PhoneBookActionsTest {

    @Test
    public void aContactIsViewedEditedAndDeletedInTheContactsApp() {
        AppHost host = new AppHost();
        DeviceContacts.register();
        Users.signUp("48600111222");
        // Anna starts without a number, so only the edit below can match her to the 48600111222
        // account; no account is signed up for Bob's number.
        long anna = DeviceContacts.add("Anna");
        DeviceContacts.add("Bob", "600 999 888");
        TabsFragmentActivity tabs = Users.signIn(host);
        ListView list = (ListView) tabs.findViewById(android.R.id.list);
        // The "All" filter shows contacts not yet matched on the server, so Anna can be
        // long-pressed before she has a number.
        Screens.tap(tabs.getWindow().getDecorView(), "All");
        host.settle(500);

        Screens.longPress(list, "Anna");
        Screens.tap(Screens.dialog(), "View in Contacts");
        host.settle(500);
        Intent view = host.outside().get(host.outside().size() - 1);
        assertEquals(Intent.ACTION_VIEW + " " + ContactsContract.Contacts.CONTENT_URI + "/" + anna, view.getAction() + " " + view.getData());

        Screens.longPress(list, "Anna");
        Screens.tap(Screens.dialog(), "Edit contact");
        host.settle(500);
        Intent edit = host.outside().get(host.outside().size() - 1);
        assertEquals(Intent.ACTION_EDIT + " " + ContactsContract.Contacts.CONTENT_URI + "/" + anna, edit.getAction() + " " + edit.getData());
        // the Contacts app: the user adds Anna's number and saves
        ContentValues number = new ContentValues();
        // DeviceContacts.rows returns each column as a "name=value" string, so substring(4) strips
        // the four-character name prefix from the first column of Anna's raw contact row, leaving
        // the id the new Phone row must point to.
        number.put(Data.RAW_CONTACT_ID, Long.parseLong(DeviceContacts.rows(ContactsContract.RawContacts.CONTENT_URI, "contact_id = ?",
                String.valueOf(anna)).get(0).get(0).substring(4)));
        number.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        number.put(Phone.NUMBER, "600 111 222");
        host.app.getContentResolver().insert(Data.CONTENT_URI, number);
        // Answering with the same contact URI plays the Contacts app's successful save, after
        // which the app runs a sync that should find Anna.
        host.answer(edit, Activity.RESULT_OK, new Intent().setData(edit.getData()));
        // the sync it asks for finds Anna on the app
        Screens.tap(tabs.getWindow().getDecorView(), "On the app");
        host.settle(500);
        assertEquals(Arrays.asList("[Anna]"), Screens.rows(list));

        Screens.tap(tabs.getWindow().getDecorView(), "All");
        host.settle(500);
        Screens.longPress(list, "Bob");
        Screens.tap(Screens.dialog(), "Delete");
        host.settle(500);
        // Bob's row must be gone after Delete, so the "All" list holds only Anna.
        assertEquals(Arrays.asList("[Anna]"), Screens.rows(list));
    }
}
