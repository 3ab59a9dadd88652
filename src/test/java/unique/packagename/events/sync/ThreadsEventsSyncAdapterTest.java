package unique.packagename.events.sync;

import android.database.Cursor;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.AppHost;
import unique.packagename.contacts.DeviceContacts;
import unique.packagename.events.EventsContract;
import unique.packagename.messages.ChatUsers;
import unique.packagename.messages.GroupChatActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Older history of one thread: a device's first sync brings each thread's newest message, and
 * the conversation asks for the rest, a page at a time, as it is scrolled to its start.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreadsEventsSyncAdapterTest {

    static int count(AppHost host, String selection) {
        Cursor c = host.app.getContentResolver().query(EventsContract.GroupChat.CONTENT_URI, null, selection, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    static void post(String login, String text) {
        ChatUsers.group(login, "sendMessage", "{\"id\":1,\"dn\":\"Bob\",\"mb\":\"" + text + "\",\"mid\":true}");
    }

    @Test
    public void olderMessagesComePageByPageAsTheConversationIsScrolledUp() throws Exception {
        final AppHost host = new AppHost();
        DeviceContacts.register();
        ChatUsers.signUp("ann");
        String bob = ChatUsers.signUp("bob");
        ChatUsers.group(bob, "addGroup", "{\"gs\":\"Trip\",\"dn\":\"Bob\",\"gm\":[{\"l\":\"ann\",\"dn\":\"Ann\"}]}");
        post(bob, "Old 1");
        // a reply names the message it answers by its id (here the server's message id 2)
        post(bob, "{\\\"replay\\\":{\\\"id\\\":\\\"2\\\"}}Re old");
        for (int i = 0; i < 88; i++) {
            post(bob, "First " + i);
        }
        // history pages go by the second, so the next ones are a second later
        Thread.sleep(1100);
        for (int i = 0; i < 30; i++) {
            post(bob, "Then " + i);
        }
        ChatUsers.signInAndStart(host, "ann");
        final ListView threads = ChatUsers.threads(host, host.current());
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return AppHost.texts(threads).toString().contains("Then 29");
            }
        }, 10000);
        assertEquals(1, count(host, null));

        // the conversation holds one message: older ones come, 100 a time, as it is scrolled to
        // its start; the reply is then shown under what it answers
        threads.performItemClick(threads.getChildAt(0), 0, threads.getItemIdAtPosition(0));
        final GroupChatActivity chat = host.waitFor(GroupChatActivity.class, 5000);
        final ListView list = (ListView) chat.findViewById(android.R.id.list);
        host.await(new AppHost.Condition() {
            public boolean holds() {
                list.scrollListBy(-100000);
                return count(host, null) == 121;
            }
        }, 15000);
        Cursor reply = host.app.getContentResolver().query(EventsContract.GroupChat.CONTENT_URI, new String[]{"data_replay"},
                "data1='Re old'", null, null);
        assertTrue(reply.moveToFirst());
        assertTrue(reply.getString(0), reply.getString(0).contains("Old 1"));
        reply.close();
        Cursor thread = host.app.getContentResolver().query(unique.packagename.events.ThreadsContract.DataColumns.CONTENT_URI,
                new String[]{"th_sync_finished"}, "th_number='1'", null, null);
        assertTrue(thread.moveToFirst());
        assertEquals(1, thread.getInt(0));
        thread.close();
    }
}
