/*
 * Stages profile changes on one SharedPreferences editor and lets the caller choose how to finish:
 * commit only, commit and broadcast queued change intents, or commit and upload the profile to the
 * server. Setters return this so calls can be chained, and they write only under MyProfileEntry
 * keys. setAvatar is the exception: it skips the editor and acts on AvatarManager at once.
 * Timestamps and the birthday are stored as decimal strings of milliseconds.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.jalvatra.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.util.VersionManager;

class UserProfileEditor implements IUserProfileEditor {

	private SharedPreferences.Editor mEditor;
	/**
	 * Holds action-only intents queued by setPresenceText and by a successfully parsed
	 * setAvatarTimestamp(String). They are sent and cleared only by commitAndNotify.
	 */
	private List<Intent> notifers = new ArrayList<Intent>();

	public UserProfileEditor(SharedPreferences.Editor editor) {
		this.mEditor = editor;
	}

	
	public IUserProfileEditor setFirstName(String firstName){
		mEditor.putString(MyProfileEntry.FIRST_NAME.getKey(), firstName);
		return this;
	}

	public IUserProfileEditor setLastName(String lastName){
		mEditor.putString(MyProfileEntry.LAST_NAME.getKey(), lastName);
		return this;
	}


	public IUserProfileEditor setEmail(String email){
		mEditor.putString(MyProfileEntry.EMAIL.getKey(), email);
		return this;
	}

	public IUserProfileEditor setPhone(String phone){
		mEditor.putString(MyProfileEntry.PHONE.getKey(), phone);
		return this;
	}
	
	public IUserProfileEditor setCountryIso(String iso){
		mEditor.putString(MyProfileEntry.COUNTRY_ISO.getKey(), iso);
		return this;
	}

	public IUserProfileEditor setPrefixNr(String prefix){
		mEditor.putString(MyProfileEntry.PREFIX.getKey(), prefix);
		return this;
	}

	public IUserProfileEditor setCity(String city){
		mEditor.putString(MyProfileEntry.CITY.getKey(), city);
		return this;
	}

	public IUserProfileEditor setTimeZone(int timeZone){
		mEditor.putInt(MyProfileEntry.TIME_ZONE.getKey(), timeZone);
		return this;
	}

	public IUserProfileEditor setAvatar(Context context, Bitmap bmp) {
		AvatarManager avatarManager = AvatarManager.getInstance();
		// Takes effect immediately through AvatarManager, whatever is later committed; a null
		// bitmap removes the avatar.
		if (bmp == null){
			avatarManager.removeMyAvatar();
		} else {
			avatarManager.setMyAvatarImageBitmap(bmp);
		}
		return this;
	}
	
	public IUserProfileEditor setAvatarTimestamp(long timestamp){
		// Unlike the String overload, this queues no change notification.
		mEditor.putString(MyProfileEntry.AVATAR_TIMESTAMP.getKey(), Long.toString(timestamp));
		return this;
	}
	
	public IUserProfileEditor setAvatarTimestamp(String timestampUTCformat){
		try {            
			mEditor.putString(MyProfileEntry.AVATAR_TIMESTAMP.getKey(), 
					Long.toString( VersionManager.SDF_UTC.parse(timestampUTCformat).getTime() ) );
			notifers.add(new Intent(MyProfileEntry.AVATAR_TIMESTAMP.getKey()));
		} catch (ParseException e) {
			Log.w("Cannot parse date format" + e);
		}
		return this;
	}

	public IUserProfileEditor setProfileVideoTimestamp(long timestamp) {
		mEditor.putString(MyProfileEntry.PROFILE_VIDEO_TIMESTAMP.getKey(), Long.toString(timestamp));
		return this;
	}

	public IUserProfileEditor setVideoFileID(String fileID) {
		mEditor.putString(MyProfileEntry.VIDEO_FILE_ID.getKey(), fileID);
		return this;

	}
	public IUserProfileEditor setPresenceStatus(int status){
		mEditor.putInt(MyProfileEntry.PRESENCE_STATUS.getKey(), status);
		return this;
	}
	
	public IUserProfileEditor setPresenceText(String prestenceText){
		mEditor.putString(MyProfileEntry.PRESENCE_TEXT.getKey(), prestenceText);
		notifers.add(new Intent(MyProfileEntry.PRESENCE_TEXT.getKey()));
		return this;
	}

	public IUserProfileEditor setLogin(String login) {
		mEditor.putString(MyProfileEntry.LOGIN.getKey(), login);
		return this;
	}

	public IUserProfileEditor setBirthDay(Date date) {
		// date must not be null, since getTime is called on it. For example, a Date at 86400000 ms
		// past the epoch is stored as the string "86400000".
		long dateAsLong = date.getTime();
		mEditor.putString(MyProfileEntry.BIRTHDAY.getKey(), Long.toString(dateAsLong));
		return this;
	}

	public IUserProfileEditor setUserName(String userName) {
		mEditor.putString(MyProfileEntry.USERNAME.getKey(), userName);
		return this;
	}
	
	public IUserProfileEditor setSex(String sex) {
		mEditor.putString(MyProfileEntry.SEX.getKey(), sex);
		return this;
	}

	public IUserProfileEditor setSharePhone(boolean phoneShare) {
		mEditor.putBoolean(MyProfileEntry.SHARE_PHONE.getKey(), phoneShare);
		return this;
	}

	public UserProfileEditor anyFetchFromServerDone(boolean set) {
		mEditor.putBoolean(MyProfileEntry.ANY_FETCH_FROM_SERVER_DONE.getKey(), set);
		return this;
	}

	public void commit() {
		// Does not broadcast or clear notifers, so intents queued earlier stay pending for a later
		// commitAndNotify.
		mEditor.commit();
	}

	public void commitAndUpload(Context context) {
		commitAndUpload(context, null);
	}

	public void commitAndUpload(Context context,final UserProfileProvider.OnProfileListener listener) {
		// The flag is committed before the request starts, so a failed or interrupted upload
		// leaves PERFORM_UPLOAD true for hasPerformUpload to report.
		mEditor.putBoolean(MyProfileEntry.PERFORM_UPLOAD.getKey(), true);
		mEditor.commit();
		new HttpRequestAsyncTask(context) {
			@Override
			public void onResponseResult(HttpActionResponse uploadResult) {
				super.onResponseResult(uploadResult);
				if (HttpActionResponse.Status.OK.equals(uploadResult.getStatus())) {
					// Only an OK status clears the flag, reusing the same editor after its earlier
					// commit.
					mEditor.putBoolean(MyProfileEntry.PERFORM_UPLOAD.getKey(), false);
					mEditor.commit();
					if (listener != null) {
						// The listener receives a profile freshly read through UserProfileProvider
						// rather than this editor's staged state.
						IUserProfile result = UserProfileProvider.getMyProfile();
						listener.onProfileDownloaded(result);
					}	
				} else {
					if (listener != null) {
						listener.onProfileError();
					}	
				}
			}
		}.execute(new UserProfileUploadHttpAction(context));
	}
	

	public void commitAndNotify(Context context) {
		// Broadcasts happen only if commit reports success. On failure the queue is kept, so a
		// retry still sends the intents.
		if (mEditor.commit()){
			for (Intent intent : notifers) {
				context.sendBroadcast(intent);
			}
			notifers.clear();
		}
	}




}
