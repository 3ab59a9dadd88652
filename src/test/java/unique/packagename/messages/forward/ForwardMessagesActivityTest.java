/*
 * Tests taking messages beyond their conversation: forwarding to a picked thread, reading a group
 * message's receipts, and sharing a received picture to another app. Both tests send "Hello me" to
 * oneself, then use MessageActionsTest.act on its row to open the forward picker. The first has
 * Bob create a group holding an uploaded picture, then checks the group's server history, its
 * receipts in the info screen, and the share intent. The second recreates the picker as on a
 * rotation and checks that a thread checked there still gets the copy.
 */
package unique.packagename.messages.forward;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import unique.packagename.AppHost;
import unique.packagename.contacts.DeviceContacts;
import unique.packagename.contacts.Users;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.messages.ChatUsers;
import unique.packagename.messages.ConversationTest;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.MessageActionsTest;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.MsgThreadsFragment;
import unique.packagename.messages.info.EventDetailsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Messages taken elsewhere: forwarded to a group, their delivery there, and shared out. */
@RunWith(RobolectricTestRunner.class)
public class ForwardMessagesActivityTest {

    /**
     * Further action-bar item ids for MessageActionsTest.act, next to that class's bits.
     */
    public static final int SHARE = 0x40, INFO = 0x80, FORWARD = 0x100;

    /** Waits for the first history sync, so what others do next comes by the later ones. */
    public static void awaitFirstSync(final AppHost host) {
        host.await(new AppHost.Condition() {
            public boolean holds() {
                // "true".equals also covers the value not being set yet, which returns false and
                // keeps the wait going (up to 10 s).
                return "true".equals(AccountManager.get(host.app).getUserData(Authenticator.getAccount(host.app),
                        "com.ccphone.pbx.EVENTS_FIRST_TIME_SYNC_FINISHED"));
            }
        }, 10000);
    }

    @Test
    public void aMessageIsForwardedToAGroupWhoseReceiptsItsInfoShowsAndAPictureIsShared() throws Exception {
        final AppHost host = new AppHost();
        DeviceContacts.register();
        final String bob = Users.signUp("48500100200");
        Users.signIn(host);
        awaitFirstSync(host);
        ChatUsers.group(bob, "addGroup", "{\"gs\":\"Trip\",\"dn\":\"Bob\",\"gm\":[{\"l\":\"me\",\"dn\":\"Me\"}]}");
        // Uploads a file for the pair bob;me and gets the id that the message below names.
        String id = ChatUsers.upload(bob, bob + ";me", new byte[]{1, 2, 3}, new byte[]{4, 5, 6});
        ChatUsers.group(bob, "sendMessage", "{\"id\":1,\"dn\":\"Bob\",\"mb\":\"~[ATT RID:'" + id + "' type:'0' ext:'.jpg' or:'0']\",\"mid\":true}");
        // The push brings Bob's group actions to the app.
        ChatUsers.push(host);
        MessagesFragmentActivity chat = MessageActionsTest.open(host, "me", "Hello me");
        ConversationTest.awaitRows(host, "out 0 3 Hello me|in 0 2 Hello me|");
        host.settle(500);

        // forward: the group is picked among the recent threads, and gets the text from the server
        ListView list = (ListView) chat.findViewById(android.R.id.list);
        MessageActionsTest.act(host, list, MessageActionsTest.row(list, 0, "Hello me"), FORWARD);
        FragmentActivity forward = host.waitFor(ForwardMessagesActivity.class, 5000);
        ListView recent = null;
        for (Fragment page : forward.getSupportFragmentManager().getFragments()) {
            // Takes the first thread fragment among the picker's fragments; later ones are
            // ignored.
            if (page instanceof MsgThreadsFragment && recent == null) {
                recent = ((MsgThreadsFragment) page).getListView();
            }
        }
        // The group may be either of the two recent threads, so the row whose texts contain Trip
        // is the one checked.
        int group = AppHost.texts(recent.getChildAt(0)).contains("Trip") ? 0 : 1;
        recent.performItemClick(recent.getChildAt(group), group, recent.getItemIdAtPosition(group));
        host.settle(300);
        // The share button sends to the checked thread.
        forward.findViewById(unique.packagename.R.id.share_fab).performClick();
        host.await(new AppHost.Condition() {
            public boolean holds() {
                // The forwarded text follows a bracketed prefix in Bob's server history.
                return ChatUsers.history(bob).contains("]Hello me\"");
            }
        }, 10000);
        chat.finish();

        // info: Bob's app confirms and reads it; the group's sender sees who did
        String mid = ChatUsers.history(bob).replaceAll(".*\"mb\":\"~\\[GC M:'MG' GID:1 MID:(\\d+)\\]Hello me\".*", "$1");
        // mid is the number taken from the MID field of the forwarded entry in Bob's history; for
        // example "…MID:42]Hello me" gives 42. Bob then confirms and reads that message.
        ChatUsers.group(bob, "confMessage", "{\"id\":1,\"dn\":\"Bob\",\"mid\":" + mid + "}");
        ChatUsers.group(bob, "readMessage", "{\"id\":1,\"dn\":\"Bob\",\"mid\":" + mid + "}");
        // Opens the group whose id is "1", the one Bob created above.
        host.app.startActivity(GroupChatActivity.newInstance(host.app, "1").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        final GroupChatActivity gchat = host.waitFor(GroupChatActivity.class, 5000);
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return ChatUsers.conversation(gchat).contains("Hello me");
            }
        }, 10000);
        list = (ListView) gchat.findViewById(android.R.id.list);
        // Row 0 with that text is the forwarded outgoing message.
        MessageActionsTest.act(host, list, MessageActionsTest.row(list, 0, "Hello me"), INFO);
        final Activity info = host.waitFor(EventDetailsActivity.class, 5000);
        host.await(new AppHost.Condition() {
            public boolean holds() {
                // The info screen lists Bob once his confirm and read have arrived.
                return ChatUsers.texts(info).contains("Bob");
            }
        }, 5000);
        info.finish();
        host.settle(300);

        // share: Bob's picture goes to another app as its file
        MessageActionsTest.act(host, list, MessageActionsTest.row(list, 1, id), SHARE);
        List<Intent> outside = host.outside();
        // The last outgoing intent is a chooser wrapping the real send intent.
        Intent sent = outside.get(outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared stream names the file as the id plus the .jpg extension from the message.
        assertTrue(String.valueOf(sent.getExtras()), String.valueOf(sent.getParcelableExtra(Intent.EXTRA_STREAM)).endsWith(id + ".jpg"));
    }

    @Test
    public void aThreadCheckedAfterThePickerIsTurnedGetsTheMessage() throws Exception {
        final AppHost host = new AppHost();
        DeviceContacts.register();
        Users.signIn(host);
        MessagesFragmentActivity chat = MessageActionsTest.open(host, "me", "Hello me");
        ConversationTest.awaitRows(host, "out 0 3 Hello me|in 0 2 Hello me|");
        host.settle(500);
        ListView list = (ListView) chat.findViewById(android.R.id.list);
        MessageActionsTest.act(host, list, MessageActionsTest.row(list, 0, "Hello me"), FORWARD);
        FragmentActivity picker = host.waitFor(ForwardMessagesActivity.class, 5000);

        // turned to landscape, the picker is built again from what it saved; the thread checked there gets a copy
        ActivityController<ForwardMessagesActivity> turned = Robolectric.buildActivity(ForwardMessagesActivity.class, picker.getIntent()).setup().recreate();
        // The rebuilt picker stands in for the original, which is closed so only one stays open.
        picker.finish();
        host.settle(500);
        ListView recent = null;
        for (Fragment page : turned.get().getSupportFragmentManager().getFragments()) {
            if (page instanceof MsgThreadsFragment && recent == null) {
                recent = ((MsgThreadsFragment) page).getListView();
            }
        }
        // Only the self conversation exists here, so row 0 is it.
        recent.performItemClick(recent.getChildAt(0), 0, recent.getItemIdAtPosition(0));
        host.settle(300);
        turned.get().findViewById(unique.packagename.R.id.share_fab).performClick();
        // A second out and in pair proves the copy went through the rebuilt picker.
        ConversationTest.awaitRows(host, "out 0 3 Hello me|in 0 2 Hello me|out 0 3 Hello me|in 0 2 Hello me|");
    }
}
