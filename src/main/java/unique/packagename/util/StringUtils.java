/*
 * Independent static string helpers sharing no state: emptiness tests, joining, MD5 hex digests,
 * URL percent-encoding, reading a stream to text, XML escaping and truncating a timestamp to its
 * day.
 */
package unique.packagename.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

public final class StringUtils {

	/**
	 * Printable ASCII characters that urlEscapingIllegalCharacters still percent-encodes.
	 */
	private static final String URL_ILLEGAL_CHARACTERS = " \"<>\\^`{|}";

	private StringUtils() {
	}

	public static boolean isNullOrEmpty(String text) {
		return text == null || text.length() == 0;
	}

	/**
	 * trim drops every character up to U+0020, so "  \t\n" counts as empty.
	 */
	public static boolean isNullOrEmptyWhenTrimmed(String text) {
		return text == null || text.trim().length() == 0;
	}

	/**
	 * parts must not be null; an empty array gives "", and a null element is appended as "null",
	 * e.g. join(",", {"a", null}) gives "a,null".
	 */
	public static String join(String separator, String[] parts) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes of the text.
	 */
	public static String md5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				// Masking the signed byte to 0..255 keeps each byte at exactly two hex digits, so
				// the digest is always 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must support MD5 and UTF-8, so these checked exceptions are
			// rethrown unchecked.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Percent-encodes (as UTF-8) the characters a URL may not carry literally: spaces, the
	 * characters " < > \ ^ ` { | }, controls and non-ASCII. Everything else, including '%', is
	 * kept.
	 */
	public static String urlEscapingIllegalCharacters(String url) {
		StringBuilder sb = new StringBuilder(url.length());
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			// Only '!' (0x21) through '~' (0x7e) can be kept; space (0x20), DEL (0x7f), controls
			// and anything above ASCII fall to the encoding branch.
			if (c > 0x20 && c < 0x7f && URL_ILLEGAL_CHARACTERS.indexOf(c) < 0) {
				sb.append(c);
			} else {
				// A high surrogate is encoded together with the following char so the pair becomes
				// one UTF-8 sequence: U+1F600 gives %F0%9F%98%80, while "é" alone gives %C3%A9 and
				// a space %20.
				int end = Character.isHighSurrogate(c) && i + 1 < url.length() ? i + 2 : i + 1;
				try {
					for (byte b : url.substring(i, end).getBytes("UTF-8")) {
						sb.append('%').append(String.format("%02X", b & 0xff));
					}
				} catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
				// Moves past the chars just encoded; the loop's i++ then lands on the next unread
				// char.
				i = end - 1;
			}
		}
		return sb.toString();
	}

	/**
	 * Reads the stream to its end as UTF-8, keeping line breaks, and closes it.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		StringBuilder sb = new StringBuilder();
		try {
			char[] buffer = new char[4096];
			int read;
			while ((read = reader.read(buffer)) != -1) {
				sb.append(buffer, 0, read);
			}
		} finally {
			reader.close();
		}
		return sb.toString();
	}

	/**
	 * Escapes the five XML special characters. Null gives "".
	 */
	public static String escapeXml(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

	/**
	 * The timestamp of local midnight starting the day of the given timestamp (both in ms).
	 */
	public static long truncateToDate(long timestamp) {
		// Uses the device's default time zone, so the result depends on it: 14:35:12.250 local
		// time becomes 00:00:00.000 that same local day.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}
}
