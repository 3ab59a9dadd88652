/*
 * Checks one incoming call from start to end. The engine's own account calls the signed-in user,
 * and the call screen shows the incoming state, the user's name and an ongoing notification titled
 * with it. Answering turns the status into a running timer, ending the call finishes the screen,
 * and the calls log tab then lists an incoming call.
 */
package unique.packagename.calling;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.tabs.TabsFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    /**
     * A call from the far end rings on the call screen with its notification; the user answers,
     * talks and hangs up, and the call is in the calls log.
     */
    @Test
    public void anIncomingCallIsAnsweredAndHungUp() {
        final AppHost host = new AppHost();
        TabsFragmentActivity tabs = Calls.signedIn(host, "ivy");
        // The far end (the engine's own account) calls this user.
        PJSIPWrapper.makeCall(PJSIPWrapper.getAccounts()[0], "sip:ivy@127.0.0.1", false, false);
        final CallActivity call = host.waitFor(CallActivity.class, 5000);
        TextView status = (TextView) call.findViewById(R.id.active_call_time);
        // A short settle lets the status text be set before it is compared with the incoming-state
        // string.
        host.settle(300);
        assertEquals(host.app.getString(R.string.call_state_incoming), status.getText().toString());
        assertTrue(AppHost.texts(call.getWindow().getDecorView()).contains("ivy"));
        // Notification 14 is read from the shadow NotificationManager, and its content title must
        // be the user's name.
        Notification ongoing = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(14);
        assertEquals("ivy", shadowOf(ongoing).getContentTitle().toString());

        // The list is taken before answering, so after the answer its last entry holds the latest
        // status text.
        List<String> shown = Calls.shown(status);
        call.findViewById(R.id.active_main_accept_call).performClick();
        host.settle(500);
        // Once the call is up, the status must be a two-digit, colon, two-digit time such as
        // 00:03.
        assertTrue(shown.toString(), shown.get(shown.size() - 1).matches("\\d\\d:\\d\\d"));
        assertTrue(call.findViewById(R.id.active_call_toggle_hold).isEnabled());

        call.findViewById(R.id.active_main_call_end).performClick();
        // Waits for the call screen to finish, instead of a fixed settle, before the log is
        // opened.
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return call.isFinishing();
            }
        }, 5000);
        // Opens tab 2. The whole screen's texts must include the incoming-call label, and the
        // screen's description is the failure message.
        tabs.getTabsContainer().getChildAt(2).performClick();
        host.settle(1000);
        assertTrue(AppHost.describe(tabs), AppHost.texts(tabs.getWindow().getDecorView()).contains(host.app.getString(R.string.calllog_incoming_call)));
    }
}
