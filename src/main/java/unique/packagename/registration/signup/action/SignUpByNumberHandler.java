/*
 * Drives sign-up by phone number against a web service, in two steps. Step one asks the server to
 * send an SMS or start a callback for a number. Step two sends the activation code with a newly
 * generated password. Results go to an ISignUpByNumberStateProvider. Server reply codes are stored
 * per prepared number in private shared preferences, so a repeated step one can resume polling,
 * refuse, or send again. open must run before anything that touches those preferences, and close
 * commits them and stops polling. Requests run on new threads, while SMS-state polls are delayed
 * Handler messages that back off and stop after two minutes of total scheduled delay.
 */
package unique.packagename.registration.signup.action;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.http.FastPostHttpUserAuth;
import unique.packagename.registration.RegistrationUtils;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.util.StringUtils;

public class SignUpByNumberHandler {

	/**
	 * Set by registerStepOne together with mCode; handleCheckSmsState reads both when it builds
	 * the callback for the next poll.
	 */
	RegistrationNumber mRegistrationNumber;

	private String mDeviceId;

	private String mCode;

	/**
	 * Values sent as the "code" parameter of step one; registerStepOne compares against the
	 * callback value, and sendLoginRequest sends the login-number value.
	 */
	public static final String REGISTRATION_CREATE_CODE_SMS = "-1";

	public static final String REGISTRATION_CREATE_CODE_CALLBACK = "-2";

	public static final String REGISTRATION_LOGIN_CODE = "0";

	public static final String REGISTRATION_LOGIN_NUMBER = "-4";

	public static final String REGISTRATION_CREATE_EMAIL = "-3";

	/**
	 * Keys that handleCreateResponseAsJson reads from a step-one reply longer than three
	 * characters.
	 */
	private static final String JSON_RESPONSE_LOGIN = "l";

	private static final String JSON_RESPONSE_PASSWORD = "p";

	/**
	 * Paths passed to createUri; requests with the update flag go to the phone-update path with a
	 * user-authenticated request, the others to the create path.
	 */
	private static final String WS_CREATE_LINK = "/register.ashx";

	private static final String WS_UPDATE_PHONE_LINK = "/spn.ashx";

	private static final String WS_NEVER_GOT_LINK = "/nc.ashx";

	/**
	 * Numeric server replies, parsed from replies of three characters or fewer in step one and
	 * replies that are not success forms in step two.
	 */
	private static final int UPDATE_PHONE_NUMBER_ALREADY_EXIST = 436;

	private static final int UPDATE_PHONE_NUMBER_ALREADY_ASSIGNED = 441;

	private static final int REGISTRATION_NO_ACCOUNT = 427;

	private static final int REGISTRATION_NUMBER_STATE_WRONG_NUMBER = 421;

	private static final int REGISTRATION_NUMBER_STATE_WRONG_AUTHORISATION_CODE = 405;

	private static final int REGISTRATION_NUMBER_STATE_TOO_MANY_SMS = 403;

	private static final int REGISTRATION_NUMBER_STATE_TOO_MANY_AUTHORISATIONS = 412;

	private static final int REGISTRATION_NUMBER_STATE_BLOCKED_NUMBER = 422;

	private static final int REGISTRATION_NUMBER_STATE_SERVER_ERROR = 414;

	private static final int REGISTRATION_NUMBER_STATE_CALLBACK = 202;

	private static final int REGISTRATION_NUMBER_STATE_SENT = 201;

	/**
	 * Not a parsed server reply: stored locally once an account is active; on a later step one it
	 * falls into the default branch of handleSavedNumberState, so the request is sent again.
	 */
	private static final int REGISTRATION_NUMBER_STATE_ACTIVE = 1100;

	/**
	 * Keys inside this file are prepared numbers, each mapped to the last saved reply code as a
	 * string.
	 */
	private static final String REGISTRATION_SHARED_PREFERENCES = "registration_prefs_vippie";

	private static final String REGISTRATION_CURRENT_NUMBER = "registration_current_number";

	/**
	 * Returned when a number has no saved state; it parses to -1, so wasSmsSent gives false for
	 * it.
	 */
	private static final String REGISTRATION_NUMBER_STATE_NONE = "-1";

	private Context mContext;

	private ISignUpByNumberStateProvider stateProvider;

	/**
	 * Both stay null until open runs; one shared editor serves every number.
	 */
	private SharedPreferences mPreferences;

	private SharedPreferences.Editor mEditor;

	/**
	 * Last polling delay in ms, stepped by getProperSmsDelay; 1000 means no poll has been
	 * scheduled in the current chain yet.
	 */
	private int mHandlerLastDelay = 1000;

	/**
	 * Sum of all delays scheduled since the last reset, not real elapsed time; request duration is
	 * not counted.
	 */
	private int mHandlerAliveTime = 0;

	/**
	 * Raised on every reset, so a check that was already running answers only its own chain.
	 */
	private int mPollGeneration = 0;

	/**
	 * With delays of 2000, 5000, then 10000, the checks before scheduling see 0, 2000, 7000, 17000
	 * up to 117000, so at most 14 polls run, the last scheduled at 127000 ms.
	 */
	private static final int SMS_STATE_CHECKER_ALIVE_TIME = 120000;

	private static final int REGISTRATION_HANDLER_MSG_CHECK_SMS = 1;

	/**
	 * Uses a provider whose callbacks do nothing, so outcomes can be reported before
	 * setStateProvider without a null check.
	 */
	public SignUpByNumberHandler(Context ctx) {
		this.mContext = ctx;
		stateProvider = getEmptyStateProvider();
	}

	public SignUpByNumberHandler(Context ctx, ISignUpByNumberStateProvider stateProvider) {
		this.mContext = ctx;
		this.stateProvider = stateProvider;
	}

	/**
	 * The check runs before the next delay is added, so one poll can still be scheduled past the
	 * limit.
	 */
	private boolean isSmsCheckHandlerStillAlive() {
		return (mHandlerAliveTime <= SMS_STATE_CHECKER_ALIVE_TIME);
	}

	/**
	 * Removing queued messages cannot stop a check already running on its thread; raising the
	 * generation makes that check's answer ignored instead. Holds the same lock the poll callback
	 * takes.
	 */
	private synchronized void resetHandler() {
		mPollGeneration++;
		mHandler.removeMessages(REGISTRATION_HANDLER_MSG_CHECK_SMS);
		mHandlerAliveTime = 0;
		mHandlerLastDelay = 1000;
	}

	private synchronized void resetSmsDelay() {
		mHandlerLastDelay = 1000;
	}

	// Backs off the SMS state polling: 2s, 5s, then 10s from there on
	private int getProperSmsDelay() {
		switch (mHandlerLastDelay) {
			case 1000:
				mHandlerLastDelay = 2000;
				break;

			case 2000:
				mHandlerLastDelay = 5000;
				break;

			case 5000:
				mHandlerLastDelay = 10000;
				break;

			// Any value not in the chain, including 10000 itself, yields 10000 without changing
			// the field.
			default:
				return 10000;
		}

		return mHandlerLastDelay;
	}

	/**
	 * Each check message starts RegistrationSmsStateChecker on a new thread with the callback
	 * carried in msg.obj; mDeviceId is read when that thread runs, not when the message was sent.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case REGISTRATION_HANDLER_MSG_CHECK_SMS:
					final IRegistrationSmsStateChecker checkerCallback = (IRegistrationSmsStateChecker) msg.obj;
					final RegistrationSmsStateChecker checker = new RegistrationSmsStateChecker(checkerCallback);
					new Thread(new Runnable() {

						@Override
						public void run() {
							checker.check(mDeviceId);
						}
					}).start();
					break;

				default:
					break;
			}
		}

	};

	/**
	 * Must be called before registerStepOne, wasSmsSent, clearSavedStates, close or any reply that
	 * saves state, since all of them use mPreferences or mEditor.
	 */
	public void open(String deviceId) {
		mPreferences = mContext.getSharedPreferences(REGISTRATION_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		mEditor = mPreferences.edit();
		mDeviceId = deviceId;
	}

	/**
	 * Commits any pending edits and ends the polling chain, both queued polls and the answer of
	 * one already running.
	 */
	public void close() {
		mEditor.commit();
		resetHandler();
	}

	public void setStateProvider(ISignUpByNumberStateProvider provider) {
		stateProvider = provider;
	}

	/**
	 * Clears the saved state of every number in the file, not only the current one; returns the
	 * commit result.
	 */
	public Boolean clearSavedStates() {
		mEditor.clear();
		return mEditor.commit();
	}

	private String getNumberState(String preparedNumber) {
		return mPreferences.getString(preparedNumber, REGISTRATION_NUMBER_STATE_NONE);
	}

	/**
	 * Stored values are either reply strings that already parsed as integers or the active marker,
	 * so parseInt only sees numbers here.
	 */
	public boolean wasSmsSent(String preparedNumber) {
		String savedState = getNumberState(preparedNumber);
		return REGISTRATION_NUMBER_STATE_SENT == Integer.parseInt(savedState);
	}

	/**
	 * Resets polling first, so a chain started for an earlier number or attempt stops before a new
	 * one can begin. A number with no saved state is sent at once; otherwise the saved state
	 * decides, with callback requests judged separately.
	 */
	public void registerStepOne(RegistrationNumber registrationNumber, String code, boolean isUpdate) {
		mRegistrationNumber = registrationNumber;
		mCode = code;

		resetHandler();

		String savedState = getNumberState(mRegistrationNumber.preparedNumber);

		Boolean canSend = false;

		if (REGISTRATION_NUMBER_STATE_NONE.equals(savedState)) {
			canSend = true;
			resetSmsDelay();
		}
		else {
			// Reached only when a state is saved; code must not be null here.
			if (code.equals(REGISTRATION_CREATE_CODE_CALLBACK)) {
				canSend = hadleCallbackRequest(savedState, mRegistrationNumber);
			}
			else {
				canSend = handleSavedNumberState(savedState, mRegistrationNumber);
			}
		}

		if (canSend) {
			sendRegisterStepOneRequest(mRegistrationNumber, code, isUpdate);
		}
	}

	/**
	 * Decides whether a callback may start. Example: saved "201" (SMS sent) goes to default and
	 * returns true, so a callback is requested; "202" reports onCallbackUsed and refuses; "421"
	 * refuses without a callback. A state that does not parse stays 0 and also allows the request.
	 */
	private Boolean hadleCallbackRequest(String savedState, RegistrationNumber number) {
		int savedStateCode = 0;

		try {
			savedStateCode = Integer.valueOf(savedState);
		}
		catch (Exception e) {
			Log.e("SignUpByNumberHandler: error parsing saved state (int convertison error): " + savedState);
		}

		Boolean canSend;

		switch (savedStateCode) {
			case REGISTRATION_NUMBER_STATE_CALLBACK:
				stateProvider.onCallbackUsed(number);
				canSend = false;
				break;

			case REGISTRATION_NUMBER_STATE_WRONG_NUMBER:
				canSend = false;
				break;

			default:
				Log.e("SignUpByNumberHandler: starting callback, last state was: " + savedState);
				canSend = true;
				break;
		}

		return canSend;
	}

	/**
	 * Saved "201" resumes polling instead of sending a second SMS; 421, 422 and 414 report to the
	 * provider and refuse. Any other value, such as 403 or the active marker 1100, allows a new
	 * request.
	 */
	private boolean handleSavedNumberState(String savedState, RegistrationNumber number) {
		boolean canSend = false;

		int savedStateCode = 0;

		try {
			savedStateCode = Integer.parseInt(savedState);
			Log.d("SignUpActivity: on saved state " + savedStateCode);
		}
		catch (Exception e1) {
			e1.printStackTrace();
		}

		switch (savedStateCode) {
			case REGISTRATION_NUMBER_STATE_SENT:
				stateProvider.onSmsPending(number);
				canSend = handleCheckSmsState();
				break;

			case REGISTRATION_NUMBER_STATE_WRONG_NUMBER:
				showWrongNumberDialog();
				canSend = false;
				break;

			case REGISTRATION_NUMBER_STATE_BLOCKED_NUMBER:
				showCallbackLanguageDialog(number);
				canSend = false;
				break;

			case REGISTRATION_NUMBER_STATE_SERVER_ERROR:
				showTryAgainDialog();
				canSend = false;
				break;

			default:
				canSend = true;
				break;
		}

		return canSend;
	}

	/**
	 * Returns false in every case so step one never sends while polling decides. Once the time
	 * limit is passed, nothing is scheduled and nothing is reported. The callback calls this while
	 * holding the same monitor, which Java allows to be re-entered.
	 */
	private synchronized boolean handleCheckSmsState() {
		if (this.isSmsCheckHandlerStillAlive()) {
			IRegistrationSmsStateChecker provider = prepareSmsCheckerProvider(mRegistrationNumber, mCode);
			checkSmsState(provider, getProperSmsDelay());
		}

		return false;
	}

	/**
	 * Captures the generation at build time; an answer that arrives after resetHandler has raised
	 * it is dropped inside the lock.
	 */
	private IRegistrationSmsStateChecker prepareSmsCheckerProvider(final RegistrationNumber registrationNumber, final String code) {
		final int generation = mPollGeneration;
		IRegistrationSmsStateChecker provider = new IRegistrationSmsStateChecker() {

			@Override
			public void onSmsState(String status, RegistrationSmsStateChecker.RegistrationSmsState state) {
				synchronized (SignUpByNumberHandler.this) {
					if (generation == mPollGeneration) {
						doHandleSmsState(status, state, registrationNumber, code);
					}
				}
			}
		};

		return provider;
	}

	/**
	 * Codes 0, 4, 6, 9, 11 and 15 end the chain with a report; any other code schedules one more
	 * poll with the next longer delay, until the time limit is reached.
	 */
	private void doHandleSmsState(String status, RegistrationSmsStateChecker.RegistrationSmsState state, RegistrationNumber registrationNumber, String code) {
		Log.e("Registration test: " + status + " " + state.toString());

		switch (state.code) {
			case 0:
				stateProvider.onSmsState(true, registrationNumber);
				break;

			case 4:
			case 6:
				stateProvider.onSmsState(false, registrationNumber);
				break;

			case 9:
			case 11:
			case 15:
				showWrongNumberDialog();
				break;

			default:
				handleCheckSmsState();
				break;
		}
	}

	/**
	 * These wrappers forward outcomes to the provider; when called from a reply handler they run
	 * on that request's background thread.
	 */
	private void showTooManySmsDialog(RegistrationNumber number) {
		stateProvider.onTooManySmsRequests(number);
	}

	private void showCallbackLanguageDialog(RegistrationNumber number) {
		stateProvider.onBlacklistedNumberSmsSentError(number);
	}

	private void showCallbackStarted() {
		stateProvider.onCallbackStarted();
	}

	private void showTryAgainDialog() {
		stateProvider.onApiErrorSmsSentError();
	}

	private void showWrongNumberDialog() {
		stateProvider.onWrongNumberSmsSentError();
	}

	/**
	 * The delay is added to the alive time when the message is queued, before it fires.
	 */
	private void checkSmsState(IRegistrationSmsStateChecker callback, int delay) {
		Message msg = mHandler.obtainMessage(REGISTRATION_HANDLER_MSG_CHECK_SMS, callback);
		mHandlerAliveTime += delay;
		mHandler.sendMessageDelayed(msg, delay);
	}

	/**
	 * The update flag selects the user-authenticated request and the phone-update path. An empty
	 * reply or an exception becomes "001", which parses to 1 and reports onConnectionError.
	 */
	private void sendRegisterStepOneRequest(final RegistrationNumber registrationNumber, final String code, final boolean update) {
		new Thread() {
			@Override
			public void run() {

				String response;

				List<NameValuePair> nvps = createRegistrationStepOneParameters(registrationNumber, mDeviceId, code);

				FastPostHttp request;

				String uri = "";

				Log.d("SignUpByNumberHandler: step 1" + nvps.toString());

				if (update == true) {
					request = new FastPostHttpUserAuth();
					uri = VippieApplication.getWAServersProvider().createUri(WS_UPDATE_PHONE_LINK);
				}
				else {
					request = new FastPostHttp();
					uri = VippieApplication.getWAServersProvider().createUri(WS_CREATE_LINK);
				}
				try {
					response = request.request(nvps, uri);

					if (StringUtils.isNullOrEmpty(response)) {
						response = "001";
					}
				}
				catch (Exception e) {
					Log.e("Error sending registration set one request ", e);
					response = handleResponseAsError();
				}

				handleStepOneResponse(registrationNumber, response);
			}
		}.start();
	}

	/**
	 * Same request as step one without the update flag, but with the login-number code; it neither
	 * checks saved state nor resets polling before sending.
	 */
	public void sendLoginRequest(final RegistrationNumber registrationNumber) {
		new Thread() {
			@Override
			public void run() {

				String response;

				List<NameValuePair> nvps = createRegistrationStepOneParameters(registrationNumber, mDeviceId, REGISTRATION_LOGIN_NUMBER);

				FastPostHttp request;

				String uri = "";

				request = new FastPostHttp();
				uri = VippieApplication.getWAServersProvider().createUri(WS_CREATE_LINK);

				try {
					response = request.request(nvps, uri);

					if (StringUtils.isNullOrEmpty(response)) {
						response = "001";
					}
				}
				catch (Exception e) {
					Log.e("Error sending login set one request ", e);
					response = handleResponseAsError();
				}

				handleStepOneResponse(registrationNumber, response);
			}
		}.start();
	}

	/**
	 * Replies longer than three characters are read as JSON with credentials; shorter ones such as
	 * "201" or "001" as a numeric code.
	 */
	private void handleStepOneResponse(RegistrationNumber registrationNumber, String response) {
		if (response.length() > 3) {
			handleCreateResponseAsJson(response, registrationNumber);
		}
		else {
			handleCreateResponseAsCode(response, registrationNumber);
		}
	}

	private List<NameValuePair> createRegistrationStepOneParameters(RegistrationNumber number, String deviceId, String code) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>(5);
		nvps.add(new BasicNameValuePair("os", "and"));
		nvps.add(new BasicNameValuePair("udid", deviceId));
		nvps.add(new BasicNameValuePair("cc", number.countryCode));
		nvps.add(new BasicNameValuePair("cn", number.countryIso));
		nvps.add(new BasicNameValuePair("pn", number.preparedNumber));
		nvps.add(new BasicNameValuePair("code", code));
		return nvps;
	}

	private String handleResponseAsError() {
		return "001";
	}

	/**
	 * A reply that does not parse leaves code 0 and reports onUnknownError. Only 421, 403, 422,
	 * 201 and 202 are saved for the number; after 414 or any other code, the next step one sends
	 * again. For 201, polling starts before the state is saved.
	 */
	private void handleCreateResponseAsCode(String response, RegistrationNumber number) {
		int code = 0;

		try {
			code = Integer.parseInt(response);
			Log.d("SignUpActivity: step 1 response code " + response);
		}
		catch (Exception e1) {
			e1.printStackTrace();
		}

		switch (code) {
			case 1:
				stateProvider.onConnectionError();
				break;

			case REGISTRATION_NUMBER_STATE_WRONG_NUMBER:
				showWrongNumberDialog();
				saveSmsState(number, response);
				break;

			case REGISTRATION_NUMBER_STATE_TOO_MANY_SMS:
				showTooManySmsDialog(number);
				saveSmsState(number, response);
				break;

			case REGISTRATION_NUMBER_STATE_BLOCKED_NUMBER:
				showCallbackLanguageDialog(number);
				saveSmsState(number, response);
				break;

			case REGISTRATION_NUMBER_STATE_SENT:
				stateProvider.onSmsPending(number);

				handleCheckSmsState();
				saveSmsState(number, response);
				break;

			case REGISTRATION_NUMBER_STATE_CALLBACK:
				showCallbackStarted();
				saveSmsState(number, response);
				break;

			case REGISTRATION_NUMBER_STATE_SERVER_ERROR:
				showTryAgainDialog();
				break;

			case UPDATE_PHONE_NUMBER_ALREADY_EXIST:
				stateProvider.onAlreadyExistNumberError();
				break;

			case UPDATE_PHONE_NUMBER_ALREADY_ASSIGNED:
				stateProvider.onAlreadyAssignedNumberError();
				break;

			case REGISTRATION_NO_ACCOUNT:
				stateProvider.onNoAccountForNumber(number);
				break;

			case 500:
				stateProvider.seServerInternalError();
				break;

			default:
				stateProvider.onUnknownError();
				break;
		}
	}

	/**
	 * Commits on every save, so the state survives even if close is never called.
	 */
	private void saveSmsState(RegistrationNumber number, String state) {
		mEditor.putString(number.preparedNumber, state);
		mEditor.commit();
	}

	/**
	 * The answer must hold both "l" and "p". If either is missing or the text is not JSON, the
	 * exception is logged and an unknown error is reported.
	 */
	private void handleCreateResponseAsJson(String response, RegistrationNumber number) {
		try {
			JSONObject json = new JSONObject(response);
			String login = json.getString(JSON_RESPONSE_LOGIN);
			String password = json.getString(JSON_RESPONSE_PASSWORD);

			handleCreateResponseAsExisting(password, login, number);
		}
		catch (JSONException e) {
			Log.d("Registration Activity: error or not a JsonObject " + response);
			e.printStackTrace();
			stateProvider.onUnknownError();
		}
	}

	/**
	 * Both values must be non-empty; only then is the number marked active, otherwise nothing is
	 * saved.
	 */
	private void handleCreateResponseAsExisting(String password, String login, RegistrationNumber number) {
		if (!StringUtils.isNullOrEmpty(password) && !StringUtils.isNullOrEmpty(login)) {
			stateProvider.onAccountAlreadyExists(login, password, number);

			saveSmsState(number, String.valueOf(REGISTRATION_NUMBER_STATE_ACTIVE));
		}
		else {
			stateProvider.onBadlyDeactivatedAccount();

			Log.d("SignUpByNumberHandler: login:" + login + " pass empty:" + StringUtils.isNullOrEmpty(password));
		}
	}

	/**
	 * Sends directly, without checking saved state or stopping a polling chain left from step one.
	 */
	public void registerStepTwo(RegistrationNumber registrationNumber, String code, boolean update) {
		sendRegisterStepTwoRequest(registrationNumber, code, update);
	}

	/**
	 * Makes a new password on each attempt. A reply of seven or more characters counts as success;
	 * an exact "200" after trimming, e.g. "200 ", counts as an update success; anything else, such
	 * as "405", is handled as an error code.
	 */
	private void sendRegisterStepTwoRequest(final RegistrationNumber registrationNumber, final String activationCode, final boolean update) {
		new Thread() {
			@Override
			public void run() {

				String response;

				final String password = RegistrationUtils.generatePass();

				List<NameValuePair> nvps = createRegistrationStepTwoParameters(password, mDeviceId, registrationNumber, activationCode);

				FastPostHttp request;
				String uri;

				// The generated password is left out of the log
				Log.d("SignUpByNumberHandler step 2: " + registrationNumber.preparedNumber);

				if (update == true) {
					request = new FastPostHttpUserAuth();
					uri = VippieApplication.getWAServersProvider().createUri(WS_UPDATE_PHONE_LINK);
				}
				else {
					request = new FastPostHttp();
					uri = VippieApplication.getWAServersProvider().createUri(WS_CREATE_LINK);
				}

				try {
					response = request.request(nvps, uri);

					Log.d("response: " + response);

					if (StringUtils.isNullOrEmpty(response)) {
						response = "001";
					}
				}
				catch (Exception e) {
					Log.e("Error sending registration set one request ", e);
					response = handleResponseAsError();
				}

				// The whole reply string is passed on as the login.
				if (response.length() >= 7) {
					handleFinalizeResponseAsSucces(password, response, registrationNumber);
				}
				else {
					if ("200".equals(response.trim())) {
						handleRegisterNewNumberAsSuccess(registrationNumber);
					}
					else {
						handleFinalizeResponseAsCode(response);
					}
				}
			}
		}.start();
	}

	/**
	 * "p" carries the password generated for this attempt; it travels with the request but is
	 * never logged.
	 */
	private List<NameValuePair> createRegistrationStepTwoParameters(String pass, String deviceId, RegistrationNumber number, String activationCode) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>(8);
		nvps.add(new BasicNameValuePair("os", "and"));
		nvps.add(new BasicNameValuePair("osvn", Build.VERSION.RELEASE));
		nvps.add(new BasicNameValuePair("udid", deviceId));
		nvps.add(new BasicNameValuePair("d", Build.MANUFACTURER + " " + Build.MODEL));
		nvps.add(new BasicNameValuePair("cc", number.countryCode));
		nvps.add(new BasicNameValuePair("cn", number.countryIso));
		nvps.add(new BasicNameValuePair("pn", number.preparedNumber));
		nvps.add(new BasicNameValuePair("p", pass));
		nvps.add(new BasicNameValuePair("code", activationCode));
		return nvps;
	}

	/**
	 * onAccountActivationError is reported first for every code, then one specific callback.
	 * Example: "412" gives onAccountActivationError then onTooManyAuthorizationAttempts; "2000"
	 * parses but matches no case, so onUnknownError follows.
	 */
	private void handleFinalizeResponseAsCode(String response) {
		int code = 0;

		try {
			code = Integer.parseInt(response);
			Log.d("SignUpActivity: step 2 response code " + response);
		}
		catch (Exception e1) {
			e1.printStackTrace();
		}

		stateProvider.onAccountActivationError();

		switch (code) {
			case 1:
				stateProvider.onConnectionError();
				break;

			case REGISTRATION_NUMBER_STATE_TOO_MANY_AUTHORISATIONS:
				stateProvider.onTooManyAuthorizationAttempts();
				break;

			case REGISTRATION_NUMBER_STATE_WRONG_AUTHORISATION_CODE:
				stateProvider.onWrongAuthorizationCode();
				break;

			case 500:
				stateProvider.seServerInternalError();
				break;

			case UPDATE_PHONE_NUMBER_ALREADY_EXIST:
				stateProvider.onAlreadyExistNumberError();
				break;

			case UPDATE_PHONE_NUMBER_ALREADY_ASSIGNED:
				stateProvider.onAlreadyAssignedNumberError();
				break;

			default:
				stateProvider.onUnknownError();
				break;
		}
	}

	/**
	 * Checks only that both strings are non-empty; the login is the raw reply text.
	 */
	private void handleFinalizeResponseAsSucces(String pass, String login, RegistrationNumber registrationNumber) {
		if (!StringUtils.isNullOrEmpty(pass) && !StringUtils.isNullOrEmpty(login)) {
			setAccountActivated(pass, login, registrationNumber);
		}
		else {
			stateProvider.onBadlyDeactivatedAccount();
		}
	}

	/**
	 * The "200" reply carries no credentials, so the ones already held in the application settings
	 * are reported.
	 */
	private void handleRegisterNewNumberAsSuccess(RegistrationNumber registrationNumber) {
		final String login = VippieApplication.getSettings().getUserName();
		final String password = VippieApplication.getSettings().getPassword();
		setAccountActivated(password, login, registrationNumber);
	}

	/**
	 * Saving the active marker means a later step one for this number takes the default branch and
	 * is allowed to send.
	 */
	private void setAccountActivated(String pass, String login, RegistrationNumber registraionNumber) {
		stateProvider.onAccountActivated(login, pass, registraionNumber);

		saveSmsState(registraionNumber, String.valueOf(REGISTRATION_NUMBER_STATE_ACTIVE));
	}

	/**
	 * The response must equal "200" exactly, with no trimming. On an exception, a log entry is
	 * written and onFeedbackSent is called with false.
	 */
	public void doNeverGot(final String number, final String udid, final String email) {
		new Thread() {
			@Override
			public void run() {
				// Uses the udid passed in rather than mDeviceId, and touches no preferences, so it
				// does not depend on open.
				List<NameValuePair> nvps = new ArrayList<NameValuePair>(6);
				nvps.add(new BasicNameValuePair("pn", number));
				nvps.add(new BasicNameValuePair("os", "and"));
				nvps.add(new BasicNameValuePair("osvn", Build.VERSION.RELEASE));
				nvps.add(new BasicNameValuePair("d", Build.DEVICE));
				nvps.add(new BasicNameValuePair("vvn", VippieApplication.getAppVersion()));
				nvps.add(new BasicNameValuePair("udid", udid));
				nvps.add(new BasicNameValuePair("em", email));

				String responseFeedback;

				FastPostHttp postHttp = new FastPostHttp();

				try {
					String uri = VippieApplication.getWAServersProvider().createUri(WS_NEVER_GOT_LINK);
					responseFeedback = postHttp.request(nvps, uri);

					Log.d("FeedbackActivity: feedback send response" + responseFeedback);
					if ("200".equals(responseFeedback)) {
						stateProvider.onFeedbackSent(true);
					}
					else {
						stateProvider.onFeedbackSent(false);
					}
				}
				catch (Exception e) {
					Log.e("Error setting voicemail attachmend send email ", e);
					stateProvider.onFeedbackSent(false);
				}
			}
		}.start();
	}

	/**
	 * Every callback ignores its arguments and does nothing, so outcomes are dropped until a real
	 * provider is set.
	 */
	private ISignUpByNumberStateProvider getEmptyStateProvider() {
		return new ISignUpByNumberStateProvider() {

			@Override
			public void seServerInternalError() {
			}

			@Override
			public void onWrongNumberSmsSentError() {
			}

			@Override
			public void onWrongAuthorizationCode() {
			}

			@Override
			public void onUnknownError() {
			}

			@Override
			public void onTooManySmsRequests(RegistrationNumber number) {
			}

			@Override
			public void onTooManyAuthorizationAttempts() {
			}

			@Override
			public void onSmsState(Boolean smsSent, RegistrationNumber rNumber) {
			}

			@Override
			public void onSmsPending(RegistrationNumber number) {
			}

			@Override
			public void onRegistrationStepOneResponse() {
			}

			@Override
			public void onRedistrationStepTwoResponse() {
			}

			@Override
			public void onFeedbackSent(boolean smsSent) {
			}

			@Override
			public void onConnectionError() {
			}

			@Override
			public void onCallbackUsed(RegistrationNumber number) {
			}

			@Override
			public void onCallbackStarted() {
			}

			@Override
			public void onBlacklistedNumberSmsSentError(RegistrationNumber number) {
			}

			@Override
			public void onBadlyDeactivatedAccount() {
			}

			@Override
			public void onApiErrorSmsSentError() {
			}

			@Override
			public void onAccountAlreadyExists(String login, String pass, RegistrationNumber registrationNumber) {
				Log.d("");
			}

			@Override
			public void onAccountActivated(String login, String pass, RegistrationNumber registrationNumber) {
			}

			@Override
			public void onAccountActivationError() {
			}

			@Override
			public void onAlreadyExistNumberError() {
			}

			@Override
			public void onAlreadyAssignedNumberError() {
			}

			@Override
			public void onNoAccountForNumber(RegistrationNumber number) {
			}

		};
	}

}
