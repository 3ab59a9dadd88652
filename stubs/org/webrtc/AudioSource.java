package org.webrtc;

/**
 * Stands in for org.webrtc.AudioSource of the app's customised WebRTC build: the microphone
 * source of an audio track.
 */
public class AudioSource {
}
