package org.webrtc;

/**
 * Stands in for org.webrtc.VideoSource of the app's customised WebRTC build: the camera source
 * of a video track, which can be stopped and restarted.
 */
public class VideoSource {
	private final VideoCapturerAndroid mCapturer;
	private boolean mRunning = true;

	VideoSource(VideoCapturerAndroid capturer) {
		mCapturer = capturer;
	}

	public void stop() {
		mRunning = false;
	}

	public void restart() {
		mRunning = mCapturer != null;
	}

	public void dispose() {
		mRunning = false;
	}
}
