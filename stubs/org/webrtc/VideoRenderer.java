package org.webrtc;

/**
 * Stands in for org.webrtc.VideoRenderer of the app's customised WebRTC build: hands a track's
 * frames to its callbacks (no frames flow in this stand-in).
 */
public class VideoRenderer {

	public interface Callbacks {
	}

	final Callbacks callbacks;

	public VideoRenderer(Callbacks callbacks) {
		this.callbacks = callbacks;
	}
}
