package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for org.webrtc.SessionDescriptionParser of the app's customised WebRTC build: an SDP
 * split into its session lines and media sections. Edits through the FilterBuilder apply at once;
 * getModifiedDescription writes the edited SDP, getDescription gives the text as parsed.
 */
public class SessionDescriptionParser {

	private final String mDescription;
	private SessionDescription.Type mType = SessionDescription.Type.OFFER;
	private int mCallId = -1;
	private final List<String> mSessionLines = new ArrayList<String>();
	private final List<MediaSdp> mMedia = new ArrayList<MediaSdp>();

	private SessionDescriptionParser(String sdp) {
		mDescription = sdp;
		MediaSdp section = null;
		for (String line : sdp.split("\r?\n")) {
			if (line.length() == 0) {
				continue;
			}
			if (line.startsWith("m=")) {
				section = new MediaSdp(line);
				mMedia.add(section);
			} else if (section == null) {
				mSessionLines.add(line);
			} else {
				section.lines.add(line);
			}
		}
	}

	public static SessionDescriptionParser parseSdp(String sdp) {
		return new SessionDescriptionParser(sdp);
	}

	public SessionDescription.Type getType() {
		return mType;
	}

	public void setType(SessionDescription.Type type) {
		mType = type;
	}

	public int getCallId() {
		return mCallId;
	}

	public void setCallId(int callId) {
		mCallId = callId;
	}

	/**
	 * The field of the "o=<user> <id> <version> IN IP4 <address>" line.
	 */
	private String origin(int field) {
		for (String line : mSessionLines) {
			if (line.startsWith("o=")) {
				return line.substring(2).split(" ")[field];
			}
		}
		return "0";
	}

	public String getOriginId() {
		return origin(1);
	}

	public long getOriginVersion() {
		return Long.parseLong(origin(2));
	}

	/**
	 * The address of the session's c= line, else of the first media section's.
	 */
	public String getConnection() {
		List<String> lines = new ArrayList<String>(mSessionLines);
		if (!mMedia.isEmpty()) {
			lines.addAll(mMedia.get(0).lines);
		}
		for (String line : lines) {
			if (line.startsWith("c=")) {
				return line.substring(line.lastIndexOf(' ') + 1);
			}
		}
		return null;
	}

	private MediaSdp media(String kind) {
		for (MediaSdp media : mMedia) {
			if (media.media.equals(kind)) {
				return media;
			}
		}
		return null;
	}

	public MediaSdp getAudioSdp() {
		return media("audio");
	}

	public MediaSdp getVideoSdp() {
		return media("video");
	}

	public FilterBuilder getFilterBuilder() {
		return new FilterBuilder();
	}

	public SessionDescription getDescription() {
		return new SessionDescription(mType, mDescription);
	}

	public SessionDescription getModifiedDescription() {
		StringBuilder sdp = new StringBuilder();
		for (String line : mSessionLines) {
			sdp.append(line).append("\r\n");
		}
		for (MediaSdp media : mMedia) {
			media.render(sdp);
		}
		return new SessionDescription(mType, sdp.toString());
	}

	public class FilterBuilder {

		public void addFilterOutAttr(String attr) {
			MediaSdp.removeAttribute(mSessionLines, attr);
			for (MediaSdp media : mMedia) {
				MediaSdp.removeAttribute(media.lines, attr);
			}
		}

		public MediaSdp.FilterBuilder getAudioFilter() {
			MediaSdp audio = getAudioSdp();
			return audio == null ? null : audio.new FilterBuilder();
		}

		public MediaSdp.FilterBuilder getVideoFilter() {
			MediaSdp video = getVideoSdp();
			return video == null ? null : video.new FilterBuilder();
		}

		public void append(String line) {
			mSessionLines.add(line);
		}

		/**
		 * Edits are already applied; this ends the edit.
		 */
		public void build() {
		}
	}
}
