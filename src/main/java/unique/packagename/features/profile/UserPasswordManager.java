package unique.packagename.features.profile;

import android.app.Activity;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttpUserAuth;
import unique.packagename.util.StringUtils;

/**
 * Checks, sets and changes the password the user logs in with by username or e-mail, through the
 * web API as the signed-in user. Form field cm is check, set or change; the new password goes in
 * np and the old one in op. The reply is 1 or 0 for check, and 200 (done), 405 (wrong old
 * password) or 406 (new password equals the old one) otherwise.
 */
public class UserPasswordManager {

	private static final String WS_PASSWORD_LINK = "/password.ashx";
	private static final String RESPONSE_OK = "200";
	private static final String RESPONSE_PASSWORD_SET = "1";
	private static final String RESPONSE_WRONG_OLD_PASSWORD = "405";
	private static final String RESPONSE_NEW_EQUALS_OLD = "406";

	private final IUserPasswordManager mListener;

	public UserPasswordManager(Activity activity, IUserPasswordManager listener) {
		mListener = listener;
	}

	public void checkForPasswordSet() {
		request("check", null, null);
	}

	public void setPassword(String password) {
		request("set", null, password);
	}

	public void changePassword(String oldPassword, String newPassword) {
		request("change", oldPassword, newPassword);
	}

	private void request(final String command, final String oldPassword, final String newPassword) {
		new Thread() {
			@Override
			public void run() {
				mListener.onRequestStart();
				List<NameValuePair> nvps = new ArrayList<NameValuePair>(3);
				nvps.add(new BasicNameValuePair("cm", command));
				if (oldPassword != null) {
					nvps.add(new BasicNameValuePair("op", oldPassword));
				}
				if (newPassword != null) {
					nvps.add(new BasicNameValuePair("np", newPassword));
				}
				String response = null;
				try {
					response = new FastPostHttpUserAuth().request(nvps,
							VippieApplication.getWAServersProvider().createUri(WS_PASSWORD_LINK));
				} catch (Exception e) {
					Log.e("UserPasswordManager: " + command + " failed", e);
				}
				mListener.onRequestEnd();
				handleResponse(command, response == null ? "" : response.trim());
			}
		}.start();
	}

	private void handleResponse(String command, String response) {
		if (StringUtils.isNullOrEmpty(response)) {
			mListener.onCommunicationError();
		} else if ("check".equals(command)) {
			mListener.onPasswordExistResult(RESPONSE_PASSWORD_SET.equals(response));
		} else if (RESPONSE_OK.equals(response)) {
			if ("set".equals(command)) {
				mListener.onPasswordSetResult();
			} else {
				mListener.onPasswordChangedResult();
			}
		} else if (RESPONSE_WRONG_OLD_PASSWORD.equals(response)) {
			mListener.onPasswordErrorWrongOldPassword();
		} else if (RESPONSE_NEW_EQUALS_OLD.equals(response)) {
			mListener.onPasswordErrorNewPassEqualsOld();
		} else {
			mListener.onPasswordErrorUnknown();
		}
	}
}
