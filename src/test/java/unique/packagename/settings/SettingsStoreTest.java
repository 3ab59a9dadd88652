/*
 * Treats SettingsManagerImpl as a process-wide singleton that is released and fetched again to
 * mimic a restart. Whatever a later getInstance returns must therefore have come from the current
 * profile's file. stored() opens that file through a separate SettingsEditor, so the checks it
 * makes see the file itself rather than the manager's memory. Before every test, both the settings
 * singleton and the features singleton are cleared, so each test starts from a fresh state.
 */
package unique.packagename.settings;

import android.content.Context;
import android.media.RingtoneManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import unique.packagename.settings.profile.SettingsProfileStorage;
import unique.packagename.util.VersionManager;
import unique.packagename.util.imageloader.AppImageLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The settings store: values set through SettingsManagerImpl are committed to the current
 * profile's file and read back by the next instance (as after a restart), typed as the callers
 * read them; the version upgrade on load; one file per profile.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    /**
     * The Robolectric application context, used to build editors and to address profile storage.
     */
    private Context mContext;

    @Before
    public void newProcess() {
        // FeaturesManager's cached instance is cleared by reflection and the settings singleton
        // released, so no state carries over from an earlier test in the same JVM.
        ReflectionHelpers.setStaticField(unique.packagename.features.FeaturesManager.class, "sInstance", null);
        SettingsManagerImpl.release();
        mContext = RuntimeEnvironment.getApplication();
    }

    /**
     * Resolves the profile file at each call, so after changeProfileTo it reads the newly current
     * profile.
     */
    private SettingsEditor stored() {
        return new SettingsEditor(mContext, new SettingsProfileStorage().getCurrentProfileFilename(mContext));
    }

    /**
     * Dropping the singleton forces the next getInstance to load from storage, as a fresh process
     * would.
     */
    private static SettingsManagerImpl restarted() {
        SettingsManagerImpl.release();
        return SettingsManagerImpl.getInstance();
    }

    @Test
    public void whatIsSetIsCommittedAndReadBackTyped() {
        SettingsManagerImpl settings = SettingsManagerImpl.getInstance();
        // These are the defaults read before anything has been set.
        assertEquals(VersionManager.SIP_PORT, settings.getSipPort());
        assertEquals(640, settings.getVideoSize().width);
        assertEquals(480, settings.getVideoSize().height);
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), settings.getRingtoneUri());
        assertFalse(settings.getWasRegistered());

        // These setters persist on their own: every value below survives the restart without an
        // explicit commit.
        settings.setRegId(7);
        settings.setSipInstance("<urn:uuid:1>");
        settings.setWasRegistered(true);
        settings.setTypePhoto(AppImageLoader.TypePhoto.RECTANGLE);
        settings.setSipServer("sip.example.org");
        // set but not committed: gone after a restart
        assertTrue(settings.getEditor().setSetting("settings_key_display_name", "Ann"));
        assertFalse(settings.getEditor().setSetting("no_such_key", "x"));
        // For an unknown key, setSetting returns false and get returns null.
        assertNull(settings.getEditor().get("no_such_key"));

        settings = restarted();
        assertEquals(7, settings.getRegId());
        assertEquals("<urn:uuid:1>", settings.getSipInstance());
        assertTrue(settings.getWasRegistered());
        assertEquals(AppImageLoader.TypePhoto.RECTANGLE, settings.getTypePhoto());
        // The display name was only set on the editor and never committed, so after the restart it
        // reads as the empty default.
        assertEquals("", settings.getDisplayName());
        // With the default port the register URI ends at the server name, with no port suffix.
        assertTrue(settings.getRegisterUri().getUriString().endsWith("@sip.example.org"));

        SettingsEditor editor = settings.getEditor();
        // Editor values last only once commit runs. Port 5080 later adds ":5080" to the URI, the
        // string "1280 x 720" is split into width 1280 and height 720, and the unknown photo type
        // 9 reads back as VersionManager.TYPE_PHOTO.
        editor.setSetting("settings_key_sip_port", 5080);
        editor.setSetting("settings_key_video_resolution", "1280 x 720");
        editor.setSetting("type_photo", 9);
        editor.commit();
        settings = restarted();
        assertTrue(settings.getRegisterUri().getUriString().endsWith("@sip.example.org:5080"));
        assertEquals(1280, settings.getVideoSize().width);
        assertEquals(720, settings.getVideoSize().height);
        assertEquals(VersionManager.TYPE_PHOTO, settings.getTypePhoto());

        // as on log out: every value back to its default, stored
        settings.getEditor().resetToDefaults();
        settings.getEditor().commit();
        // Checks the file directly: the reset reg id is stored as 0, and a restart then reads
        // wasRegistered as false.
        assertEquals(0, stored().get("settings_key_reg_id").getValueInt());
        assertFalse(restarted().getWasRegistered());
    }

    @Test
    public void anOlderStoreLosesItsPushIdOnceOnLoad() {
        SettingsEditor old = stored();
        // Version code 0 marks the store as older than SETTINGS_VERSION_CODE, so the next load
        // runs the upgrade.
        old.setSetting("settings_key_version_code", 0);
        old.setSetting("settings_key_push_reg_id", "old-push-id");
        old.commit();

        SettingsManagerImpl settings = restarted();
        // The upgrade empties the push id on load and writes the current version code back to the
        // file.
        assertEquals("", settings.getEditor().get("settings_key_push_reg_id").getValue());
        assertEquals(SettingsManagerImpl.SETTINGS_VERSION_CODE, stored().get("settings_key_version_code").getValueInt());

        // A push id set after the upgrade survives the next restart, so the clearing happens once
        // per old store, not on every load.
        settings.getEditor().setSetting("settings_key_push_reg_id", "new-push-id");
        settings.getEditor().commit();
        assertEquals("new-push-id", restarted().getEditor().get("settings_key_push_reg_id").getValue());
    }

    @Test
    public void eachProfileKeepsItsOwnSettings() {
        SettingsProfileStorage profiles = new SettingsProfileStorage();
        // This setter writes into the "default" profile's file, which is current at this point.
        SettingsManagerImpl.getInstance().setSipServer("home.example.org");

        profiles.changeProfileTo(mContext, "work");
        assertEquals("work", profiles.getCurrentProfileName(mContext));
        // A new profile starts from the defaults, not from another profile's values.
        assertEquals(VersionManager.SIP_SERVER, SettingsManagerImpl.getInstance().getSipServer());
        SettingsManagerImpl.getInstance().setSipServer("work.example.org");

        profiles.changeProfileTo(mContext, "default");
        // Switching back brings back the default profile's own server.
        assertEquals("home.example.org", SettingsManagerImpl.getInstance().getSipServer());
        profiles.removeProfile(mContext, "work");
        assertFalse(profiles.getAllProfiles(mContext).containsKey("work"));
        // Re-creating a removed profile starts again from the defaults, so removal also drops its
        // stored values.
        profiles.changeProfileTo(mContext, "work");
        assertEquals(VersionManager.SIP_SERVER, SettingsManagerImpl.getInstance().getSipServer());
    }
}
