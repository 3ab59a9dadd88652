package unique.packagename.settings.profile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import unique.packagename.VippieApplication;

/**
 * Named settings profiles. Each profile keeps its settings in its own SharedPreferences file;
 * the list maps profile names to those file names, and one profile is current. The "default"
 * profile always exists.
 */
public class SettingsProfileStorage {

	private static final String PROFILES_FILE = "settings_profiles";
	private static final String CURRENT_FILE = "settings_profile_current";
	private static final String KEY_CURRENT = "current";
	private static final String DEFAULT_PROFILE = "default";
	private static final String SETTINGS_FILE_PREFIX = "settings_";

	private SharedPreferences getProfiles(Context context) {
		SharedPreferences profiles = context.getSharedPreferences(PROFILES_FILE, Context.MODE_PRIVATE);
		if (!profiles.contains(DEFAULT_PROFILE)) {
			profiles.edit().putString(DEFAULT_PROFILE, SETTINGS_FILE_PREFIX + DEFAULT_PROFILE).commit();
		}
		return profiles;
	}

	/**
	 * Profile names mapped to their settings file names.
	 */
	public Map<String, ?> getAllProfiles(Context context) {
		return getProfiles(context).getAll();
	}

	public void addNewProfile(Context context, String name) {
		SharedPreferences profiles = getProfiles(context);
		if (!profiles.contains(name)) {
			profiles.edit().putString(name, SETTINGS_FILE_PREFIX + name).commit();
		}
	}

	public String getCurrentProfileName(Context context) {
		String name = context.getSharedPreferences(CURRENT_FILE, Context.MODE_PRIVATE).getString(KEY_CURRENT, DEFAULT_PROFILE);
		return getProfiles(context).contains(name) ? name : DEFAULT_PROFILE;
	}

	public String getCurrentProfileFilename(Context context) {
		return getProfiles(context).getString(getCurrentProfileName(context), SETTINGS_FILE_PREFIX + DEFAULT_PROFILE);
	}

	/**
	 * The application's settings are reloaded from the new profile on their next use.
	 */
	public void changeProfileTo(Context context, String name) {
		addNewProfile(context, name);
		context.getSharedPreferences(CURRENT_FILE, Context.MODE_PRIVATE).edit().putString(KEY_CURRENT, name).commit();
		VippieApplication.releaseSettings();
	}

	/**
	 * Drops the profile and clears its settings file. The default profile stays.
	 */
	public void removeProfile(Context context, String name) {
		if (DEFAULT_PROFILE.equals(name)) {
			return;
		}
		SharedPreferences profiles = getProfiles(context);
		String fileName = profiles.getString(name, null);
		profiles.edit().remove(name).commit();
		if (fileName != null) {
			context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().clear().commit();
		}
	}
}
