package unique.packagename.features.profile;

import java.util.GregorianCalendar;

import unique.packagename.settings.ISettingDefault;

/**
 * Keys of the profile preferences files, with their types and defaults. Long values (timestamps,
 * the birthday) are stored as text. The PRESENCE_TEXT and AVATAR_TIMESTAMP keys are also the
 * actions of the broadcasts UserProfileEditor.commitAndNotify sends.
 */
public enum MyProfileEntry implements ISettingDefault {

	LOGIN("profile_login", Type.STRING, ""),
	FIRST_NAME("profile_first_name", Type.STRING, ""),
	LAST_NAME("profile_last_name", Type.STRING, ""),
	EMAIL("profile_email", Type.STRING, ""),
	PHONE("profile_phone", Type.STRING, ""),
	COUNTRY_ISO("profile_country_iso", Type.STRING, ""),
	PREFIX("profile_prefix", Type.STRING, ""),
	CITY("profile_city", Type.STRING, ""),
	TIME_ZONE("profile_time_zone", Type.INT, "0"),
	AVATAR_TIMESTAMP("profile_avatar_timestamp", Type.STRING, "0"),
	PROFILE_VIDEO_TIMESTAMP("profile_video_timestamp", Type.STRING, "0"),
	VIDEO_FILE_ID("profile_video_file_id", Type.STRING, ""),
	PRESENCE_TEXT("profile_presence_text", Type.STRING, ""),
	/**
	 * Presence codes: 2 online (a new user's), 3 offline, 4 away, 5 busy.
	 */
	PRESENCE_STATUS("profile_presence_status", Type.INT, "2"),
	USERNAME("profile_username", Type.STRING, ""),
	SEX("profile_sex", Type.STRING, UserProfile.SEX_NONE),
	/**
	 * No birthday: 1900-01-01 (UserProfile.BIRTHDAY_NONE), as the profile download stores it.
	 */
	BIRTHDAY("profile_birthday", Type.STRING, String.valueOf(new GregorianCalendar(1900, 0, 1).getTimeInMillis())),
	SHARE_PHONE("profile_share_phone", Type.BOOLEAN, "false"),
	ANY_FETCH_FROM_SERVER_DONE("profile_any_fetch_from_server_done", Type.BOOLEAN, "false"),
	PERFORM_UPLOAD("profile_perform_upload", Type.BOOLEAN, "false");

	private final String mKey;
	private final Type mType;
	private final String mDefaultValue;

	MyProfileEntry(String key, Type type, String defaultValue) {
		mKey = key;
		mType = type;
		mDefaultValue = defaultValue;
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
		return mDefaultValue;
	}
}
