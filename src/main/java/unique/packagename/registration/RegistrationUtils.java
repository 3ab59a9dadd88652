package unique.packagename.registration;

import java.security.SecureRandom;

/**
 * Checks for registration input and the password a phone registration gives its new account.
 */
public class RegistrationUtils {

	private static final String PASSWORD_CHARS = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	private static final int PASSWORD_LENGTH = 12;
	private static final SecureRandom sRandom = new SecureRandom();

	/**
	 * A code from the SMS or the call: digits only, at least four of them.
	 */
	public static boolean isCodeValid(String code) {
		return code != null && code.matches("[0-9]{4,}");
	}

	public static String generatePass() {
		StringBuilder pass = new StringBuilder(PASSWORD_LENGTH);
		for (int i = 0; i < PASSWORD_LENGTH; i++) {
			pass.append(PASSWORD_CHARS.charAt(sRandom.nextInt(PASSWORD_CHARS.length())));
		}
		return pass.toString();
	}

	public static boolean startsWithNumber(String userName) {
		return userName.length() > 0 && Character.isDigit(userName.charAt(0));
	}

	/**
	 * Letters and digits only.
	 */
	public static boolean containsOnlyVippieIdChars(String userName) {
		return userName.matches("[a-zA-Z0-9]*");
	}
}
