/*
 * Uploads and deletes a voicemail greeting at one server path, reporting each outcome to an
 * optional listener. Every network call runs on a newly started thread. The listener is therefore
 * invoked on that worker thread, not the UI thread. sendFile deletes first and then uploads on the
 * same thread, so one call produces a DELETE status followed by an UPLOAD status.
 */
package unique.packagename.voicemail.greeting;

import android.net.Uri;

import com.jalvatra.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;

import unique.packagename.VippieApplication;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.http.FastPostHttp;
import unique.packagename.http.FastPostHttpUserAuthDelete;

@Deprecated
public class GreetingManager {

	public static final String Link = "/voicemail/greeting";
	public static final String CONTENT_TYPE = "audio/mpeg";
	
	public interface GreetingManagerListener {
		void onResponseStatus(Status status);
	}
	
	public enum Status {
		UPLOAD_OK, UPLOAD_ERROR, DELETE_OK, DELETE_ERROR
	}
	
	/**
	 * Read at each callback, so removing it stops later reports, including those from threads
	 * already running.
	 */
	private GreetingManagerListener greetingManagerListener; 
	
	public void setGreetingManagerListener(GreetingManagerListener greetingManagerListener) {
		this.greetingManagerListener = greetingManagerListener;
	}
	
	public void removeGreetingManagerListener() {
		greetingManagerListener = null;
	}
	
	public void sendFile(final File file) {
		Thread thread = new Thread() {
			public void run() {
				// The delete runs before the upload, and the upload goes ahead whether or not the
				// delete succeeded.
				sendDeleteFileThread();
				sendFileThread(file);
			};
		};
		thread.start();
	}
	
	
	
	private void sendFileThread(File file) {
		List<AvatarManager.MultiPartFile> params = new ArrayList<AvatarManager.MultiPartFile>(1);
		params.add(new AvatarManager.MultiPartFile(file.getAbsolutePath(), "audio/wav", "datafile"));
		
		String status = AvatarManager.sendMultiPartRequest(params, VippieApplication.getWAServersProvider().createUri(Link), new ArrayList(), true, false);
		// Success means the returned status text is exactly "200". Any other code counts as
		// UPLOAD_ERROR.
		if (status.equals("200")) {
			onResponseStatus(Status.UPLOAD_OK);
		} else {
			onResponseStatus(Status.UPLOAD_ERROR);
		}
	}
	
	public void sendDeleteFile() {	
		Thread thread = new Thread() {
			public void run() {
				sendDeleteFileThread();
			};
		};
		thread.start();
	}
	
	private void sendDeleteFileThread() {
		// Starts as the empty response, so an exception from the request falls through to the
		// status check with that response rather than leaving the method.
		FastPostHttp.FullResponse httpResponse = FastPostHttp.FullResponse.getEmptyResponse();
		try {
			FastPostHttpUserAuthDelete deleteRequest = new FastPostHttpUserAuthDelete();
			httpResponse = deleteRequest.requestFullResponse(null, null, VippieApplication.getWAServersProvider().createUri(Link), null);
		} catch (Exception e) {
			Log.e("GreetingManager error delete  ", e);
		}
		
		if (httpResponse.statusCode == HttpStatus.SC_OK) {
			onResponseStatus(Status.DELETE_OK);
		} else {
			onResponseStatus(Status.DELETE_ERROR);
		}
	}
	
	private void onResponseStatus(Status status) {
		if (greetingManagerListener != null) {
			greetingManagerListener.onResponseStatus(status);
		}
	}
	
	/**
	 * Parses the same URI that the upload and delete requests use.
	 */
	public Uri getUriToStreaming() {
		return Uri.parse(VippieApplication.getWAServersProvider().createUri(Link));
	}
	
}
