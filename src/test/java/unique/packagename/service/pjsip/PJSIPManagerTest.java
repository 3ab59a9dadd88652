/*
 * Checks that callbacks from the native SIP engine reach the app's handlers. messages() renders
 * the message table as rows in insert order, and registrations() counts registration-state
 * broadcasts seen by the host, so the test can poll on both. The test sends a pager message to the
 * signed-in user's own address and one to an unknown user. It then takes the engine's listener
 * from PJSIPWrapper's static field by reflection and calls it directly for a pager timeout and an
 * incoming call.
 */
package unique.packagename.service.pjsip;

import android.content.Intent;
import android.database.Cursor;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.SipUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import unique.packagename.AppHost;
import unique.packagename.calling.CallGroupChatActivity;
import unique.packagename.calling.Calls;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.MessageEventData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PJSIPManagerTest {

    private AppHost host;

    /** direction state error body; … of the messages stored, oldest first. */
    private String messages() {
        // Sorting by _id gives insert order; the four projected columns are read by position 0 to
        // 3 below.
        Cursor c = host.app.getContentResolver().query(EventsContract.Message.CONTENT_URI,
                new String[]{"direction", "state", "error", "data1"}, null, null, "_id");
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) {
            rows.append(c.getInt(0)).append(' ').append(c.getInt(1)).append(' ').append(c.getString(2)).append(' ').append(c.getString(3)).append("; ");
        }
        c.close();
        return rows.toString();
    }

    /**
     * Counts every matching broadcast recorded so far; callers compare it with a count taken
     * earlier.
     */
    private int registrations() {
        int n = 0;
        for (Intent intent : host.broadcasts()) {
            n += "com.ccphone.pbx.REGSTATE_CHANGED".equals(intent.getAction()) ? 1 : 0;
        }
        return n;
    }

    /**
     * Pager messages go out through SipService and come back with their delivery status: one to
     * the user's own account arrives (and is delivered), one to an unreachable user fails; a
     * timeout restarts the transport; a call from a group's conference room opens its screen.
     */
    @Test
    public void theEngineCallbacksReachTheirHandlers() {
        host = new AppHost();
        Calls.signedIn(host, "pam");
        MessageEventData.newOutgoingMessage(new SipUri("pam").buildFormattedUri(), "note to self", null).saveForProcessing(host.app);
        host.await(new AppHost.Condition() {
            public boolean holds() {
                // Expects exactly two rows: the outgoing message with direction 0, state 1 and a
                // null or empty error, then an incoming row with direction 1 and the same text; a
                // null error is appended as the word "null".
                return messages().matches("0 1 (null)? note to self; 1 .*note to self; ");
            }
        }, 10000);
        MessageEventData.newOutgoingMessage(new SipUri("nobody").buildFormattedUri(), "hello?", null).saveForProcessing(host.app);
        host.await(new AppHost.Condition() {
            public boolean holds() {
                // The failed message is expected to carry 480 as its error.
                return messages().contains(" 480 hello?");
            }
        }, 10000);

        PJSIPWrapper.PJSIPListener engine = ReflectionHelpers.getStaticField(PJSIPWrapper.class, "sListener");
        // Taken before the callback so only broadcasts that follow it count.
        final int before = registrations();
        // A 408 pager status is expected to restart the transport, seen as a new
        // registration-state broadcast.
        engine.onPagerStatus("sip:nobody@127.0.0.1", "gone", 408);
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return registrations() > before;
            }
        }, 5000);

        engine.onIncomingCall(77, "sip:8888142@127.0.0.1", false);
        CallGroupChatActivity call = host.waitFor(CallGroupChatActivity.class, 5000);
        // The call screen is expected to get a URI whose user is "42", taken from the caller's
        // "8888142", and call type 0.
        assertEquals("42", ((SipUri) call.getIntent().getParcelableExtra("EXTRA_URI")).getUser());
        assertTrue(call.getIntent().getIntExtra("EXTRA_CALL_TYPE", -1) == 0);
    }
}
