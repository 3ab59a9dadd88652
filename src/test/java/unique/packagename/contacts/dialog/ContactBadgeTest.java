/*
 * Checks the contact badge opened from a chat thread's avatar: its first three action buttons must
 * open, in order, a chat, a voice call and a video call with Anna. The setup sends one message to
 * Anna from her contact info screen so that a thread exists. It then moves the tab pager to page 1
 * to show the threads. Screens.opened records each activity created afterwards with the newest
 * first, so each action's screen is read and closed through opened.get(0).
 */
package unique.packagename.contacts.dialog;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.calling.Calls;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.DeviceContacts;
import unique.packagename.contacts.Screens;
import unique.packagename.contacts.Users;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.MsgThreadsFragment;
import unique.packagename.tabs.TabsFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContactBadgeTest {

    @Test
    public void theBadgeOfAChatOpensTheChatACallOrAVideoCallWithTheContact() {
        AppHost host = new AppHost();
        DeviceContacts.register();
        Calls.cameras();
        String anna = Users.signUp("48600111222");
        DeviceContacts.add("Anna", "600 111 222");
        TabsFragmentActivity tabs = Users.signIn(host);
        Screens.tap(tabs.findViewById(android.R.id.list), "Anna");
        ContactInfoActivity info = host.waitFor(ContactInfoActivity.class, 3000);
        info.findViewById(R.id.vippie_freesms).performClick();
        MessagesFragmentActivity chat = host.waitFor(MessagesFragmentActivity.class, 3000);
        ((EditText) chat.findViewById(R.id.edt_message_content)).setText("Hi Anna");
        chat.findViewById(R.id.btn_message_send).performClick();
        host.settle(1000);
        chat.finish();
        info.finish();
        host.settle(500);
        ((ViewPager) tabs.findViewById(R.id.viewpager)).setCurrentItem(1);
        host.settle(1000);

        // The recorder is registered only after setup, so the chat and info screens opened earlier
        // are not in the list and index 0 is always the screen the latest action opened.
        List<Activity> opened = Screens.opened(host.app);
        Fragment threads = null;
        // The loop keeps the last MsgThreadsFragment among the manager's fragments, and threads
        // stays null if there is none.
        for (Fragment page : tabs.getSupportFragmentManager().getFragments()) {
            threads = page instanceof MsgThreadsFragment ? page : threads;
        }
        List<String> seen = new ArrayList<String>();
        for (int action = 0; action < 3; action++) {
            View row = Screens.withText(threads.getView(), "Anna");
            // The code climbs from the name's text view to the list row, because the avatar sits
            // in the row and not under the text view.
            while (!(row.getParent() instanceof AdapterView)) {
                row = (View) row.getParent();
            }
            row.findViewById(R.id.avatar_image).performClick();
            ContactBadgeFragmentActivity badge = host.waitFor(ContactBadgeFragmentActivity.class, 3000);
            assertTrue(AppHost.describe(badge), AppHost.texts(badge.findViewById(R.id.name)).contains("Anna"));
            LinearLayout actions = (LinearLayout) badge.findViewById(R.id.actions_row);
            // Action 0, 1 and 2 are expected to give "chat", "call" and "video", matching the
            // order of the list asserted at the end.
            actions.getChildAt(action).performClick();
            host.settle(500);
            // Screens.party reads the opened screen's intent: "video" or "call" from
            // CallActivity's extras, otherwise "chat", followed by the SIP user, which is the
            // login signUp returned for Anna.
            seen.add(Screens.party(opened.get(0)));
            // Closing the opened screen returns to the threads list, so the next pass can find
            // Anna's row again and open a new badge.
            opened.get(0).finish();
            host.settle(500);
        }
        assertEquals(Arrays.asList("chat " + anna, "call " + anna, "video " + anna), seen);
    }
}
