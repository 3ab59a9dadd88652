package org.webrtc;

/**
 * Stands in for org.webrtc.SessionDescription of the app's customised WebRTC build (no registry
 * serves that fork): an SDP text and what it is. The text may be replaced.
 */
public class SessionDescription {

	public enum Type {
		OFFER, PRANSWER, ANSWER
	}

	public final Type type;
	public String description;

	public SessionDescription(Type type, String description) {
		this.type = type;
		this.description = description;
	}
}
