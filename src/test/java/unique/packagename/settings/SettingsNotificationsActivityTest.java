/*
 * Drives the notification settings through the app's own screens and checks what lands in the
 * stored policies. The first test picks entries in the global Notifications screen and ends it. It
 * then reads the global chat and group-chat policies from PoliciesRepository and reopens the
 * screen to see the saved choices as summaries. The second test goes from the contacts list into
 * one contact's info, sets a per-contact vibration and confirms a mute, then reads that contact's
 * policy and the global one. Both tests use choose, which clicks a preference row by its key and
 * then picks an entry in the dialog that opens.
 */
package unique.packagename.settings;

import android.content.DialogInterface;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.CustomNotificationsActivity;
import unique.packagename.contacts.DeviceContacts;
import unique.packagename.contacts.Screens;
import unique.packagename.contacts.Users;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.settings.preference.PopupNotificationPreference;
import unique.packagename.settings.preference.VibrationPreference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SettingsNotificationsActivityTest {

    @Test
    public void theNotificationSettingsAreTheGlobalPoliciesOfChatsAndGroupChats() {
        AppHost host = new AppHost();
        SettingsUser.openSettings(host, "hal");
        // tap settles and returns whatever activity is on top, so this cast holds only when the
        // Notifications header opens SettingsNotificationsActivity.
        SettingsNotificationsActivity screen = (SettingsNotificationsActivity) SettingsUser.tap(host, "Notifications");
        choose(host, screen, "custom_notifications_message_vibration", "Short");
        choose(host, screen, "custom_notifications_message_light", "Red");
        choose(host, screen, "custom_notifications_call_vibration", "Long");
        choose(host, screen, "custom_notifications_group_chat_light", "None");
        choose(host, screen, "custom_notifications_group_chat_popup_notification", "Always");
        // back: Android ends the screen through its finish(), which Robolectric's back skips
        screen.finish();
        host.settle(500);
        // Chat choices are read from the global policy of type TYPE_SIP_LOGIN, and group-chat
        // choices from the global policy of type TYPE_GROUP_ID.
        Policy chats = new PoliciesRepository().fetch(Policy.INDENTIFY_GLOBAL, Policy.TYPE_SIP_LOGIN);
        assertEquals(VibrationPreference.Type.TYPE_SHORT, chats.getMessageVibrateType());
        // The "Red" entry is stored as the ARGB colour 0xFFFF0000, fully opaque red, and read back
        // as an Integer.
        assertEquals(0xFFFF0000, chats.getMessageLightColor().intValue());
        assertEquals(VibrationPreference.Type.TYPE_LONG, chats.getCallVibrateType());
        Policy groups = new PoliciesRepository().fetch(Policy.INDENTIFY_GLOBAL, Policy.TYPE_GROUP_ID);
        // Choosing "None" for the light disables the light instead of storing a colour.
        assertFalse(groups.isEnableMessageLight());
        assertEquals(PopupNotificationPreference.Type.TYPE_ALWAYS, groups.getMessagePopupNotificationType());
        // Group vibration was never chosen, so it keeps TYPE_DEFAULT.
        assertEquals(VibrationPreference.Type.TYPE_DEFAULT, groups.getMessageVibrateType());
        // opened again, the screen shows what was saved
        screen = (SettingsNotificationsActivity) SettingsUser.tap(host, "Notifications");
        assertEquals("Red", screen.findPreference("custom_notifications_message_light").getSummary());
        assertEquals("Always", screen.findPreference("custom_notifications_group_chat_popup_notification").getSummary());
    }

    @Test
    public void aContactHasItsOwnNotificationsAndMute() {
        AppHost host = new AppHost();
        DeviceContacts.register();
        String ida = Users.signUp("48600333444");
        // The same number is signed up with its country code and saved on the device in spaced
        // national form.
        DeviceContacts.add("Ida", "600 333 444");
        Screens.tap(Users.signIn(host).findViewById(android.R.id.list), "Ida");
        ContactInfoActivity info = host.waitFor(ContactInfoActivity.class, 3000);
        info.findViewById(R.id.contact_info_options_custom_notifacations).performClick();
        CustomNotificationsActivity custom = host.waitFor(CustomNotificationsActivity.class, 3000);
        Screens.tap(custom.getListView(), host.app.getString(R.string.settings_notifications));
        choose(host, custom, "custom_notifications_message_vibration", "Off");
        custom.finish();
        // Waits until the contact info is back on top before its mute switch is clicked.
        host.waitFor(ContactInfoActivity.class, 3000);
        info.findViewById(R.id.contact_info_options_mute_switch).performClick();
        host.settle(300);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(300);

        // The contact's policy is keyed by the id signUp returned, with the same TYPE_SIP_LOGIN
        // type that the global chat policy uses.
        Policy policy = new PoliciesRepository().fetch(ida, Policy.TYPE_SIP_LOGIN);
        assertTrue(policy.enableCustomNotification());
        assertEquals(VibrationPreference.Type.TYPE_OFF, policy.getMessageVibrateType());
        assertTrue(policy.isMuteEnabledAndValidate());
        // Integer division floors the remaining milliseconds to whole hours, so any mute ending
        // between 7 and just under 8 hours from now gives 7. For example, 7 h 30 min left is
        // 27,000,000 ms, which gives 7.
        long hours = (policy.getMuteDate().getTime() - System.currentTimeMillis()) / 3600000;
        assertEquals(7, hours);
        // The global chat policy must still have custom notifications off, so the contact's
        // choices went only to its own policy.
        assertFalse(new PoliciesRepository().fetch(Policy.INDENTIFY_GLOBAL, Policy.TYPE_SIP_LOGIN).enableCustomNotification());
    }

    /** Taps the preference with the key and picks the entry of its list. */
    private static void choose(AppHost host, PreferenceActivity screen, String key, String entry) {
        // Compares each row's adapter item by identity with the Preference object for the key and
        // clicks the match. The loop clicks every such row, and it clicks none when the key is not
        // listed.
        ListView list = screen.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == screen.findPreference(key)) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
            }
        }
        // Lets the preference's dialog open before SettingsUser.choose taps the entry in it.
        host.settle(300);
        SettingsUser.choose(host, entry);
    }
}
