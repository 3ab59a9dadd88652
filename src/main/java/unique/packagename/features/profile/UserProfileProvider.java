/*
 * Keeps one shared profile object per user name in a static map and fills it from the server.
 * getUserProfile creates and caches an entry on first request, so every caller gets the same
 * object, which is later updated in place. The fetch methods return that cached object at once and
 * start a download task; its reply writes the parsed JSON fields into the profile through its
 * editor and then notifies the listener. For the signed-in user, a pending upload is sent instead
 * of a download, and a download runs only when asked or when no fetch has completed yet.
 * clearAllData empties each cached profile but keeps the map entries.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.settings.Settings;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;

public class UserProfileProvider {

	private static final String TAG = "MyProfileProvider";
	
	/**
	 * Cache keyed by user name. Nothing here removes entries, so a profile object, once created,
	 * stays the one handed out for that name.
	 */
	private static Map<String, IUserProfile> sProfiles = new HashMap<String, IUserProfile>();
	
	public interface OnProfileListener {
		void onProfileDownloaded(IUserProfile profile);

		void onProfileError();
	}

	private UserProfileProvider() {
		// Nothing to do
	}
	
	public static IUserProfile getMyProfile() {
		// The user name comes from the app settings, so the first call creates the cached entry
		// for that name.
		Settings s = VippieApplication.getSettings();
		return getUserProfile(s.getUserName());
	}
	
	/**
	 * On a miss a new UserProfile is created and stored; calling this twice with the same name
	 * returns the same object.
	 */
	public static IUserProfile getUserProfile(String userName) {
		IUserProfile profile;
		if (sProfiles.containsKey(userName)) {
			profile = sProfiles.get(userName);
		} else {
			profile = new UserProfile(userName);
			sProfiles.put(userName, profile);
		}
	
		return profile;
	}
	
	public static IUserProfile fetchUserProfile(final Context context, String userName, OnProfileListener listener) {
		// The returned profile may still be empty; its fields are filled only when the task's
		// reply arrives, and the listener is told then.
		IUserProfile profile = getUserProfile(userName);
		new MyProfileDownloadTask(context, userName, listener).execute(new UserProfileHttpAction(userName));
		return profile;
	}

	public static IUserProfile fetchMyProfileIfNeeded(final Context context, OnProfileListener listener, boolean checkServiceDataChanged) {
		// Null name and password go into the request, while the task gets no login, so the reply
		// is written into my profile.
		return fetchMyProfileIfNeeded(context, null, null, listener, checkServiceDataChanged);
	}

	/**
	 * @return "my profile" to be used
	 */
	public static IUserProfile fetchMyProfileIfNeeded(final Context context, String userName, String password,
			OnProfileListener listener, boolean checkServiceDataChanged) {
		IUserProfile identity = getMyProfile();
		// A pending local edit takes priority: it is uploaded rather than overwritten by a
		// download.
		if (identity.hasPerformUpload()) {
			identity.edit().commitAndUpload(context, listener);
		} else {
			// For example, with checkServiceDataChanged false and a fetch already done, no request
			// is made and the listener is never called.
			if (checkServiceDataChanged || !identity.isAnyFetchFromServerDone()) {
				new MyProfileDownloadTask(context, listener).execute(new UserProfileHttpAction(userName, password));
			}
		}
		return identity;
	}

	/**
	 * Parses the profile reply, a JSON object with short keys, and writes it into the cached
	 * profile.
	 */
	private static class MyProfileDownloadTask extends HttpRequestAsyncTask {
		private static final String FIRST_NAME = "fn";
		private static final String LAST_NAME = "ln";
		private static final String EMAIL = "em";
		private static final String COUNTRY = "co";
		private static final String CITY = "ci";
		private static final String SEX = "sx";
		private static final String TIMEZONE = "tz";
		private static final String BIRTHDAY = "bd";
		private static final String SHARE_PHONE = "sp";
		private static final String PHONE_NUMBER = "pn";
		private static final String COUNTRY_CODE = "cc";
		private static final String USERNAME = "un";
		private static final String PASSWORD_SET = "un";

		/**
		 * Null or empty means the reply belongs to the signed-in user.
		 */
		private String userLogin;
		private final OnProfileListener listener;

		MyProfileDownloadTask(final Context context, OnProfileListener listener) {
			this(context, null, listener);
		}
		
		MyProfileDownloadTask(final Context context, String userLogin, OnProfileListener listener) {
			super(context);
			this.userLogin = userLogin;
			this.listener = listener;
		}

		@Override
		public void onResponseResult(HttpActionResponse responce) {
			super.onResponseResult(responce);

			// Any status other than OK reports an error and leaves the profile unchanged.
			if (responce.getStatus() != HttpActionResponse.Status.OK) {
				if (listener != null) {
					listener.onProfileError();
				}
				return;
			}
			try {
				// Only the first result string is parsed.
				JSONObject responseJson = new JSONObject(responce.getResults()[0]);
				// optString and optInt give "" or 0 for missing keys, so absent fields overwrite
				// stored values with empty ones.
				String firstName = responseJson.optString(FIRST_NAME);
				String lastName = responseJson.optString(LAST_NAME);
				String email = responseJson.optString(EMAIL);
				String countryISO = responseJson.optString(COUNTRY);
				String countyCode = responseJson.optString(COUNTRY_CODE);
				String city = responseJson.optString(CITY);
				String sex = responseJson.optString(SEX);
				int timezone = responseJson.optInt(TIMEZONE);
				Date bday = null;
				try {
					// getString throws JSONException when bd is missing, which fails the whole
					// reply. A date that does not parse only leaves the birthday null.
					bday = UserProfileOld.parseBirthday(responseJson.getString(BIRTHDAY));
				} catch (ParseException e) {
					Log.w(TAG, "Cannot parse birthday");
				}
				// Only the value 1 means shared; a missing key or any other number gives false.
				boolean sharePhone = (1 == responseJson.optInt(SHARE_PHONE));
				String phoneNumber = responseJson.optString(PHONE_NUMBER);
				String userName = responseJson.optString(USERNAME);
				
				IUserProfile identity;
				// The target is chosen when the reply arrives, so getMyProfile reads the user name
				// current at that moment.
				if (TextUtils.isEmpty(userLogin)) {
					identity = getMyProfile();
				} else {
					identity = getUserProfile(userLogin);
				}
				
				IUserProfileEditor editor = identity.edit();
				// Marks the profile as fetched, so fetchMyProfileIfNeeded skips later downloads
				// unless told to check.
				editor.anyFetchFromServerDone(true);
				editor.setFirstName(firstName);
				editor.setLastName(lastName);
				editor.setEmail(email);
				editor.setPhone(phoneNumber);
				editor.setCountryIso(countryISO);
				editor.setPrefixNr(countyCode);
				editor.setCity(city);
				editor.setTimeZone(timezone);
				editor.setBirthDay(bday);
				editor.setUserName(userName);
				editor.setSharePhone(sharePhone);
				editor.setSex(sex);
				editor.commit();
				
				// Called after commit, so the listener sees the new values.
				if (listener != null) {
					listener.onProfileDownloaded(identity);
				}

			} catch (JSONException e) {
				Log.w(TAG, e);
				if (listener != null) {
					listener.onProfileError();
				}

			}
		}
	}

	/**
	 * Existing references stay valid and see the cleared state, because entries are cleared, not
	 * removed.
	 */
	public static void clearAllData() {
		for (IUserProfile profile : sProfiles.values()) {
			profile.clear();
		}
	}

	/**
	 * Code 2 maps to online, 5 to busy and 4 to away; any other value, including 0 or negative,
	 * maps to offline.
	 */
	public static int getPresenceIcon(int presenceCode) {
		switch (presenceCode) {
		case 2:
			return R.drawable.presence_online;
		case 5:
			return R.drawable.presence_busy;
		case 4:
			return R.drawable.presence_away;
		default:
			return R.drawable.presence_offline;
		}
	}


}
