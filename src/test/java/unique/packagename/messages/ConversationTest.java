package unique.packagename.messages;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.sip.SipUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.contacts.DeviceContacts;
import unique.packagename.contacts.Screens;
import unique.packagename.contacts.Users;
import unique.packagename.events.EventsContract;
import unique.packagename.messages.forward.ForwardMessagesActivityTest;
import unique.packagename.messages.info.EventDetailsActivity;
import unique.packagename.tabs.TabsFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The one-to-one conversation with the user's own account: the engine stand-in hands a message
 * (and a typing notice) to oneself back as incoming, so both sides run in the one app. With another
 * user, messages go through the provider's SIP server (the stubs/ server).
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
        final String robert = ChatUsers.signUp("robert");
        final String nowak = Users.signUp("48601222333");
        DeviceContacts.add("Robert Nowak", "601 222 333");
        TabsFragmentActivity tabs = Users.signIn(host);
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

        // with another user, through the provider's SIP server: both messages are sent and kept
        // in his history there; his app confirms the first and replies, and a push brings the reply
        chat.finish();
        host.settle(300);
        final MessagesFragmentActivity other = MessageActionsTest.open(host, robert, "Hi Robert, lunch?");
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return rows(host).endsWith("|out 0 1 Hi Robert, lunch?|");
            }
        }, 10000);
        ((EditText) other.findViewById(R.id.edt_message_content)).setText("At noon?");
        other.findViewById(R.id.btn_message_send).performClick();
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return rows(host).endsWith("|out 0 1 Hi Robert, lunch?|out 0 1 At noon?|");
            }
        }, 10000);
        String history = ChatUsers.history(robert);
        assertTrue(history, history.contains("\"mb\":\"Hi Robert, lunch?\"") && history.contains("\"mb\":\"At noon?\""));
        String mid = MessageActionsTest.column(host, "conf_id", "data1='Hi Robert, lunch?'").replace("|", "");
        assertEquals("200", ChatUsers.as(robert, "/sip", "m", "MESSAGE", "to", "me", "body", "~[CONF:" + mid + "]"));
        assertEquals("200", ChatUsers.as(robert, "/sip", "m", "MESSAGE", "to", "me", "body", "~[ID:r1]Sure, at noon"));
        ChatUsers.push(host);
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return ChatUsers.conversation(other).contains("Sure, at noon");
            }
        }, 10000);

        // the info screen of the first tells when it was delivered
        ListView list = (ListView) other.findViewById(android.R.id.list);
        MessageActionsTest.act(host, list, MessageActionsTest.row(list, 0, "Hi Robert, lunch?"), ForwardMessagesActivityTest.INFO);
        final Activity info = host.waitFor(EventDetailsActivity.class, 5000);
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return ((TextView) info.findViewById(R.id.messages_info_delivered_date)).length() > 0;
            }
        }, 5000);

        // a chat opened on a contact's number from the new-message picker shows what is sent to
        // that number's account and its reply
        info.finish();
        other.finish();
        ChatUsers.threads(host, tabs);
        tabs.findViewById(R.id.messages_new_fab).performClick();
        host.settle(500);
        tabs.findViewById(R.id.messages_new_free_msg).performClick();
        Activity picker = host.waitFor(MessageCreateActivity.class, 3000);
        host.settle(500);
        Screens.tap(picker.getWindow().getDecorView(), "Robert Nowak");
        final MessagesFragmentActivity nowakChat = host.waitFor(MessagesFragmentActivity.class, 5000);
        ((EditText) nowakChat.findViewById(R.id.edt_message_content)).setText("Hi Nowak");
        nowakChat.findViewById(R.id.btn_message_send).performClick();
        assertEquals("200", ChatUsers.as(nowak, "/sip", "m", "MESSAGE", "to", "me", "body", "~[ID:n1]Yes, at one"));
        ChatUsers.push(host);
        host.await(new AppHost.Condition() {
            public boolean holds() {
                String shown = ChatUsers.conversation(nowakChat);
                return shown.contains("Hi Nowak") && shown.contains("Yes, at one");
            }
        }, 10000);
    }
}
