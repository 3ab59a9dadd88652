/*
 * Feeds the SIP engine's registration callback a refusal six times in a row, and after each one
 * reads the retry alarm the app scheduled. It then fires that alarm and waits for registration to
 * succeed.
 */
package unique.packagename.sip;

import android.app.AlarmManager;
import android.content.Context;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import unique.packagename.AppHost;
import unique.packagename.VippieApplication;
import unique.packagename.calling.Calls;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationRetryTest {

    /**
     * The registrar refuses: the app tries again after 5 s, from the sixth failure in a row after
     * 30 s, and the retry registers.
     */
    @Test
    public void aRefusedRegistrationIsRetriedOnTheSchedule() {
        final AppHost host = new AppHost();
        Calls.signedIn(host, "rhett");

        // The engine's listener is held in a static field of the wrapper. Calling it delivers a
        // registration state as the engine would.
        PJSIPWrapper.PJSIPListener engine = ReflectionHelpers.getStaticField(PJSIPWrapper.class, "sListener");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm retry = null;
        for (int attempt = 1; attempt <= 6; attempt++) {
            // now is taken before the failure is reported, so the measured delay also includes the
            // settle time. This is why the window runs from 100 ms below to 2 s above the expected
            // delay.
            long now = System.currentTimeMillis();
            engine.onRregState(PJSIPWrapper.getAccounts()[0], 403, "Forbidden");
            host.settle(200);
            retry = alarms.peekNextScheduledAlarm();
            long delay = retry.triggerAtTime - now;
            // Attempts 1 to 5 expect SHORT_REREGISTER_DELAY, and the sixth expects
            // LONG_REREGISTER_DELAY.
            long expected = attempt <= 5 ? VippieApplication.SHORT_REREGISTER_DELAY : VippieApplication.LONG_REREGISTER_DELAY;
            assertTrue(attempt + ": " + delay, delay >= expected - 100 && delay < expected + 2000);
            assertTrue(!VippieApplication.getSipManager().isRegistered());
        }
        // Firing the latest retry must lead to registration, after which no alarm may remain
        // scheduled.
        alarms.fireAlarm(retry);
        host.await(Calls.REGISTERED, 10000);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
