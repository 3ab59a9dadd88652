/*
 * Signs in with one contact whose number was also signed up as an app user, then opens the dialpad
 * from the calls page. It dials that number in its 00-prefixed form and picks the free video
 * option in the call mode dialog. It then waits until the latest call status is a running timer.
 * Finally it checks the first two statuses, the SIP address the call screen was started with, and
 * the video flag.
 */
package unique.packagename.dialer;

import android.app.Dialog;
import android.view.View;

import com.jalvatra.sip.SipUri;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.calling.CallActivity;
import unique.packagename.calling.Calls;
import unique.packagename.contacts.Users;
import unique.packagename.tabs.TabsFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DialerFreeCallTest {

    /**
     * The typed number is a contact's who uses the app: the dialer offers a free call, and the
     * free video call goes to that user through the provider's SIP server; the user's phone answers.
     */
    @Test
    public void aNumberOfAnAppUserIsOfferedAFreeVideoCall() {
        final AppHost host = new AppHost();
        String bob = Users.signUp("48601234567");
        // The contact's number here is the same one signed up above, written in +48 form.
        TabsFragmentActivity tabs = Calls.signedIn(host, "dino", "Bob", "+48 601 234 567");
        tabs.getTabsContainer().getChildAt(2).performClick();
        host.settle(500);
        tabs.findViewById(R.id.dialpad_button_recents).performClick();
        DialerFragmentActivity dialer = host.waitFor(DialerFragmentActivity.class, 5000);
        View pad = dialer.findViewById(R.id.dialer_dialpad);
        // This is the 00 international-prefix form of the contact's +48 number, and it must still
        // be recognised as the app user's number.
        Calls.type(pad, "0048601234567");
        pad.findViewById(R.id.dialpad_btn_dialer_call).performClick();
        host.settle(500);

        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // The status list is obtained before the call starts, so the states shown afterwards can
        // be read from it.
        final List<String> shown = Calls.statuses(host);
        offer.findViewById(R.id.callmode_dialog_freevideo).performClick();
        host.settle(1000);
        String screen = host.screens().get(host.screens().size() - 1);
        assertTrue(screen, screen.startsWith(CallActivity.class.getName()));
        host.await(new AppHost.Condition() {
            public boolean holds() {
                // A value shaped like 00:05 marks the running call timer. It must become the
                // latest status within the 5000 wait.
                return !shown.isEmpty() && shown.get(shown.size() - 1).matches("\\d\\d:\\d\\d");
            }
        }, 5000);
        assertEquals(Arrays.asList(host.app.getString(R.string.call_state_dialing), host.app.getString(R.string.call_state_outgoing)), shown.subList(0, 2));
        SipUri called = Calls.callScreen.getParcelableExtra(CallActivity.EXTRA_CALL_URI);
        // The callee is the id returned by sign-up, not the typed phone number.
        assertEquals(bob, called.getUser());
        assertTrue(!called.isExternal() && Calls.callScreen.getBooleanExtra(CallActivity.EXTRA_CALL_VIDEO, false));
    }
}
