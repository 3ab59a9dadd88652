package org.webrtc;

/**
 * Stands in for org.webrtc.DataChannel of the app's customised WebRTC build. The app opens none.
 */
public class DataChannel {
	private final String mLabel;

	DataChannel(String label) {
		mLabel = label;
	}

	public String label() {
		return mLabel;
	}
}
