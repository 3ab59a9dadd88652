package unique.packagename.http;

import android.content.Context;

/**
 * Runs one IHttpAction on the calling thread, which must not be the main thread.
 */
public final class HttpRequestTask {

	private HttpRequestTask() {
	}

	public static HttpActionResponse execute(Context context, IHttpAction action) {
		return new HttpRequestAsyncTask(context).runInSyncMode(action);
	}
}
