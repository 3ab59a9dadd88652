/*
 * Sets up an app account together with a stored user name, launches Main, and checks that the
 * splash reaches the welcome screen having removed the account and emptied the user name.
 */
package unique.packagename;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.registration.WelcomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MainNoPasswordTest {

    @Test
    public void withAnAccountButNoPasswordTheSplashRemovesTheAccountAndClearsTheData() {
        AppHost host = new AppHost();
        // The user name is written and committed before the launch so that its later value of ""
        // shows the splash cleared it.
        VippieApplication.getSettings().getEditor().get("settings_key_user_name").setValue("cid");
        VippieApplication.getSettings().getEditor().commit();
        Authenticator.registerAppAccount(host.app, "cid", "pw", "pw");
        host.launch(new Intent(host.app, Main.class).setAction(Intent.ACTION_MAIN));
        host.waitFor(WelcomeActivity.class, 10000);
        assertNull(Authenticator.getAccount(host.app));
        assertEquals("", VippieApplication.getSettings().getUserName());
    }
}
