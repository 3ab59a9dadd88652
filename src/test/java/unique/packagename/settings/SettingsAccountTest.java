/*
 * Tests account actions on the settings screen, driven by SettingsUser helpers with a 1200dp
 * screen height. Turning off the phone-book upload is checked through the account's user data in
 * AccountManager. Log out and deactivation are told apart by whether the stub server still returns
 * the user's profile afterwards. confirm presses the positive button of the newest AlertDialog,
 * the confirmation each of these actions raises.
 */
package unique.packagename.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import unique.packagename.AppHost;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.DeviceContacts;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.registration.WelcomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SettingsAccountTest {

    @Test
    public void turningThePhoneBookUploadOffTellsTheServerToForgetIt() {
        AppHost host = new AppHost();
        DeviceContacts.register();
        SettingsUser.openSettings(host, "cy");
        Account account = Authenticator.getAccount(host.app);
        AccountManager manager = AccountManager.get(host.app);
        // Starts as "false" so the "true" read below can only come from switching the upload off.
        manager.setUserData(account, "is_uploaded_empty_contact_list", "false");
        SettingsUser.tap(host, "Contacts synchronization");
        SettingsUser.tap(host, "Upload phone book");
        // Gives the switch time to reach the server before the user data is read.
        host.settle(2000);
        assertEquals("false", manager.getUserData(account, "contacts_sync_upload_contact_enable"));
        assertEquals("true", manager.getUserData(account, "is_uploaded_empty_contact_list"));
    }

    @Test
    public void logOutRemovesTheAccountFromTheDeviceOnly() {
        AppHost host = new AppHost();
        SettingsUser.openSettings(host, "dee");
        SettingsUser.tap(host, "Log out");
        confirm();
        host.waitFor(WelcomeActivity.class, 10000);
        assertNull(Authenticator.getAccount(host.app));
        // Log out clears the stored user name to an empty string.
        assertEquals("", VippieApplication.getSettings().getUserName());
        // The profile is still on the server, so log out is local only.
        assertNotNull(SettingsUser.get("dee", "/profile.ashx"));
    }

    @Test
    public void deactivatingRemovesTheAccountFromTheServerToo() {
        final AppHost host = new AppHost();
        SettingsUser.openSettings(host, "eve");
        SettingsUser.tap(host, "Deactivate account");
        confirm();
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return Authenticator.getAccount(host.app) == null;
            }
        }, 10000);
        // After deactivation the server no longer has the profile, and the device's registered
        // flag is cleared.
        assertNull(SettingsUser.get("eve", "/profile.ashx"));
        assertFalse(VippieApplication.getSettings().getWasRegistered());
    }

    /**
     * Casts to android.app.AlertDialog, unlike the support dialog used in the sign-up tests; a
     * dialog of the other type would throw ClassCastException.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
