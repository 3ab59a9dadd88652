/*
 * Builds an ordered table of every known key with its type and default text once, when the class
 * loads, and gives each editor its own Setting objects seeded from that table. The constructor
 * replaces the two ringtone defaults with the device's ringtone and notification sounds, then lays
 * the values already held in the profile file over the defaults. Values live as text in memory.
 * commit writes them back, and saveToPreferences and loadFromPreferences move them to and from a
 * preference screen's store. Nothing reaches a file until commit or saveToPreferences is called.
 */
package unique.packagename.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;

import java.util.LinkedHashMap;
import java.util.Map;

import unique.packagename.util.VersionManager;

/**
 * The application settings of one profile, kept in memory and stored in that profile's
 * SharedPreferences file on commit. Only the keys listed below exist: get returns null and
 * setSetting false for any other key.
 */
public class SettingsEditor {

	/**
	 * Also used as the first_avatar_check default in the table below, so the two always agree.
	 */
	public static final boolean DEFAULT_FIRST_AVATAR_CHECK = true;

	/**
	 * Insertion order is kept, so every editor lists, writes and loads settings in the order of
	 * the static block. Registering a key twice replaces its default but leaves the key at its
	 * first position.
	 */
	private static final Map<String, Default> DEFAULTS = new LinkedHashMap<String, Default>();

	static {
		// account and registration
		string("settings_key_user_name", VersionManager.SIP_USERNAME);
		string("settings_key_password", VersionManager.SIP_PASSWORD);
		string("settings_key_display_name", "");
		string("settings_key_auth_user_name", "");
		string("settings_key_registration_username", "");
		string("settings_key_country_code", "");
		string("settings_key_country_iso", "");
		string("own_msisdn_prefix", "");
		string("region_iso", VersionManager.REGION_ISO_DEFALUT);
		string("web_server_url", VersionManager.VIPPIE_WEB_SERVER);
		string("provisioning_server_url", VersionManager.PROVISIONING_SERVER);
		string("settings_key_balance_url", "");
		string("settings_key_push_reg_id", "");
		string("settings_key_activation_code", "");
		string("settings_key_activation_code_md5", "");
		integer("settings_key_activation_code_mode", 0);
		string("settings_key_facebook_token", "");
		integer("settings_key_facebook_expires", 0);
		string("settings_key_sip_instance", "");
		integer("settings_key_reg_id", 0);
		bool("settings_key_was_registered", false);
		bool("settings_key_was_sms_send", false);
		bool("activated", false);
		bool("was_intro", false);
		bool("has_referred", false);
		bool("feedback_request_shown", false);
		integer("launch_counter", 0);
		integer("settings_key_version_code", 0);
		// SIP
		string("settings_key_sip_server", VersionManager.SIP_SERVER);
		integer("settings_key_sip_port", VersionManager.SIP_PORT);
		// Parsed while the class loads: the transport mode text must be a whole number, or class
		// initialization fails.
		integer("settings_key_transport", Integer.parseInt(com.jalvatra.settings.Settings.Transport.getMode(VersionManager.SIP_TRANSPORT_MODE)));
		string("settings_key_outbound_proxy", "");
		bool("settings_key_allow_contact_rewrite", false);
		integer("settings_key_sip_presence_publish_method", 2);
		integer("settings_key_dtmf_mode", 0);
		integer("settings_key_message_type", 0);
		bool("settings_key_service_auto_start", true);
		bool("settings_key_show_registration_icon", true);
		bool("settings_disable_auto_server", false);
		bool("settings_force_custom_server", false);
		bool("settings_key_save_calllogs_to_file", false);
		// NAT traversal
		integer("settings_key_stun_mode", VersionManager.STUN_MODE);
		string("settings_key_stun_server", VersionManager.STUN_SERVER);
		bool("settings_key_enabled_turn", false);
		bool("settings_key_forced_turn", false);
		bool("settings_key_turn_from_api_disabled", false);
		string("settings_key_turn_server", "");
		string("settings_key_turn_realm", "");
		string("settings_key_turn_username", "");
		string("settings_key_turn_password", "");
		string("settings_key_sip_tunnel_local_id", VersionManager.SIP_TUNNEL_LOCAL_IP);
		// String.valueOf turns the port number into its decimal text, the same form integer()
		// would store, but the setting is typed STRING.
		string("settings_key_sip_tunnel_port", String.valueOf(VersionManager.SIP_TUNNEL_PORT));
		string("settings_key_sip_tunnel_remote_ip", VersionManager.SIP_TUNNEL_REMOTE_IP);
		string("settings_key_sip_tunnel_remote_port", String.valueOf(VersionManager.SIP_TUNNEL_REMOTE_PORT));
		string("settings_key_tunnel_ids", "");
		integer("settings_key_tunnel_current", 0);
		bool("settings_key_tunnel_use_next", false);
		// calls and media
		integer("settings_key_default_call", 0);
		integer("settings_key_native_call_mode", 0);
		bool("settings_key_native_calllog", true);
		bool("settings_key_callthru_enabled", false);
		string("settings_key_callthru_number", "");
		string("settings_key_last_number_from_dialpad", "");
		string("settings_key_voice", "");
		bool("settings_key_ec", true);
		bool("settings_key_bluetooth", false);
		bool("settings_key_audio_bitrate_enabled", false);
		string("settings_key_audio_bitrate", "");
		bool("settings_key_video_bitrate_enabled", false);
		string("settings_key_video_bitrate", "");
		string("settings_key_video_resolution", "640x480");
		string("settings_key_video_frame_rate", "15");
		bool("settings_key_video_front_camera", true);
		bool("settings_key_video_tablet_fix", false);
		bool("settings_key_video_preview_horizontal_flip_fix", false);
		bool("settings_low_data_usage_enabled", false);
		// sounds and notifications (the ringtone defaults are the device's, set per instance)
		string("settings_key_ringtone", "");
		string("settings_sms_key_ringtone", "");
		bool("settings_use_vippie_ringtone", false);
		bool("settings_use_vippie_sms_ring", false);
		bool("settings_key_keytones", true);
		bool("settings_key_vibration", true);
		bool("settings_key_push_notifications", true);
		bool("settings_key_pop_up_notifications", true);
		bool("custom_notifications_conversation_tones", true);
		// messages
		bool("settings_read_receipts_enabled", true);
		bool("settings_key_save_media", true);
		// "1" is the stored value of AutoDownloadPreference.Type.AUTODOWNLOAD_WIFI, whose string
		// value is its ordinal, so each media kind downloads on Wi-Fi by default.
		string("settings_key_data_images", "1");
		string("settings_key_data_videos", "1");
		string("settings_key_data_audio", "1");
		string("settings_key_data_documents", "1");
		// Stores the default photo type as its enum ordinal, so reordering that enum changes what
		// stored numbers mean.
		integer("type_photo", VersionManager.TYPE_PHOTO.ordinal());
		bool("first_avatar_check", DEFAULT_FIRST_AVATAR_CHECK);
		// voicemail and logs
		bool("settings_voicemail_enabled", true);
		string("settings_voicemail_attachment_email", "");
		bool("settings_voicemail_attachment_email_checked", false);
		string("settings_key_log_sender_email", "");
	}

	/**
	 * Holds an immutable key, type and default text. The constructor makes fresh instances for the
	 * two ringtone keys instead of changing the shared table.
	 */
	private static class Default implements ISettingDefault {
		private final String mKey;
		private final Type mType;
		private final String mValue;

		Default(String key, Type type, String value) {
			mKey = key;
			mType = type;
			mValue = value;
		}

		@Override
		public String getKey() {
			return mKey;
		}

		@Override
		public Type getType() {
			return mType;
		}

		@Override
		public String getDefaultValue() {
			return mValue;
		}
	}

	/**
	 * Each helper stores its default as text: integer(key, 2) stores "2" and bool(key, false)
	 * stores "false".
	 */
	private static void string(String key, String value) {
		DEFAULTS.put(key, new Default(key, ISettingDefault.Type.STRING, value));
	}

	private static void integer(String key, int value) {
		DEFAULTS.put(key, new Default(key, ISettingDefault.Type.INT, String.valueOf(value)));
	}

	private static void bool(String key, boolean value) {
		DEFAULTS.put(key, new Default(key, ISettingDefault.Type.BOOLEAN, String.valueOf(value)));
	}

	/**
	 * One setting: its value is kept as text and read as text, number or flag.
	 */
	public static class Setting {
		/**
		 * Kept so that reset can restore the default and write can choose putBoolean by type.
		 */
		private final ISettingDefault mDefault;
		private String mValue;

		Setting(ISettingDefault settingDefault) {
			mDefault = settingDefault;
			mValue = settingDefault.getDefaultValue();
		}

		public String getKey() {
			return mDefault.getKey();
		}

		/**
		 * The accessors are synchronized on the Setting, so a value set on one thread is seen by
		 * readers on another.
		 */
		public synchronized String getValue() {
			return mValue;
		}

		/**
		 * Throws NumberFormatException when the value is not a number.
		 */
		public synchronized int getValueInt() {
			// Surrounding spaces are trimmed first, so " 15 " gives 15. A null value throws
			// NullPointerException.
			return Integer.parseInt(mValue.trim());
		}

		public synchronized boolean getValueBoolean() {
			// Only "true", in any letter case, gives true; anything else, null included, gives
			// false.
			return Boolean.parseBoolean(mValue);
		}

		public synchronized void setValue(String value) {
			mValue = value;
		}

		public synchronized void setValue(int value) {
			mValue = String.valueOf(value);
		}

		public synchronized void setValue(boolean value) {
			mValue = String.valueOf(value);
		}

		synchronized void reset() {
			// Goes back to this editor's default, which for the ringtone keys is the device sound
			// read in the constructor.
			mValue = mDefault.getDefaultValue();
		}
	}

	private final SharedPreferences mStore;
	/**
	 * Holds one Setting per key in DEFAULTS, owned by this editor, so two editors never share
	 * values.
	 */
	private final Map<String, Setting> mSettings = new LinkedHashMap<String, Setting>();

	/**
	 * Reads the settings stored in the given file; keys not stored there keep their defaults.
	 */
	public SettingsEditor(Context context, String fileName) {
		mStore = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		for (Default settingDefault : DEFAULTS.values()) {
			// The ringtone defaults depend on the device, so they are filled in here rather than
			// in the static table.
			if ("settings_key_ringtone".equals(settingDefault.getKey())) {
				settingDefault = new Default(settingDefault.getKey(), settingDefault.getType(), getDefaultRingtone(context));
			} else if ("settings_sms_key_ringtone".equals(settingDefault.getKey())) {
				settingDefault = new Default(settingDefault.getKey(), settingDefault.getType(), getDefaultRingtoneSMS(context));
			}
			mSettings.put(settingDefault.getKey(), new Setting(settingDefault));
		}
		// Runs only after every key has a Setting, so stored values have somewhere to land; stored
		// keys missing from the table are dropped.
		loadFromPreferences(mStore);
	}

	/**
	 * The device's default ringtone as a Uri string, the way a RingtonePreference stores it.
	 */
	public static String getDefaultRingtone(Context context) {
		return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString();
	}

	public static String getDefaultRingtoneSMS(Context context) {
		// Same as getDefaultRingtone but reads the notification sound, which serves as the SMS
		// ringtone default.
		return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
	}

	public Setting get(String key) {
		return mSettings.get(key);
	}

	public boolean setSetting(String key, String value) {
		Setting setting = mSettings.get(key);
		// Unknown keys are refused rather than added, so the key set stays the one in DEFAULTS.
		if (setting == null) {
			return false;
		}
		setting.setValue(value);
		return true;
	}

	public boolean setSetting(String key, boolean value) {
		// The flag becomes the text "true" or "false", which getValueBoolean reads back.
		return setSetting(key, String.valueOf(value));
	}

	public boolean setSetting(String key, int value) {
		// An int is stored as its decimal text, so 5 becomes "5".
		return setSetting(key, String.valueOf(value));
	}

	/**
	 * Stores every setting in the profile's file.
	 */
	public synchronized void commit() {
		SharedPreferences.Editor editor = mStore.edit();
		write(editor);
		// SharedPreferences.Editor.commit writes synchronously and returns only once the file is
		// stored.
		editor.commit();
	}

	/**
	 * Changes memory only; the file keeps its old values until commit.
	 */
	public synchronized void resetToDefaults() {
		for (Setting setting : mSettings.values()) {
			setting.reset();
		}
	}

	/**
	 * Writes every setting into other preferences (a preference screen's): flags as booleans,
	 * numbers and text as strings, the way CheckBox, List and EditText preferences keep them.
	 */
	public synchronized void saveToPreferences(SharedPreferences preferences) {
		SharedPreferences.Editor editor = preferences.edit();
		write(editor);
		editor.commit();
	}

	private void write(SharedPreferences.Editor editor) {
		for (Setting setting : mSettings.values()) {
			// INT settings are written as strings too, the way a list preference keeps them; only
			// BOOLEAN ones use putBoolean.
			if (setting.mDefault.getType() == ISettingDefault.Type.BOOLEAN) {
				editor.putBoolean(setting.getKey(), setting.getValueBoolean());
			} else {
				editor.putString(setting.getKey(), setting.getValue());
			}
		}
	}

	/**
	 * Takes the values of the known keys found in the preferences; other keys are ignored.
	 */
	public synchronized void loadFromPreferences(SharedPreferences preferences) {
		// getAll returns each key with whatever type it was stored as. String.valueOf turns a
		// Boolean true into "true" and an Integer 3 into "3", so the text accessors can read both.
		for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
			Setting setting = mSettings.get(entry.getKey());
			// Null entries are skipped so the setting keeps its current value.
			if (setting != null && entry.getValue() != null) {
				setting.setValue(String.valueOf(entry.getValue()));
			}
		}
	}
}
