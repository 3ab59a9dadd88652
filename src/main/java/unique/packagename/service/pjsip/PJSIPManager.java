/*
 * Keeps one process-wide SIP stack session on top of the native wrapper. init reads the app
 * settings, installs the listener, pushes NAT, user-agent and media-security config, then starts
 * the stack and sets the inited flag that most other static methods check first. Account fields
 * set by createOrModifyAccount, and the transport captured in init, live in static fields and are
 * reused to build URIs for calls, messages, INFO and presence requests. Outgoing messages wait in
 * a synchronized map keyed by confirmation id until the stack reports their delivery status
 * through the listener. The inner listener turns stack callbacks into package-scoped broadcasts,
 * opens the call screen for incoming calls, and routes incoming pager messages to commands or
 * event parsers.
 */
package unique.packagename.service.pjsip;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.calling.CallGroupChatActivity;
import unique.packagename.command.CommandProvider;
import unique.packagename.command.ICommand;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.events.processor.EventProcessorProvider;
import unique.packagename.events.processor.IEventProcessor;
import unique.packagename.events.service.EventsService;
import unique.packagename.events.sync.EventsSyncService;
import unique.packagename.notification.NotificationService;
import unique.packagename.registration.DeviceId;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.util.VersionManager;

public class PJSIPManager {
	/**
	 * Set only after both the native init and main calls return 0, and cleared at the start of
	 * release; most public methods check it and become logged no-ops while it is false.
	 */
	private static boolean isInited;
	/**
	 * Native account id, -1 while none exists. isCreatedAccount and getRegistrationStatus test it
	 * for being negative. It is passed back to the wrapper on each createOrModifyAccount call and
	 * replaced by the id the wrapper returns.
	 */
	private static int sAccountId = -1;
	private static String sUserName;
	private static String sDisplayName;
	private static String sAuthUserName;
	private static String sServer;
	private static int sPort;
	/**
	 * Transport mode captured in init; addTransportTag maps 1 to TCP, 2 to TLS and any other value
	 * to no tag.
	 */
	private static int sTransport;
	/**
	 * Map for storing pending transactions (e.g. sending message) with unique
	 * identifier for each container.
	 */
	private static final Map<String, EventData> sEventPendingTransactionMap = Collections.synchronizedMap(new HashMap<String, EventData>());

	/**
	 * Last registration state reported by the stack. It is reset to -1 when an account is created
	 * or modified, and getRegistrationStatus reports 0 instead while no account exists.
	 */
	private static int sRegistrationStatus;

	private PJSIPManager() {
	}

	public static boolean isCreatedAccount() {
		return sAccountId >= 0;
	}

	/**
	 * Used to start activities and services, reach the content resolver, find the ZRTP config file
	 * and send broadcasts. Only broadcastIntent checks it for null, so setContext must run before
	 * init and before any callback arrives.
	 */
	protected static Context sContext;

	public static void setContext(Context context) {
		sContext = context;
	}

	/**
	 * Forwards to the native create and returns its status unchecked, unlike init, which throws on
	 * any non-zero status.
	 */
	public static int create() {
		return PJSIPWrapper.create();
	}

	/**
	 * The listener and all config must reach the wrapper before its init call, and main runs only
	 * after init returned 0. Any non-zero status throws and leaves isInited false, so later
	 * guarded calls stay no-ops.
	 */
	public static synchronized void init(final Context context)
			throws PJSIPException {
		AndroidSettings settings = VippieApplication.getSettings();
		int transport = settings.getTransport();
		Log.v("SipService: Transport mode: "
				+ Settings.Transport.getText(transport));
		sTransport = transport;
		boolean presencePublish = settings.isSipPresencePublishEnabled();
		boolean pushNotification = settings.isPushNotificationEnabled();

		String srvRecordsDomain = null;
		// Push registration depends only on the setting and happens before the stack starts.
		if (pushNotification) {
			VippieApplication.registerPushNotificationService();
		}

		Log.d("PJSIPManager.init: transport="
				+ Settings.Transport.getText(transport) + " ,srvRecordsDomain="
				+ srvRecordsDomain);
		PJSIPWrapper.setListener(new PJSIPListenerImpl());

		initPjSipConfig(settings);

		int status = PJSIPWrapper.init(context, transport, srvRecordsDomain,
				presencePublish, pushNotification, true);

		if (status != 0) {
			throw new PJSIPException("PJSIPWrapper.init: " + status);
		}

		status = PJSIPWrapper.main();
		if (status != 0) {
			throw new PJSIPException("PJSIPWrapper.main(): " + status);
		}
		isInited = true;
	}

	/**
	 * Config goes to the wrapper in this order: NAT traversal, user agent, then transport
	 * security.
	 */
	private static void initPjSipConfig(AndroidSettings settings) {
		setNatTraversal(settings);
		setUserAgent();
		setTransportStreamEncription(settings);
	}

	private static void setNatTraversal(AndroidSettings settings) {

		setOutboundProxy(settings);
		setStunServer(settings);
		setIceEnabled(settings);
		setTurnServer(settings);

	}

	private static void setOutboundProxy(AndroidSettings settings) {
		// the configured proxy is read but not applied; no outbound proxy is set
		String outboundProxy = null;
		settings.getOutboundProxy();
		// A value that already starts with sip: would pass unchanged; otherwise the scheme and
		// transport tag are added, so host with TCP becomes sip:host;lr;transport=tcp.
		if (!isNullOrEmpty(outboundProxy) && !outboundProxy.startsWith("sip:")) {
			outboundProxy = "sip:" + outboundProxy + addTransportTag();
		}
		Log.d("PJSipManager.setOutboundProxy=" + outboundProxy);

		PJSIPWrapper.setOutboundProxy(outboundProxy);
	}

	private static void setStunServer(AndroidSettings settings) {
		String stunServer = null;
		// 1 - use the SIP server, 2 - use the configured STUN server
		switch (settings.getStunMode()) {
		case 1:
			stunServer = settings.getSipServer();
			break;
		case 2:
			stunServer = settings.getStunServer();
			break;
		default:
		}
		// Empty strings become null, so the wrapper gets null both for an unknown mode and for an
		// empty configured server.
		if (isNullOrEmpty(stunServer)) {
			stunServer = null;
		}
		Log.d("PJSipManager.setStunServer=" + stunServer);
		PJSIPWrapper.setStunServer(stunServer);

	}

	private static void setIceEnabled(AndroidSettings settings) {
		boolean iceEnabled = settings.isIceEnabled();
		Log.d("PJSipManager.setIceEnabled=" + iceEnabled);
		PJSIPWrapper.setIceEnabled(iceEnabled);
	}

	private static void setTurnServer(AndroidSettings settings) {
		boolean enabled = settings.isTurnEnabled();
		// When TURN is disabled, nothing is passed to the wrapper.
		if (enabled) {
			String turnServer = settings.getTurnServer();
			String realm = settings.getTurnRealm();
			String username = settings.getTurnUsername();
			String password = settings.getTurnPassword();
			// The log masks the password; the real value goes to the wrapper.
			Log.d(String
					.format("PJSipManager.setTurnServer enabled=%b,turnServer=%s,realm=%s,username=%s,password=%s",
							enabled, turnServer, realm, username, "****"));
			PJSIPWrapper.setTurnServer(enabled, turnServer, realm, username,
					password);
		}
	}

	private static void setTransportStreamEncription(AndroidSettings settings) {
		int securityTransportId = settings.getSecurityTransport();
		final int secureSignalMode = 1;// always
		Log.d(String
				.format("PJSIPManager.security transport stream encription: %s, secureSignalMode: %d",
						Settings.TransportStream
								.getText(securityTransportId),
						secureSignalMode));
		// 3 - ZRTP, needs the path of the ZRTP config file
		String sipZrtpZidPath = securityTransportId == 3 ? settings
				.getZrtpConfigFile(sContext).getAbsolutePath() : "";
		// Any security id other than 3 sends an empty path.
		PJSIPWrapper.setTransportSecurity(securityTransportId,
				secureSignalMode, sipZrtpZidPath);
	}

	private static void setUserAgent() {
		PJSIPWrapper.setUserAgent(getUserAgent());
	}

	/**
	 * @return - user agent name
	 */
	public static String getUserAgent() {
		// Fixed product prefix, a slash, the app version, the Android release in parentheses, then
		// the device model with no separator.
		final String userAgent = "CC Phone/" + VersionManager.getAppVersion() + " (Android " + Build.VERSION.RELEASE + ")" + Build.MODEL;
		Log.d("PJSIPManager.init: userAgent=" + userAgent);
		return userAgent;
	}

	/**
	 * Safe to call twice: the second call only logs. Pending messages are dropped and all accounts
	 * removed before the native release, and the listener is detached before the release status is
	 * checked, so it is detached even when release fails.
	 */
	public static synchronized void release() throws PJSIPException {
		if (!isInited) {
			Log.v("PJSIPManager release ignored - already released");
			return;
		}
		isInited = false;
		if (!sEventPendingTransactionMap.isEmpty()) {
			Log.w("PJSIPManager there are "
					+ sEventPendingTransactionMap.size()
					+ " pending transactions. It can cause memory leaks. Track it carefully!");
		}
		// Dropped entries never get a delivery result dispatched, because onPagerStatus only finds
		// events that are still in this map.
		sEventPendingTransactionMap.clear();
		removeAccounts();

		final int status = PJSIPWrapper.release();
		PJSIPWrapper.setListener(null);
		if (status != 0) {
			throw new PJSIPException("PJSIPWrapper.release(): " + status);
		}
	}

	/**
	 * Passes sAccountId as it stands, even -1 when no account has been created.
	 */
	public static synchronized void register() {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring register");
			return;
		}
		Log.d("PJSIPManager register accound id:" + sAccountId);
		PJSIPWrapper.registerAccount(sAccountId);
	}

	/**
	 * Reads every account field from settings and delegates with forceNew false, so the current
	 * account id goes to the wrapper again. Throws when the wrapper returns a negative id.
	 */
	public static synchronized void createOrModifyAccount() throws PJSIPException {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring register");
			return;
		}
		Settings settings = VippieApplication.getSettings();
		VippieApplication.releaseSettings();
		createOrModifyAccount(settings.getUserName(), settings.getPassword(),
				settings.getSipServer(), settings.getSipPort(),
				settings.getAuthUserName(), settings.getDisplayName(),
				settings.getAllowContactRewrite(), false);

		Log.d("PJSIPManager createOrModifyAccount: id=" + sAccountId);
		if (sAccountId < 0) {
			throw new PJSIPException("PJSIPWrapper.register(): accountId="
					+ sAccountId);
		}
	}

	/**
	 * Also reached from onPagerStatus when a message times out with 408.
	 */
	public static synchronized void networkChanged() {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring networkChanged");
			return;
		}
		PJSIPWrapper.networkChanged(sAccountId);
	}

	public static synchronized void unregister() {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring unregister");
			return;
		}
		PJSIPWrapper.unregisterAccount(sAccountId);
	}

	/**
	 * Any exception from release is only logged, never rethrown.
	 */
	private static void releaseSafely() {
		try {
			release();
		} catch (Exception e) {
			Log.w("PJSIPManager error in release: " + e);
		}
	}

	/**
	 * Returns -1 without error before init, but throws when no account exists or the wrapper
	 * returns a negative call id. The caller's URI is changed in place: its port becomes the
	 * account port and its params become the transport tag.
	 */
	public static synchronized int makeCall(SipUri calleeUri, boolean videoCall,
			boolean zrtp) throws PJSIPException {
		int callId = -1;

		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring call");
			return callId;
		}

		if (sAccountId < 0) {
			throw new PJSIPException("PJSIPWrapper.makeCall: Account not registered");
		}

		calleeUri.setPort(sPort);
		calleeUri.setParams(addTransportTag());

		Log.d(String.format("PJSIPManager make call - uri: %s", calleeUri));
		callId = PJSIPWrapper.makeCall(sAccountId,
				calleeUri.getFullUriWithPrefix(), videoCall, zrtp);

		if (callId < 0) {
			throw new PJSIPException("PJSIPWrapper.makeCall: callId=" + callId);
		}

		return callId;
	}

	/**
	 * Unlike makeCall, the port is kept as given and the URI is sent in its full form without the
	 * prefix. The header string goes to the wrapper unchanged.
	 */
	public static synchronized int makeCallToParking(SipUri calleeUri, boolean videoCall, String calllidHeader) throws PJSIPException {
		int callId = -1;

		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring call");
			return callId;
		}

		if (sAccountId < 0) {
			throw new PJSIPException("PJSIPWrapper.makeCall: Account not registered");
		}

		calleeUri.setParams(addTransportTag());

		Log.d(String.format("PJSIPManager make call - uri: %s replaceHeader:%s", calleeUri, calllidHeader));
		callId = PJSIPWrapper.makeCallToParking(sAccountId,
				calleeUri.getFullUriString(), videoCall, calllidHeader);

		if (callId < 0) {
			throw new PJSIPException("PJSIPWrapper.makeCall: callId=" + callId);
		}

		return callId;
	}

	public static synchronized void releaseCall(int callId)
			throws PJSIPException {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring release call");
			return;
		}

		// Negative ids are ignored with a warning instead of reaching the native hangup.
		if (callId < 0) {
			Log.w("PJSIPManager releasing call with id < 0 ignored");
			return;
		}

		final int status = PJSIPWrapper.hangupCall(callId);
		if (status != 0) {
			throw new PJSIPException("PJSIPWrapper.makeCall: status=" + status);
		}
	}

	public static synchronized void acceptCall(int callId, boolean videoCall)
			throws PJSIPException {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring accept call");
			return;
		}

		if (callId >= 0) {
			// Answers with SIP 200 OK.
			answerCall(callId, 200, videoCall);
		} else {
			Log.w("PJSIPManager answering call with id < 0 ignored");
		}
	}

	public static synchronized void rejectCall(int callId)
			throws PJSIPException {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring reject call");
			return;
		}

		if (callId >= 0) {
			// Answers with SIP 486 Busy Here.
			answerCall(callId, 486, false);
		} else {
			Log.w("PJSIPManager rejecting call with id < 0 ignored");
		}
	}

	/**
	 * Both callers already check isInited and the call id; here only a non-zero wrapper result
	 * throws.
	 */
	private static synchronized void answerCall(int callId, int status,
			boolean videoCall) throws PJSIPException {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring answer call");
			return;
		}

		final int result = PJSIPWrapper.answerCall(callId, status, videoCall);
		if (result != 0) {
			throw new PJSIPException("PJSIPWrapper.answerCall: status=" + result);
		}
	}

	public static synchronized String getCallInfo(int callId) {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring answer call");
			// Callers get an empty string, not null, before init.
			return "";
		}
		Log.v("INFO: " + PJSIPWrapper.getCallInfo(callId));
		return PJSIPWrapper.getCallInfo(callId);
	}

	public static synchronized void dialDTMF(int callId, String digits, int type)
			throws PJSIPException {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring dial DTMF");
			return;
		}

		// Digits and type go to the wrapper unchanged; any non-zero status throws.
		final int status = PJSIPWrapper.dialDTMF(callId, digits, type);
		if (status != 0) {
			throw new PJSIPException("PJSIPWrapper.dialDTMF: status=" + status);
		}
	}

	public static void setCallHold(int callId, boolean hold)
			throws PJSIPException {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring call hold");
			return;
		}

		// Any non-zero status from the wrapper throws.
		final int status = PJSIPWrapper.setCallHold(callId, hold);
		if (status != 0) {
			throw new PJSIPException("PJSIPWrapper.setCallHold: status="
					+ status);
		}
	}

	public static void setCallReinvite(int callId) throws PJSIPException {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring call set video");
			return;
		}

		final int status = PJSIPWrapper.setCallReInvite(callId);
		if (status != 0) {
			throw new PJSIPException("PJSIPWrapper.setCallReinvite: status="
					+ status);
		}
	}

	public static synchronized void addToConference(int callId) {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring add to conference");
			return;
		}

		// The wrapper's result is ignored.
		PJSIPWrapper.addToConference(callId);
	}

	public static synchronized void removeFromConference(int callId) {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring remove from conference");
			return;
		}

		PJSIPWrapper.removeFromConference(callId);
	}

	public static void transferCall(int callId, SipUri numberToTransferTo)
			throws PJSIPException {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring transfer call");
			return;
		}

		// Only the transport params of the target URI are replaced; its port is kept, and the
		// prefixed form is sent.
		numberToTransferTo.setParams(addTransportTag());
		final int status = PJSIPWrapper.transferCall(callId,
				numberToTransferTo.getFullUriWithPrefix());
		if (status != 0) {
			throw new PJSIPException("PJSIPWrapper.transferCall: status="
					+ status);
		}
	}

	public static synchronized void transferCalls(int originCallId,
			int destinationCallId) throws PJSIPException {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring transfers calls");
			return;
		}

		// Both call ids go to the wrapper unchecked; any non-zero status throws.
		final int status = PJSIPWrapper.transferCalls(originCallId,
				destinationCallId);
		if (status != 0) {
			throw new PJSIPException("PJSIPWrapper.transferCalls: status="
					+ status);
		}
	}

	public static void sendInfo(String info, SipUri to, String contentType,
			String callIdSource) throws PJSIPException {
		// Gated on an existing account rather than on isInited.
		if (!isCreatedAccount()) {
			Log.w("PJSIPManager not inited - send info");
			return;
		}

		final String from = getMyURI().getFullUriString();

		// A one-character body gets a trailing space, so "5" is sent as "5 "; the log still
		// reports the original length.
		final String bodyMessage = info.length() == 1 ? info + " " : info;

		// Port and transport params are written into the caller's URI.
		to.setPort(sPort);
		to.setParams(addTransportTag());

		Log.d(String.format("PJSIPManager - send info - uri: %s from: %s callId: %s"
				+ "message: %d char(s)", to, from, callIdSource,
				info.length()));

		final int status = PJSIPWrapper.sendInfo(sAccountId, bodyMessage,
				to.getFullUriWithPrefix(), from, contentType, callIdSource);
		Log.d(String.format(
				"PJSIPWrapper send info - status: %d uri: %s", status, to));
		if (status != 0) {
			throw new PJSIPException("PJSIPWrapper.sendInfo: status=" + status);
		}
	}

	/**
	 * Sends the event as a SIP message and keeps it as a pending transaction
	 * until its delivery status arrives.
	 *
	 * @return <code>-1</code> if no account is created, <code>0</code> if the
	 *         message is already pending, otherwise the sendSMS status
	 */
	public static int sendMessage(EventData containerData) {
		int status = -1;
		if (!isCreatedAccount()) {
			Log.w("PJSIPManager not inited - send message");
			return status;
		}
		// A confirmation id that is still pending is not sent again, so a retry before its status
		// arrives returns 0 without a second send.
		if (sEventPendingTransactionMap.containsKey(containerData.getConfId())) {
			Log.d("PJSIPManager - message already in pending transactions. Send canceled for confId:" + containerData.getConfId());
			status = 0;
		} else {
			final String bodyText = containerData.getSipFormatedBody();
			final String from = getMyURI().getFullUriString();

			// Same one-character padding as sendInfo; a null body is passed through as null.
			final String bodyMessage = bodyText != null && bodyText.length() == 1 ? (bodyText + " ")
					: bodyText;

			SipUri uri = containerData.getRemoteSipUri();
			// Changes the event's remote URI in place; unlike sendInfo, its port is not
			// overwritten.
			uri.setParams(addTransportTag());
			Log.d(String
					.format("PJSIPManager - send message - uri: %s from: %s uri1: %s message: %d char(s) confirmationId: %s",
							uri, from, uri, bodyText != null ? bodyText.length() : -1, containerData.getConfId()));

			// The content type is fixed to text/plain, and the confirmation id goes with the
			// message so onPagerStatus can match the delivery status to this event.
			status = PJSIPWrapper.sendSMS(sAccountId, bodyMessage,
					uri.getFullUriWithPrefix(), from,
					"text/plain", null, containerData.getConfId());

			Log.d(String.format(
					"PJSIPWrapper sendSMS - status: %d uri: %s", status, uri));
			// Only sends with status 0 are tracked; after a failed send, no later status callback
			// finds the event.
			if (status == 0) {
				// put in transaction map
				sEventPendingTransactionMap.put(containerData.getConfId(), containerData);
			}
		}

		return status;
	}

	public static synchronized void setCodecPriority(String codecId,
			int direction, int priority) {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring set codec priority");
			return;
		}

		PJSIPWrapper.setCodecPriority(codecId, direction, priority);
	}

	public static synchronized int publishMyPresence(int availability, String note) {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring publishMyPresence");
			return -1;
		}
		// Returns -1 before init, otherwise the wrapper's result.
		return PJSIPWrapper.publishMyPresence(sAccountId, availability, note);
	}

	public static synchronized int subscribeForPresence(SipUri uri,boolean subscribe) {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring subscribeForPresence");
			return -1;
		}
		// Port and transport params are written into the caller's URI before it is sent.
		uri.setPort(sPort);
		uri.setParams(addTransportTag());
		Log.w(String.format(
				"PJSIPManager subscribe to presence:%s subscribe:%b", uri,
				subscribe));
		return PJSIPWrapper.subscribeForPresence(uri.getFullUriString(),
				subscribe);
	}

	public static synchronized int sendPresenceSubscribeRequestResponse(
			String subscribeUri, boolean accept) {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring sendPresenceSubscribeRequestResponse");
			return -1;
		}
		return PJSIPWrapper.sendPresenceSubscribeRequestResponse(sAccountId,
				subscribeUri, accept);
	}

	/**
	 * Stores the account fields statically so getMyURI and the call methods can rebuild URIs
	 * later; an empty display name or auth name becomes null. The auth user falls back to the user
	 * name. The current sAccountId goes to the wrapper and is overwritten with whatever it
	 * returns.
	 */
	private static void createOrModifyAccount(String userName,
			String password, String sipHost, int sipPort,
			String authUserName, String displayName, boolean allowContactRewrite, boolean forceNew) {
		sServer = sipHost;
		sUserName = userName;
		sDisplayName = displayName;
		sAuthUserName = authUserName;
		sPort = sipPort;

		if (isNullOrEmpty(sDisplayName))
			sDisplayName = null;
		if (isNullOrEmpty(sAuthUserName))
			sAuthUserName = null;

		// Built with an empty display name and the transport tag as params.
		final SipUri regUri = new SipUri(sUserName, sServer, sPort, "", addTransportTag());

		final String idUri = regUri.getFullUriString();

		// Both idUri and hiddenRegUri are built before the display name is set, so only fromUri carries
		// it. hiddenRegUri is idUri plus ";hide".
		final String hiddenRegUri = regUri.getFullUriString() + ";hide";

		regUri.setDisplayName(sDisplayName);
		final String fromUri = regUri.getFullUriString();

		// getRegistrationStatus reports -1 after this until the stack's next registration
		// callback.
		sRegistrationStatus = -1;
		String instanceLikeFormat = prepareSipInstanceFromDeviceId();
		Log.d(String
						.format("SIP createOrModifyAccount: " + "from=%s reguri=%s instance=%s",
								fromUri, idUri, instanceLikeFormat));
		sAccountId = PJSIPWrapper.createOrModifyAccount(fromUri, idUri, "*",
				sAuthUserName != null ? sAuthUserName : sUserName,
				password, hiddenRegUri, true, allowContactRewrite, forceNew, instanceLikeFormat, sAccountId);
	}

	private static String prepareSipInstanceFromDeviceId() {
		// Wraps the device id in the urn:uuid form, so id abc gives <urn:uuid:abc>.
		final String DEVICE_ID_FORMAT = "<urn:uuid:%s>";
		return String.format(DEVICE_ID_FORMAT, DeviceId.getDeviceIdSipInstanceLikeFormat());
	}

	/**
	 * Negative ids are skipped. Any successful removal resets sAccountId to -1, whichever id was
	 * removed.
	 */
	private static void removeAccount(int accountId) {
		if (accountId >= 0) {
			final int result = PJSIPWrapper.removeAccount(accountId);
			if (result == 0) {
				sAccountId = -1;
				Log.d("PJSIPManager: account removed: id=" + accountId);
			} else {
				Log.d("PJSIPManager: cannot remove account: id=" + accountId);
			}
		}
	}

	private static void removeAccounts() {
		// Removes every account the wrapper reports, not only the one in sAccountId.
		int[] accountIds = PJSIPWrapper.getAccounts();
		for (int accountId : accountIds) {
			removeAccount(accountId);
		}
	}

	/**
	 * Set in init and detached in release; each callback works through the static context and
	 * fields of the outer class.
	 */
	private static final class PJSIPListenerImpl implements PJSIPWrapper.PJSIPListener {

		@Override
		public final void onRregState(int accountId, int regState,
				String regStateInfo) {
			// Stored so getRegistrationStatus can answer without asking the stack.
			sRegistrationStatus = regState;
			Intent intent = new Intent("com.ccphone.pbx.REGSTATE_CHANGED");
			intent.putExtra("EXTRA_REGSTATE", regState);
			intent.putExtra("EXTRA_REGSTATE_INFO", regStateInfo);
			broadcastIntent(intent);
		}

		@Override
		public final void onIncomingCall(int callId, String from,
				boolean videoCall) {
			SipUri sipUri = SipUri.parse(from);
			
			Intent intent = null;
			// A user part starting with this fixed prefix opens the group chat call screen, and
			// any other opens the regular call activity. Both intents then get the same flags and
			// extras.
			if(sipUri.getUser().startsWith("88881")){
				intent = CallGroupChatActivity.newIncomingGroupChatCall(sContext, sipUri);
			} else{
				intent = new Intent(sContext, CallActivity.getClassInstance());
			}
			
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NO_ANIMATION);

			intent.putExtra("EXTRA_CALL_ID", callId);
			intent.putExtra("EXTRA_CALL_URI", sipUri);
			// 0 - incoming call
			intent.putExtra("EXTRA_CALL_TYPE", 0);
			intent.putExtra("EXTRA_CALL_VIDEO", videoCall);

			// The contact extra is added only when a stored contact matches the caller's URI.
			final Contact contact = ContactsDAOProvider
					.getProvider()
					.fetchBySipUri(
							new SipFormattedUri(sipUri, sipUri.isExternal()));
			if (contact != null) {
				intent.putExtra("contact", contact);
			}

			sContext.startActivity(intent);
		}

		@Override
		public final void onCallState(int callId, int callState,
				int callStatus, String callStatusInfo) {
			Intent intent = new Intent("com.ccphone.pbx.CALLSTATE_CHANGED");
			intent.putExtra("EXTRA_CALL_ID", callId);
			intent.putExtra("EXTRA_CALLSTATE", callState);
			intent.putExtra("EXTRA_STATUS", callStatus);
			intent.putExtra("EXTRA_STATUS_INFO", callStatusInfo);
			broadcastIntent(intent);
		}

		@Override
		public final void onPager(String sipFromId, String sipContactId,
				String messageBody, String mimeType) {
			// check if the message is a command; the first matching command
			// handles it
			for (final ICommand command : CommandProvider.getCommandList()) {
				if (command.matchTo(messageBody)) {
					command.processCommand(sContext, sipFromId, messageBody);
					return;
				}
			}

			// Reached only when no command matched the body.
			parseEventData(sipFromId, messageBody);
		}

		/**
		 * Top-level factories are tried in order. The first whose parser matches builds the event,
		 * stamps it with the current time, direction 1 and the new flag, and parses the body. If
		 * parsing returns a sub-message, the first matching sub-factory wraps the event. Either
		 * way the labelled block exits after that first top-level match. With no match, eventData
		 * stays null and nothing is processed or saved.
		 */
		protected final void parseEventData(final String sipFromId,
				final String messageBody) {
			ISipMessageEventParser msgParser;
			EventData eventData = null;
			IEventFactory factory = null;
			findParsers: {
				for (int i = 0; i < EventFactoryProvider.getSipFactoryParsers()
						.size(); i++) {
					factory = EventFactoryProvider.getSipFactoryParsers().get(
							i);
					msgParser = factory.getParser();
					if (msgParser.matchBodyTo(messageBody, false)) {
						final SipUri from = SipUri.parse(sipFromId);
						eventData = factory.newData();
						// A factory that returns no data ends handling of this message.
						if (eventData == null) {
							return;
						}
						eventData.setTimestamp(new Date().getTime());
						eventData.setDirection(1);
						eventData.setIsNew(true);
						String subMessage = msgParser.parseBody(eventData,
								messageBody, from, false);
						if (!TextUtils.isEmpty(subMessage)) {
							// erste subParser nehmen, der matched, weiter wird
							// es nicht betrachtet

							for (final IEventFactory subFactory : EventFactoryProvider
									.getSipFactorySubParsers()) {
								msgParser = subFactory.getParser();
								if (msgParser.matchBodyTo(subMessage, false)) {
									// The sub-factory's result replaces the event, but factory
									// still refers to the top-level factory, and that one is used
									// for saving.
									eventData = subFactory.newData(eventData);
									msgParser.parseBody(eventData, subMessage,
											null, false);
									break findParsers;
								}
							}
						}
						break findParsers;
					}
				}
			}
			// Every processor sees the event before it is saved.
			if (eventData != null && eventData.isEligibleToSave()) {
				for (IEventProcessor processor : EventProcessorProvider
						.getProcessorList()) {
					processor.process(sContext, eventData);
				}

				saveOrUpdateEventData(factory, eventData);
			}
		}

		/**
		 * An event with a confId is merged into every stored event matching it, or saved as new
		 * only when incoming. An event without a confId is not saved here; the three event
		 * services are started instead.
		 */
		private void saveOrUpdateEventData(final IEventFactory factory,
				final EventData eventData) {
			if (factory == null || eventData == null) {
				return;
			}
			String confId = eventData.getConfId();
			if (!TextUtils.isEmpty(confId)) {
				ContentResolver cr = sContext.getContentResolver();
				List<EventData> conflicts = factory.findMatched(cr, eventData);
				if (conflicts != null && !conflicts.isEmpty()) {
					// More than one match is only logged; all matches are still updated.
					if (conflicts.size() > 1) {
						Log.e("PJSIPManager found "
								+ conflicts.size()
								+ " events with the same confId:"
								+ confId
								+ ". Please report this and fixme me!!");
					}
					for (EventData conflict : conflicts) {
						conflict.update(eventData);
						conflict.saveForProcessing(sContext);
					}
				} else {
					// check whether type is INCOMING
					if (eventData.isIncoming()) {
						eventData.saveForProcessing(sContext);
					} else {
						Log.d("PJSIPManager ignore event:" + eventData);
					}

				}
			} else {
				sContext.startService(new Intent(sContext, EventsService.class));
				sContext.startService(new Intent(sContext, NotificationService.class));
				sContext.startService(new Intent(sContext, EventsSyncService.class));
			}
		}

		@Override
		public final void onPagerStatus(String sipContactId,
				String confirmationId, int statusCode) {

			// A 408 timeout restarts the transport via networkChanged before the status is
			// dispatched.
			if (statusCode == 408) {
				Log.d("onPagerStatus 408 restarting transport");
				networkChanged();
			}

			// hand the delivery status to the factory of the pending event
			final EventData containerData = sEventPendingTransactionMap
					.remove(confirmationId);

			// The entry can be missing because the send failed, the status was already handled, or
			// release cleared the map.
			if (containerData != null) {
				IEventFactory factory = EventFactoryProvider
						.getFactoryByType(containerData.getType(),
								containerData.getSubtype());
				if (factory != null) {

					// Any 2xx code counts as OK, so 202 gives OK while 404 or 408 gives FAILED.
					final IEventFactory.Status status = statusCode >= 200
							&& statusCode < 300 ? IEventFactory.Status.OK : IEventFactory.Status.FAILED;
					factory.dispatchEventConf(sContext, containerData,
							status, statusCode);
				}

			} else {
				Log.e("onPagerStatus not found pending transaction for confId:"
						+ confirmationId);
			}
		}

		@Override
		public final void onCallAudioMediaState(int callId, int audioMediaState) {
			Intent intent = new Intent("com.ccphone.pbx.MEDIASTATE_CHANGED");
			intent.putExtra("EXTRA_CALL_ID", callId);
			intent.putExtra("EXTRA_AUDIO_MEDIA_STATE", audioMediaState);
			broadcastIntent(intent);
		}

		@Override
		public final void onCallVideoMediaState(int callId,
				int videoMediaState) {
			Intent intent = new Intent("com.ccphone.pbx.VIDEOMODE_CHANGED");
			intent.putExtra("EXTRA_CALL_ID", callId);
			intent.putExtra("EXTRA_IS_VIDEO_CALL_REQUESTED",
					videoMediaState);
			broadcastIntent(intent);
		}

		@Override
		public final void onCallRemoteVideoOfferCallback(final int callId) {
			Intent intent = new Intent("com.ccphone.pbx.INTENT_REMOTE_VIDEO_OFFER");
			intent.putExtra("EXTRA_CALL_ID", callId);
			broadcastIntent(intent);
		}

		@Override
		public final void onMWI(final int unreadCount, final String unreadVoiceUrl) {
			Intent intent = new Intent("com.ccphone.pbx.MWI");
			intent.putExtra("EXTRA_MESSAGE_BODY", unreadVoiceUrl);
			broadcastIntent(intent);
		}

		@Override
		public final void onPresence(String uri, int status, String statusText) {
			Intent intent = new Intent("com.ccphone.pbx.SIP_PRESENCE");
			intent.putExtra("EXTRA_URI", uri);
			intent.putExtra("EXTRA_STATUS", status);
			intent.putExtra("EXTRA_STATUS_INFO", statusText);
			broadcastIntent(intent);
		}

		@Override
		public final void onPresenceSubscriptionRequest(String uri) {
			Intent intent = new Intent(
					"com.ccphone.pbx.SIP_PRESENCE_SUBSCRIPTION_REQUEST");
			intent.putExtra("EXTRA_URI", uri);
			broadcastIntent(intent);
		}

		@Override
		public final void onRlmiNotifyCallback(String contentType, String content) {
			Intent intent = new Intent("com.ccphone.pbx.SIP_PRESENCE_NOTIFY");
			intent.putExtra("EXTRA_CONTENT_TYPE", contentType);
			intent.putExtra("EXTRA_CONTENT", content);
			broadcastIntent(intent);
		}

		@Override
		public final void onInfoCallback(final String from, final String body) {
			Log.d("PJSIPManager info from:" + from);
			Intent intent = new Intent("com.ccphone.pbx.SIP_INFO_MSG");
			intent.putExtra("EXTRA_URI", from);
			intent.putExtra("EXTRA_SIP_INFO_BODY", body);
			broadcastIntent(intent);
		}

		@Override
		public final void onAccountSet() {
			Log.d("PJSIPManager Account set");
			Intent intent = new Intent("com.ccphone.pbx.SIP_ACOUNTS_MSG");
			broadcastIntent(intent);
		}

	}

	/**
	 * Rebuilt on each call from the account fields, display name included, so it reflects the last
	 * createOrModifyAccount.
	 */
	private static SipUri getMyURI() {
		return new SipUri(sUserName, sServer, sPort, sDisplayName, addTransportTag());
	}

	private static boolean isNullOrEmpty(final String str) {
		return str == null || str.equals("");
	}

	public static int getAccountID() {
		return sAccountId;
	}

	public static int getRegistrationStatus() {
		// Reports 0 while no account exists, otherwise the last stored state, which is -1 until
		// the stack reports one.
		return sAccountId < 0 ? 0
				: sRegistrationStatus;
	}

	/**
	 * Blocking DNS lookup through InetAddress, not gated by isInited; an unknown host becomes a
	 * PJSIPException.
	 */
	public static String resolveDomain(String domain) throws PJSIPException {
		try {
			return InetAddress.getByName(domain).getHostAddress();
		} catch (UnknownHostException e) {
			throw new PJSIPException("Cannot resolve domain address.");
		}
	}

	/**
	 * Limits delivery to the app's own package; without a context the broadcast is dropped
	 * silently.
	 */
	private static final void broadcastIntent(final Intent intent) {
		if (sContext != null) {
			intent.setPackage(sContext.getPackageName());
			sContext.sendBroadcast(intent);
		}
	}

	/**
	 * Transport 2 gives ";lr;transport=tls", while any value other than 1 or 2 gives an empty
	 * string.
	 */
	private static String addTransportTag() {
		String transportTag = "";
		// 1 - TCP, 2 - TLS
		switch (sTransport) {
		case 1:
			transportTag = ";lr;transport=tcp";
			break;
		case 2:
			transportTag = ";lr;transport=tls";
			break;
		}
		return transportTag;
	}

	public static synchronized int rlmiSubscribeToList(String uri) {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring rlmiSubscribeToList");
			return -1;
		}
		// The transport tag is appended to the raw URI string; rlmiUnsubscribeFromList sends its
		// URI without it.
		String addTransportTag = uri + addTransportTag();
		Log.w(String.format(
				"PJSIPManager rlmi subscribe to presence list:%s",
				addTransportTag));
		return PJSIPWrapper.rlmiSubscribeToList(sAccountId, addTransportTag);
	}

	public static synchronized boolean isInited() {
		return isInited;
	}

	public static synchronized int rlmiUnsubscribeFromList(String uri) {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring rlmiUnsubscribeFromList");
			return -1;
		}
		return PJSIPWrapper.rlmiUnsubscribeFromList(sAccountId, uri);
	}

	/**
	 * Re-reads settings and pushes only the NAT part; the user agent and transport security stay
	 * as set in init.
	 */
	public static void reloadNatTraversal() {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring reloadNatTraversal");
			return;
		}
		AndroidSettings settings = VippieApplication.getSettings();
		setNatTraversal(settings);
	}
}
