/*
 * Signs a user up by number and names her through the server, then signs this device in and
 * searches for her number from the add-contact screen. From the found user the test starts a call,
 * opens a chat and saves her as a new phone contact, checking each screen or outgoing intent. It
 * then searches for a name that does not exist and expects an empty list without a toast, and
 * finally points the web server URL at an unreachable port and expects the connection-failed
 * toast.
 */
package unique.packagename.features.search;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.DeviceContacts;
import unique.packagename.contacts.Screens;
import unique.packagename.contacts.Users;
import unique.packagename.contacts.add.AddContactActivity;
import unique.packagename.messages.MessagesFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class UserSearchTest {

    @Test
    public void aUserFoundByNumberCanBeCalledMessagedAndSaved() {
        final AppHost host = new AppHost();
        DeviceContacts.register();
        String anna = Users.signUp("48600111222");
        // The user's first and last name are set on the server, so the search result reads "Anna
        // Nowak".
        Users.as(anna, "/pd.ashx", "fn=Anna&ln=Nowak&sp=1");
        Users.signIn(host).findViewById(R.id.contacts_add_fab).performClick();
        final AddContactActivity add = host.waitFor(AddContactActivity.class, 3000);
        EditText query = (EditText) add.findViewById(R.id.search_query);
        // The query is the local number with a space and a dash and no 48, while the user signed
        // up as 48600111222.
        query.setText("600 111-222");
        // IME_ACTION_SEARCH plays a tap on the keyboard's search key.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return Screens.withText(add.findViewById(R.id.found_user_frame), "Anna Nowak") != null;
            }
        }, 5000);

        add.findViewById(R.id.vippie_freecall).performClick();
        host.settle(1000);
        // no phone of hers answers, so the call screen may already have closed
        Activity call = null;
        // The last CallActivity started is kept, because the call screen may already have
        // finished; if none was started call stays null and the next lines fail.
        for (Activity started : host.started()) {
            call = started instanceof CallActivity ? started : call;
        }
        assertEquals("call " + anna, Screens.party(call));
        call.finish();
        host.settle(500);
        add.findViewById(R.id.vippie_freesms).performClick();
        MessagesFragmentActivity chat = host.waitFor(MessagesFragmentActivity.class, 3000);
        assertEquals("chat " + anna, Screens.party(chat));
        chat.finish();
        host.settle(500);

        add.findViewById(R.id.panel_found_user_add_new).performClick();
        Screens.tap(Screens.dialog(), "Create new contact");
        host.settle(500);
        // The last intent sent outside the app is the contacts insert.
        Intent insert = host.outside().get(host.outside().size() - 1);
        // Name and phone are joined so that one assertion checks both extras.
        assertEquals("Anna Nowak 48600111222", insert.getStringExtra(ContactsContract.Intents.Insert.NAME) + " "
                + insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        // no such user: an empty list, and no failure told
        ShadowToast.reset();
        query.setText("nobody404");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return ((ListView) add.findViewById(android.R.id.list)).getCount() == 0;
            }
        }, 5000);
        // The extra wait gives any late toast time to appear before asserting that there is none.
        host.settle(500);
        assertNull(ShadowToast.getTextOfLatestToast());

        // with the server out of reach the search tells of the failure, not of an empty result
        VippieApplication.getSettings().getEditor().setSetting("web_server_url", "http://127.0.0.1:1");
        VippieApplication.getSettings().getEditor().commit();
        VippieApplication.getWAServersProvider().reset();
        ShadowToast.reset();
        // The query still holds "nobody404"; only the server address has changed.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(add.getString(R.string.http_connection_failed), host.toast());
    }
}
