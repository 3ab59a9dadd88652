package org.webrtc;

/**
 * Stands in for org.webrtc.StatsReport of the app's customised WebRTC build: one statistics
 * report as name/value pairs (such as "bytesSent"). No media flows in this stand-in, so
 * getStats reports none.
 */
public class StatsReport {

	public static class Value {
		public final String name;
		public final String value;

		public Value(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}

	public final Value[] values;

	public StatsReport(Value[] values) {
		this.values = values;
	}
}
