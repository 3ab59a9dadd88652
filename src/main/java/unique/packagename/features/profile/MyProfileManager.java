package unique.packagename.features.profile;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttpUserAuth;

/**
 * Requests to the web API about the signed-in user's own account.
 */
public class MyProfileManager {

	private static final String WS_USERNAME_LINK = "/username.ashx";

	/**
	 * Sets the username (un) of the signed-in user. Blocks on the network.
	 *
	 * @return the server's answer: "200" set, "408" taken, "405" server error; "" when the
	 *         server cannot be reached
	 */
	public String setUsername(String username) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>(1);
		nvps.add(new BasicNameValuePair("un", username));
		try {
			String response = new FastPostHttpUserAuth().request(nvps,
					VippieApplication.getWAServersProvider().createUri(WS_USERNAME_LINK));
			return response == null ? "" : response.trim();
		} catch (Exception e) {
			Log.e("MyProfileManager: setUsername failed", e);
			return "";
		}
	}
}
