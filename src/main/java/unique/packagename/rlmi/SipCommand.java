/*
 * Splits a SIP-style text message into its first line, a map of headers and a body, and extracts
 * quoted parameters from header values. Input is read line by line with BufferedReader, so CRLF
 * and LF line endings are both accepted.
 */
package unique.packagename.rlmi;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SipCommand {

	public static final String NEW_LINE = "\r\n";
	public static final String DOUBLE_NEW_LINE = NEW_LINE + NEW_LINE;
	/**
	 * The name is the run of non-space characters before the colon and the value is the rest:
	 * "Content-Length : 42" gives Content-Length and 42; lines that don't match are skipped.
	 */
	public static final Pattern HEADER_PATTERN = Pattern
			.compile("^(\\S+)\\s*:\\s*(.+)$");

	private String mRequestLine;

	private String mBody;

	private Map<String, Header> mHeaders;

	/**
	 * Headers are stored by exact name, so a repeated header keeps its last value and lookups are
	 * case-sensitive. Body lines are rejoined with CRLF, including after the last one, so a body
	 * of lines a and b becomes a, CRLF, b, CRLF.
	 */
	public static SipCommand parse(String sipMessage)
			throws IOException {
		String requestLine;
		Map<String, Header> headers;
		String body;
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				new ByteArrayInputStream(sipMessage.getBytes())));
		requestLine = reader.readLine();
		headers = new HashMap<String, Header>();
		String headerStr;
		do {
			headerStr = reader.readLine();
			// headers end at the first empty line or at the end of the message
			if (headerStr == null || headerStr.equals("")) {
				break;
			}
			Matcher matcher = HEADER_PATTERN.matcher(headerStr);
			if (matcher.matches()) {
				String name = matcher.group(1);
				String value = matcher.group(2);
				Header header = new Header(name, value);
				headers.put(name, header);
			}
		} while (true);
		StringBuffer bodyStr = new StringBuffer();
		String line;
		while ((line = reader.readLine()) != null) {
			bodyStr.append(line + NEW_LINE);
		}
		reader.close();
		body = bodyStr.toString();
		return new SipCommand(requestLine, headers, body);
	}

	/**
	 * Unlike parse, treats every line as a header line, with no request line and no stop at a
	 * blank line.
	 */
	public static void parseHeaders(String headersString,
			Map<String, Header> headers) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				new ByteArrayInputStream(headersString.getBytes())));
		do {
			String headerStr = reader.readLine();
			if (headerStr == null) {
				break;
			}
			Matcher matcher = HEADER_PATTERN.matcher(headerStr);
			if (matcher.matches()) {
				String name = matcher.group(1);
				String value = matcher.group(2);
				Header header = new Header(name, value);
				headers.put(name, header);
			}
		} while (true);
		reader.close();
	}

	/**
	 * paramName is put into the regex unescaped. Only a double-quoted value matches, lazily up to
	 * the next quote: nonce in realm="x", nonce="ab" gives ab. Returns null when the parameter is
	 * absent or unquoted.
	 */
	public static String getParamValue(String header, String paramName) {
		String regex = String.format("%s=\"(.+?)\"", paramName);
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(header);
		boolean match = matcher.find();
		if (match && matcher.groupCount() > 0) {
			return matcher.group(1);
		}
		return null;
	}

	private SipCommand(String requestLine, Map<String, Header> headers,
			String body) {
		mRequestLine = requestLine;
		mHeaders = headers;
		mBody = body;
	}

	public String getRequestLine() {
		return mRequestLine;
	}

	public String getHeaderValue(String headerName) {
		Header header = mHeaders.get(headerName);
		if (header == null) {
			return null;
		}
		return header.getValue();
	}

	public String getBody() {
		return mBody;
	}

	public static class Header {

		private String mName;

		private String mValue;

		public Header(String name, String value) {
			mName = name;
			mValue = value;
		}

		public String getName() {
			return mName;
		}

		public String getValue() {
			return mValue;
		}

		public String getHeaderParam(String paramName) {
			return getParamValue(mValue, paramName);
		}

		/**
		 * Integer.parseInt throws NumberFormatException when the parameter is missing or not a
		 * number.
		 */
		public int getHeaderParamAsInt(String paramName) {
			return Integer.parseInt(getHeaderParam(paramName));
		}
	}

}
