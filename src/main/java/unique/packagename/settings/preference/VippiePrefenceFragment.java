/*
 * Links the application settings object with the default SharedPreferences behind a preference
 * screen. onCreate copies the settings into the preferences before super.onCreate, so the screen
 * shows current values, and onStop reads the screen's preferences back into the settings editor
 * and commits them. Subclasses write single values with setPreferenceValue.
 */
package unique.packagename.settings.preference;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.jalvatra.util.Log;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsEditor;

public class VippiePrefenceFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		VippieApplication
				.getSettings()
				.getEditor()
				.saveToPreferences(
						PreferenceManager
								.getDefaultSharedPreferences(getActivity()));
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStop() {
		SettingsEditor settingsEditor = VippieApplication.getSettings()
				.getEditor();
		settingsEditor.loadFromPreferences(getPreferenceScreen()
				.getSharedPreferences());
		settingsEditor.commit();
		super.onStop();
	}

	protected void setPreferenceValue(String key, String value) {
		SharedPreferences.Editor editor = getPreferenceScreen()
				.getSharedPreferences().edit();
		editor.putString(key, value);
		editor.commit();

		// The visible EditTextPreference is updated too, so it shows the value just committed;
		// keys with no preference on the screen are skipped.
		Preference pref = getPreferenceScreen().findPreference(key);
		if (pref != null)
			updateEditTextPreferenceText(pref, value);
	}

	protected void updateEditTextPreferenceText(Preference pref, String value) {
		// Other preference types are left alone, and failures are only logged as warnings.
		if (pref instanceof EditTextPreference) {
			try {
				EditTextPreference editTextPref = (EditTextPreference) pref;
				editTextPref.setText(value);
			} catch (Exception ex) {
				Log.w(ex);
			}
		}
	}

	/**
	 * Writes and commits the int synchronously but updates no visible preference.
	 */
	protected void setPreferenceValue(String key, int value) {
		SharedPreferences.Editor editor = getPreferenceScreen()
				.getSharedPreferences().edit();
		editor.putInt(key, value);
		editor.commit();

		getPreferenceScreen();
	}

}
