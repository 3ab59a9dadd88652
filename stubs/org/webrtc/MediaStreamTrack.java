package org.webrtc;

/**
 * Stands in for org.webrtc.MediaStreamTrack of the app's customised WebRTC build: a track that
 * can be switched on and off.
 */
public class MediaStreamTrack {
	private boolean mEnabled = true;

	public boolean setEnabled(boolean enable) {
		mEnabled = enable;
		return true;
	}

	public boolean enabled() {
		return mEnabled;
	}
}
