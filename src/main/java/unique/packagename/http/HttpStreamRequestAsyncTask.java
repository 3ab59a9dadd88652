/*
 * Subclass of HttpRequestAsyncTask that keeps an HTTP response body as raw bytes instead of text,
 * mapping status codes to HttpActionResponse results.
 */
package unique.packagename.http;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

import unique.packagename.http.HttpActionResponse.Status;

public class HttpStreamRequestAsyncTask extends HttpRequestAsyncTask {

	public static final String TAG = "HttpStreamRequestAsy";
	
	public HttpStreamRequestAsyncTask(Context context) {
		super(context);
	}

	@Override
	protected HttpActionResponse parseResponse(String url, IHttpAction action, HttpResponse httpResponse) throws IOException {
		HttpActionResponse result = null;
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		String.format("Action Url:%s|Status:%s|ResponseStreamLength:%s", url, statusCode, httpResponse.getEntity().getContentLength());
		// 200 carries the whole body as bytes; 404 is reported as OK with no data, so callers see
		// a missing resource as an empty success; every other code is FAIL with no data.
		switch (statusCode) {
		case HttpStatus.SC_OK:
			result = new HttpActionResponse(HttpActionResponse.Status.OK, flushStreamToByteArray(httpResponse.getEntity().getContent()));
			break;
		case HttpStatus.SC_NOT_FOUND:
			result = new HttpActionResponse(HttpActionResponse.Status.OK, null);
			break;
		default:
			result = new HttpActionResponse(HttpActionResponse.Status.FAIL, null);
		}
		return result;
	}
	
	/**
	 * Copies the stream into memory in 1024-byte chunks until read returns -1. The finally block
	 * closes both streams even when a read fails, and closing the buffered wrapper also closes the
	 * entity stream. toByteArray still works after close because closing a ByteArrayOutputStream
	 * has no effect.
	 */
	private byte[] flushStreamToByteArray(InputStream inputStream) throws IOException {
		BufferedInputStream bufferedIn = new BufferedInputStream(inputStream);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		
		byte[] buffor = new byte[1024];
		int bytesRead = -1;
	
		try {
			while((bytesRead = bufferedIn.read(buffor)) != -1) {
				outputStream.write(buffor, 0, bytesRead);
			}
			outputStream.flush();
		} finally {
			outputStream.close();
			bufferedIn.close();
		}
		return outputStream.toByteArray();
	}
}
