/*
 * Drives the group info screen end to end in Robolectric, as the owner of a group that Ann creates
 * on the server with Bob and Carol. From the info screen she renames the group, removes Carol,
 * makes Bob admin, adds Dave, sets a camera photo and finally leaves. Each change is checked from
 * Bob's side by polling the server's group record, and a rename by Bob is pushed back to her app.
 * The test assigns the shared host field first, and memberOption and waitUntil read it. The last
 * check compares the conversation's event lines, in order and wording.
 */
package unique.packagename.messages.groupchat;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.contacts.Screens;
import unique.packagename.contacts.DeviceContacts;
import unique.packagename.contacts.Users;
import unique.packagename.features.attachment.AttachmentSendTest;
import unique.packagename.features.gallery.DeviceMedia;
import unique.packagename.messages.ChatUsers;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.widget.CollapseActionBarView;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GroupChatInfoTest {

    /**
     * Null until the test assigns it, so memberOption and waitUntil must only run after that.
     */
    private AppHost host;

    /**
     * The owner of a group (made on the server) manages it from its info screen (the photo from
     * the camera); each change reaches the server, and the conversation tells of it, as of the other
     * admin's change.
     */
    @Test
    public void theOwnerRenamesKicksPromotesAddsChangesThePhotoAndLeaves() throws Exception {
        host = new AppHost();
        DeviceContacts.register();
        DeviceMedia.register();
        String ann = Users.signUp("48600333444");
        final String bob = Users.signUp("48600111222");
        String carol = Users.signUp("48600555666");
        // Signed up without a variable so that Dave, added next as a device contact, can be picked
        // as a new member later.
        Users.signUp("48600777888");
        DeviceContacts.add("Dave", "600 777 888");
        // Every later server call refers to this group as id 1, which relies on it being the only
        // group created in this test.
        ChatUsers.group(ann, "addGroup", "{\"gs\":\"Trip\",\"dn\":\"Ann\",\"gm\":[{\"l\":\"" + bob + "\",\"dn\":\"Bob\"},{\"l\":\""
                + carol + "\",\"dn\":\"Carol\"}]}");
        ChatUsers.signInAndStart(host, ann, false);
        GroupChatActivity chat = ChatUsers.openGroup(host);
        // Tapping the chat's toolbar header opens the info screen, which is waited for for up to 5
        // seconds.
        chat.findViewById(R.id.toolbar_header_view).performClick();
        final GroupChatInfoActivity info = host.waitFor(GroupChatInfoActivity.class, 5000);

        ((CollapseActionBarView) info.findViewById(R.id.float_header_view)).getTittleView().performClick();
        // The subject dialog is read as the latest dialog, so it has to be taken right after the
        // title tap, before any other dialog opens.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.gc_subject_edit)).setText("Beach");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Lets the rename run before memberOption opens a dialog, since memberOption also reads
        // whichever dialog came last.
        host.settle(200);
        memberOption(info, "Carol", "Remove Carol");
        memberOption(info, "Bob", "Make Bob admin");
        // All three changes are checked together from Bob's record: subject Beach, no Carol, and
        // "a":true directly after Bob's name, so this check also depends on the key order of the
        // server's JSON.
        waitUntil(new AppHost.Condition() {
            public boolean holds() {
                String group = ChatUsers.group(bob, "getGroup", "{\"id\":1}");
                return group.contains("\"gs\":\"Beach\"") && !group.contains("Carol") && group.contains("\"dn\":\"Bob\",\"a\":true");
            }
        });

        info.findViewById(R.id.gc_add_member_icon).performClick();
        ContactsFragmentActivity pick = host.waitFor(ContactsFragmentActivity.class, 5000);
        final ListView contacts = pick.findViewById(android.R.id.list);
        // The picker fills its list asynchronously, and clicking before the one row exists would
        // find no child at position 0.
        waitUntil(new AppHost.Condition() {
            public boolean holds() {
                return contacts.getCount() == 1;
            }
        });
        contacts.performItemClick(contacts.getChildAt(0), 0, contacts.getItemIdAtPosition(0));
        // The invite container confirms the picked contact, which adds Dave to the group.
        pick.findViewById(R.id.contacts_invite_container).performClick();
        waitUntil(new AppHost.Condition() {
            public boolean holds() {
                return ChatUsers.group(bob, "getGroup", "{\"id\":1}").contains("\"dn\":\"Dave\"");
            }
        });

        // The avatar opens a dialog fragment tagged "photoChange", and the settle lets it attach
        // before its view is read.
        info.findViewById(R.id.avatar_image).performClick();
        host.settle(300);
        Screens.tap(((DialogFragment) info.getSupportFragmentManager().findFragmentByTag("photoChange")).getView(), "Camera");
        host.settle(300);
        // The shot photo leads to a crop screen, which is the current activity and is confirmed
        // with its OK label.
        AttachmentSendTest.shoot(host, AttachmentSendTest.photo(2000));
        Activity crop = host.current();
        Screens.tap(crop.getWindow().getDecorView(), crop.getString(android.R.string.ok));
        // The upload counts as done once Bob can download a non-empty body from the group's avatar
        // path.
        waitUntil(new AppHost.Condition() {
            public boolean holds() {
                return ChatUsers.download(bob, "/avatar/gc/1").length > 0;
            }
        });

        // Bob renames the group on the server. The push then has Ann's app fetch the change until
        // the info screen shows Lake.
        ChatUsers.group(bob, "setGroupSubject", "{\"id\":1,\"dn\":\"Bob\",\"gs\":\"Lake\",\"mid\":true}");
        ChatUsers.push(host);
        waitUntil(new AppHost.Condition() {
            public boolean holds() {
                return ChatUsers.texts(info).contains("Lake");
            }
        });
        info.findViewById(R.id.gc_leave_btn_container).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Leaving is confirmed once the not-participant view shows, and the server then no longer
        // lists Ann.
        waitUntil(new AppHost.Condition() {
            public boolean holds() {
                return info.findViewById(R.id.gc_not_participant).isShown();
            }
        });
        assertTrue(!ChatUsers.group(bob, "getGroup", "{\"id\":1}").contains("Ann"));
        // Closing the info screen returns to the chat, whose event lines are then checked.
        info.finish();
        final GroupChatActivity conversation = host.waitFor(GroupChatActivity.class, 5000);
        waitUntil(new AppHost.Condition() {
            public boolean holds() {
                // Own actions read "You …", Bob's rename is attributed to him, and the whole
                // sequence must appear in exactly this order.
                return ChatUsers.conversation(conversation).contains("You changed the subject from \"Trip\" to \"Beach\", You removed Carol, "
                        + "You made Bob admin, You added Dave, You changed the group photo, Bob changed the subject from \"Beach\" to \"Lake\", You left");
            }
        });
    }

    /**
     * Clicks every laid-out drawer row whose text contains the member name, then every row of the
     * latest dialog's list containing the option. Rows not laid out are never searched. With no
     * matching member row nothing is clicked, and the dialog read next is whichever was shown
     * last.
     */
    private void memberOption(Activity info, String member, String option) {
        RecyclerView list = info.findViewById(R.id.gc_drawer_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.texts(list.getChildAt(i)).contains(member)) {
                list.getChildAt(i).performClick();
            }
        }
        host.settle(200);
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < options.getCount(); i++) {
            View row = options.getChildAt(i);
            if (AppHost.texts(row).contains(option)) {
                options.performItemClick(row, i, 0);
            }
        }
        // Gives the chosen action time to run before the next step.
        host.settle(500);
    }

    /**
     * Polls the condition for up to 10 seconds on the shared host.
     */
    private void waitUntil(AppHost.Condition condition) {
        host.await(condition, 10000);
    }
}
