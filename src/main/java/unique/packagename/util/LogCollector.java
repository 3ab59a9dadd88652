/*
 * The app's logcat output is mailed to a fixed support mailbox. handleSystemLog opens
 * LogCollectorInputActivity to collect an address and a description. collectAndSendLog then
 * builds, on a background thread, one body from the description, device and app version and a
 * logcat dump, and sends it with hand-written SMTP commands over a socket. When LOG_SMTP_AUTH is
 * set it upgrades to TLS and logs in first. The user's address goes only into Reply-To; sender and
 * recipient come from VersionManager.
 */
package unique.packagename.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Base64;

import com.jalvatra.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Collects the system log of the app and mails it, with the user's description, to the support
 * address over SMTP (VersionManager.LOG_SMTP_*).
 */
public class LogCollector {

	/**
	 * Asks the user for an e-mail address and a description, then sends the log.
	 */
	public static void handleSystemLog(Context context) {
		Intent intent = new Intent(context, LogCollectorInputActivity.class);
		// NEW_TASK is needed because the context passed in need not be an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Runs on its own thread; failures are only logged.
	 */
	public void collectAndSendLog(final String email, final String description) {
		new Thread("LogCollector") {
			@Override
			public void run() {
				try {
					sendMail(email, description + "\n\n" + Build.MANUFACTURER + " " + Build.MODEL
							+ ", Android " + Build.VERSION.RELEASE + ", app " + VersionManager.getAppVersion()
							+ "\n\n" + collectLog());
					Log.i("LogCollector log sent");
				} catch (IOException e) {
					Log.e("LogCollector cannot send log", e);
				}
			}
		}.start();
	}

	private String collectLog() {
		StringBuilder log = new StringBuilder();
		try {
			// -d dumps the current buffer and exits, so the read loop reaches end of stream; -v
			// time puts a timestamp on each line.
			Process process = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-v", "time"});
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					log.append(line).append('\n');
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			// A failed read still lets the mail go out, carrying whatever lines were read before
			// the error, possibly none.
			Log.w("LogCollector cannot read the system log", e);
		}
		return log.toString();
	}

	private void sendMail(String replyTo, String body) throws IOException {
		Socket socket = new Socket(VersionManager.LOG_SMTP_HOST, VersionManager.LOG_SMTP_PORT);
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			expect(in, "220");
			command(in, out, "EHLO localhost", "250");
			if (VersionManager.LOG_SMTP_AUTH) {
				// The login crosses the network only inside TLS (STARTTLS), with the host checked.
				command(in, out, "STARTTLS", "220");
				// TLS is layered over the open connection, so the reader and writer made before it
				// are replaced just below.
				socket = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, VersionManager.LOG_SMTP_HOST, VersionManager.LOG_SMTP_PORT, true);
				if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(VersionManager.LOG_SMTP_HOST, ((SSLSocket) socket).getSession())) {
					throw new IOException("SMTP host not verified");
				}
				in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
				// EHLO is sent again after STARTTLS because the server discards what it learned
				// before TLS.
				command(in, out, "EHLO localhost", "250");
				// The user name and password follow as two base64 lines; each is answered with
				// 334, and 235 accepts the login.
				command(in, out, "AUTH LOGIN", "334");
				command(in, out, base64(VersionManager.LOG_SMTP_USER), "334");
				command(in, out, base64(VersionManager.LOG_SMTP_PASS), "235");
			}
			command(in, out, "MAIL FROM:<" + VersionManager.LOG_SMTP_FROM + ">", "250");
			command(in, out, "RCPT TO:<" + VersionManager.LOG_SMTP_TO + ">", "250");
			command(in, out, "DATA", "354");
			// A line starting with '.' gets a second one (SMTP transparency).
			String message = "From: " + VersionManager.LOG_SMTP_FROM + "\nTo: " + VersionManager.LOG_SMTP_TO
					+ "\nReply-To: " + replyTo + "\nSubject: " + VersionManager.LOG_SMTP_SUBJECT
					+ "\nContent-Type: text/plain; charset=UTF-8\n\n" + body;
			// Bare LF and CRLF are both turned into CRLF first, so the dot rule sees every line
			// start; the final CRLF-dot line ends DATA and must be answered with 250.
			command(in, out, message.replace("\r\n", "\n").replace("\n", "\r\n").replace("\r\n.", "\r\n..") + "\r\n.", "250");
			command(in, out, "QUIT", "221");
		} finally {
			// After STARTTLS this closes the TLS socket, which was made with autoClose and so
			// closes the plain socket too.
			socket.close();
		}
	}

	private static String base64(String text) throws IOException {
		// NO_WRAP keeps the encoded value on a single line, as one SMTP command.
		return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
	}

	private static void command(BufferedReader in, Writer out, String line, String code) throws IOException {
		out.write(line + "\r\n");
		out.flush();
		expect(in, code);
	}

	/**
	 * Reads a reply, multi-line ones to their last line, and checks its code.
	 */
	private static void expect(BufferedReader in, String code) throws IOException {
		String line;
		do {
			line = in.readLine();
			if (line == null) {
				throw new IOException("SMTP connection closed");
			}
		} while (line.length() > 3 && line.charAt(3) == '-');
		// Only the code on the last line of the reply is checked.
		if (!line.startsWith(code)) {
			throw new IOException("SMTP unexpected reply: " + line);
		}
	}
}
