/*
 * Tests the settings screen opened through SettingsUser for a signed-in user. The first test
 * checks the exact header list and that a recreated activity shows the same list. It also checks
 * which screen each header opens, reading visible texts through AppHost.texts. The second test
 * changes video, display-name and SIP settings through the screens and goes back to the tabs. It
 * then checks the values through the app's settings getters and, for two of them, in the current
 * profile's stored settings file, the copy a restart reads.
 */
package unique.packagename.settings;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.codec.CodecActivity;
import unique.packagename.dialer.SimpleWebView;
import unique.packagename.features.starredmessages.StarredMessagesActivity;
import unique.packagename.settings.profile.SettingsProfileStorage;
import unique.packagename.tabs.TabsFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SettingsActivityTest {

    @Test
    public void theHeadersShowAndOpenTheirScreens() {
        AppHost host = new AppHost();
        SettingsActivity settings = SettingsUser.openSettings(host, "ann");
        // Order matters: texts lists rows top to bottom, and the last entry is the app version
        // shown under "Version".
        assertEquals(Arrays.asList("Starred messages", "Display name", "Notifications", "Voicemail", "Contacts synchronization",
                "SIP account", "Video", "Legal", "Log out", "Deactivate account", "Version", VippieApplication.getAppVersion()),
                AppHost.texts(settings.getListView()));

        // turned to landscape and back, the screen is built again from what it saved
        ActivityController<SettingsActivity> turned = Robolectric.buildActivity(SettingsActivity.class).setup().recreate();
        assertEquals(AppHost.texts(settings.getListView()), AppHost.texts(turned.get().getListView()));
        // Torn down so it does not outlive the comparison.
        turned.pause().stop().destroy();

        // Each tap returns the activity it opened; backing out returns to settings before the next
        // header is tapped.
        assertTrue(SettingsUser.tap(host, "Starred messages") instanceof StarredMessagesActivity);
        host.current().onBackPressed();
        assertTrue(SettingsUser.tap(host, "Notifications") instanceof SettingsNotificationsActivity);
        host.current().onBackPressed();
        SimpleWebView legal = (SimpleWebView) SettingsUser.tap(host, "Legal");
        // The Legal screen loads the dialer website URL from resources into its web view.
        assertEquals(host.app.getString(R.string.dialer_website), shadowOf((WebView) legal.findViewById(R.id.web_view_screen)).getLastLoadedUrl());
        legal.onBackPressed();
        // The video screen is left open because "Video codecs" is tapped on it, not on the header
        // list.
        Activity video = SettingsUser.tap(host, "Video");
        // describe supplies the failure message if "Frame rate" is missing.
        assertTrue(AppHost.describe(video), AppHost.texts(video.getWindow().getDecorView()).contains("Frame rate"));
        assertTrue(SettingsUser.tap(host, "Video codecs") instanceof CodecActivity);
    }

    @Test
    public void whatIsChangedOnTheScreensIsWhatTheAppReadsNowAndAfterARestart() {
        AppHost host = new AppHost();
        SettingsActivity settings = SettingsUser.openSettings(host, "bea");
        SettingsUser.tap(host, "Video");
        SettingsUser.tap(host, "Frame rate");
        SettingsUser.choose(host, "30");
        SettingsUser.tap(host, "Limit bitrate");
        SettingsUser.tap(host, "Bitrate (kbit/s)");
        SettingsUser.type(host, "256");
        settings.onBackPressed();
        Activity sip = SettingsUser.tap(host, "SIP account");
        List<String> shown = AppHost.texts(sip.getWindow().getDecorView());
        // The SIP screen must show the user name but never the stored password.
        assertTrue(shown.toString(), shown.contains("bea") && !shown.contains(VippieApplication.getSettings().getPassword()));
        SettingsUser.tap(host, "Display name");
        SettingsUser.type(host, "Bea B");
        settings.onBackPressed();
        // The two backs leave settings and return to the tabs.
        settings.onBackPressed();
        host.waitFor(TabsFragmentActivity.class, 2000);
        // The typed strings are read back as numbers.
        assertEquals(30, VippieApplication.getSettings().getVideoFPS());
        assertEquals(256, VippieApplication.getSettings().getVideoBPS());
        assertEquals("Bea B", VippieApplication.getSettings().getDisplayName());

        // the display name header offers the user's own names; the pick outlasts an earlier screen's stop
        settings = SettingsUser.openSettings(host);
        SettingsUser.tap(host, "Voicemail");
        settings.onBackPressed();
        SettingsUser.tap(host, "Display name");
        // The signed-in user's own name is one of the names offered.
        SettingsUser.tap(host, "bea");
        settings.onBackPressed();
        host.waitFor(TabsFragmentActivity.class, 2000);
        assertEquals("bea", VippieApplication.getSettings().getDisplayName());
        // Reads the current profile's settings file directly, so these values are what a restarted
        // app would load; the frame rate is stored as the string "30".
        SettingsEditor stored = new SettingsEditor(host.app, new SettingsProfileStorage().getCurrentProfileFilename(host.app));
        assertEquals("30", stored.get("settings_key_video_frame_rate").getValue());
        assertEquals("bea", stored.get("settings_key_display_name").getValue());
    }
}
