package unique.packagename.dialer;

import android.view.View;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.calling.CallActivity;
import unique.packagename.calling.Calls;
import unique.packagename.tabs.TabsFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DialerTest {

    /**
     * From the calls log the user opens the dialpad: calling with no number places no call; a typed
     * phone number goes out as a paid call, whose screen follows it to its end (no phone network
     * answers here), and the call lands in the calls log.
     */
    @Test
    public void aTypedNumberIsCalledOutAndLogged() {
        final AppHost host = new AppHost();
        TabsFragmentActivity tabs = Calls.signedIn(host, "dina");
        tabs.getTabsContainer().getChildAt(2).performClick();
        host.settle(500);
        tabs.findViewById(R.id.dialpad_button_recents).performClick();
        DialerFragmentActivity dialer = host.waitFor(DialerFragmentActivity.class, 5000);
        View pad = dialer.findViewById(R.id.dialer_dialpad);

        pad.findViewById(R.id.dialpad_btn_dialer_call).performClick();
        assertSame(dialer, host.settle(500));

        Calls.type(pad, "0048601234567");
        List<String> shown = Calls.statuses(host);
        pad.findViewById(R.id.dialpad_btn_dialer_call).performClick();
        host.settle(1000);
        assertTrue(host.screens().toString(), host.screens().get(host.screens().size() - 1).startsWith(CallActivity.class.getName() + " [0048601234567"));
        assertSame(dialer, host.current());
        assertEquals(Arrays.asList(host.app.getString(R.string.call_state_dialing), host.app.getString(R.string.call_state_failed)), shown);

        dialer.finish();
        host.settle(1000);
        List<String> log = AppHost.texts(tabs.getWindow().getDecorView());
        assertTrue(log.toString(), log.contains("+48601234567") && log.contains(host.app.getString(R.string.calllog_outgoing_call)));
    }
}
