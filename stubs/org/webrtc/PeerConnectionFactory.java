/*
 * Builds each object directly: options are only stored, and the configuration, constraints, field
 * trials, ids, audio source and EGL context are ignored.
 */
package org.webrtc;

import android.content.Context;
import android.opengl.EGLContext;

/**
 * Stands in for org.webrtc.PeerConnectionFactory of the app's customised WebRTC build: makes peer
 * connections, streams, sources and tracks. There is no media engine behind it.
 */
public class PeerConnectionFactory {

	public static class Options {
		public int networkIgnoreMask;
	}

	private Options mOptions;

	public static void initializeFieldTrials(String fieldTrials) {
	}

	public static boolean initializeAndroidGlobals(Context context, boolean initializeAudio, boolean initializeVideo,
			boolean videoHwAcceleration) {
		return true;
	}

	public void setOptions(Options options) {
		mOptions = options;
	}

	public void setVideoHwAccelerationOptions(EGLContext renderEGLContext) {
	}

	public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, MediaConstraints constraints,
			PeerConnection.Observer observer, PeerConnection.CallState callState, SdpObserver sdpObserver) {
		return new PeerConnection(observer, callState, sdpObserver);
	}

	public MediaStream createLocalMediaStream(String label) {
		return new MediaStream(label);
	}

	public AudioSource createAudioSource(MediaConstraints constraints) {
		return new AudioSource();
	}

	public AudioTrack createAudioTrack(String id, AudioSource source) {
		return new AudioTrack();
	}

	public VideoSource createVideoSource(VideoCapturerAndroid capturer, MediaConstraints constraints) {
		return new VideoSource(capturer);
	}

	public VideoTrack createVideoTrack(String id, VideoSource source) {
		return new VideoTrack();
	}

	public void dispose() {
	}
}
