package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Stands in for org.webrtc.MediaSdp of the app's customised WebRTC build: one media section of an
 * SDP ("m=" line and the lines under it), which its FilterBuilder edits in place.
 */
public class MediaSdp {

	public enum Field {
		TRANSPORT, RTPMAP, FMTP
	}

	public enum MediaState {
		SENDRECV, SENDONLY, RECVONLY, INACTIVE
	}

	final String media;
	private int mPort;
	private String mTransport;
	private final List<String> mFormats;
	final List<String> lines = new ArrayList<String>();

	MediaSdp(String mLine) {
		String[] parts = mLine.substring(2).split(" ");
		media = parts[0];
		mPort = Integer.parseInt(parts[1].split("/")[0]);
		mTransport = parts[2];
		mFormats = new ArrayList<String>(Arrays.asList(parts).subList(3, parts.length));
	}

	public int getPort() {
		return mPort;
	}

	public void setPort(int port) {
		mPort = port;
	}

	/**
	 * From the a=sendrecv / sendonly / recvonly / inactive line; sendrecv when there is none.
	 */
	public MediaState getMediaState() {
		for (MediaState state : MediaState.values()) {
			if (lines.contains("a=" + state.name().toLowerCase())) {
				return state;
			}
		}
		return MediaState.SENDRECV;
	}

	public String getFingerprint() {
		String value = attribute("fingerprint");
		return value == null ? "" : value;
	}

	String attribute(String name) {
		for (String line : lines) {
			if (line.startsWith("a=" + name + ":")) {
				return line.substring(name.length() + 3);
			}
		}
		return null;
	}

	/**
	 * The payload type of the codec (named as in its a=rtpmap line, any case), or null.
	 */
	private String payloadOf(String codec) {
		for (String line : lines) {
			if (line.startsWith("a=rtpmap:")) {
				String[] parts = line.substring(9).split("[ /]");
				if (parts.length > 1 && parts[1].equalsIgnoreCase(codec)) {
					return parts[0];
				}
			}
		}
		return null;
	}

	void render(StringBuilder sdp) {
		sdp.append("m=").append(media).append(' ').append(mPort).append(' ').append(mTransport);
		for (String format : mFormats) {
			sdp.append(' ').append(format);
		}
		sdp.append("\r\n");
		for (String line : lines) {
			sdp.append(line).append("\r\n");
		}
	}

	public class FilterBuilder {

		/**
		 * Offers only the named codecs, in that order; their a=rtpmap/fmtp/rtcp-fb lines stay, the
		 * others' go. A list naming none of the section's codecs leaves it as it is.
		 */
		public void setFilterCodecOrder(List<String> codecs) {
			List<String> ordered = new ArrayList<String>();
			for (String codec : codecs) {
				String payload = payloadOf(codec);
				if (payload != null && !ordered.contains(payload)) {
					ordered.add(payload);
				}
			}
			if (ordered.isEmpty()) {
				return;
			}
			for (Iterator<String> it = lines.iterator(); it.hasNext();) {
				String line = it.next();
				if (line.matches("a=(rtpmap|fmtp|rtcp-fb):\\d+ .*") && !ordered.contains(line.substring(line.indexOf(':') + 1, line.indexOf(' ')))) {
					it.remove();
				}
			}
			mFormats.clear();
			mFormats.addAll(ordered);
		}

		/**
		 * TRANSPORT: a transport equal to "from" becomes "to"; RTPMAP/FMTP: "from" is replaced in
		 * those lines.
		 */
		public void replace(Field field, String from, String to) {
			if (field == Field.TRANSPORT) {
				if (mTransport.equals(from)) {
					mTransport = to;
				}
				return;
			}
			String prefix = field == Field.RTPMAP ? "a=rtpmap:" : "a=fmtp:";
			for (int i = 0; i < lines.size(); i++) {
				if (lines.get(i).startsWith(prefix)) {
					lines.set(i, lines.get(i).replace(from, to));
				}
			}
		}

		/**
		 * RTPMAP: the codec's rtpmap becomes value; FMTP: value ("key=v") is set among the codec's
		 * fmtp parameters, replacing the same key. Nothing happens when the codec is not offered.
		 */
		public void addOrModifyCodecParam(Field field, String codec, String value) {
			String payload = payloadOf(codec);
			if (payload == null) {
				return;
			}
			String prefix = (field == Field.RTPMAP ? "a=rtpmap:" : "a=fmtp:") + payload + " ";
			String key = value.split("=")[0] + "=";
			for (int i = 0; i < lines.size(); i++) {
				String line = lines.get(i);
				if (line.startsWith(prefix)) {
					if (field == Field.RTPMAP) {
						lines.set(i, prefix + value);
					} else {
						StringBuilder params = new StringBuilder();
						for (String param : line.substring(prefix.length()).split(";")) {
							if (!param.trim().startsWith(key)) {
								params.append(param.trim()).append(';');
							}
						}
						lines.set(i, prefix + params + value);
					}
					return;
				}
			}
			lines.add(prefix + value);
		}

		public void addFilterOutAttr(String attr) {
			removeAttribute(lines, attr);
		}

		public void append(String line) {
			lines.add(line);
		}
	}

	static void removeAttribute(List<String> lines, String attr) {
		for (Iterator<String> it = lines.iterator(); it.hasNext();) {
			String line = it.next();
			if (line.equals("a=" + attr) || line.startsWith("a=" + attr + ":")) {
				it.remove();
			}
		}
	}
}
