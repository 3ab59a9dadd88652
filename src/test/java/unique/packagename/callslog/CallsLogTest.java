/*
 * Fills lena's calls log with three kinds of call: an outgoing call to a signed-up chat user, a
 * declined call from bob and an answered call from carl. It then drives the log tab through its
 * filters, calling back from a row, the entry's message and video actions, and deleting a checked
 * row. The helpers look up the log fragment through the tabs field on every call, so the test must
 * set tabs first. The outgoing call is also followed in the events provider, where its row's
 * source id changes once an events sync has run.
 */
package unique.packagename.callslog;

import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.sip.SipUri;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.calling.CallActivity;
import unique.packagename.calling.Calls;
import unique.packagename.events.EventsContract;
import unique.packagename.messages.ChatUsers;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.tabs.TabsFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CallsLogTest {

    private AppHost host;
    private TabsFragmentActivity tabs;

    /** A call from the far end, which the user answers and ends, or declines. */
    private void callFrom(String from, boolean answer) {
        Calls.call(from, "lena", false);
        final CallActivity call = host.waitFor(CallActivity.class, 5000);
        if (answer) {
            call.findViewById(R.id.active_main_accept_call).performClick();
            host.settle(500);
        }
        call.findViewById(R.id.active_main_call_end).performClick();
        // Waiting until the call screen finishes means the next call, or the log check, starts
        // with no call screen open.
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return call.isFinishing();
            }
        }, 5000);
    }

    /**
     * Looks the fragment up again on each call, so a fragment the tabs recreate is still found.
     * Fails the test if no log fragment is attached.
     */
    private CallsLogCursorFragment log() {
        for (android.support.v4.app.Fragment fragment : tabs.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CallsLogCursorFragment) {
                return (CallsLogCursorFragment) fragment;
            }
        }
        throw new AssertionError("no calls log");
    }

    /**
     * Clicks the filter control with this id in the log's own view, settles, and returns every
     * text in the list.
     */
    private List<String> shows(int filter) {
        log().getView().findViewById(filter).performClick();
        host.settle(1000);
        return AppHost.texts(log().getListView());
    }

    /**
     * Only rows that currently have views are searched, so an off-screen row fails the test. The
     * result is an adapter position: with first visible position 3 and a match in child 1, it
     * returns 4.
     */
    private int row(String text) {
        ListView list = log().getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.texts(list.getChildAt(i)).contains(text)) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        throw new AssertionError(text + " not in " + AppHost.texts(list));
    }

    /** The source ids of the calls to or from that number in the log, as "id|…" (-1: not synced). */
    private String synced(String number) {
        // Reads type 1 rows with that number, ordered by _id, and joins their source ids. For
        // example, rows with -1 and 57 give "-1|57|".
        Cursor c = host.app.getContentResolver().query(EventsContract.DataColumns.CONTENT_URI, new String[]{"source_id"},
                "type=1 AND number=?", new String[]{number}, "_id");
        StringBuilder ids = new StringBuilder();
        while (c.moveToNext()) {
            ids.append(c.getLong(0)).append('|');
        }
        c.close();
        return ids.toString();
    }

    @Test
    public void theLogFiltersItsCallsAndAnEntryCallsBackMessagesAndIsDeleted() {
        host = new AppHost();
        // The returned login serves both as the callee's SIP user and as the number the events
        // rows are keyed by.
        final String robert = ChatUsers.signUp("robert");
        tabs = Calls.signedIn(host, "lena");

        // a call to another user goes through the provider's SIP server: it connects, and the server
        // keeps it, so an events sync keeps its row (the server's copy of it)
        CallActivity.makeOutgoingCall(host.app, new SipUri(robert), false);
        // The status turns into a two-digit timer only once the call has connected, so the call is
        // ended after that.
        final CallActivity call = host.waitFor(CallActivity.class, 5000);
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return ((TextView) call.findViewById(R.id.active_call_time)).getText().toString().matches("\\d\\d:\\d\\d");
            }
        }, 5000);
        call.findViewById(R.id.active_main_call_end).performClick();
        // Right after hang-up there must be exactly one row for robert, and it must carry -1.
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return call.isFinishing() && synced(robert).equals("-1|");
            }
        }, 5000);
        // After the push, the condition needs a single row whose id is digits only. "-1|" no
        // longer matches because \d+ does not take the minus sign.
        ChatUsers.push(host);
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return synced(robert).matches("\\d+\\|");
            }
        }, 10000);

        callFrom("bob", false);
        callFrom("carl", true);
        // Tab 2 holds the calls log.
        tabs.getTabsContainer().getChildAt(2).performClick();
        host.settle(1000);

        List<String> all = shows(R.id.call_log_filter_in_out);
        assertTrue(all.toString(), all.contains("bob") && all.contains("carl") && all.contains(robert));
        List<String> missed = shows(R.id.call_log_filter_missed);
        assertTrue(missed.toString(), missed.contains("bob") && !missed.contains("carl"));
        // Neither of the plain calls may appear under the voicemail filter.
        List<String> voicemail = shows(R.id.call_log_filter_voicemail);
        assertTrue(voicemail.toString(), !voicemail.contains("bob") && !voicemail.contains("carl"));
        // Back to the in/out filter, so the rows used below include both carl and bob.
        shows(R.id.call_log_filter_in_out);

        // A row calls back; its details button opens the entry, which messages and calls too.
        ListView list = log().getListView();
        // The statuses list is taken before the row click, so the dialing state shown afterwards
        // can be found in it.
        List<String> shown = Calls.statuses(host);
        int carl = row("carl");
        // performItemClick needs the child view, the adapter position and that position's item id.
        // The child index is the position minus the first visible position.
        list.performItemClick(list.getChildAt(carl - list.getFirstVisiblePosition()), carl, list.getItemIdAtPosition(carl));
        host.settle(1000);
        // Calls.callScreen is read for the call screen's intent, and the call URI in it must be
        // carl's.
        assertEquals("carl", ((SipUri) Calls.callScreen.getParcelableExtra(CallActivity.EXTRA_CALL_URI)).getUser());
        assertTrue(shown.toString(), shown.contains(host.app.getString(R.string.call_state_dialing)));

        // The row is looked up again because the list may have rebound its views since the call
        // back.
        list.getChildAt(row("carl") - list.getFirstVisiblePosition()).findViewById(R.id.callslog_list_details_container).performClick();
        CallsLogInfoActivity info = host.waitFor(CallsLogInfoActivity.class, 5000);
        info.findViewById(R.id.freesms).performClick();
        MessagesFragmentActivity chat = host.waitFor(MessagesFragmentActivity.class, 5000);
        assertTrue(AppHost.describe(chat), AppHost.texts(chat.getWindow().getDecorView()).contains("carl"));
        chat.finish();
        host.settle(500);
        shown = Calls.statuses(host);
        info.findViewById(R.id.freevid).performClick();
        host.settle(1000);
        assertEquals("carl", ((SipUri) Calls.callScreen.getParcelableExtra(CallActivity.EXTRA_CALL_URI)).getUser());
        // The video action must start the call screen with the video extra set, as well as carl's
        // URI.
        assertTrue(Calls.callScreen.getBooleanExtra(CallActivity.EXTRA_CALL_VIDEO, false));
        info.finish();
        host.settle(1000);

        // Checks bob's row and deletes it: bob's entry must go while carl's stays.
        list.setItemChecked(row("bob"), true);
        host.settle(300);
        log().getView().findViewById(R.id.calllogs_button_delete).performClick();
        host.settle(1000);
        all = AppHost.texts(list);
        assertTrue(all.toString(), !all.contains("bob") && all.contains("carl"));
    }
}
