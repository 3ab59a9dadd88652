package com.jalvatra.pjsipwrapper;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the app's native SIP engine (a PJSIP build behind JNI, which no registry serves).
 * It works in memory: it keeps accounts and calls, answers registration, and reports call states,
 * pager message status and presence through the listener, on its own engine thread and a moment
 * after the request, as the native engine does. A call, message, INFO or presence subscription to
 * the user's own account comes back as incoming, and the provider's conference bridge answers a
 * call to a group's conference room (user 88881 and the group id). A pager message or call to
 * anyone else goes to the SIP server the app gave the account (the host and port of its registrar
 * URI): a plain form POST to /sip there, with the account's user and password as Basic auth, "m"
 * MESSAGE ("to", "body"), INVITE ("to", call "id") or BYE ("id"), answered with the SIP status
 * code (the provider.ProviderServer stand-in answers it). 200 to an INVITE: the far end, a phone of
 * its own, rings and answers; a failed request is "503 Service Unavailable".
 * Registration answers 200, or 401 for an account without password; unregistering reports 0.
 * Int results are 0 for OK (ids for accounts and calls) and -1 for an unknown account or call.
 * Call states: 1 calling, 2 incoming, 3 early, 4 connecting, 5 confirmed, 6 disconnected.
 * <p>
 * Media: as the native engine does over JNI, it takes the app's local SDP from the WebRTC client
 * (SipRTCClient.getLocalSdp) and hands it the far end's (SipRTCClient.setRemoteSdp), and it serves
 * the client's native calls (onIncomingUiConnected, onLocalAnswerReady, isCallAllowed). Those
 * client methods are private, as for JNI, so they are reached by reflection. The far end of a call
 * is a phone of its own here: it offers audio (and video for a video call) to an incoming call and
 * answers the app's re-INVITEs (hold, video) and a parked call's INVITE in the mirrored direction.
 */
public final class PJSIPWrapper {

	public interface PJSIPListener {
		void onRregState(int accountId, int regState, String regStateInfo);
		void onIncomingCall(int callId, String from, boolean videoCall);
		void onCallState(int callId, int callState, int callStatus, String callStatusInfo);
		void onPager(String sipFromId, String sipContactId, String messageBody, String mimeType);
		void onPagerStatus(String sipContactId, String confirmationId, int statusCode);
		void onCallAudioMediaState(int callId, int audioMediaState);
		void onCallVideoMediaState(int callId, int videoMediaState);
		void onCallRemoteVideoOfferCallback(int callId);
		void onMWI(int unreadCount, String unreadVoiceUrl);
		void onPresence(String uri, int status, String statusText);
		void onPresenceSubscriptionRequest(String uri);
		void onRlmiNotifyCallback(String contentType, String content);
		void onInfoCallback(String from, String body);
		void onAccountSet();
	}

	private static final long LATENCY_MS = 20;
	private static final int ERROR = -1;

	private static class Account {
		int id;
		String fromUri;
		String user;
		String password;
		// the SIP server's host and port
		String server;
	}

	private static class Call {
		int id;
		int accountId;
		boolean video;
		boolean confirmed;
		Call peer;
		// the far end's user, for a call through the SIP server
		String remote;
		int sdpVersion;
		String audioCodec;
		String videoCodec;
		// what this end heard from the other: DTMF, hold, transfers
		final StringBuilder heard = new StringBuilder();
	}

	private static final String CLIENT = "com.jalvatra.calling.SipRTCClient";
	private static final String FAR_END_FINGERPRINT = "sha-256 4A:3F:00:11:22:33:44:55:66:77:88:99:AA:BB:CC:DD";
	private static final String[] FAR_END_AUDIO = { "111 opus/48000/2", "0 PCMU/8000", "8 PCMA/8000", "101 telephone-event/8000" };
	private static final String[] FAR_END_VIDEO = { "100 VP8/90000", "107 H264/90000" };
	private static final List<String> FAR_END_CODECS = Arrays.asList("opus", "pcmu", "pcma", "vp8", "h264");

	private static volatile PJSIPListener sListener;
	private static ScheduledExecutorService sEngine;
	private static boolean sInited;
	private static int sTransportStream;
	private static final Map<Integer, Account> sAccounts = new TreeMap<Integer, Account>();
	private static final Map<Integer, Call> sCalls = new HashMap<Integer, Call>();
	private static final Set<String> sPresenceSubscriptions = new HashSet<String>();
	private static int sNextId;
	private static int sMyPresence = 3;
	private static String sMyNote;

	private PJSIPWrapper() {
	}

	/**
	 * Runs a listener callback on the engine thread after the latency, in the order posted.
	 */
	private static void post(final String callback, final Object... a) {
		sEngine.schedule(new Runnable() {
			@Override
			public void run() {
				PJSIPListener l = sListener;
				if (l == null) {
					return;
				}
				if ("onRregState".equals(callback)) l.onRregState((Integer) a[0], (Integer) a[1], (String) a[2]);
				else if ("onIncomingCall".equals(callback)) l.onIncomingCall((Integer) a[0], (String) a[1], (Boolean) a[2]);
				else if ("onCallState".equals(callback)) l.onCallState((Integer) a[0], (Integer) a[1], (Integer) a[2], (String) a[3]);
				else if ("onPager".equals(callback)) l.onPager((String) a[0], (String) a[1], (String) a[2], (String) a[3]);
				else if ("onPagerStatus".equals(callback)) l.onPagerStatus((String) a[0], (String) a[1], (Integer) a[2]);
				else if ("onCallAudioMediaState".equals(callback)) l.onCallAudioMediaState((Integer) a[0], (Integer) a[1]);
				else if ("onCallVideoMediaState".equals(callback)) l.onCallVideoMediaState((Integer) a[0], (Integer) a[1]);
				else if ("onCallRemoteVideoOfferCallback".equals(callback)) l.onCallRemoteVideoOfferCallback((Integer) a[0]);
				else if ("onPresence".equals(callback)) l.onPresence((String) a[0], (Integer) a[1], (String) a[2]);
				else if ("onInfoCallback".equals(callback)) l.onInfoCallback((String) a[0], (String) a[1]);
				else if ("onAccountSet".equals(callback)) l.onAccountSet();
			}
		}, LATENCY_MS, TimeUnit.MILLISECONDS);
	}

	/**
	 * The user part of "\"Name\" <sip:user@host;params>", "sip:user@host" or "user".
	 */
	private static String userOf(String uri) {
		String s = uri.substring(uri.indexOf('<') + 1).replaceFirst("^(?i)sips?:", "");
		return s.split("[@;>]")[0];
	}

	private static Account ownAccount(String uri) {
		String user = userOf(uri);
		for (Account account : sAccounts.values()) {
			if (account.user.equalsIgnoreCase(user)) {
				return account;
			}
		}
		return null;
	}

	/**
	 * A request to the account's SIP server (see the top): its SIP status code, or 503 when the
	 * server can't be reached or refuses the request.
	 */
	private static int toServer(Account account, String... form) {
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < form.length; i += 2) {
				body.append(i > 0 ? "&" : "").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL("http://" + account.server + "/sip").openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			c.setRequestProperty("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString((account.user + ":" + account.password).getBytes("UTF-8")));
			OutputStream out = c.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			if (c.getResponseCode() != 200) {
				return 503;
			}
			InputStream in = c.getInputStream();
			String reply = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			in.close();
			return Integer.parseInt(reply.trim());
		} catch (IOException | RuntimeException e) {
			return 503;
		}
	}

	/**
	 * Calls a method of the app's WebRTC client (SipRTCClient.getClient()), as JNI does; null
	 * when no call screen runs.
	 */
	private static Object client(String method, Object... args) {
		try {
			Class<?> cls = Class.forName(CLIENT);
			Method get = cls.getDeclaredMethod("getClient");
			get.setAccessible(true);
			Object client = get.invoke(null);
			for (Method m : cls.getDeclaredMethods()) {
				if (client != null && m.getName().equals(method) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(client, args);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return null;
	}

	/**
	 * The far end's SDP: the given audio codecs ("<payload> <name>", in its order), and video
	 * codecs when given, in the given direction.
	 */
	private static String farEndSdp(Call call, String direction, String[] audio, String[] video) {
		StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(1000 + call.id).append(' ').append(++call.sdpVersion)
				.append(" IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n");
		media(sdp, "audio 4000", audio, direction);
		sdp.append("a=fingerprint:").append(FAR_END_FINGERPRINT).append("\r\n");
		if (video != null) {
			media(sdp, "video 4002", video, direction);
		}
		return sdp.toString();
	}

	private static void media(StringBuilder sdp, String media, String[] codecs, String direction) {
		sdp.append("m=").append(media).append(" RTP/AVP");
		for (String codec : codecs) {
			sdp.append(' ').append(codec.split(" ")[0]);
		}
		sdp.append("\r\n");
		for (String codec : codecs) {
			sdp.append("a=rtpmap:").append(codec).append("\r\n");
		}
		sdp.append("a=").append(direction).append("\r\n");
	}

	/**
	 * The first codec of the SDP's media section that the far end's phone has ("<payload>
	 * <name>"), null for no section or none in common.
	 */
	private static String negotiate(String sdp, String media) {
		int start = sdp.indexOf("m=" + media + " ");
		if (start < 0 || sdp.startsWith("m=" + media + " 0 ", start)) {
			return null;
		}
		String section = sdp.substring(start).split("\r\nm=")[0];
		String[] formats = section.substring(0, section.indexOf('\r')).split(" ");
		for (int i = 3; i < formats.length; i++) {
			Matcher m = Pattern.compile("a=rtpmap:" + formats[i] + " ([^\r]*)").matcher(section);
			if (m.find() && FAR_END_CODECS.contains(m.group(1).split("/")[0].toLowerCase())) {
				return formats[i] + " " + m.group(1);
			}
		}
		return null;
	}

	/**
	 * An offer of the app (an INVITE or re-INVITE): it goes to the far end, whose answer comes
	 * back to the client on the engine thread.
	 */
	private static void answerOffer(final Call call) {
		sEngine.schedule(new Runnable() {
			@Override
			public void run() {
				Object offer = client("getLocalSdp");
				if (offer == null) {
					return;
				}
				String sdp = ((org.webrtc.SessionDescriptionParser) offer).getModifiedDescription().description;
				String audio = sdp.substring(sdp.indexOf("m=audio"));
				String direction = audio.contains("a=sendonly") ? "recvonly" : audio.contains("a=recvonly") ? "sendonly"
						: audio.contains("a=inactive") ? "inactive" : "sendrecv";
				String answer;
				synchronized (PJSIPWrapper.class) {
					negotiated(call, sdp);
					answer = farEndSdp(call, direction, call.audioCodec == null ? FAR_END_AUDIO : new String[] { call.audioCodec },
							call.videoCodec == null ? null : new String[] { call.videoCodec });
				}
				client("setRemoteSdp", call.id, answer, 2);
			}
		}, LATENCY_MS, TimeUnit.MILLISECONDS);
	}

	// ---- the native side of com.jalvatra.calling.SipRTCClient ----

	/**
	 * Whether the engine still has the call.
	 */
	public static synchronized boolean isCallAllowed(int callId) {
		return sCalls.containsKey(callId);
	}

	/**
	 * The offer of an incoming call's INVITE, from the far end's phone.
	 */
	public static synchronized String onIncomingUiConnected(int callId) {
		Call call = sCalls.get(callId);
		return call == null ? null : farEndSdp(call, "sendrecv", FAR_END_AUDIO, call.video ? FAR_END_VIDEO : null);
	}

	/**
	 * The app's answer is ready: the engine takes it for its 200 OK.
	 */
	public static void onLocalAnswerReady(int callId) {
		Object answer = client("getLocalSdp");
		synchronized (PJSIPWrapper.class) {
			Call call = sCalls.get(callId);
			if (answer != null && call != null) {
				negotiated(call, ((org.webrtc.SessionDescriptionParser) answer).getModifiedDescription().description);
			}
		}
	}

	/**
	 * The codecs the call runs with after an offer or answer of the app: for each medium its first
	 * codec that the far end has.
	 */
	private static void negotiated(Call call, String sdp) {
		call.audioCodec = negotiate(sdp, "audio");
		call.videoCodec = negotiate(sdp, "video");
		if (call.peer != null) {
			call.peer.audioCodec = call.audioCodec;
			call.peer.videoCodec = call.videoCodec;
		}
	}

	// ---- engine life ----

	public static synchronized int create() {
		if (sEngine == null) {
			sEngine = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, "pjsip-engine");
					thread.setDaemon(true);
					return thread;
				}
			});
		}
		return 0;
	}

	public static void setListener(PJSIPListener listener) {
		sListener = listener;
	}

	public static synchronized int init(Context context, int transport, String srvRecordsDomain,
			boolean presencePublish, boolean pushNotification, boolean b6) {
		if (sEngine == null) {
			return ERROR;
		}
		sInited = true;
		return 0;
	}

	public static synchronized int main() {
		return sInited ? 0 : ERROR;
	}

	public static synchronized int release() {
		sInited = false;
		sAccounts.clear();
		sCalls.clear();
		sPresenceSubscriptions.clear();
		return 0;
	}

	// NAT traversal and the user agent have no network to act on here.
	public static void setOutboundProxy(String proxyUri) {
	}

	public static void setStunServer(String host) {
	}

	public static void setIceEnabled(boolean enabled) {
	}

	public static void setTurnServer(boolean enabled, String server, String realm, String user, String password) {
	}

	public static void setUserAgent(String userAgent) {
	}

	/**
	 * transportStream: 0 none, 1 SRTP optional, 2 SRTP required, 3 ZRTP; shown by getCallInfo.
	 */
	public static synchronized void setTransportSecurity(int transportStream, int secureSignalMode, String zrtpZidPath) {
		sTransportStream = transportStream;
	}

	// ---- accounts ----

	/**
	 * Modifies the account currentAccId unless it is unknown or forceNew is set, else adds one.
	 * Returns its id, or -1 before init.
	 */
	public static synchronized int createOrModifyAccount(String fromUri, String idUri, String realm, String authUser,
			String password, String regUri, boolean b7, boolean allowContactRewrite, boolean forceNew,
			String sipInstance, int currentAccId) {
		if (!sInited) {
			return ERROR;
		}
		Account account = forceNew ? null : sAccounts.get(currentAccId);
		if (account == null) {
			account = new Account();
			account.id = sNextId++;
			sAccounts.put(account.id, account);
		}
		account.fromUri = fromUri;
		account.user = userOf(idUri);
		account.password = password;
		account.server = regUri.replaceFirst("^[^@]*@", "").split("[;>]")[0];
		post("onAccountSet");
		return account.id;
	}

	public static synchronized int removeAccount(int accId) {
		return sAccounts.remove(accId) != null ? 0 : ERROR;
	}

	public static synchronized int[] getAccounts() {
		int[] ids = new int[sAccounts.size()];
		int i = 0;
		for (Integer id : sAccounts.keySet()) {
			ids[i++] = id;
		}
		return ids;
	}

	public static synchronized void registerAccount(int accId) {
		Account account = sAccounts.get(accId);
		if (account != null) {
			boolean authorized = account.password != null && account.password.length() > 0;
			post("onRregState", accId, authorized ? 200 : 401, authorized ? "OK" : "Unauthorized");
		}
	}

	public static synchronized void unregisterAccount(int accId) {
		if (sAccounts.containsKey(accId)) {
			post("onRregState", accId, 0, "Unregistered");
		}
	}

	/**
	 * The transport restarts, and the account registers again over it.
	 */
	public static synchronized void networkChanged(int accId) {
		registerAccount(accId);
	}

	// ---- calls ----

	private static Call newCall(int accId, boolean video) {
		Call call = new Call();
		call.id = sNextId++;
		call.accountId = accId;
		call.video = video;
		sCalls.put(call.id, call);
		return call;
	}

	private static void setState(Call call, int state, int status, String info) {
		if (state == 6) {
			sCalls.remove(call.id);
		}
		post("onCallState", call.id, state, status, info);
	}

	/**
	 * Returns the new call id, or -1 for an unknown account.
	 */
	public static synchronized int makeCall(int accId, String uri, boolean video, boolean zrtp) {
		Account account = sAccounts.get(accId);
		if (account == null) {
			return ERROR;
		}
		Call call = newCall(accId, video);
		setState(call, 1, 0, "");
		Account callee = ownAccount(uri);
		if (callee == null && userOf(uri).startsWith("88881")) {
			answered(call);
		} else if (callee == null) {
			call.remote = userOf(uri);
			invite(account, call);
		} else {
			Call incoming = newCall(callee.id, video);
			call.peer = incoming;
			incoming.peer = call;
			post("onIncomingCall", incoming.id, account.fromUri, video);
			setState(call, 3, 180, "Ringing");
		}
		return call.id;
	}

	/**
	 * The INVITE goes to the SIP server on the engine thread: on 200 the far end rings and answers,
	 * else the call ends with the server's code. A call hung up meanwhile stays ended (its BYE
	 * follows on the same thread).
	 */
	private static void invite(final Account account, final Call call) {
		sEngine.execute(new Runnable() {
			@Override
			public void run() {
				int status = toServer(account, "m", "INVITE", "to", call.remote, "id", String.valueOf(call.id));
				synchronized (PJSIPWrapper.class) {
					if (!sCalls.containsKey(call.id)) {
						return;
					}
					if (status == 200) {
						setState(call, 3, 180, "Ringing");
						answered(call);
					} else {
						setState(call, 6, status, status == 480 ? "Temporarily Unavailable" : "Service Unavailable");
					}
				}
			}
		});
	}

	/**
	 * The parking lot hands over the parked call that the Replaces header names: its far end
	 * answers at once. Returns the new call id, or -1 for an unknown account.
	 */
	public static synchronized int makeCallToParking(int accId, String uri, boolean video, String replacesHeader) {
		if (!sAccounts.containsKey(accId)) {
			return ERROR;
		}
		Call call = newCall(accId, video);
		setState(call, 1, 0, "");
		answered(call);
		return call.id;
	}

	/**
	 * The far end answers the app's call at once.
	 */
	private static void answered(Call call) {
		call.confirmed = true;
		setState(call, 5, 200, "OK");
		post("onCallAudioMediaState", call.id, 1);
		answerOffer(call);
	}

	/**
	 * 200 connects both ends, a provisional code (1xx) rings, anything else rejects the call with
	 * that code.
	 */
	public static synchronized int answerCall(int callId, int sipCode, boolean video) {
		Call call = sCalls.get(callId);
		if (call == null) {
			return ERROR;
		}
		Call peer = call.peer;
		if (sipCode < 200) {
			setState(call, 3, sipCode, "Ringing");
		} else if (sipCode == 200) {
			call.video = call.video && video;
			setState(call, 4, 200, "OK");
			for (Call leg : new Call[] { call, peer }) {
				if (leg != null) {
					leg.confirmed = true;
					setState(leg, 5, 200, "OK");
					post("onCallAudioMediaState", leg.id, 1);
					if (call.video) {
						post("onCallVideoMediaState", leg.id, 1);
					}
				}
			}
		} else {
			setState(call, 6, sipCode, "Declined");
			if (peer != null) {
				setState(peer, 6, sipCode, "Declined");
			}
		}
		return 0;
	}

	/**
	 * Ends both ends: "200" after a confirmed call, "487 Request Terminated" before. A call through
	 * the SIP server sends it a BYE.
	 */
	public static synchronized int hangupCall(final int callId) {
		Call call = sCalls.get(callId);
		if (call == null) {
			return ERROR;
		}
		final Account account = sAccounts.get(call.accountId);
		if (call.remote != null && account != null) {
			sEngine.execute(new Runnable() {
				@Override
				public void run() {
					toServer(account, "m", "BYE", "id", String.valueOf(callId));
				}
			});
		}
		int status = call.confirmed ? 200 : 487;
		String info = call.confirmed ? "Normal call clearing" : "Request Terminated";
		setState(call, 6, status, info);
		if (call.peer != null && sCalls.containsKey(call.peer.id)) {
			setState(call.peer, 6, status, info);
		}
		return 0;
	}

	/**
	 * No media flows here, so there is no quality to measure: MOS 0 reads as no measurement. The
	 * dump names the codecs in use and ends with what this end heard from the other: DTMF digits,
	 * hold and resume, transfers.
	 */
	public static synchronized String getCallInfo(int callId) {
		Call call = sCalls.get(callId);
		if (call == null) {
			return "";
		}
		return "Call " + callId + (call.confirmed ? " CONFIRMED" : "") + "\nMOS=0.0\nSRTP "
				+ (sTransportStream == 0 ? "Inactive" : "Active")
				+ (call.audioCodec == null ? "" : "\nAudio codec: " + call.audioCodec.split(" ")[1])
				+ (call.videoCodec == null ? "" : "\nVideo codec: " + call.videoCodec.split(" ")[1]) + call.heard;
	}

	private static void heard(Call call, String what) {
		if (call.peer != null) {
			call.peer.heard.append('\n').append(what);
		}
	}

	public static synchronized int dialDTMF(int callId, String digits, int type) {
		Call call = sCalls.get(callId);
		if (call == null) {
			return ERROR;
		}
		heard(call, "DTMF " + digits);
		return 0;
	}

	/**
	 * Audio media state 2 (local hold) on this end and 3 (remote hold) on the other, 1 when
	 * resumed.
	 */
	public static synchronized int setCallHold(int callId, boolean hold) {
		Call call = sCalls.get(callId);
		if (call == null) {
			return ERROR;
		}
		post("onCallAudioMediaState", callId, hold ? 2 : 1);
		heard(call, hold ? "HOLD" : "RESUME");
		if (call.peer != null) {
			post("onCallAudioMediaState", call.peer.id, hold ? 3 : 1);
		}
		answerOffer(call);
		return 0;
	}

	/**
	 * The re-INVITE reaches the other end as a remote video offer.
	 */
	public static synchronized int setCallReInvite(int callId) {
		Call call = sCalls.get(callId);
		if (call == null) {
			return ERROR;
		}
		if (call.peer != null) {
			post("onCallRemoteVideoOfferCallback", call.peer.id);
		}
		answerOffer(call);
		return 0;
	}

	// The conference bridge mixes media, and there is none here.
	public static void addToConference(int callId) {
	}

	public static void removeFromConference(int callId) {
	}

	/**
	 * Accepted (the far end is referred to the target); the referral goes no further here, so the
	 * call goes on.
	 */
	public static synchronized int transferCall(int callId, String dstUri) {
		Call call = sCalls.get(callId);
		if (call == null) {
			return ERROR;
		}
		heard(call, "REFER " + dstUri);
		return 0;
	}

	/**
	 * Attended: the far end of the first call is referred to the second call (Replaces).
	 */
	public static synchronized int transferCalls(int fromCallId, int toCallId) {
		Call call = sCalls.get(fromCallId);
		if (call == null || !sCalls.containsKey(toCallId)) {
			return ERROR;
		}
		heard(call, "REFER call " + toCallId);
		return 0;
	}

	// ---- messages ----

	public static synchronized int sendInfo(int accId, String body, String toUri, String fromUri, String contentType,
			String callIdSource) {
		if (!sAccounts.containsKey(accId)) {
			return ERROR;
		}
		if (ownAccount(toUri) != null) {
			post("onInfoCallback", fromUri, body);
		}
		return 0;
	}

	/**
	 * Accepted with 0; the delivery status follows under confirmationId: 200 for the own account,
	 * else the SIP server's answer.
	 */
	public static synchronized int sendSMS(int accId, final String body, final String toUri, String fromUri, String mimeType,
			String x, final String confirmationId) {
		final Account account = sAccounts.get(accId);
		if (account == null) {
			return ERROR;
		}
		if (ownAccount(toUri) != null) {
			post("onPager", fromUri, fromUri, body, mimeType);
			post("onPagerStatus", toUri, confirmationId, 200);
			return 0;
		}
		sEngine.execute(new Runnable() {
			@Override
			public void run() {
				post("onPagerStatus", toUri, confirmationId, toServer(account, "m", "MESSAGE", "to", userOf(toUri), "body", body));
			}
		});
		return 0;
	}

	// Codec priorities order the media offer, and there is no media here.
	public static void setCodecPriority(String codecId, int direction, int priority) {
	}

	// ---- presence ----

	/**
	 * status: 2 online, 3 offline, 4 away, 5 busy. Subscribers of the own account hear it.
	 */
	public static synchronized int publishMyPresence(int accId, int status, String note) {
		if (!sAccounts.containsKey(accId)) {
			return ERROR;
		}
		sMyPresence = status;
		sMyNote = note;
		for (String uri : sPresenceSubscriptions) {
			post("onPresence", uri, status, note);
		}
		return 0;
	}

	/**
	 * The own account reports its presence at once and on each publish. Anyone else's presence
	 * is not known here: the first NOTIFY carries no status (0) and no note.
	 */
	public static synchronized int subscribeForPresence(String uri, boolean subscribe) {
		if (!subscribe) {
			sPresenceSubscriptions.remove(uri);
		} else if (ownAccount(uri) != null) {
			sPresenceSubscriptions.add(uri);
			post("onPresence", uri, sMyPresence, sMyNote);
		} else {
			post("onPresence", uri, 0, null);
		}
		return 0;
	}

	public static synchronized int sendPresenceSubscribeRequestResponse(int accId, String uri, boolean accept) {
		return sAccounts.containsKey(accId) ? 0 : ERROR;
	}

	// No resource list server exists here, so a list subscription brings no NOTIFY.
	public static synchronized int rlmiSubscribeToList(int accId, String uri) {
		return sAccounts.containsKey(accId) ? 0 : ERROR;
	}

	public static synchronized int rlmiUnsubscribeFromList(int accId, String uri) {
		return sAccounts.containsKey(accId) ? 0 : ERROR;
	}
}
