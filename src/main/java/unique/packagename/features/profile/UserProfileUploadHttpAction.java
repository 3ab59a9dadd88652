/*
 * Builds the form POST that uploads the signed-in user's profile to the personal-data endpoint and
 * reads the server's reply. The body joins the login and password from settings with the fields of
 * the cached my-profile, as UTF-8 form pairs whose keys match those the profile download reads
 * back. Empty text fields are sent as "NULL". The reply counts as success only when it is exactly
 * "200".
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.util.Log;

import com.jalvatra.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.util.SafeSimpleDateFormat;
import unique.packagename.util.StringUtils;

public class UserProfileUploadHttpAction extends UserProfileHttpAction {

	private static final String TAG = "MyProfileUploadHttpAc";
	private static final String PersonalDataLink = "/pd.ashx";

	private final Context context;

	private static final SafeSimpleDateFormat BIRTHDAY_DATE_FORMAT = new SafeSimpleDateFormat("yyyy-MM-dd");
	
	public UserProfileUploadHttpAction(Context context) {
		// Null name and password go to the parent; the credentials are added to the body from
		// settings instead.
		super(null, null);
		this.context = context;
	}

	@Override
	public String getUrl() {
		// The address is resolved through the app's server provider on each call.
		return VippieApplication.getWAServersProvider().createUri(PersonalDataLink);
	}
	
	@Override
	public StringEntity getRequestBody() {
		UrlEncodedFormEntity postEntity = null;
		// The 11 is only the initial capacity; the list grows as needed.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(11);
		Settings s = VippieApplication.getSettings();

		nameValuePairs.add(new BasicNameValuePair("l", s.getUserName()));
		nameValuePairs.add(new BasicNameValuePair("p", s.getPassword()));

		final IUserProfile identity = UserProfileProvider.getMyProfile();
		// For example, an empty first name is sent as fn=NULL.
		nameValuePairs.add(new BasicNameValuePair("fn", handleValue(identity.getFirstName())));
		nameValuePairs.add(new BasicNameValuePair("ln", handleValue(identity.getLastName())));
		nameValuePairs.add(new BasicNameValuePair("em", handleValue(identity.getEmail())));
		// The country ISO is sent as it is, without the "NULL" substitution.
		nameValuePairs.add(new BasicNameValuePair("co", identity.getCountryIso()));
		nameValuePairs.add(new BasicNameValuePair("ci", handleValue(identity.getCity())));
		nameValuePairs.add(new BasicNameValuePair("sx", handleValue(identity.getSex())));
		// String.valueOf of an int is never empty, so the timezone is always sent as a number such
		// as "0".
		nameValuePairs.add(new BasicNameValuePair("tz", handleValue(String.valueOf(identity.getTimeZone()))));
		
		// A birthday of 1900-01-01 counts as no birthday and is sent as "NULL". Any other
		// date is sent as yyyy-MM-dd, e.g. 1985-03-07.
		String birthdayDate = BIRTHDAY_DATE_FORMAT.format(identity.getBirthday());
		if(!birthdayDate.equals(UserProfile.BIRTHDAY_NONE)){
			nameValuePairs.add(new BasicNameValuePair("bd", birthdayDate));
		}
		else{
			nameValuePairs.add(new BasicNameValuePair("bd", "NULL"));
		}
		
		nameValuePairs.add(new BasicNameValuePair("sp", prepareSharePhoneState(identity)));
		try {
			// The entity URL-encodes each pair; for example, a space in a city name becomes "+".
			postEntity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			// On failure the entity stays null, and null is returned as the body.
			Log.e(TAG, "Cannot create Entity", e);
		} 
		
		return postEntity;
	}
	
	/**
	 * Null and empty both map to the literal text "NULL".
	 */
	private String handleValue(String value) {
		return StringUtils.isNullOrEmpty(value) ? "NULL" : value;
	}

	private String prepareSharePhoneState(IUserProfile identity) {
		if(identity.getSharePhone()) {
			return "1";
		} else {
			// Shared sends "1", hidden "0": the profile reply reads sp as 1 for shared.
			return "0"; 
		}
	}

	@Override
	public HttpActionResponse getActionResponse(String result, Map<String, String> headers) {
		// Any other result, for example "500", becomes FAIL carrying that text.
		return "200".equals(result) ? new HttpActionResponse(HttpActionResponse.Status.OK, null) : new HttpActionResponse(HttpActionResponse.Status.FAIL, result);  
	}

}
