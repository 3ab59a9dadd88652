package unique.packagename.notification;

import android.app.Notification;
import android.support.v4.view.ViewPager;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.calling.CallActivity;
import unique.packagename.tabs.TabsFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MissedCallNotificationTest {

    @Test
    public void aMissedCallAndItsVoicemailAreNotifiedCountedAndEachOpensItsList() throws Exception {
        AppHost host = new AppHost();
        TabsFragmentActivity tabs = Notified.signedIn(host, "nils");
        // another phone calls her and gives up before she answers
        String bob = "sip:bob@127.0.0.1";
        int line = PJSIPWrapper.createOrModifyAccount("\"bob\" <" + bob + ">", bob, "*", "bob", "pw", bob, true, false, true, "", -1);
        int call = PJSIPWrapper.makeCall(line, "sip:nils@127.0.0.1", false, false);
        host.waitFor(CallActivity.class, 5000);
        PJSIPWrapper.hangupCall(call);
        Notification missed = Notified.shown(host, NotificationService.MISS_CALL_ID_NOTIFICATION);
        assertEquals("bob", shadowOf(missed).getContentText().toString());

        // the caller left a voicemail: the provider's history holds the call and the voicemail, and
        // its push has the app sync them in
        AppHost.server().missedCall("nils", "bob", true);
        Notified.push(host, "type", "vm");
        Notification voicemail = Notified.shown(host, NotificationService.VOICEMAIL_ID_NOTIFICATION);
        assertEquals("bob", shadowOf(voicemail).getContentText().toString());
        assertEquals("2", Notified.badge(tabs, 2));

        // from outside the app, each notification opens the calls log on its own list
        Object[][] taps = {{missed, R.id.call_log_filter_missed}, {voicemail, R.id.call_log_filter_voicemail}};
        for (Object[] tap : taps) {
            // the counts broadcast on the last resume reach the calls log first (Robolectric, unlike
            // Android, would still hand them to a receiver unregistered in between)
            host.settle(1000);
            while (host.current() != null) {
                host.current().finish();
                host.settle(100);
            }
            ((Notification) tap[0]).contentIntent.send();
            TabsFragmentActivity opened = host.waitFor(TabsFragmentActivity.class, 5000);
            assertEquals(2, ((ViewPager) opened.findViewById(R.id.viewpager)).getCurrentItem());
            assertTrue(opened.findViewById((Integer) tap[1]).isSelected());
        }
    }
}
