/*
 * Describes one profile request to the web server: a form-encoded POST to /profile.ashx sent with
 * a Basic Authorization header. The body carries login "l" and password "p", plus "cl" when a user
 * login is given. The response body is judged by length only; when it is long enough, it is passed
 * on unparsed as the single OK payload.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.jalvatra.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

public class UserProfileHttpAction implements IHttpAction {

	private static final String TAG = "MyProfileDownloadAction";
	private static final String ProfileRequestLink = "/profile.ashx";
	
	final String sipLogin;
	final String sipPassword;

	String userLogin;

	/**
	 * Credentials are taken from the application settings at construction time; userLogin, when
	 * non-empty, is sent as "cl".
	 */
	public UserProfileHttpAction(String userLogin) {
		Settings settings = VippieApplication.getSettings();
		this.sipLogin = settings.getUserName();
		this.sipPassword = settings.getPassword();
		this.userLogin = userLogin;
	}

	/**
	 * Leaves userLogin null, so no "cl" field is sent.
	 */
	public UserProfileHttpAction(String sipLogin, String sipPassword) {
		this.sipLogin = sipLogin;
		this.sipPassword = sipPassword;
	}
	
 	
	@Override
	public String getUrl() {
		return VippieApplication.getWAServersProvider().createUri(ProfileRequestLink);
	}

	@Override
	public HttpActionResponse getActionResponse(String html, Map<String, String> headers) {
		HttpActionResponse response;
		// A body of three characters or fewer counts as failure. For example, "" or "0" gives
		// FAIL, while any four-character body gives OK.
		if (html.length() <= 3) {
			response = new HttpActionResponse(HttpActionResponse.Status.FAIL,"Get user profile failed.");
		} else {
			response = new HttpActionResponse(HttpActionResponse.Status.OK,new String[]{html});
		}	
		return response;
	}

	@Override
	public StringEntity getRequestBody() {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
		// An empty login falls back to the credentials held in settings at request time, instead
		// of those captured at construction.
		if (TextUtils.isEmpty(sipLogin)){
			Settings settings = VippieApplication.getSettings();
			nvps.add(new BasicNameValuePair("l", settings.getUserName()));
			nvps.add(new BasicNameValuePair("p", settings.getPassword()));
		}else {
			nvps.add(new BasicNameValuePair("l", sipLogin));
			nvps.add(new BasicNameValuePair("p", sipPassword));
		}
		if (!TextUtils.isEmpty(userLogin)){
			nvps.add(new BasicNameValuePair("cl", userLogin));
		}
		
		UrlEncodedFormEntity postData = null;
		try {
			postData = new UrlEncodedFormEntity(nvps, HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Cannot create Entity",  e);
		}
		// Returns null if UTF-8 encoding is rejected and the entity cannot be built.
		return postData;
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		String AUTHORIZATION_KEY = "Authorization";
		String AUTHORIZATION_VALUE = "Basic";
		String WA_USER = "YOUR_WA_USER";
		String WA_PASS = "YOUR_WA_PASSWORD";

		Map<String, String> headers = new HashMap<String, String>();
		// The value is "Basic " followed by base64 of the user and password joined by a colon.
		// NO_WRAP keeps the encoded text on one line, as a header value needs.
		headers.put(AUTHORIZATION_KEY, AUTHORIZATION_VALUE + " " + Base64.encodeToString((WA_USER + ":" + WA_PASS).getBytes(),Base64.NO_WRAP));
		return headers;
	}

}
