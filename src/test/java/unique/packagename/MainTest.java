/*
 * Launches Main with no account set up, checks that the splash reaches the welcome screen within
 * five seconds, and prints the screens the host recorded.
 */
package unique.packagename;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.registration.WelcomeActivity;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void withNoAccountTheSplashLeadsToTheAddAccountFlow() {
        AppHost host = new AppHost();
        host.launch(new Intent(host.app, Main.class).setAction(Intent.ACTION_MAIN));
        host.waitFor(WelcomeActivity.class, 5000);
        System.out.println(host.screens());
    }
}
