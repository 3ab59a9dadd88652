/*
 * Reads one user's profile fields from a per-user settings store whose file name is "profile"
 * followed by the user name, so profiles of different users never share keys. Each getter reads a
 * single MyProfileEntry key on demand and nothing is cached. Values written through the editor
 * from edit() therefore show up only after that editor commits. A single static subscriber object
 * hands out an IntentFilter for presence-text changes, matching the broadcast that
 * UserProfileEditor sends from commitAndNotify.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import java.util.Date;

import unique.packagename.VippieApplication;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.settings.SettingsStorage;
import unique.packagename.util.DateAndTimeFormater;

class UserProfile implements IUserProfile {

	public static final String BIRTHDAY_FORMAT = "yyyy-MM-dd";
	public static final String BIRTHDAY_NONE = "1900-01-01";
	/**
	 * Sex codes are one-letter strings, with the empty string meaning not set.
	 */
	public static final String SEX_FEMALE = "f";
	public static final String SEX_MALE = "m";
	public static final String SEX_NONE = "";

	private static final String FILENAME = "profile";
	private SettingsStorage mStorage;

	/**
	 * Shared by every instance and returned as-is from subscribe(). Its filter action is the
	 * PRESENCE_TEXT key, the same action string that UserProfileEditor.setPresenceText queues for
	 * broadcast.
	 */
	private static final IMyProfileSubscribers subscribers = new IMyProfileSubscribers() {
		@Override
		public IntentFilter onPresenceText() {
			return new IntentFilter(MyProfileEntry.PRESENCE_TEXT.getKey());
		}
	};

	/**
	 * Opens the profile of the user name currently held in the application settings.
	 */
	public UserProfile() {
		this(VippieApplication.getSettings().getUserName());
	}

	public UserProfile(String userName) {
		mStorage = new SettingsStorage(VippieApplication.getContext(), FILENAME + userName);
	}

	@Override
	public UserProfileEditor edit() {
		// The returned editor wraps an editor of this store; nothing it stages is visible through
		// these getters until its commit, commitAndNotify or commitAndUpload runs.
		return new UserProfileEditor(mStorage.getEditor());
	}

	@Override
	public void clear() {
		// Removes every key in this user's profile file and commits at once.
		mStorage.getEditor().clear().commit();
	}

	@Override
	public String getLogin() {
		return mStorage.getString(MyProfileEntry.LOGIN);
	}

	@Override
	public String getFirstName() {
		return mStorage.getString(MyProfileEntry.FIRST_NAME);
	}

	@Override
	public String getLastName() {
		return mStorage.getString(MyProfileEntry.LAST_NAME);
	}

	@Override
	public String getEmail() {
		return mStorage.getString(MyProfileEntry.EMAIL);
	}

	@Override
	public String getPhone() {
		return mStorage.getString(MyProfileEntry.PHONE);
	}

	@Override
	public String getCountryIso() {
		return mStorage.getString(MyProfileEntry.COUNTRY_ISO);
	}

	@Override
	public String getPrefixNr() {
		return mStorage.getString(MyProfileEntry.PREFIX);
	}

	@Override
	public String getCity() {
		return mStorage.getString(MyProfileEntry.CITY);
	}

	@Override
	public int getTimeZone() {
		return mStorage.getInt(MyProfileEntry.TIME_ZONE);
	}

	@Override
	public long getAvatarTimestamp() {
		return mStorage.getLong(MyProfileEntry.AVATAR_TIMESTAMP);
	}

	@Override
	public long getVideoTimestamp() {
		return mStorage.getLong(MyProfileEntry.PROFILE_VIDEO_TIMESTAMP);
	}

	@Override
	public boolean haveProfileVideo() {
		// TextUtils.isEmpty treats both a missing (null) id and an empty id as no video.
		return !TextUtils.isEmpty(mStorage.getString(MyProfileEntry.VIDEO_FILE_ID));
	}

	@Override
	public String getVideoThumbUri() {
		String fileId = mStorage.getString(MyProfileEntry.VIDEO_FILE_ID);
		// The file id is appended verbatim to the thumbnail path, which is resolved against the
		// server provider's base.
		return VippieApplication.getWAServersProvider().createUri("/avatar/video/thumbnail/" + fileId);
	}

	@Override
	public String getVideoUri() {
		String fileName = mStorage.getString(MyProfileEntry.VIDEO_FILE_ID);
		return AvatarManager.getFileContactVideoPath(fileName);
	}

	@Override
	public String getPresenceText() {
		return mStorage.getString(MyProfileEntry.PRESENCE_TEXT);
	}

	@Override
	public int getPresenceStatus() {
		return mStorage.getInt(MyProfileEntry.PRESENCE_STATUS);
	}

	@Override
	public IMyProfileSubscribers subscribe() {
		return subscribers;
	}

	@Override
	public String getUserName() {
		return mStorage.getString(MyProfileEntry.USERNAME);
	}
	
	@Override
	public String getSex() {
		return mStorage.getString(MyProfileEntry.SEX);
	}

	@Override
	public Date getBirthday() {
		// The value is milliseconds since the epoch, as written by UserProfileEditor.setBirthDay;
		// a value of 0 gives the epoch date itself.
		long dateAsLong = mStorage.getLong(MyProfileEntry.BIRTHDAY);
		return new Date(dateAsLong);
	}

	@Override
	public String getBirthdayString(Context context) {
		Date birthday = getBirthday();
		String formatedBirthday = DateAndTimeFormater.formatDateDayMedium(context, birthday);
		return formatedBirthday;
	}
	public boolean getSharePhone() {
		return mStorage.getBoolean(MyProfileEntry.SHARE_PHONE);
	}

	public boolean isAnyFetchFromServerDone() {
		return mStorage.getBoolean(MyProfileEntry.ANY_FETCH_FROM_SERVER_DONE);
	}
	
	/**
	 * True from the start of commitAndUpload until an OK upload response, so it marks an upload
	 * the server has not yet confirmed.
	 */
	public boolean hasPerformUpload() {
		return mStorage.getBoolean(MyProfileEntry.PERFORM_UPLOAD);
	}
}
