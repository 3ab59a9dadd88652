/*
 * Downloads the bodies of several URLs one after another on a background thread and returns them
 * as strings. A 30-second watchdog cancels the whole task.
 */
package unique.packagename.http;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.jalvatra.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import unique.packagename.util.StringUtils;

/**
 * Simple HTTP AsyncTask that reads the response bodies of the given urls
 *
 */
public class SimpleHttpConnectionAsync extends AsyncTask<URL, Void, List<String>> {

	private static final int MSG_STOP = 1;

	private static final int CONNECTION_TIMEOUT = 30000;

	/**
	 * Created in a field initializer, so it binds to the Looper of the thread that constructs the
	 * task; that thread needs a Looper, as the no-argument Handler constructor requires.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_STOP:
				if (!isCancelled()) {
					cancel(true);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected List<String> doInBackground(URL... params) {

		// After 30000 ms the handler cancels the task with interruption, whichever URL is being
		// read at that moment.
		mHandler.sendEmptyMessageDelayed(MSG_STOP, CONNECTION_TIMEOUT);

		List<String> responseBodyList = new ArrayList<String>();
		for (URL url : params) {
			InputStream is = null;
			try {
				URLConnection connection = url.openConnection();
				is = connection.getInputStream();

				responseBodyList.add(StringUtils.convertStreamToString(is));
				Log.d("Response correclty parsed from URL: "  + url.toString());
			} catch (IOException e) {
				Log.e("responseBodyList: Problems with Http connection to URL: " + url, e);
			} finally {
				if(is != null){
					try {
						is.close();
					} catch (IOException e) {
						Log.e(e);
					}
				}
			}
		}

		return responseBodyList;
	}
}
