package org.webrtc;

/**
 * Stands in for org.webrtc.AudioTrack of the app's customised WebRTC build.
 */
public class AudioTrack extends MediaStreamTrack {
}
