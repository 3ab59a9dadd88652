/*
 * Checks that after a boot broadcast, a signed-up user whose device registered on an earlier run
 * is registered on SIP without any screen opening. The boot receiver does not register at once but
 * leaves an alarm. While polling for registration, the test fires the shadow alarm manager's next
 * alarm once it is due, then checks that no activity is current.
 */
package unique.packagename.service;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import unique.packagename.AppHost;
import unique.packagename.VippieApplication;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceAutoStarterTest {

    @Test
    public void afterTheDeviceStartsTheAppRegistersUnopened() {
        AppHost host = new AppHost();
        host.signedUp("bea");
        // the app registered on an earlier run
        VippieApplication.getSettings().setWasRegistered(true);
        final AppHost.Condition registered = new AppHost.Condition() {
            public boolean holds() {
                return VippieApplication.getSipManager().isRegistered();
            }
        };
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.settle(1000);
        // A second after boot nothing is registered yet: registration waits for the alarm.
        assertFalse(registered.holds());
        // Android's alarm manager fires the alarm the boot receiver set, when it is due
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        host.await(new AppHost.Condition() {
            public boolean holds() {
                ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
                // Robolectric fires no alarms by itself; firing one only when due keeps its delay,
                // and each poll fires at most one alarm.
                if (next != null && next.getTriggerAtMs() <= System.currentTimeMillis()) {
                    alarms.fireAlarm(next);
                }
                return registered.holds();
            }
        }, 10000);
        // No activity was started along the way.
        assertNull(host.current());
    }
}
