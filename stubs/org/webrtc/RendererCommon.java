package org.webrtc;

/**
 * Stands in for org.webrtc.RendererCommon of the app's customised WebRTC build: how video is
 * scaled into its view.
 */
public class RendererCommon {
	public enum ScalingType {
		SCALE_ASPECT_FIT, SCALE_ASPECT_FILL
	}
}
