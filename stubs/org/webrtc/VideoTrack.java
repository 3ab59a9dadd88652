package org.webrtc;

import java.util.LinkedList;
import java.util.List;

/**
 * Stands in for org.webrtc.VideoTrack of the app's customised WebRTC build: a video track and the
 * renderers it draws to (no frames flow in this stand-in).
 */
public class VideoTrack extends MediaStreamTrack {
	private final List<VideoRenderer> mRenderers = new LinkedList<VideoRenderer>();

	public void addRenderer(VideoRenderer renderer) {
		mRenderers.add(renderer);
	}
}
