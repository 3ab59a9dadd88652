package unique.packagename.registration.signup.action;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;

/**
 * Asks the web API for the delivery state of the last registration SMS sent to this device. The
 * reply body is the state code: 0 delivered, 4 or 6 not delivered, 9, 11 or 15 wrong number, any
 * other code still pending.
 */
public class RegistrationSmsStateChecker {

	private static final String WS_SMS_STATE_LINK = "/smsstate.ashx";

	/**
	 * Reported when the server cannot be reached, so the caller keeps polling.
	 */
	private static final int STATE_UNKNOWN = -1;

	private final IRegistrationSmsStateChecker mCallback;

	public RegistrationSmsStateChecker(IRegistrationSmsStateChecker callback) {
		mCallback = callback;
	}

	/**
	 * Blocks on the network; call it off the main thread.
	 */
	public void check(String deviceId) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
		nvps.add(new BasicNameValuePair("os", "and"));
		nvps.add(new BasicNameValuePair("udid", deviceId));
		String response = null;
		int code = STATE_UNKNOWN;
		try {
			response = new FastPostHttp().request(nvps, VippieApplication.getWAServersProvider().createUri(WS_SMS_STATE_LINK));
			code = Integer.parseInt(response.trim());
		} catch (Exception e) {
			Log.w("RegistrationSmsStateChecker: no sms state in " + response, e);
		}
		mCallback.onSmsState(response, new RegistrationSmsState(code));
	}

	public static class RegistrationSmsState {
		public final int code;

		public RegistrationSmsState(int code) {
			this.code = code;
		}

		@Override
		public String toString() {
			return "RegistrationSmsState [code=" + code + "]";
		}
	}
}
