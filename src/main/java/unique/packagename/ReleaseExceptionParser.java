package unique.packagename;

import com.google.android.gms.analytics.ExceptionParser;

/**
 * Describes an uncaught exception for an Analytics crash report: the thread, the exception and
 * the frame that threw it, and the root cause when there is one.
 */
public class ReleaseExceptionParser implements ExceptionParser {

	@Override
	public String getDescription(String threadName, Throwable throwable) {
		StringBuilder sb = new StringBuilder();
		sb.append("Thread: ").append(threadName).append(", ").append(describe(throwable));
		Throwable cause = throwable;
		while (cause.getCause() != null && cause.getCause() != cause) {
			cause = cause.getCause();
		}
		if (cause != throwable) {
			sb.append(", caused by ").append(describe(cause));
		}
		return sb.toString();
	}

	private static String describe(Throwable throwable) {
		StackTraceElement[] trace = throwable.getStackTrace();
		return throwable.toString() + (trace.length > 0 ? " at " + trace[0] : "");
	}
}
