/*
 * Creates a group from the messages tab. The floating button's new-group entry opens the creator,
 * where the only listed contact, Bob, is picked. A first create attempt without a subject must
 * show the empty-subject toast. After the subject Trip is set, creating opens the group chat, and
 * the server record Bob sees must hold the subject and his name. Ann's message must reach Bob's
 * history, and Bob's reply, sent through the server and announced by a push, must show in her
 * conversation after the creation line.
 */
package unique.packagename.messages.groupchat;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.contacts.DeviceContacts;
import unique.packagename.contacts.Users;
import unique.packagename.messages.ChatUsers;
import unique.packagename.messages.GroupChatActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    /**
     * A group made from the messages tab with a contact on the app and a subject (none is refused)
     * opens; what is written there reaches the member, and the member's answer comes back.
     */
    @Test
    public void aGroupMadeWithAPickedContactCarriesMessagesBothWays() {
        final AppHost host = new AppHost();
        DeviceContacts.register();
        final String bob = Users.signUp("48600111222");
        // Bob as a device contact makes him the single row the creator's list waits for.
        DeviceContacts.add("Bob", "600 111 222");
        ChatUsers.signInAndStart(host, Users.signUp("48600333444"), false);
        ListView threads = ChatUsers.threads(host, host.current());
        // The floating button first reveals its options, then the group-message option opens the
        // creator.
        threads.getRootView().findViewById(R.id.messages_new_fab).performClick();
        threads.getRootView().findViewById(R.id.messages_new_gc_msg).performClick();
        GroupChatCreateActivity create = host.waitFor(GroupChatCreateActivity.class, 5000);
        final ListView contacts = create.findViewById(android.R.id.list);
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return contacts.getCount() == 1;
            }
        }, 5000);
        // The row is clicked only after the count reaches one, since the list loads
        // asynchronously.
        contacts.performItemClick(contacts.getChildAt(0), 0, contacts.getItemIdAtPosition(0));
        create.findViewById(R.id.contacts_invite_container).performClick();
        host.settle(300);
        // With no subject set, creating is refused and the toast must be exactly the empty-subject
        // string.
        create.findViewById(R.id.gc_action_btn_create_group).performClick();
        host.settle(200);
        assertEquals(create.getString(R.string.gc_subject_empty), ShadowToast.getTextOfLatestToast());
        // Tapping the subject field opens a dialog, which is read as the latest one.
        create.findViewById(R.id.gc_subject_edit).performClick();
        AlertDialog subject = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) subject.findViewById(R.id.gc_subject_edit)).setText("Trip");
        subject.getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.settle(200);
        create.findViewById(R.id.gc_action_btn_create_group).performClick();

        // Creation goes through the server, so up to 10 seconds are allowed for the chat to open.
        final GroupChatActivity chat = host.waitFor(GroupChatActivity.class, 10000);
        String group = ChatUsers.group(bob, "getGroup", "{\"id\":1}");
        // Using the record as the failure message prints what the server actually held.
        assertTrue(group, group.contains("\"gs\":\"Trip\"") && group.contains("\"dn\":\"Bob\""));
        ((EditText) chat.findViewById(R.id.edt_message_content)).setText("Hello all");
        chat.findViewById(R.id.btn_message_send).performClick();
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return ChatUsers.history(bob).contains("Hello all");
            }
        }, 10000);

        // Bob writes through the server, and the push makes Ann's app fetch it.
        ChatUsers.group(bob, "sendMessage", "{\"id\":1,\"dn\":\"Bob\",\"mb\":\"Hi Ann\",\"mid\":true}");
        ChatUsers.push(host);
        host.await(new AppHost.Condition() {
            public boolean holds() {
                // The creation line must directly precede Ann's own message.
                return ChatUsers.conversation(chat).contains("You created the group \"Trip\", Hello all");
            }
        }, 10000);
        host.await(new AppHost.Condition() {
            public boolean holds() {
                // Incoming group messages show with the sender's name before the text.
                return ChatUsers.conversation(chat).contains("Bob, Hi Ann");
            }
        }, 10000);
    }
}
