/*
 * Keeps tracks in plain lists; getters give the first of a kind, or null if none.
 */
package org.webrtc;

import java.util.LinkedList;

/**
 * Stands in for org.webrtc.MediaStream of the app's customised WebRTC build: a labelled set of
 * audio and video tracks.
 */
public class MediaStream {
	public final LinkedList<AudioTrack> audioTracks = new LinkedList<AudioTrack>();
	public final LinkedList<VideoTrack> videoTracks = new LinkedList<VideoTrack>();
	private final String mLabel;

	MediaStream(String label) {
		mLabel = label;
	}

	public boolean addTrack(AudioTrack track) {
		return audioTracks.add(track);
	}

	public boolean addTrack(VideoTrack track) {
		return videoTracks.add(track);
	}

	public boolean removeTrack(VideoTrack track) {
		return videoTracks.remove(track);
	}

	public AudioTrack getAudioTrack() {
		return audioTracks.isEmpty() ? null : audioTracks.getFirst();
	}

	public VideoTrack getVideoTrack() {
		return videoTracks.isEmpty() ? null : videoTracks.getFirst();
	}

	public boolean hasVideoTrack() {
		return !videoTracks.isEmpty();
	}

	@Override
	public String toString() {
		return "[" + mLabel + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
	}
}
