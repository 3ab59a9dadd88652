package unique.packagename.calling;

import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.service.cloud.CloudMessagingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PushedCallTest {

    /**
     * A push tells of a call parked for the user: the call screen rings, and answering takes the
     * parked call from the parking lot.
     */
    @Test
    public void aPushedCallIsAnsweredFromTheParkingLot() {
        final AppHost host = new AppHost();
        Calls.signedIn(host, "pia");
        push(host, "ic");
        final CallActivity call = host.waitFor(CallActivity.class, 5000);
        TextView status = (TextView) call.findViewById(R.id.active_call_time);
        assertTrue(AppHost.describe(call), AppHost.texts(call.getWindow().getDecorView()).contains("Pete"));
        assertEquals(host.app.getString(R.string.call_state_incoming), status.getText().toString());

        List<String> shown = Calls.shown(status);
        call.findViewById(R.id.active_main_accept_call).performClick();
        host.settle(1000);
        assertTrue(shown.toString(), shown.get(shown.size() - 1).matches("\\d\\d:\\d\\d"));
        call.findViewById(R.id.active_main_call_end).performClick();
        host.await(finished(call), 5000);
    }

    /**
     * A pushed call ends before it is answered, while no parked call is placed: by the user, and
     * by the caller giving up (the "mc" push). Each closes the call screen.
     */
    @Test
    public void aRingingPushedCallEnds() {
        AppHost host = new AppHost();
        Calls.signedIn(host, "pia");
        push(host, "ic");
        CallActivity call = host.waitFor(CallActivity.class, 5000);
        call.findViewById(R.id.active_main_call_end).performClick();
        host.await(finished(call), 5000);

        push(host, "ic");
        call = host.waitFor(CallActivity.class, 5000);
        push(host, "mc");
        host.await(finished(call), 5000);
    }

    /** Delivers a push about a call from pete, as Firebase does. */
    private static void push(AppHost host, String key) {
        Map<String, String> push = new HashMap<String, String>();
        push.put("key", key);
        push.put("cl", "pete");
        push.put("cdn", "Pete");
        push.put("ci", "Replaces: 7f3a@127.0.0.1;to-tag=1;from-tag=2");
        host.service(CloudMessagingService.class).onMessageReceived(new RemoteMessage(push));
    }

    private static AppHost.Condition finished(final CallActivity call) {
        return new AppHost.Condition() {
            public boolean holds() {
                return call.isFinishing();
            }
        };
    }
}
