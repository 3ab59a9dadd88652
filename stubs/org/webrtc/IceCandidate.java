package org.webrtc;

/**
 * Stands in for org.webrtc.IceCandidate of the app's customised WebRTC build: one ICE candidate
 * line of a media section.
 */
public class IceCandidate {
	public final String sdpMid;
	public final int sdpMLineIndex;
	public final String sdp;

	public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
		this.sdpMid = sdpMid;
		this.sdpMLineIndex = sdpMLineIndex;
		this.sdp = sdp;
	}
}
