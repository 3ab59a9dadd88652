/*
 * Formats a millisecond duration as a player timer, dropping any part under a whole second.
 */
package unique.packagename.util;

public final class AudioPlayerUtils {

	private AudioPlayerUtils() {
	}

	/**
	 * "m:ss", or "h:mm:ss" from an hour on. For example 65000 gives "1:05".
	 */
	public static String milliSecondsToTimer(long milliseconds) {
		long totalSeconds = milliseconds / 1000;
		long hours = totalSeconds / 3600;
		// For 3725000 ms: 3725 s gives 1 hour, 125 % ... 2 minutes and 5 seconds, so "1:02:05".
		long minutes = totalSeconds % 3600 / 60;
		long seconds = totalSeconds % 60;
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format("%d:%02d", minutes, seconds);
	}
}
