/*
 * Holds the negotiation in fields shared by the SDP writers and the two set methods. The session
 * id, ICE ufrag and password, and fingerprint are drawn once per connection and reused in every
 * media section. header raises the origin version by one for each offer or answer, so the first
 * description carries version 1 and the next one 2. The connected flag lets the remote stream and
 * CONNECTED fire only once, so a later renegotiation brings no new stream.
 */
package org.webrtc;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for org.webrtc.PeerConnection of the app's customised WebRTC build, whose extra
 * members (call id and state, parameters, hold, single-argument SDP calls) the app uses. It runs
 * the offer/answer exchange for real: it writes SDP offers from its local streams and answers to
 * the remote offer, tracks the signaling state, gathers one host candidate after each local
 * description, and once both sides are set reports the remote stream and ICE connected. Callbacks
 * come on the caller's thread. No media flows.
 */
public class PeerConnection {

	public static class IceServer {
		public final String uri;
		public final String username;
		public final String password;

		public IceServer(String uri) {
			this(uri, "", "");
		}

		public IceServer(String uri, String username, String password) {
			this.uri = uri;
			this.username = username;
			this.password = password;
		}
	}

	public enum KeyType {
		ECDSA
	}

	public static class RTCConfiguration {
		public final List<IceServer> iceServers;
		public KeyType keyType;

		public RTCConfiguration(List<IceServer> iceServers) {
			this.iceServers = iceServers;
		}
	}

	public enum SignalingState {
		STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
	}

	public enum IceConnectionState {
		CONNECTED, FAILED
	}

	public enum IceGatheringState {
		GATHERING, COMPLETE
	}

	public enum CallState {
		SENDING_OFFER, SENDING_ANSWER, PUSH, SENDING_REINVITE, LOCAL_HOLD, CLOSED
	}

	public interface Observer {
		void onSignalingChange(SignalingState newState);
		void onIceConnectionChange(IceConnectionState newState);
		void onIceConnectionReceivingChange(boolean receiving);
		void onIceGatheringChange(IceGatheringState newState);
		void onIceCandidate(IceCandidate candidate);
		void onAddStream(MediaStream stream);
		void onRemoveStream(MediaStream stream);
		void onDataChannel(DataChannel dataChannel);
		void onRenegotiationNeeded();
		void setPeerConnection(PeerConnection pc);
	}

	private final Observer mObserver;
	private final SdpObserver mSdpObserver;
	private CallState mCallState;
	private int mCallId = -1;
	private SignalingState mSignalingState = SignalingState.STABLE;
	private SessionDescription mLocal;
	private SessionDescription mRemote;
	private final LinkedList<MediaStream> mStreams = new LinkedList<MediaStream>();
	private final Map<String, String> mParameters = new HashMap<String, String>();
	private final String mSessionId = String.valueOf(Math.abs(UUID.randomUUID().getLeastSignificantBits()));
	private final String mIceUfrag = UUID.randomUUID().toString().substring(0, 8);
	private final String mIcePwd = UUID.randomUUID().toString().replace("-", "");
	private final String mFingerprint = UUID.randomUUID().toString().replace("-", "").toUpperCase().replaceAll("(..)(?!$)", "$1:");
	private int mVersion;
	private boolean mHold;
	private boolean mConnected;

	PeerConnection(Observer observer, CallState callState, SdpObserver sdpObserver) {
		mObserver = observer;
		mCallState = callState;
		mSdpObserver = sdpObserver;
		observer.setPeerConnection(this);
		sdpObserver.setPeerConnection(this);
	}

	public int getCallId() {
		return mCallId;
	}

	public void setCallId(int callId) {
		mCallId = callId;
	}

	public CallState getCallState() {
		return mCallState;
	}

	public void setCallState(CallState callState) {
		mCallState = callState;
	}

	public void putParameter(String key, String value) {
		mParameters.put(key, value);
	}

	public void removeParameter(String key) {
		mParameters.remove(key);
	}

	public boolean hasParameter(String key) {
		return mParameters.containsKey(key);
	}

	public boolean addStream(MediaStream stream) {
		return mStreams.add(stream);
	}

	public void removeStream(MediaStream stream) {
		mStreams.remove(stream);
	}

	public boolean hasAnyStreams() {
		return !mStreams.isEmpty();
	}

	public MediaStream getFirstStream() {
		return mStreams.isEmpty() ? null : mStreams.getFirst();
	}

	public boolean hasVideoTrack() {
		return hasAnyStreams() && getFirstStream().hasVideoTrack();
	}

	public void createDtmfSender(AudioTrack track) {
	}

	public boolean sendDtmf(String tones) {
		return mConnected && tones.matches("[0-9A-D*#,]*");
	}

	/**
	 * A held connection offers its media send-only.
	 */
	public void holdStream(boolean hold) {
		mHold = hold;
	}

	public SignalingState signalingState() {
		return mSignalingState;
	}

	public SessionDescription getLocalDescription() {
		return mLocal;
	}

	public SessionDescription getRemoteDescription() {
		return mRemote;
	}

	public boolean getStats(StatsObserver observer, MediaStreamTrack track) {
		if (mSignalingState == SignalingState.CLOSED) {
			return false;
		}
		observer.onComplete(new StatsReport[0]);
		return true;
	}

	public void dispose() {
		mSignalingState = SignalingState.CLOSED;
		mStreams.clear();
	}

	private void section(StringBuilder sdp, String media, int port, String direction, String codecs) {
		sdp.append("m=").append(media).append(' ').append(port).append(" UDP/TLS/RTP/SAVPF");
		for (String codec : codecs.split("\n")) {
			sdp.append(' ').append(codec.substring(9, codec.indexOf(' ')));
		}
		sdp.append("\r\nc=IN IP4 127.0.0.1\r\na=rtcp-mux\r\na=ice-ufrag:").append(mIceUfrag).append("\r\na=ice-pwd:")
				.append(mIcePwd).append("\r\na=fingerprint:sha-256 ").append(mFingerprint).append("\r\na=")
				.append(direction).append("\r\n").append(codecs.replace("\n", "\r\n")).append("\r\n");
	}

	private StringBuilder header() {
		return new StringBuilder("v=0\r\no=- ").append(mSessionId).append(' ').append(++mVersion)
				.append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
	}

	/**
	 * Audio (opus, PCMU, PCMA, telephone-event), and video (VP8, H264) when a local video track
	 * exists or OfferToReceiveVideo is set.
	 */
	public void createOffer(MediaConstraints constraints) {
		StringBuilder sdp = header();
		String direction = mHold ? "sendonly" : "sendrecv";
		section(sdp, "audio", 9, direction, "a=rtpmap:111 opus/48000/2\na=rtpmap:0 PCMU/8000\na=rtpmap:8 PCMA/8000\na=rtpmap:126 telephone-event/8000");
		if (hasVideoTrack() || constraints.isTrue("OfferToReceiveVideo")) {
			section(sdp, "video", 9, direction, "a=rtpmap:100 VP8/90000\na=rtpmap:107 H264/90000");
		}
		mSdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
	}

	/**
	 * Answers each media section of the remote offer with its codecs and the mirrored direction.
	 * Video is refused (port 0) without a local video track or OfferToReceiveVideo.
	 */
	public void createAnswer(MediaConstraints constraints) {
		if (mSignalingState != SignalingState.HAVE_REMOTE_OFFER) {
			mSdpObserver.onCreateFailure("createAnswer without a remote offer");
			return;
		}
		SessionDescriptionParser offer = SessionDescriptionParser.parseSdp(mRemote.description);
		StringBuilder sdp = header();
		for (MediaSdp remote : new MediaSdp[] { offer.getAudioSdp(), offer.getVideoSdp() }) {
			if (remote == null) {
				continue;
			}
			StringBuilder codecs = new StringBuilder();
			for (String line : remote.lines) {
				if (line.startsWith("a=rtpmap:")) {
					codecs.append(codecs.length() > 0 ? "\n" : "").append(line);
				}
			}
			boolean accept = remote.getPort() != 0 && codecs.length() > 0
					&& (remote.media.equals("audio") || hasVideoTrack() || constraints.isTrue("OfferToReceiveVideo"));
			MediaSdp.MediaState state = remote.getMediaState();
			String direction = state == MediaSdp.MediaState.SENDONLY ? "recvonly" : state == MediaSdp.MediaState.RECVONLY ? "sendonly"
					: state == MediaSdp.MediaState.INACTIVE ? "inactive" : mHold ? "sendonly" : "sendrecv";
			section(sdp, remote.media, accept ? 9 : 0, direction, codecs.length() > 0 ? codecs.toString() : "a=rtpmap:0 PCMU/8000");
		}
		mSdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
	}

	private void setSignalingState(SignalingState state) {
		if (mSignalingState != state) {
			mSignalingState = state;
			mObserver.onSignalingChange(state);
		}
	}

	/**
	 * Unlike the real library, which rejects a description that does not fit the signaling state
	 * through onSetFailure, this method and setRemoteDescription accept any description in any
	 * state and never call onSetFailure.
	 */
	public void setLocalDescription(SessionDescription sdp) {
		mLocal = sdp;
		setSignalingState(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
		mSdpObserver.onSetLocalSuccess();
		mObserver.onIceGatheringChange(IceGatheringState.GATHERING);
		mObserver.onIceCandidate(new IceCandidate("audio", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
		mObserver.onIceGatheringChange(IceGatheringState.COMPLETE);
		connectIfNegotiated();
	}

	public void setRemoteDescription(SessionDescription sdp) {
		mRemote = sdp;
		setSignalingState(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER
				: sdp.type == SessionDescription.Type.PRANSWER ? SignalingState.HAVE_REMOTE_PRANSWER : SignalingState.STABLE);
		mSdpObserver.onSetRemoteSuccess();
		connectIfNegotiated();
	}

	/**
	 * After the first full exchange: the remote stream (audio, and video when the remote sends it)
	 * arrives and ICE connects.
	 */
	private void connectIfNegotiated() {
		if (mConnected || mSignalingState != SignalingState.STABLE || mLocal == null || mRemote == null) {
			return;
		}
		mConnected = true;
		MediaStream remote = new MediaStream("remote");
		remote.addTrack(new AudioTrack());
		MediaSdp video = SessionDescriptionParser.parseSdp(mRemote.description).getVideoSdp();
		if (video != null && video.getPort() != 0 && video.getMediaState() != MediaSdp.MediaState.RECVONLY
				&& video.getMediaState() != MediaSdp.MediaState.INACTIVE) {
			remote.addTrack(new VideoTrack());
		}
		mObserver.onAddStream(remote);
		mObserver.onIceConnectionChange(IceConnectionState.CONNECTED);
	}
}
