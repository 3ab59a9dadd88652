/*
 * Seeds a group from Bob with one "Banana split" message and, a second later, twenty fillers that
 * push it above the visible rows. Searching in the chat, "next" scrolls back to that row. "prev"
 * from there, and a fresh search from the very top, must each show the highlight-error toast. The
 * messages tab's search box must then list the message under the messages header, and clicking it
 * opens the group chat.
 */
package unique.packagename.messages.search;

import android.app.Activity;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.contacts.DeviceContacts;
import unique.packagename.contacts.Users;
import unique.packagename.messages.ChatUsers;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.MessageActionsTest;
import unique.packagename.messages.forward.ForwardMessagesActivityTest;
import unique.packagename.tabs.TabsFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Finding a message: inside a conversation, and across the app from the messages tab. */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    @Test
    public void aMessageIsFoundInItsConversationAndFromTheMessagesTab() throws Exception {
        final AppHost host = new AppHost();
        DeviceContacts.register();
        String bob = Users.signUp("48500100200");
        TabsFragmentActivity tabs = Users.signIn(host);
        // The first sync is awaited so the group and messages made afterwards reach the app
        // through the push that follows.
        ForwardMessagesActivityTest.awaitFirstSync(host);
        ChatUsers.group(bob, "addGroup", "{\"gs\":\"Trip\",\"dn\":\"Bob\",\"gm\":[{\"l\":\"me\",\"dn\":\"Me\"}]}");
        ChatUsers.group(bob, "sendMessage", "{\"id\":1,\"dn\":\"Bob\",\"mb\":\"Banana split\",\"mid\":true}");
        // the search steps from message to message by their time, here by the second
        Thread.sleep(1100);
        // Twenty fillers are enough to put the target above the visible rows, which the assertion
        // after the scroll checks.
        for (int i = 0; i < 20; i++) {
            ChatUsers.group(bob, "sendMessage", "{\"id\":1,\"dn\":\"Bob\",\"mb\":\"Filler " + i + "\",\"mid\":true}");
        }
        ChatUsers.push(host);

        // in the conversation, which opens at its newest message: "next" goes back to it
        final GroupChatActivity chat = ChatUsers.openGroup(host);
        final ListView list = (ListView) chat.findViewById(android.R.id.list);
        // every message is in, and the reload that marks them read has passed, before the search scrolls
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return ChatUsers.conversation(chat).contains("Filler 19");
            }
        }, 10000);
        host.settle(1000);
        // The chat opens at its newest message, so the search starts with the last row visible.
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return list.getLastVisiblePosition() == list.getCount() - 1;
            }
        }, 10000);
        final int banana = MessageActionsTest.row(list, 1, "Banana split");
        // The target starts off screen, so seeing it later proves the search scrolled there.
        assertTrue(banana < list.getFirstVisiblePosition());
        shadowOf(chat).clickMenuItem(R.id.messages_menu_search);
        // Lets the search action view appear before its text field is looked up.
        host.settle(300);
        ((EditText) chat.getWindow().getDecorView().findViewById(R.id.menu_search_item)).setText("banana");
        chat.getWindow().getDecorView().findViewById(R.id.menu_search_next).performClick();
        host.await(new AppHost.Condition() {
            public boolean holds() {
                // Succeeds once the target's row lies between the first and last visible
                // positions.
                return list.getFirstVisiblePosition() <= banana && banana <= list.getLastVisiblePosition();
            }
        }, 10000);
        // From the target, "prev" finds no other match and must show the error toast.
        chat.getWindow().getDecorView().findViewById(R.id.menu_search_prev).performClick();
        host.settle(500);
        assertEquals(chat.getString(R.string.messages_search_highlight_error), ShadowToast.getTextOfLatestToast());
        // typed again, from the very top, under the day's header: there is nothing older
        ShadowToast.reset();
        // A large negative scroll reaches the top, which the position check of 0 confirms.
        list.scrollListBy(-100000);
        host.settle(300);
        assertEquals(0, list.getFirstVisiblePosition());
        ((EditText) chat.getWindow().getDecorView().findViewById(R.id.menu_search_item)).setText("banana");
        chat.getWindow().getDecorView().findViewById(R.id.menu_search_next).performClick();
        host.settle(500);
        assertEquals(chat.getString(R.string.messages_search_highlight_error), ShadowToast.getTextOfLatestToast());
        // The chat is closed and the app settles before the tabs' search is used.
        chat.finish();
        host.settle(500);

        // across the app: the search box of the messages tab lists it under messages
        ChatUsers.threads(host, tabs);
        // Rebuilds the options menu so the messages tab's search item can be found in it.
        tabs.invalidateOptionsMenu();
        host.settle(300);
        MenuItem search = shadowOf(tabs).getOptionsMenu().findItem(R.id.action_search);
        search.expandActionView();
        host.settle(300);
        ((SearchView) search.getActionView()).setQuery("banana", false);
        final ExpandableListView results = (ExpandableListView) tabs.findViewById(R.id.search_results_list);
        host.await(new AppHost.Condition() {
            public boolean holds() {
                // The flattened texts must be exactly the messages header, Trip, anything in
                // between, then Banana split, closed by the bracket.
                return AppHost.texts(results).toString().matches("\\[" + tabs.getString(R.string.search_message_header_messages)
                        + ", Trip, .*, Banana split\\]");
            }
        }, 5000);
        // Children only exist for laid-out rows, so the flat position of the first message result
        // is shifted by the first visible position to find its view.
        int row = results.getFlatListPosition(ExpandableListView.getPackedPositionForChild(SearchFragment.TYPE_MESSAGES, 0));
        results.performItemClick(results.getChildAt(row - results.getFirstVisiblePosition()), row, results.getItemIdAtPosition(row));
        Activity opened = host.waitFor(GroupChatActivity.class, 5000);
        assertTrue(ChatUsers.texts(opened).contains("Trip"));
    }
}
