/*
 * Wraps one app-private SharedPreferences file and reads typed values whose fallbacks come from
 * ISettingDefault entries, where each default is held as a string and parsed per type. Defaults
 * are written in one commit, and only when the file lacks the first entry's key.
 */
package unique.packagename.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsStorage 
{
	private SharedPreferences mSharedPreferences;
	
	public SettingsStorage(Context context, String fileName)
	{
		mSharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}
	
	public SettingsStorage(Context context, String fileName, ISettingDefault[] defaults)
	{
		this(context, fileName);
		fillDefaults(defaults);
	}

	private void fillDefaults(ISettingDefault[] defaults) 
	{
		// Only the first default's key is checked: if it exists, nothing is written even when
		// later keys are missing; an empty array throws ArrayIndexOutOfBoundsException.
		final String keyFirstParam = defaults[0].getKey();
		if (mSharedPreferences.contains(keyFirstParam) == false)
		{
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			for (ISettingDefault value : defaults) 
			{
				switch (value.getType()) {
				case STRING:
					editor.putString(value.getKey(), value.getDefaultValue());
					break;
				case INT:
					// A non-numeric INT default throws NumberFormatException here, before commit,
					// so no defaults at all are stored.
					editor.putInt(value.getKey(), Integer.parseInt(value.getDefaultValue()));
					break;
				case BOOLEAN:
					editor.putBoolean(value.getKey(), Boolean.parseBoolean(value.getDefaultValue()));
					break;
				default:
					break;
				}
			}
			editor.commit();
		}
	}

	public SharedPreferences.Editor getEditor()
	{
		return mSharedPreferences.edit();
	}
	
	public void clearToDefaultValues(ISettingDefault[] defaults)
	{
		SharedPreferences.Editor edit = getEditor();
		// Clearing and committing first removes the first key, which makes fillDefaults rewrite
		// every default.
		edit.clear();
		edit.commit();
		
		fillDefaults(defaults);
	}
	
	public String getString(ISettingDefault setting)
	{
		return mSharedPreferences.getString(setting.getKey(), setting.getDefaultValue());
	}
	
	public int getInt(ISettingDefault setting)
	{
		return mSharedPreferences.getInt(setting.getKey(), Integer.parseInt(setting.getDefaultValue()));
	}
	
	public long getLong(ISettingDefault setting)
	{
		// Longs are kept as strings; a value such as "12a" or an empty string parses to 0 rather
		// than throwing.
		String valueString = mSharedPreferences.getString(setting.getKey(), setting.getDefaultValue());
		long valueLong ;
		
		try {
			valueLong = Long.parseLong(valueString);
		} catch (NumberFormatException e) {
			valueLong=0;
		}
		
		return valueLong;
	}
	
	public boolean getBoolean(ISettingDefault setting)
	{
		return mSharedPreferences.getBoolean(setting.getKey(), Boolean.parseBoolean(setting.getDefaultValue()));
	}
	
	public SharedPreferences getSharedPreference()
	{
		return mSharedPreferences;
	}
}
