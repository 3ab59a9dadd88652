/*
 * Drives the app's history sync end to end against the test server. Each round changes something
 * on the server or the device, calls ChatUsers.push to start a sync, then polls with host.await
 * until the thread list or the server history shows the result. A group message from bob shows up
 * as a thread. A star set in the chat reaches ann's server history. A thread flag posted through
 * postFlags, as another device would post it, empties the list. A deleted chat is then checked
 * against the next sync. All rounds share one AppHost, one signed-in session and the threads
 * ListView, so each check depends on the rounds before it.
 */
package unique.packagename.events.sync;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.contacts.DeviceContacts;
import unique.packagename.contacts.Users;
import unique.packagename.messages.ChatUsers;
import unique.packagename.messages.ConversationTest;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.MessageActionsTest;
import unique.packagename.messages.MsgThreadsFragmentTest;
import unique.packagename.messages.forward.ForwardMessagesActivityTest;
import unique.packagename.tabs.TabsFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The full history sync, run on news pushed to the device: it brings what changed on the server,
 * takes the device's flags (a starred message) there, and the threads' flags set elsewhere here.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsSyncServiceTest {

    /** What another device of the user posts as its flags (v2 history API, a JSON body). */
    static int postFlags(String login, String json) throws Exception {
        // Opens a connection to the server's v2 flags endpoint. setDoOutput below, together with
        // getOutputStream, turns the default GET into a POST with a body.
        HttpURLConnection c = (HttpURLConnection) new URL(AppHost.server().getBaseUrl() + "/v2/history/events/flags").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // Basic authorization is the login and the shared test password joined by a colon, encoded
        // as UTF-8 bytes and then as Base64.
        c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString((login + ":" + Users.PASSWORD).getBytes("UTF-8")));
        OutputStream out = c.getOutputStream();
        out.write(json.getBytes("UTF-8"));
        out.close();
        // Reading the response code sends the request and waits for the reply; callers compare it
        // with 200.
        return c.getResponseCode();
    }

    @Test
    public void newsComeStarsGoAndThreadFlagsSetElsewhereApplyHere() throws Exception {
        final AppHost host = new AppHost();
        DeviceContacts.register();
        ChatUsers.signUp("ann");
        String bob = ChatUsers.signUp("bob");
        TabsFragmentActivity tabs = ChatUsers.signInAndStart(host, "ann");
        ForwardMessagesActivityTest.awaitFirstSync(host);
        final ListView threads = ChatUsers.threads(host, tabs);
        host.settle(500);
        // After the first sync has settled, the info bar must not be shown.
        assertFalse(tabs.findViewById(R.id.info_bar).isShown());

        ChatUsers.group(bob, "addGroup", "{\"gs\":\"Trip\",\"dn\":\"Bob\",\"gm\":[{\"l\":\"ann\",\"dn\":\"Ann\"}]}");
        ChatUsers.group(bob, "sendMessage", "{\"id\":1,\"dn\":\"Bob\",\"mb\":\"Hi\",\"mid\":true}");
        ChatUsers.push(host);
        host.await(new AppHost.Condition() {
            public boolean holds() {
                // The regex is anchored at both ends, so the list must hold exactly the Trip row
                // with its texts ending in 1; any extra row fails the match.
                return AppHost.texts(threads).toString().matches("\\[Trip, .*, 1\\]");
            }
        }, 10000);

        GroupChatActivity chat = ChatUsers.openGroup(host);
        ListView list = (ListView) chat.findViewById(android.R.id.list);
        host.settle(500);
        // Applies the STAR action to the row found by its position and its Hi text.
        MessageActionsTest.act(host, list, MessageActionsTest.row(list, 1, "Hi"), MessageActionsTest.STAR);
        chat.finish();
        ChatUsers.push(host);
        host.await(new AppHost.Condition() {
            public boolean holds() {
                // Passes once ann's server history holds "fs":1 before the body field, and [^}]*
                // keeps both keys inside one JSON object; the body is bob's Hi behind the group
                // header with any message id.
                return ChatUsers.history("ann").matches(".*\"fs\":1,[^}]*\"mb\":\"~\\[GC M:'MG' GID:1 MID:\\d+\\]Hi\".*");
            }
        }, 10000);

        // Flags thread "1" under thg as another device of ann would; the server must accept this
        // with 200 before the push.
        assertEquals(200, postFlags("ann", "{\"a\":{\"thg\":[\"1\"]}}"));
        ChatUsers.push(host);
        host.await(new AppHost.Condition() {
            public boolean holds() {
                // The flag set elsewhere removes the Trip thread here, so the list adapter ends
                // empty.
                return threads.getAdapter().getCount() == 0;
            }
        }, 10000);

        // a note to herself stays on the device; carl has no account, so her message to him fails
        Activity notes = MessageActionsTest.open(host, "ann", "Note");
        // The note to herself must show both its outgoing row and its incoming copy before the
        // activity is closed.
        ConversationTest.awaitRows(host, "out 0 3 Note|in 0 2 Note|");
        notes.finish();
        MessageActionsTest.open(host, "carl", "Are you there").finish();
        host.await(new AppHost.Condition() {
            public boolean holds() {
                // Both threads must be listed, carl's above ann's, each followed by its last text.
                return AppHost.texts(threads).toString().matches("\\[carl, .*Are you there, ann, .*Note\\]");
            }
        }, 10000);

        // the notes' chat is deleted; the next sync brings bob's message and leaves carl's chat
        MsgThreadsFragmentTest.tap(host, MsgThreadsFragmentTest.select(threads, 1), tabs.getString(R.string.delete_chat));
        // Bob sends ann a direct SIP MESSAGE through the server; the helper returns the server's
        // status as a string.
        assertEquals("200", ChatUsers.as(bob, "/sip", "m", "MESSAGE", "to", "ann", "body", "~[ID:b1]Lunch?"));
        ChatUsers.push(host);
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return AppHost.texts(threads).toString().contains("Lunch?");
            }
        }, 10000);
        // The sync that brought Lunch? must have left carl's thread, with its failed message, in
        // the list.
        assertTrue(AppHost.texts(threads).toString(), AppHost.texts(threads).toString().contains("Are you there"));
    }
}
