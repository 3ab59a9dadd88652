package unique.packagename.calling;

import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.SessionDescriptionParser;
import org.webrtc.StatsReport;

/**
 * What PeerConnectionClient reports about its peer connections. Called from its executor thread.
 */
public interface PeerConnectionEvents {

	void onPeerConnectionError(String description);

	void onPeerConnectionClosed();

	/**
	 * The peer connection of the call is gone, so the call must end.
	 */
	void endCall(int callId);

	void noActivePeerConnections();

	void onPeerConnectionStatsReady(StatsReport[] reports);

	/**
	 * A push call is being accepted: its local offer is ready to answer the parked call with.
	 */
	void acceptPushCall(int callId, boolean video);

	/**
	 * The remote side moved to a new media session; the call needs a new peer connection for sdp.
	 */
	void delegateToNewPeerConnection(int callId, SessionDescriptionParser sdp);

	void onRemoteVideoAnswer(int callId, boolean accepted);

	void onVideoStateChanged(int callId, boolean enabled);

	void onSessionStateChanged(boolean active, int callId, boolean localHold, boolean remoteHold);

	void onIceConnected(boolean hasVideo);

	/**
	 * The local description is complete (ICE gathered) and can go out in the call's signalling.
	 */
	void onLocalDescription(int callId, PeerConnection.CallState state, SessionDescription sdp);

	void onSetSdpFailure();
}
