package unique.packagename.features.profile;

import android.content.Context;

import java.util.Date;

/**
 * A user's profile as last stored; changes go through edit().
 */
public interface IUserProfile {

	IUserProfileEditor edit();

	void clear();

	String getLogin();

	String getFirstName();

	String getLastName();

	String getEmail();

	String getPhone();

	String getCountryIso();

	String getPrefixNr();

	String getCity();

	int getTimeZone();

	long getAvatarTimestamp();

	long getVideoTimestamp();

	boolean haveProfileVideo();

	String getVideoThumbUri();

	String getVideoUri();

	String getPresenceText();

	int getPresenceStatus();

	IMyProfileSubscribers subscribe();

	String getUserName();

	String getSex();

	Date getBirthday();

	String getBirthdayString(Context context);

	boolean getSharePhone();

	boolean isAnyFetchFromServerDone();

	/**
	 * @return true while a profile upload is pending or has failed
	 */
	boolean hasPerformUpload();
}
