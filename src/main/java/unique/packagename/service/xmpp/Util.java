/*
 * Holds one static text check: true for null or zero-length strings.
 */
package unique.packagename.service.xmpp;

public final class Util {

	private Util() {
	}

	public static boolean isNullOrEmpty(String text) {
		return text == null || text.length() == 0;
	}
}
