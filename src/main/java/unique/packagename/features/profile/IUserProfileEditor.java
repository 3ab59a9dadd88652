/*
 * Gathers changes to the own profile: each setter returns an editor so calls chain, and one of the
 * commit methods ends the chain, after which IUserProfile reads the new values.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Date;

/**
 * Collects profile changes; nothing is stored before one of the commit methods.
 */
public interface IUserProfileEditor {

	IUserProfileEditor setFirstName(String firstName);

	IUserProfileEditor setLastName(String lastName);

	IUserProfileEditor setEmail(String email);

	IUserProfileEditor setPhone(String phone);

	IUserProfileEditor setCountryIso(String iso);

	IUserProfileEditor setPrefixNr(String prefix);

	IUserProfileEditor setCity(String city);

	IUserProfileEditor setTimeZone(int timeZone);

	IUserProfileEditor setAvatar(Context context, Bitmap bmp);

	IUserProfileEditor setAvatarTimestamp(long timestamp);

	/**
	 * Same avatar change time as the long overload, given as UTC text instead of milliseconds.
	 */
	IUserProfileEditor setAvatarTimestamp(String timestampUTCformat);

	IUserProfileEditor setProfileVideoTimestamp(long timestamp);

	IUserProfileEditor setVideoFileID(String fileID);

	IUserProfileEditor setPresenceStatus(int status);

	IUserProfileEditor setPresenceText(String presenceText);

	IUserProfileEditor setLogin(String login);

	IUserProfileEditor setBirthDay(Date date);

	IUserProfileEditor setUserName(String userName);

	IUserProfileEditor setSex(String sex);

	IUserProfileEditor setSharePhone(boolean phoneShare);

	/**
	 * Records whether a profile fetch from the server has completed; isAnyFetchFromServerDone
	 * reads it back.
	 */
	IUserProfileEditor anyFetchFromServerDone(boolean set);

	void commit();

	void commitAndUpload(Context context);

	/**
	 * Like commitAndUpload(Context), but the listener is told how the upload went.
	 */
	void commitAndUpload(Context context, UserProfileProvider.OnProfileListener listener);

	/**
	 * Commits, then sends the broadcasts queued by the setters.
	 */
	void commitAndNotify(Context context);
}
