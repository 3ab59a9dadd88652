/*
 * Runs username sign-up and login on a new background thread and turns each server reply into
 * callbacks on the state provider. register posts the user, password and email to the register
 * path, reads the reply as a numeric status and maps it to one outcome. loginWithVippieIdFP posts
 * the credentials to the authorize path. A reply longer than three characters is read as JSON
 * carrying a SIP login and password, which start a profile fetch whose listener reports the
 * account; shorter replies are read as status codes. onStart comes before each request and onEnd
 * after the outcome callback, and both run on the new thread, not the caller's.
 */
package unique.packagename.registration.signup.action;

import android.content.Context;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.features.profile.IUserProfile;
import unique.packagename.features.profile.UserProfileProvider;
import unique.packagename.http.FastPostHttp;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;
import unique.packagename.util.StringUtils;

public class SignUpByUsernameHandler {

	private Context mContext;
	/**
	 * Receives every outcome callback from both flows and from the profile listener.
	 */
	private ISignUpByUsernameStateProvider stateProvider;

	/**
	 * Relative paths that the servers provider's createUri turns into a full URI on each request.
	 */
	private String WS_REGISTER_VIPPIE_ID = "/register.ashx";
	private String WS_LOGIN_VIPPIE_ID = "/authorize.ashx";
	/**
	 * Statuses the server sends as plain numbers: 400, 406, 445 and 451 are mapped only by login;
	 * 201, 408, 409 and 410 only by registration.
	 */
	private static final int REGISTRATION_BAD_DATA = 400;
	private static final int REGISTRATION_INVALID_LOGIN = 406;
	private static final int REGISTRATION_VIPPIE_ID_USED = 408;
	private static final int REGISTRATION_EMAIL_USED = 409;
	private static final int REGISTRATION_WRONG_EMAIL = 410;
	private static final int REGISTRATION_NOT_ACTIVATED = 445;
	private static final int REGISTRATION_WAITING_FOR_ACTIVATION = 201;
	private static final int REGISTRATION_TOO_MANY_DEVICES = 451;

	public SignUpByUsernameHandler(Context context, ISignUpByUsernameStateProvider stateProvider) {
		this.mContext = context;
		this.stateProvider = stateProvider;
	}

	/**
	 * Returns at once; the request, parsing and callbacks all happen on the thread started at the
	 * end.
	 */
	public void register(final RegistrationParameters parameters, final RegistrationNumber number) {

		Thread timer = new Thread() {
			public void run() {
				List<NameValuePair> params = createRegistrationParameters(parameters.user, parameters.password, parameters.email);

				Log.d("SignUpByNumberHandler: id registration" + parameters.user);

				stateProvider.onStart();
				FastPostHttp post = new FastPostHttp();

				String returnedCode = null;
				try {
					returnedCode = post.request(params, VippieApplication.getWAServersProvider().createUri(WS_REGISTER_VIPPIE_ID));
					// A null or empty reply is replaced by the same "001" as a thrown exception,
					// so both reach the connection-error case.
					if (StringUtils.isNullOrEmpty(returnedCode)) {
						returnedCode = handleResponseAsError();
					}

				} catch (Exception e) {
					Log.e("Error sending registration by id request ", e);
					returnedCode = handleResponseAsError();
				}
				// Called outside the try so that each attempt ends in exactly one outcome callback
				// plus onEnd.
				handleCreateResponseAsCode(returnedCode, parameters, number);
			}
		};
		timer.start();
	}

	/**
	 * Parses the reply as an integer; a non-numeric reply leaves returned at 0, which falls to
	 * onUnknownError. For example, "001" parses to 1 and gives onConnectionError, while "201"
	 * gives onWaitingForActivation, passing the original parameters and number on to the next
	 * step.
	 */
	protected void handleCreateResponseAsCode(String returnedCode, RegistrationParameters parameters, RegistrationNumber number) {
		int returned = 0;
		try {
			returned = Integer.parseInt(returnedCode);
			Log.d("RegistrationActivityId: register response code " + returnedCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		switch (returned) {
		case REGISTRATION_WAITING_FOR_ACTIVATION:
			stateProvider.onWaitingForActivation(parameters, number);
			break;
		// "001" from handleResponseAsError
		case 1:
			stateProvider.onConnectionError();
			break;
		case REGISTRATION_VIPPIE_ID_USED:
			stateProvider.onUsedVippieId(parameters.user);
			break;
		case REGISTRATION_EMAIL_USED:
			stateProvider.onUsedEmail(parameters.email);
			break;
		case REGISTRATION_WRONG_EMAIL:
			stateProvider.onWrongEmail(parameters.email);
			break;
		default:
			stateProvider.onUnknownError();
			break;
		}
		// Runs after whichever case matched, so callers can close their progress state in one
		// place.
		stateProvider.onEnd();
	}

	/**
	 * Three characters long, so on the login path it stays under the length check at 142 and
	 * parses to 1.
	 */
	private String handleResponseAsError() {
		return new String("001");
	}

	/**
	 * Sends the fixed os and code values with the form's user, password and email; the list is
	 * sized for these five pairs.
	 */
	protected List<NameValuePair> createRegistrationParameters(String user, String pass, String email) {
		List<NameValuePair> params = new ArrayList<NameValuePair>(5);
		params.add(new BasicNameValuePair("os", "and"));
		params.add(new BasicNameValuePair("un", user));
		params.add(new BasicNameValuePair("up", pass));
		params.add(new BasicNameValuePair("em", email));
		params.add(new BasicNameValuePair("code", "-3"));
		return params;
	}

	/**
	 * The given context, not mContext, is the one passed on to the profile fetch.
	 */
	public void loginWithVippieIdFP(final Context context, final String vippieId, final String pass, final RegistrationNumber registrationNumber) {

		Thread timer = new Thread() {
			public void run() {
				List<NameValuePair> params = createloginParameters(vippieId, pass);

				Log.d("SignUpByNumberHandler: id login" + vippieId);

				stateProvider.onStart();
				FastPostHttp post = new FastPostHttp();

				String returnedCode = null;
				try {
					returnedCode = post.request(params, VippieApplication.getWAServersProvider().createUri(WS_LOGIN_VIPPIE_ID));
					if (StringUtils.isNullOrEmpty(returnedCode)) {
						returnedCode = handleResponseAsError();
					}

				} catch (Exception e) {
					Log.e("Error sending login by id request ", e);
					returnedCode = handleResponseAsError();
				}
				// longer than a status code means a JSON body
				if (returnedCode.length() > 3) {
					// For example, "445" has three characters and goes to the code path, while a
					// four-digit numeric reply would go to the JSON path and end in
					// onUnknownError.
					handleLoginResponseAsJson(context, returnedCode, vippieId, pass, registrationNumber);
				} else {
					handleLoginResponseAsCode(returnedCode, vippieId, pass, registrationNumber);
				}
			}
		};
		timer.start();
	}

	/**
	 * Only a body with both "l" and "p" present and non-empty leads on to the profile download. A
	 * body that is not JSON, or lacks either key, gets onUnknownError before onEnd.
	 */
	protected void handleLoginResponseAsJson(final Context context, String returnedCode, final String username, final String password, final RegistrationNumber registrationNumber) {
		try {
			JSONObject responseObject = new JSONObject(returnedCode);

			String sipUsername = responseObject.getString("l");
			String sipPassword = responseObject.getString("p");
			if (!"".equals(sipUsername) && !"".equals(sipPassword)) {

				downloadProfile(context, sipUsername, sipPassword, registrationNumber);

			} else {
				// Both keys are present, but at least one value is empty, so this is reported as
				// bad credentials rather than as an unknown error.
				stateProvider.onWrongUserPass();
			}

		} catch (JSONException e) {
			Log.d("Registration Activity login id: error or not a JsonObject " + returnedCode, e);
			stateProvider.onUnknownError();
		}

		// Reached after the download is requested; the profile outcome itself arrives through
		// MyProfileDownloadedListener.
		stateProvider.onEnd();
	}

	/**
	 * Uses the same parse-to-zero fallback as the registration mapping; 400 and 406 both lead to
	 * onWrongUserPass.
	 */
	protected void handleLoginResponseAsCode(String returnedCode, String username, String password, RegistrationNumber registrationNumber) {
		int returned = 0;
		try {
			returned = Integer.parseInt(returnedCode);
			Log.d("RegistrationActivityId: register response code " + returnedCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		switch (returned) {
		// "001" from handleResponseAsError
		case 1:
			stateProvider.onConnectionError();
			break;
		case REGISTRATION_BAD_DATA:
			stateProvider.onWrongUserPass();
			break;
		case REGISTRATION_NOT_ACTIVATED:
			stateProvider.onNotActivated();
			break;
		case REGISTRATION_INVALID_LOGIN:
			stateProvider.onWrongUserPass();
			break;
		case REGISTRATION_TOO_MANY_DEVICES:
			stateProvider.onTooManyDevices();
			break;
		default:
			stateProvider.onUnknownError();
			break;
		}
		stateProvider.onEnd();
	}

	/**
	 * Login sends only the username and password, without the os and code pairs used for
	 * registration.
	 */
	protected List<NameValuePair> createloginParameters(String vippieId, String pass) {
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("un", vippieId));
		params.add(new BasicNameValuePair("up", pass));
		return params;
	}

	private void downloadProfile(Context context, String sipUsername, String sipPassword, RegistrationNumber registrationNumber) {
		// Fetches with the SIP credentials from the reply, not the username the user typed.
		UserProfileProvider.fetchMyProfileIfNeeded(context, sipUsername, sipPassword, new MyProfileDownloadedListener(sipUsername, sipPassword, registrationNumber), true);
	}

	/**
	 * Keeps the SIP pair and the registration number so that onAccount can hand them over together
	 * with the downloaded profile's phone.
	 */
	private class MyProfileDownloadedListener implements UserProfileProvider.OnProfileListener {

		private final String sipLogin;
		private final String sipPassword;
		private RegistrationNumber registrationNumber;

		public MyProfileDownloadedListener(String sipLogin, String sipPassword, RegistrationNumber registrationNumber) {
			this.sipLogin = sipLogin;
			this.sipPassword = sipPassword;
			this.registrationNumber = registrationNumber;
		}

		public void onProfileDownloaded(IUserProfile userProfile) {
			stateProvider.onAccount(sipLogin, sipPassword, userProfile.getPhone(), registrationNumber);

		}

		public void onProfileError() {
			// A failed profile download is reported the same way as a failed request.
			stateProvider.onConnectionError();
		}
	}

}
