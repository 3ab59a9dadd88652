package unique.packagename.messages;

import android.database.Cursor;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.jalvatra.sip.SipUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.contacts.DeviceContacts;
import unique.packagename.contacts.Users;
import unique.packagename.events.EventsContract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The one-to-one conversation with the user's own account: the engine stand-in hands a message
 * (and a typing notice) to oneself back as incoming, so both sides run in the one app.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

    /** The conversation's rows, oldest first: direction, subtype, state and text. */
    public static String rows(AppHost host) {
        Cursor c = host.app.getContentResolver().query(EventsContract.Message.CONTENT_URI,
                new String[]{"direction", "subtype", "state", "data1"}, null, null, "_id");
        StringBuilder b = new StringBuilder();
        while (c.moveToNext()) {
            b.append(c.getInt(0) == 0 ? "out " : "in ").append(c.getInt(1)).append(' ').append(c.getInt(2))
                    .append(' ').append(c.getString(3)).append('|');
        }
        c.close();
        return b.toString();
    }

    public static void awaitRows(final AppHost host, final String expected) {
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return rows(host).equals(expected);
            }
        }, 15000);
    }

    @Test
    public void messagesToOneselfGoOutAreDeliveredComeBackAndAreRead() {
        final AppHost host = new AppHost();
        DeviceContacts.register();
        Users.signIn(host);
        host.app.startActivity(MessagesFragmentActivity.newInstance(host.app, new SipUri("me"), null));
        final MessagesFragmentActivity chat = host.waitFor(MessagesFragmentActivity.class, 5000);
        EditText box = (EditText) chat.findViewById(R.id.edt_message_content);
        View send = chat.findViewById(R.id.btn_message_send);

        // nothing typed: the button is off, and the keyboard's send key sends nothing either
        assertFalse(send.isEnabled());
        box.onEditorAction(EditorInfo.IME_ACTION_SEND);
        host.settle(1000);
        assertEquals("", rows(host));

        // sent (1), confirmed by the receiver (2) and read there (3); the incoming copy is
        // confirmed (1) and, the conversation being open, read (2)
        box.setText("Hello me");
        assertTrue(send.isEnabled());
        send.performClick();
        assertEquals("", box.getText().toString());
        awaitRows(host, "out 0 3 Hello me|in 0 2 Hello me|");

        String link = "see " + AppHost.server().getBaseUrl() + "/page";
        box.setText(link);
        box.onEditorAction(EditorInfo.IME_ACTION_SEND);
        awaitRows(host, "out 0 3 Hello me|in 0 2 Hello me|out 7 3 " + link + "|in 7 2 " + link + "|");
        host.settle(500);
        String shown = ChatUsers.conversation(chat);
        assertEquals(shown, 2, shown.split("Hello me").length - 1);
        assertTrue(shown, shown.contains(AppHost.server().getBaseUrl() + "/page"));

        // typing in the box tells the other side (here: oneself), whose header shows it
        box.clearFocus();
        box.requestFocus();
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return AppHost.describe(chat).contains(chat.getString(R.string.message_typing));
            }
        }, 5000);
    }
}
