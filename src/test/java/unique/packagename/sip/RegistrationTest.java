/*
 * Checks registration after sign-in through the profile's online status icon, then through the
 * registration-state broadcasts that AppHost records. The helper registrations counts those
 * broadcasts per result code. The test compares that count before and after the activity is
 * resumed.
 */
package unique.packagename.sip;

import android.content.Intent;
import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.calling.Calls;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.tabs.TabsFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /** The registration results the engine reported to the app so far. */
    static int registrations(AppHost host, int code) {
        int n = 0;
        for (Intent intent : host.broadcasts()) {
            if ("com.ccphone.pbx.REGSTATE_CHANGED".equals(intent.getAction()) && intent.getIntExtra("EXTRA_REGSTATE", -1) == code) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void afterLoginTheAppRegistersShowsItAndRegistersAgainInTheForeground() {
        final AppHost host = new AppHost();
        TabsFragmentActivity tabs = Calls.signedIn(host, "regina");

        MyProfileActivity profile = Calls.myProfile(host, tabs);
        ImageView status = (ImageView) profile.findViewById(R.id.avatar_status_icon);
        // The profile's status icon must show the online drawable once the app has registered.
        assertEquals(R.drawable.presence_online, shadowOf(status.getDrawable()).getCreatedFromResId());
        profile.finish();
        host.settle(500);

        // The user leaves the app and comes back to it.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(tabs);
        host.settle(4000);
        // before is final so the anonymous condition can read it; 200 is the successful result
        // code being counted.
        final int before = registrations(host, 200);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(tabs);
        // A count above before means a new successful registration arrived after the resume.
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return registrations(host, 200) > before;
            }
        }, 10000);
    }
}
