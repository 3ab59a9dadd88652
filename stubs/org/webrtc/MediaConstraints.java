package org.webrtc;

import java.util.LinkedList;
import java.util.List;

/**
 * Stands in for org.webrtc.MediaConstraints of the app's customised WebRTC build: key/value
 * constraints, mandatory and optional.
 */
public class MediaConstraints {

	public static class KeyValuePair {
		final String key;
		final String value;

		public KeyValuePair(String key, String value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public String toString() {
			return key + ": " + value;
		}
	}

	public final List<KeyValuePair> mandatory = new LinkedList<KeyValuePair>();
	public final List<KeyValuePair> optional = new LinkedList<KeyValuePair>();

	boolean isTrue(String key) {
		for (KeyValuePair pair : mandatory) {
			if (pair.key.equals(key)) {
				return Boolean.parseBoolean(pair.value);
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "mandatory: " + mandatory + ", optional: " + optional;
	}
}
