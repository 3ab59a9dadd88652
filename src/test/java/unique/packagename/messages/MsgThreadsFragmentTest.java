/*
 * Tests the messages tab's thread list end to end. Bob, another account, creates the group "Trip"
 * with one message, a push brings it in, and a message to oneself makes the second thread. The
 * same list is then opened, muted and unmuted, marked read, mailed, archived, unarchived and
 * deleted. select, titles and tap drive a row's action mode by menu title, and
 * MessageActionsTest.act reuses select. count reports how many provider rows match a selection,
 * which is how the test checks deletion and read state.
 */
package unique.packagename.messages;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvatra.sip.SipUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.contacts.DeviceContacts;
import unique.packagename.contacts.Users;
import unique.packagename.events.EventsContract;
import unique.packagename.features.archive.ArchivedEventsActivity;
import unique.packagename.messages.forward.ForwardMessagesActivityTest;
import unique.packagename.tabs.TabsFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The messages tab: its threads, what a long press offers on them, and its menu. */
@RunWith(RobolectricTestRunner.class)
public class MsgThreadsFragmentTest {

    /** Long-presses the row and gives the titles the action bar then offers. */
    public static ActionMode select(ListView list, int position) {
        // Checking the row stands in for the long press. The action mode the list then holds is
        // read from AbsListView's private mChoiceActionMode, since the list has no public getter
        // for it.
        list.setItemChecked(position, true);
        return ReflectionHelpers.getField(list, "mChoiceActionMode");
    }

    /**
     * Gives "Title|Title|" in menu order, so a contains check on "A|B|" also proves that B
     * directly follows A.
     */
    public static String titles(ActionMode mode) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < mode.getMenu().size(); i++) {
            b.append(mode.getMenu().getItem(i).getTitle()).append('|');
        }
        return b.toString();
    }

    /**
     * Matches the exact visible title and runs that item by its id. The 1 s settle lets dialogs or
     * list changes land.
     */
    public static void tap(AppHost host, ActionMode mode, String title) {
        for (int i = 0; i < mode.getMenu().size(); i++) {
            if (title.equals(mode.getMenu().getItem(i).getTitle().toString())) {
                mode.getMenu().performIdentifierAction(mode.getMenu().getItem(i).getItemId(), 0);
                host.settle(1000);
                return;
            }
        }
        // Fails with every offered title, so a missing or renamed item is visible at once.
        throw new AssertionError(title + " not offered: " + titles(mode));
    }

    static int count(AppHost host, String selection) {
        // A null projection asks for all columns; only the number of matching rows is used.
        Cursor c = host.app.getContentResolver().query(EventsContract.DataColumns.CONTENT_URI, null, selection, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Every step works on the same list, so each step relies on the thread order and state the
     * earlier steps left.
     */
    @Test
    public void threadsAreOpenedMarkedMutedMailedArchivedDeletedAndRefreshed() throws Exception {
        final AppHost host = new AppHost();
        DeviceContacts.register();
        String bob = Users.signUp("48500100200");
        TabsFragmentActivity tabs = Users.signIn(host);
        // Waits out the first sync so Bob's group actions below arrive through the later ones.
        ForwardMessagesActivityTest.awaitFirstSync(host);
        ChatUsers.group(bob, "addGroup", "{\"gs\":\"Trip\",\"dn\":\"Bob\",\"gm\":[{\"l\":\"me\",\"dn\":\"Me\"}]}");
        ChatUsers.group(bob, "sendMessage", "{\"id\":1,\"dn\":\"Bob\",\"mb\":\"Hi all\",\"mid\":true}");
        // The push makes the app fetch what Bob just did in the group.
        ChatUsers.push(host);
        host.app.startActivity(MessagesFragmentActivity.newInstance(host.app, new SipUri("me"), null));
        Activity chat = host.waitFor(MessagesFragmentActivity.class, 5000);
        ((EditText) chat.findViewById(R.id.edt_message_content)).setText("Hello me");
        chat.findViewById(R.id.btn_message_send).performClick();
        // Waits for the self conversation to finish the round trip, so both threads exist before
        // the tab is read.
        ConversationTest.awaitRows(host, "out 0 3 Hello me|in 0 2 Hello me|");
        chat.finish();
        final ListView list = ChatUsers.threads(host, tabs);
        host.await(new AppHost.Condition() {
            public boolean holds() {
                // Wants the self thread listed before Trip, and the group row's last text to be 1.
                // That trailing 1 is gone after mark as read (checked below).
                return AppHost.texts(list).toString().matches(".*me, .*, Hello me, Trip, .*, 1\\]");
            }
        }, 10000);

        // open
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // Row 0 is the self thread, as the pattern above ordered it.
        chat = host.waitFor(MessagesFragmentActivity.class, 5000);
        assertTrue(ChatUsers.texts(chat), ChatUsers.texts(chat).contains("Hello me"));
        chat.finish();
        host.settle(500);

        // muted while unread, the group offers unmute and mark as read; it is unmuted again
        tap(host, select(list, 1), tabs.getString(R.string.contact_info_custom_mute));
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            if (f instanceof MsgThreadsFragment) {
                // The mute dialog lives in the thread fragment's child fragment manager under this
                // tag; its positive button confirms the default choice.
                DialogFragment dialog = (DialogFragment) f.getChildFragmentManager().findFragmentByTag("MUTE_DIALOG_TAG");
                ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        host.settle(500);
        // The two titles must appear next to each other in this order.
        assertTrue(titles(select(list, 1)).contains(tabs.getString(R.string.contact_info_custom_unmute) + "|"
                + tabs.getString(R.string.mark_as_read) + "|"));
        tap(host, select(list, 1), tabs.getString(R.string.contact_info_custom_unmute));

        // mark read: the group's unread count goes
        tap(host, select(list, 1), tabs.getString(R.string.mark_as_read));
        // No type 4 row is still flagged new.
        assertEquals(0, count(host, "type=4 AND new=1"));
        // With no unread count left, the group row's texts end with its name.
        assertTrue(AppHost.texts(list).toString().endsWith("\"Trip\"]"));

        // mute for 8 hours, then unmute
        tap(host, select(list, 1), tabs.getString(R.string.contact_info_custom_mute));
        Fragment page = null;
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            if (f instanceof MsgThreadsFragment) {
                page = f;
            }
        }
        // page is the last MsgThreadsFragment found, the one whose dialog is confirmed.
        DialogFragment dialog = (DialogFragment) page.getChildFragmentManager().findFragmentByTag("MUTE_DIALOG_TAG");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(500);
        tap(host, select(list, 1), tabs.getString(R.string.contact_info_custom_unmute));
        assertTrue(titles(select(list, 1)).contains(tabs.getString(R.string.contact_info_custom_mute) + "|"));
        // Ends the action mode, so the next selection of row 0 starts with no row checked.
        select(list, 1).finish();

        // the 1:1 chat by e-mail
        tap(host, select(list, 0), tabs.getString(R.string.send_chat_by_emai));
        List<Intent> outside = host.outside();
        // The app's last outgoing intent is a chooser; the mail intent it offers sits in its
        // EXTRA_INTENT.
        Intent mail = outside.get(outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        // The extras are the failure message.
        assertTrue(String.valueOf(mail.getExtras()), mail.getStringExtra(Intent.EXTRA_TEXT).contains("me: Hello me"));

        // archive, see it among the archived, unarchive it there
        tap(host, select(list, 0), tabs.getString(R.string.archive_chat));
        // Archiving moves the self thread out, so Trip comes first.
        assertTrue(AppHost.texts(list).toString(), AppHost.texts(list).toString().startsWith("[Trip"));
        shadowOf(tabs).clickMenuItem(R.id.action_show_archived);
        ArchivedEventsActivity archived = host.waitFor(ArchivedEventsActivity.class, 5000);
        ListView archivedList = (ListView) archived.findViewById(android.R.id.list);
        assertTrue(ChatUsers.texts(archived).contains("Hello me"));
        tap(host, select(archivedList, 0), tabs.getString(R.string.unarchive_chat));
        // Only data rows count, with header and footer views taken off.
        assertEquals(0, archivedList.getAdapter().getCount() - archivedList.getFooterViewsCount() - archivedList.getHeaderViewsCount());
        archived.finish();
        host.settle(1000);
        // Both threads are listed again after the unarchive.
        assertEquals(2, list.getAdapter().getCount());

        // delete the group's chat; refreshing hands the deletion to the server, and once it took it
        // the rows go
        tap(host, select(list, 1), tabs.getString(R.string.delete_chat));
        assertEquals(1, list.getAdapter().getCount());
        // Deleting hides the thread at once but only flags its two rows deleted=1; they stay in
        // the provider until the server has taken the deletion.
        assertEquals(2, count(host, "type=4 AND deleted=1"));
        shadowOf(tabs).clickMenuItem(R.id.action_refresh);
        host.await(new AppHost.Condition() {
            public boolean holds() {
                // The rows leave the provider once refresh has handed the deletion over.
                return count(host, "type=4") == 0;
            }
        }, 10000);
    }
}
