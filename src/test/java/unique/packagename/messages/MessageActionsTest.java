/*
 * Runs a message's long-press actions in the conversation with one's own account and checks their
 * effects in the events provider, the clipboard, the starred list and the reply preview. row finds
 * a message's list position, and act checks that row and runs one action-bar item by id through
 * the action mode that MsgThreadsFragmentTest.select returns. column reads one provider column as
 * "value|value|", and open starts a chat and sends a text. Each check comes after act's settle or
 * an await, so that the action has taken effect first.
 */
package unique.packagename.messages;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvatra.sip.SipUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.contacts.DeviceContacts;
import unique.packagename.contacts.Users;
import unique.packagename.events.EventsContract;
import unique.packagename.features.starredmessages.StarredMessagesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** What a long press on messages of a conversation offers (the action bar's items by id). */
@RunWith(RobolectricTestRunner.class)
public class MessageActionsTest {

    /**
     * Item ids passed to act. Each is a distinct single bit, and ForwardMessagesActivityTest
     * defines SHARE, INFO and FORWARD (0x40 to 0x100) beside them.
     */
    public static final int RESEND = 0x2, DELETE = 0x4, COPY = 0x8, STAR = 0x10, UNSTAR = 0x20, REPLY = 0x200;

    /** The list position of the conversation's row with that direction and text. */
    public static int row(ListView list, int direction, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Column 12 is compared with the direction and column 27 with the text. Adapter
            // positions whose item is not a Cursor are skipped.
            if (item instanceof Cursor && ((Cursor) item).getInt(12) == direction && text.equals(((Cursor) item).getString(27))) {
                return i;
            }
        }
        // A missing row fails the test here, naming the text.
        throw new AssertionError("no row " + text);
    }

    public static void act(AppHost host, ListView list, int position, int item) {
        // Checking the row opens the action mode, and the item runs by its id with flags 0. The
        // 500 ms settle lets its effect land before callers assert.
        MsgThreadsFragmentTest.select(list, position).getMenu().performIdentifierAction(item, 0);
        host.settle(500);
    }

    static String column(AppHost host, String column, String selection) {
        // The selection goes straight to the provider, and rows come in _id order. One matching
        // row holding 480 gives "480|"; no match gives "".
        Cursor c = host.app.getContentResolver().query(EventsContract.DataColumns.CONTENT_URI, new String[]{column}, selection, null, "_id");
        StringBuilder b = new StringBuilder();
        while (c.moveToNext()) {
            b.append(c.getString(0)).append('|');
        }
        c.close();
        return b.toString();
    }

    public static MessagesFragmentActivity open(AppHost host, String login, String text) {
        // Returns right after the click, without waiting for the message to go out, so callers
        // await the rows they expect.
        host.app.startActivity(MessagesFragmentActivity.newInstance(host.app, new SipUri(login), null));
        MessagesFragmentActivity chat = host.waitFor(MessagesFragmentActivity.class, 5000);
        ((EditText) chat.findViewById(R.id.edt_message_content)).setText(text);
        chat.findViewById(R.id.btn_message_send).performClick();
        return chat;
    }

    @Test
    public void messagesAreCopiedStarredAnsweredDeletedAndResent() throws Exception {
        final AppHost host = new AppHost();
        DeviceContacts.register();
        Users.signIn(host);
        MessagesFragmentActivity chat = open(host, "me", "Hello me");
        // Waits for the sent row and the copy that comes back, in the form ConversationTest.rows
        // reports, before any row is acted on.
        ConversationTest.awaitRows(host, "out 0 3 Hello me|in 0 2 Hello me|");
        // Gives the list time to show both rows before row() scans its adapter.
        host.settle(500);
        ListView list = (ListView) chat.findViewById(android.R.id.list);

        act(host, list, row(list, 0, "Hello me"), COPY);
        assertEquals("Hello me", ((ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

        // starred, it is in the starred messages (as the settings open them); unstarred, it is not
        act(host, list, row(list, 0, "Hello me"), STAR);
        host.app.startActivity(new Intent(host.app, StarredMessagesActivity.class).putExtra("all", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Activity starred = host.waitFor(StarredMessagesActivity.class, 5000);
        // The listed texts double as the failure message.
        assertTrue(ChatUsers.texts(starred), ChatUsers.texts(starred).contains("Hello me"));
        starred.finish();
        act(host, list, row(list, 0, "Hello me"), UNSTAR);
        host.app.startActivity(new Intent(host.app, StarredMessagesActivity.class).putExtra("all", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        starred = host.waitFor(StarredMessagesActivity.class, 5000);
        assertFalse(ChatUsers.texts(starred), ChatUsers.texts(starred).contains("Hello me"));
        starred.finish();
        host.settle(300);

        // a reply goes out with what it answers, which both sides show above it
        act(host, list, row(list, 1, "Hello me"), REPLY);
        // REPLY on the incoming copy (direction 1) fills the reply preview with the quoted text
        // before anything is sent.
        assertTrue(AppHost.texts(chat.findViewById(R.id.replay_component)).contains("Hello me"));
        ((EditText) chat.findViewById(R.id.edt_message_content)).setText("Answer");
        chat.findViewById(R.id.btn_message_send).performClick();
        ConversationTest.awaitRows(host, "out 0 3 Hello me|in 0 2 Hello me|out 0 3 Answer|in 0 2 Answer|");
        // Each value column gives ends in a pipe, so the pattern needs at least two Answer rows
        // whose data_replay starts with a brace and quotes "Hello me".
        assertTrue(column(host, "data_replay", "data1='Answer'").matches("\\{.*\"Hello me\".*\\|\\{.*\"Hello me\".*\\|"));
        assertFalse(chat.findViewById(R.id.replay_component).isShown());

        act(host, list, row(list, 1, "Hello me"), DELETE);
        // Deleting keeps the incoming row and sets deleted to 1; "1|" means exactly one such row.
        assertEquals("1|", column(host, "deleted", "deleted=1 AND direction=1 AND data1='Hello me'"));
        // A split length of 4 means "Hello me" shows three times between other text once the
        // incoming copy is hidden.
        assertEquals(ChatUsers.conversation(chat), 4, ChatUsers.conversation(chat).split("Hello me").length);
        chat.finish();

        // bob has no account, so the provider's SIP server refuses it: the message fails, and is offered and sent again
        chat = open(host, "bob", "Are you there");
        // Waits up to 10 s for bob's row to carry error 480.
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return column(host, "error", "number='bob'").equals("480|");
            }
        }, 10000);
        // The failed attempt's timestamp, kept so the resent attempt can be told apart.
        final String failedAt = column(host, "process_timestamp", "number='bob'");
        list = (ListView) chat.findViewById(android.R.id.list);
        host.settle(500);
        act(host, list, row(list, 0, "Are you there"), RESEND);
        host.await(new AppHost.Condition() {
            public boolean holds() {
                String now = column(host, "process_timestamp", "number='bob'");
                // The error already held before resending, so the condition also needs a
                // process_timestamp that compares greater as a string.
                return column(host, "error", "number='bob'").equals("480|") && now.compareTo(failedAt) > 0;
            }
        }, 10000);
    }
}
