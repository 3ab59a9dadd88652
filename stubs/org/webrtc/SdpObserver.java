package org.webrtc;

/**
 * Stands in for org.webrtc.SdpObserver of the app's customised WebRTC build: the results of
 * creating and setting descriptions on the peer connection it is given.
 */
public interface SdpObserver {
	void onCreateSuccess(SessionDescription sdp);
	void onSetLocalSuccess();
	void onSetRemoteSuccess();
	void onCreateFailure(String error);
	void onSetFailure(String error);
	void setPeerConnection(PeerConnection pc);
}
