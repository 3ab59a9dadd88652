/*
 * Connects a WebRTC peer connection to SIP calls. For each new call it builds the ICE server list
 * and signaling parameters. Call actions are sent to the call objects on the service executor, and
 * call-state and SIP INFO broadcasts are fed back into SipCallHolder. Local SDP from WebRTC is
 * filtered and kept in localSdp, and threads that need it wait on lock for up to three seconds
 * until setLocalSdpAndNotify or setLocalSdpFailed wakes them. Local and remote SDP are
 * deduplicated per origin id by the last origin version seen, so only a newer version is passed
 * on. The constructor registers both broadcast receivers and closeCalls unregisters them.
 */
package com.jalvatra.calling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipUri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnection.IceServer;
import org.webrtc.SessionDescription;
import org.webrtc.SessionDescriptionParser;

import unique.packagename.VippieApplication;
import unique.packagename.codec.Codec;
import unique.packagename.codec.CodecStorage;
import unique.packagename.service.IServiceExecutor;
import unique.packagename.service.ServiceExecutorProvider;
import unique.packagename.service.ServiceRunnable;
import unique.packagename.service.SipService;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.util.VersionManager;
import unique.packagename.util.Utils;

/**
 * Each call is tracked by an integer id in mCallHolder, and that id can be replaced when the
 * native side assigns a new one. Most call operations are posted to the service executor, so they
 * run after earlier posted work instead of on the caller's thread.
 */
public class SipRTCClient implements AppRTCClient {
	static final String TAG = SipRTCClient.class.getSimpleName();
	private static final String JSON_ACTION = "action";
	private static final String JSON_CONTENT_TYPE = "Content-Type";
	private static final String JSON_VIDEO_ENABLE = "isMediaStreamTrackEnable";
	private static final String CONTENT_TYPE_VIDEO = "video/stream";
	/**
	 * Set to the instance that last created a call and cleared by closeCalls. It is only read
	 * through getClient.
	 */
	private static SipRTCClient sClient = null;
	private final IServiceExecutor executor;
	/**
	 * Monitor used to hand local SDP from the WebRTC callback thread to threads waiting in
	 * getLocalSdp or acceptPushCall.
	 */
	private final Object lock = new Object();

	private Context mContext;
	private SipCallHolder mCallHolder;
	private SignalingEvents events;
	private SessionDescriptionParser localSdp;
	/**
	 * Last local SDP origin version returned per origin id. getLocalSdp uses it to tell a fresh
	 * description from one it has already handed out.
	 */
	private Map<String, Long> localSdpVersionMap = new HashMap<String, Long>();
	/**
	 * Last remote SDP origin version accepted per origin id. setRemoteSdp drops any description
	 * whose version is not higher.
	 */
	private Map<String, Long> remoteSdpVersionMap = new HashMap<String, Long>();

	public SipRTCClient(Context context, SignalingEvents events) {
		mContext = context;
		this.events = events;
		this.executor = ServiceExecutorProvider.getServiceExecutor();
		// Registered here so state and INFO broadcasts are captured from construction onward.
		// closeCalls must unregister them with the same context.
		Utils.registerAppReceiver(mContext, mCallstateReceiver, new IntentFilter("com.ccphone.pbx.CALLSTATE_CHANGED"));
		Utils.registerAppReceiver(mContext, mMediaStateReceiver, new IntentFilter("com.ccphone.pbx.SIP_INFO_MSG"));
		mCallHolder = new SipCallHolder(events);
	}

	@Override
	public void createCall(final ISipCall call) {
		// The call is added synchronously, before the executor task is queued, so later lookups by
		// id already find it.
		mCallHolder.add(call);
		executor.execute(new ServiceRunnable() {
			@Override
			public void run(SipService service) {
				createCallInternal(call);
			}
		});
	}

	protected void createCallInternal(final ISipCall call) {
		sClient = this;

		// Type 0 is treated as incoming and any other value as outgoing.
		boolean isOutgoing = call.getType() != 0;
		final LinkedList<IceServer> iceServers = new LinkedList<IceServer>();
		AndroidSettings androidSettings = VippieApplication.getSettings();
		// With TURN forced, only TURN entries are offered. Otherwise TURN entries come first,
		// followed by STUN entries.
		if (androidSettings.isTurnForced()) {
			addTurnServers(iceServers, androidSettings);
		} else {
			addTurnServers(iceServers, androidSettings);
			addStunServers(iceServers, androidSettings);
		}

		if (isOutgoing) {
			// An outgoing call starts as initiator with no remote description, since this side
			// produces the offer.
			events.onConnectedToRoom(new SignalingParameters(iceServers, true, call.getType(), call.getId(), call.isVideoRequested(), null));
		} else {
			executor.execute(new ServiceRunnable() {
				@Override
				public void run(SipService service) {
					// The remote offer for an incoming call is fetched from the native side in a
					// second queued task. Its origin version is recorded so that a later
					// setRemoteSdp carrying the same version is skipped instead of applied twice.
					String remoteSdpStr = onIncomingUiConnected(call.getId());
					SessionDescriptionParser remoteSdp = null;
					if (remoteSdpStr != null) {
						remoteSdp = SessionDescriptionParser.parseSdp(remoteSdpStr);
						remoteSdp.setType(SessionDescription.Type.OFFER);
						remoteSdpVersionMap.put(remoteSdp.getOriginId(), remoteSdp.getOriginVersion());
					}

					events.onConnectedToRoom(new SignalingParameters(iceServers, false, call.getType(), call.getId(), call.isVideoRequested(), remoteSdp));
				}
			});
		}
	}

	private void addStunServers(LinkedList<IceServer> iceServers, AndroidSettings androidSettings) {
		// A STUN URI is built from the SIP server host over UDP, then every stun: entry of
		// ICE_SERVER_LIST is added after it.
		iceServers.add(new IceServer(String.format("stun:%s?transport=udp", androidSettings.getSipServer())));
		if (!VersionManager.ICE_SERVER_LIST.isEmpty()) {
			for (IceServer iceServer : VersionManager.ICE_SERVER_LIST) {
				if (iceServer.uri.startsWith("stun:")) {
					iceServers.add(iceServer);
				}
			}
		}
	}

	private void addTurnServers(LinkedList<IceServer> iceServers, AndroidSettings androidSettings) {
		String turnServer = androidSettings.getTurnServer();
		// The configured TURN server is added over TCP only when its host is non-empty. The turn:
		// entries from ICE_SERVER_LIST are added only when TURN is enabled, even if TURN is
		// forced.
		if (!TextUtils.isEmpty(turnServer)) {
			String turnUsername = androidSettings.getTurnUsername();
			String turnPassword = androidSettings.getTurnPassword();
			iceServers.add(new IceServer(String.format("turn:%s?transport=tcp", turnServer), turnUsername, turnPassword));
		}
		if (!VersionManager.ICE_SERVER_LIST.isEmpty()) {
			for (IceServer iceServer : VersionManager.ICE_SERVER_LIST) {
				if (iceServer.uri.startsWith("turn:") && androidSettings.isTurnEnabled()) {
					iceServers.add(iceServer);
				}
			}
		}
	}

	@Override
	public void closeCalls() {
		mContext.unregisterReceiver(mCallstateReceiver);
		mContext.unregisterReceiver(mMediaStateReceiver);
		executor.execute(new ServiceRunnable() {
			@Override
			public void run(SipService service) {
				// Every held call that has not ended is ended first, and then the holder finishes
				// its own cleanup.
				for (ISipCall call : mCallHolder.getCallMap().values()) {
					if (!call.isEnded()) {
						((AbstractSipCall) call).end(service);
					}
				}
				mCallHolder.endCalls(mContext);
			}
		});
		// This runs synchronously, so sClient is already null before the queued cleanup task
		// executes.
		sClient = null;
	}

	private static SipRTCClient getClient() {
		return sClient;
	}

	/**
	 * Returns localSdp at once if its origin version is newer than the last one returned.
	 * Otherwise it waits up to 3 s for a notify on lock and returns whatever localSdp then holds.
	 * Example: recorded version 4, localSdp version 5 gives an immediate return and records 5; a
	 * second call while the version is still 5 waits first.
	 */
	private SessionDescriptionParser getLocalSdp() {
		SessionDescriptionParser parser = localSdp;
		if (parser == null) {
			return null;
		}
		Long lastVersion = localSdpVersionMap.get(localSdp.getOriginId());
		if (lastVersion == null) {
			lastVersion = Long.valueOf(-1L);
		}

		if (localSdp.getOriginVersion() > lastVersion) {
			localSdpVersionMap.put(localSdp.getOriginId(), localSdp.getOriginVersion());
			return parser;
		}

		synchronized (lock) {
			try {
				lock.wait(3000);
			} catch (InterruptedException e) {
				Log.e(TAG, "", e);
			}
			localSdpVersionMap.put(localSdp.getOriginId(), localSdp.getOriginVersion());
			parser = localSdp;
		}
		return parser;
	}

	/**
	 * Returns false when the call id is unknown. Returns true without passing anything on when the
	 * origin version is not newer. Example: the map holds 7 and an SDP with version 7 arrives, so
	 * it is dropped and true is returned.
	 */
	private boolean setRemoteSdp(int callId, String sdp, int sdpType) {
		if (!mCallHolder.contains(callId)) {
			Log.w(TAG, "setRemoteSdp call do not exist. Skip sdp for callId:" + callId);
			return false;
		}

		SessionDescription.Type type;
		SessionDescriptionParser parser = SessionDescriptionParser.parseSdp(sdp);
		Long lastVersion = remoteSdpVersionMap.get(parser.getOriginId());
		if (lastVersion == null) {
			lastVersion = Long.valueOf(-1L);
		}
		if (parser.getOriginVersion() > lastVersion) {
			remoteSdpVersionMap.put(parser.getOriginId(), parser.getOriginVersion());
		} else {
			return true;
		}

		// sdpType 1 maps to PRANSWER and 2 to ANSWER. Zero and every other value map to OFFER.
		switch (sdpType) {
		case 1:
			type = SessionDescription.Type.PRANSWER;
			break;
		case 2:
			type = SessionDescription.Type.ANSWER;
			break;
		case 0:
		default:
			type = SessionDescription.Type.OFFER;
			break;
		}
		parser.setType(type);
		parser.setCallId(callId);
		
		return events.onRemoteDescription(callId, parser);
	}

	@Override
	public boolean isCallAllowed(int callId, int direction) {
		// Only direction 0 is checked with the native side; any other direction is allowed without
		// a check.
		if (direction == 0) {
			return isCallAllowed(callId);
		}
		return true;
	}

	@Override
	public void answerCallReady(final int callId) {
		executor.execute(new ServiceRunnable() {
			@Override
			public void run(SipService service) {
				ISipCall call = mCallHolder.get(callId);
				if (call != null) {
					// The native side is told the answer is ready only while the call is still
					// held.
					onLocalAnswerReady(callId);
				}
			}
		});
	}

	@Override
	public void acceptCall(final int callId, final boolean acceptVideo) {
		executor.execute(new ServiceRunnable() {
			@Override
			public void run(SipService service) {
				ISipCall call = mCallHolder.get(callId);
				if (call != null) {
					int currentCallId = call.getId();
					// Accepting can yield a different native id. The holder entry is moved only
					// when the id actually changes.
					int newCallId = ((AbstractSipCall) call).accept(service, acceptVideo);
					if (currentCallId != newCallId) {
						mCallHolder.relocateCallId(callId, newCallId);
					}
				}
			}
		});
	}

	@Override
	public void acceptPushCall(final int callId, final boolean acceptVideo) {
		// Waits up to 3 s for WebRTC to produce the local SDP. If it is still null after that, the
		// call is not accepted at all.
		if (localSdp == null) {
			synchronized (lock) {
				try {
					lock.wait(3000);
				} catch (InterruptedException e) {
					Log.e(TAG, "", e);
				}
			}
		}
		if (localSdp != null) {
			if (localSdp.getVideoSdp() != null && !acceptVideo) {
				// Setting the video port to 0 in the SDP marks the video stream as rejected when
				// video is declined.
				localSdp.getVideoSdp().setPort(0);
			}
			acceptCall(callId, acceptVideo);
		}
	}

	@Override
	public boolean isOnHold(final int callId) {
		ISipCall call = mCallHolder.get(callId);
		return (call != null) ? call.isLocalHeld() : false;
	}

	@Override
	public int getCallState(int callId) {
		// A call no longer held counts as disconnected (6).
		ISipCall call = mCallHolder.get(callId);
		return (call != null) ? call.getState() : 6;
	}

	@Override
	public void onLocalSdpReady(final int callId, PeerConnection.CallState state, final SessionDescription sdp) {
		// The local description is filtered first, then stored and waiters are woken, so waiters
		// always receive the filtered SDP.
		setLocalSdpAndNotify(filterAndModifySdp(callId, sdp.type, sdp.description));
	}

	private void setLocalSdpAndNotify(SessionDescriptionParser sdp) {
		this.localSdp = sdp;

		synchronized (lock) {
			// notify wakes only one waiting thread. Any other waiter keeps waiting until its 3 s
			// timeout.
			lock.notify();
		}
	}

	@Override
	public void setLocalSdpFailed() {
		// Failure wakes a waiter early. That waiter then sees localSdp unchanged (possibly null)
		// instead of waiting the full timeout.
		synchronized (lock) {
			lock.notify();
		}
	}

	@Override
	public void makeCall(final int callId) {
		executor.execute(new ServiceRunnable() {
			@Override
			public void run(SipService service) {
				ISipCall call = mCallHolder.get(callId);
				if (call != null) {
					try {
						// Unlike accept, the holder entry is relocated even when the returned id
						// is unchanged.
						int newCallId = ((AbstractSipCall) call).make(service);
						mCallHolder.relocateCallId(callId, newCallId);
					} catch (ISipCall.SipCallException e) {
						Log.e(TAG, "", e);
					}
				}
			}
		});
	}
	
	@Override
	public void holdCall(final int callId) {
		executor.execute(new ServiceRunnable() {
			@Override
			public void run(SipService service) {
				ISipCall call = mCallHolder.get(callId);
				if (call != null) {
					// Toggles hold: a call held locally is resumed, and any other call is put on
					// hold.
					try {
						((AbstractSipCall) call).setHold(service, !call.isLocalHeld());
					} catch (ISipCall.SipCallException e) {
						Log.w(TAG, "", e);
					}
				}
			}
		});
	}

	@Override
	public List<SipUri> getCallsUri() {
		List<SipUri> list = new ArrayList<SipUri>();
		// List order follows the holder map's iteration order.
		for (ISipCall call : mCallHolder.getCallMap().values()) {
			list.add(call.getUri());
		}
		return list;
	}

	@Override
	public Map<SipUri, Integer> getCallsMapUri() {
		Map<SipUri, Integer> map = new HashMap<SipUri, Integer>();
		// If two calls share a URI, the entry visited later in iteration overwrites the earlier
		// id.
		for (Map.Entry<Integer, ISipCall> entry : mCallHolder.getCallMap().entrySet()) {
			map.put(entry.getValue().getUri(), entry.getKey());
		}
		return map;
	}
	
	@Override
	public boolean hasRejectIncomingCall(SipUri uri) {
		// Returns true whenever a call with the same URI is already held, so the new incoming call
		// is treated as a duplicate.
		ISipCall call = mCallHolder.get(uri);
		if (call != null) {
			Log.w(TAG, "Found duplicated call:" + call);
			return true;
		}
		return false;
	}

	@Override
	public void transferCallTo(final int callIdForTransfer, final SipUri transferToSipUri) {
		executor.execute(new ServiceRunnable() {
			@Override
			public void run(SipService service) {
				ISipCall call = mCallHolder.get(callIdForTransfer);
				if (call != null) {
					try {
						((AbstractSipCall) call).transfer(service, transferToSipUri.buildFormattedUri());
					} catch (ISipCall.SipCallException e) {
						Log.e(TAG, "transferCallTo failed", e);
					}
				}
			}
		});
	}

	@Override
	public void endCall(final int callId) {
		executor.execute(new ServiceRunnable() {
			@Override
			public void run(SipService service) {
				ISipCall call = mCallHolder.get(callId);
				if (call == null) {
					// An id not held here is still rejected through the service, so a call that
					// was never added can also be refused.
					service.rejectCall(callId);
				} else {
					((AbstractSipCall) call).end(service);
				}
			}
		});
	}
	
	@Override
	public void reInvite(final int callId) {
		executor.execute(new ServiceRunnable() {
			@Override
			public void run(SipService service) {
				ISipCall call = mCallHolder.get(callId);
				if (call != null) {
					try {
						((AbstractSipCall) call).reinvite(service);
					} catch (ISipCall.SipCallException e) {
						Log.e(TAG, "", e);
					}
				}
			}
		});
	}

	@Override
	public void onVideoLocalChange(final int callId, final boolean enable) {
		executor.execute(new ServiceRunnable() {
			@Override
			public void run(SipService service) {
				ISipCall call = mCallHolder.get(callId);
				if (call != null) {
					// The INFO body carries the content type and the enable flag. A JSONException
					// skips both the INFO and the local media-state update.
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put(JSON_CONTENT_TYPE, CONTENT_TYPE_VIDEO);
						jsonObject.put(JSON_VIDEO_ENABLE, enable);

						((AbstractSipCall) call).sendInfo(service, jsonObject.toString(), CONTENT_TYPE_VIDEO);
						mCallHolder.updateMediaState(call.getUri(), SipCallHolder.MediaType.VIDEO_LOCAL, enable);
					} catch (JSONException ex) {
						Log.e(TAG, "", ex);
					}
				}
			}
		});
	}

	@Override
	public void onVideoRemoteChange(final int callId, final boolean enable) {
		executor.execute(new ServiceRunnable() {
			@Override
			public void run(SipService service) {
				ISipCall call = mCallHolder.get(callId);
				if (call != null) {
					mCallHolder.updateMediaState(call.getUri(), SipCallHolder.MediaType.VIDEO_REMOTE, enable);
				}
			}
		});
	}

	private SessionDescriptionParser filterAndModifySdp(int callId, final SessionDescription.Type type, String description) {
		SessionDescriptionParser sdp = SessionDescriptionParser.parseSdp(description);

		// Only offers are filtered; answers are parsed and returned unchanged.
		if (SessionDescription.Type.OFFER.equals(type)) {
			SessionDescriptionParser.FilterBuilder filterBuilder = sdp.getFilterBuilder();
			ISipCall call = mCallHolder.get(callId);
			if (call != null && call.getUri().isExternal()) {
				// Filter out ICE and fingerprint attributes for external calls.
				filterBuilder.addFilterOutAttr("candidate");
				filterBuilder.addFilterOutAttr("ice-ufrag");
				filterBuilder.addFilterOutAttr("ice-pwd");
				filterBuilder.addFilterOutAttr("fingerprint");
			}

			CodecStorage storage = new CodecStorage();
			List<Codec> codecList = storage.getCodecOrderedList(mContext);

			List<String> audioCodecs = new ArrayList<String>();
			List<String> videoCodecs = new ArrayList<String>();

			// Enabled codecs, in stored order and with lowercased enum names, become the preferred
			// codec order for each media section. Disabled codecs are left out.
			for (Codec codec : codecList) {
				if (Codec.TYPE.AUDIO.equals(codec.getType())) {
					if (codec.isEnable()) {
						audioCodecs.add(codec.name().toLowerCase());
					}
				} else if (Codec.TYPE.VIDEO.equals(codec.getType())) {
					if (codec.isEnable()) {
						videoCodecs.add(codec.name().toLowerCase());
					}
				}
			}

			// A media section absent from the SDP has a null filter, so its codec order is simply
			// not applied.
			if (filterBuilder.getAudioFilter() != null) {
				filterBuilder.getAudioFilter().setFilterCodecOrder(audioCodecs);
			}
			if (filterBuilder.getVideoFilter() != null) {
				filterBuilder.getVideoFilter().setFilterCodecOrder(videoCodecs);
			}
			// Applies the attribute removals and codec ordering to sdp in place before it is
			// returned.
			filterBuilder.build();
		}

		return sdp;
	}

	private BroadcastReceiver mCallstateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Extras are read on the receiving thread. The holder update is queued so it runs in
			// order with the other executor tasks.
			final int callId = intent.getExtras().getInt("EXTRA_CALL_ID");
			final int callState = intent.getExtras().getInt("EXTRA_CALLSTATE");
			final int state = intent.getExtras().getInt("EXTRA_STATUS");
			final String statusInfo = intent.getExtras().getString("EXTRA_STATUS_INFO");

			executor.execute(new ServiceRunnable() {
				@Override
				public void run(SipService service) {
					mCallHolder.updateState(callId, callState, state, service);
				}
			});
		}
	};

	private BroadcastReceiver mMediaStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A body with a Content-Type of video/stream updates the remote video state. Otherwise
			// a body with an action key is passed on as a conference status change. Other JSON is
			// ignored, and unparsable text is only logged.
			final SipUri uri = SipUri.parse(intent.getStringExtra("EXTRA_URI"));
			final String msg = intent.getStringExtra("EXTRA_SIP_INFO_BODY");

			executor.execute(new ServiceRunnable() {
				@Override
				public void run(SipService service) {
					try {
						JSONObject jo = new JSONObject(msg);
						if (jo.has(JSON_CONTENT_TYPE)) {
							String contentType = jo.getString(JSON_CONTENT_TYPE);
							if (CONTENT_TYPE_VIDEO.equals(contentType)) {
								boolean isEnable = jo.getBoolean(JSON_VIDEO_ENABLE);
								mCallHolder.updateMediaState(uri, SipCallHolder.MediaType.VIDEO_REMOTE, isEnable);
							}
						} else if (jo.has(JSON_ACTION)) {
							events.onConferenceStatusChanged(jo);
						}
					} catch (JSONException ex) {
						Log.w(TAG, "Cannot parse json media state changes");
					}
				}
			});
		}
	};

	// The engine's native side; with no native library here they reach the engine stand-in.
	static boolean isCallAllowed(int callId) { return PJSIPWrapper.isCallAllowed(callId); }

	static void onLocalAnswerReady(int callId) { PJSIPWrapper.onLocalAnswerReady(callId); }

	/**
	 * Returns the remote offer text for an incoming call, or null, which createCallInternal passes
	 * on as no remote SDP.
	 */
	static String onIncomingUiConnected(int callId) { return PJSIPWrapper.onIncomingUiConnected(callId); }
}
