package unique.packagename.http;

import android.util.Base64;

import unique.packagename.VippieApplication;
import unique.packagename.settings.AndroidSettings;

/**
 * A FastPostHttp request authorised as the signed-in user: Basic authorization with the login
 * and password from the settings instead of the application's credentials.
 */
public class FastPostHttpUserAuth extends FastPostHttp {

	@Override
	protected void setPostAuthorizationHeader() {
		AndroidSettings settings = VippieApplication.getSettings();
		String credentials = settings.getUserName() + ":" + settings.getPassword();
		mPost.setHeader("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
	}
}
