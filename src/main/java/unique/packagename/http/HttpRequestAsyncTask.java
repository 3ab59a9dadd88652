/*
 * Executes IHttpAction requests with Apache HttpClient, either on an AsyncTask worker thread or on
 * the caller's thread through runInSyncMode. For each action it builds the request, adds device
 * headers and credentials, executes it, reads the body and a fixed set of headers, and lets the
 * action parse a 200 response. Other statuses and I/O errors become FAIL responses carrying a
 * code. All per-action results go into one container response whose getters report the first
 * action. An optional progress dialog is shown in onPreExecute and dismissed in onPostExecute or
 * at the end of runInSyncMode.
 */
package unique.packagename.http;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse.Status;
import unique.packagename.registration.DeviceId;
import unique.packagename.util.StringUtils;

/**
 * Executes the given {@link IHttpAction}s one after another and collects
 * their responses into a single {@link HttpActionResponse}.
 */
public class HttpRequestAsyncTask extends AsyncTask<IHttpAction, Void, HttpActionResponse> {


	private boolean mShowProgressDialog = false;
	private ProgressDialogCreator mProgressDialog = null;
	private final Context mContext;
	private static final String TAG = "HttpRequestAsyncTask";
	public static final String HEADER_LAST_MOD_DATE = "Last-Modified";
	public static final String HEADER_THREAD_LAST_MOD_DATE = "X-Thread-Last-Modified";
	public static final String HEADER_THREADS_LAST_MOD_DATE = "X-Threads-Last-Modified";
	public static final String HEADER_RANGE = "Content-Range";
	/**
	 * Only these response headers are copied into the map given to getActionResponse. All other
	 * response headers are dropped.
	 */
	private static final List<String> sHandledHeadersFromResponse = new ArrayList<String>();
	static {
		sHandledHeadersFromResponse.add(HEADER_LAST_MOD_DATE);
		sHandledHeadersFromResponse.add(HEADER_THREAD_LAST_MOD_DATE);
		sHandledHeadersFromResponse.add(HEADER_THREADS_LAST_MOD_DATE);
		sHandledHeadersFromResponse.add(HEADER_RANGE);
	}

	public HttpRequestAsyncTask(Context context) {
		this.mContext = context;
	}

	public HttpRequestAsyncTask(boolean showProgressDialog, Context context) {
		this.mShowProgressDialog = showProgressDialog;
		this.mContext = context;
	}

	/**
	 * This method should be overriden in case you want do something with
	 * response.
	 */
	public void onResponseResult(HttpActionResponse response) {
	}

	@Override
	protected void onPreExecute() {
		if (mShowProgressDialog) {
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialogCreator();
				mProgressDialog.create(mContext).show();
			}
		}
	}

	/**
	 * Credentials are read fresh from settings for each action, and subclasses can override this
	 * method to supply others.
	 */
	protected UsernamePasswordCredentials getCredential() {
		String email = VippieApplication.getSettings().getUserName();
		String pass = VippieApplication.getSettings().getPassword();
		return new UsernamePasswordCredentials(email, pass);
	}

	@Override
	protected HttpActionResponse doInBackground(IHttpAction... params) {
		HttpActionResponse response;
		// An empty action list returns FAIL before any client is created.
		if (params.length == 0) {
			String errorMessage = "Missing actions to do";
			return new HttpActionResponse(HttpActionResponse.Status.FAIL, errorMessage, new IllegalArgumentException(errorMessage));
		}
		// One client serves every action in the call. The finally block shuts its connection
		// manager down whether the loop ends normally or by exception.
		DefaultHttpClient httpClient = FastPostHttp.getNewHttpClient();
		try {
			response = new HttpActionResponse();
			for (IHttpAction action : params) {
				HttpActionResponse result;
				// This call sits outside the inner try. An IllegalStateException from
				// buildHttpRequest therefore reaches the outer catch, which replaces the whole
				// container with a single "Unknown error" FAIL.
				HttpRequestBase httpRequest= buildHttpRequest(action);
				try {
					final Map<String, String> headers = action.getHeaders(mContext);
					// A non-null map from the action is modified in place. The three fixed headers
					// overwrite any same-named entries the action supplied.
					Map<String, String> tmpHeaders = headers != null ? headers : new HashMap<String, String>();
					tmpHeaders.put("X-VIPPIE-DEVICE-NAME", Build.MODEL);
					tmpHeaders.put("X-VIPPIE-DEVICE-ID", DeviceId.getDeviceIdSipInstanceLikeFormat());
					tmpHeaders.put("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
					for (Map.Entry<String, String> entry : tmpHeaders.entrySet()) {
						httpRequest.addHeader(entry.getKey(), entry.getValue());
					}

					// The credentials apply to the request's host on any port, so HttpClient can
					// answer that host's authentication challenge with them.
					httpClient.getCredentialsProvider().setCredentials(new AuthScope(httpRequest.getURI().getHost(), AuthScope.ANY_PORT), getCredential());
					HttpResponse httpresponse = httpClient.execute(httpRequest);
					result = parseResponse(httpRequest.getURI().toString(), action, httpresponse);
				} catch (IllegalStateException e) {
					Log.w(TAG, "Problem with Http connection:" + httpRequest.getURI(), e);
					result = new HttpActionResponse(HttpActionResponse.Status.FAIL, HttpActionResponse.Code.ILLEGAL_STATE_EXCEPTION);
				} catch (ClientProtocolException e) {
					Log.w(TAG, "Code: " + HttpActionResponse.Code.IO_EXCEPTION + "Problem with Http connection:" + httpRequest.getURI(), e);
					result = new HttpActionResponse(HttpActionResponse.Status.FAIL, HttpActionResponse.Code.IO_EXCEPTION);
				} catch (IOException e) {
					Log.w(TAG, "Code: " + HttpActionResponse.Code.IO_EXCEPTION + " Problem with parsing IOStreams:" + httpRequest.getURI(), e);
					result = new HttpActionResponse(HttpActionResponse.Status.FAIL, HttpActionResponse.Code.IO_EXCEPTION);
				}
				// Results are added in the same order as the actions were passed in.
				response.add(result);
			}
		} catch (Exception e) {
			Log.e(TAG, "Http: Unknow error", e);
			response = new HttpActionResponse(HttpActionResponse.Status.FAIL, "Unknown error", e);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return response;
	}

	protected HttpActionResponse parseResponse(String url, IHttpAction action, HttpResponse httpresponse) throws IOException {
		HttpActionResponse result;
		int statusCode = httpresponse.getStatusLine().getStatusCode();
		// The body is read before the status check, so the entity is consumed for error statuses
		// too.
		final String bodyResponse = getBodyResponse(httpresponse);
		Map<String, String> headers = new HashMap<String, String>();
		for (String header : sHandledHeadersFromResponse) {
			for (Header h : httpresponse.getHeaders(header)) {
				// header names are case-insensitive: keep each under the name the actions read
				headers.put(header, h.getValue());
			}
		}
		// Only 200 reaches the action's parser. Any other status, such as 201 or 404, becomes FAIL
		// holding that status code, with no results.
		switch (statusCode) {
		case HttpStatus.SC_OK:
			result = action.getActionResponse(bodyResponse, headers);
			break;

		default:
			result = new HttpActionResponse(HttpActionResponse.Status.FAIL, statusCode);
			break;
		}
		return result;
	}

	/**
	 * Runs the actions on the calling thread.
	 */
	public HttpActionResponse runInSyncMode(IHttpAction... params) {
		// Everything runs on the calling thread, including creating the dialog when one was
		// requested. onResponseResult is not called here, and the response is only returned.
		onPreExecute();
		HttpActionResponse response = doInBackground(params);
		if (mShowProgressDialog && mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		return response;
	}

	public HttpRequestBase buildHttpRequest(IHttpAction action) {
		try {
			HttpRequestBase http = null;
			// The URL first goes through urlEscapingIllegalCharacters. Methods without a case
			// leave http null.
			switch (action.getHttpMethod()) {
			case GET: {
				http = new HttpGet(StringUtils.urlEscapingIllegalCharacters(action.getUrl()));
				break;
			}
			case POST: {
				http = new HttpPost(StringUtils.urlEscapingIllegalCharacters(action.getUrl()));
				HttpEntity entity = action.getRequestBody();
				// A null body leaves the request without an entity rather than failing.
				if (entity != null) {
					((HttpPost) http).setEntity(entity);
				}
				break;
			}
			case PUT: {
				http = new HttpPatch(StringUtils.urlEscapingIllegalCharacters(action.getUrl()));
				HttpEntity entity = action.getRequestBody();
				if (entity != null) {
					((HttpPatch) http).setEntity(entity);
				}
				break;
			}
			default:
				break;
			}

			return http;
		} catch (Exception e) {
			Log.w(TAG, "Cannot parse url", e);
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void onPostExecute(HttpActionResponse result) {
		if (mShowProgressDialog && mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		onResponseResult(result);
	}

	private String getBodyResponse(HttpResponse httpresponse) throws IOException {
		HttpEntity httpEntity = httpresponse.getEntity();
		if (httpEntity != null) {
			InputStream inputStream = httpEntity.getContent();
			try {
				StringBuffer stringBuffer = new StringBuffer();
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
				String line = null;
				// readLine drops line terminators, so a body of "a\nb" is returned as "ab". The
				// reader also uses the platform default charset.
				while ((line = bufferedReader.readLine()) != null) {
					stringBuffer.append(line);
				}
				return stringBuffer.toString();
			} finally {
				inputStream.close();
			}
		}
		// A response with no entity yields an empty body, which is passed on to the action like
		// any other body.
		return "";
	}
	
	/**
	 * The dialog is created once, made non-cancelable, and reused on later create calls. dismiss
	 * swallows exceptions, such as those thrown when the dialog's window has already gone.
	 */
	private static class ProgressDialogCreator {
		private ProgressDialog mProgressDialog;
		public Dialog create(Context context) {
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(context);
				mProgressDialog.setMessage(context.getString(R.string.http_connecting));
				mProgressDialog.setCancelable(false);
			}
			return mProgressDialog;
		}
		public void dismiss() {
			if (mProgressDialog != null) {
				try{
					mProgressDialog.dismiss();
				}catch(Exception e){
					Log.w(TAG, "Dismissing log progress dialog failed");
				}
			}
		}
		
	}
	/**
	 * Before a request, if no auth scheme is set for the target yet, this looks up credentials for
	 * the target host and port. When it finds them, it installs BasicScheme, so they are sent on
	 * the first request without waiting for a challenge.
	 */
	class BasicHttpRequestInterceptor implements HttpRequestInterceptor {

		@Override
		public void process(HttpRequest request, HttpContext context) {

			AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);

			CredentialsProvider credsProvider = (CredentialsProvider) context.getAttribute(ClientContext.CREDS_PROVIDER);

			HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);

			// If not auth scheme has been initialized yet

			if (authState.getAuthScheme() == null) {

				AuthScope authScope = new AuthScope(targetHost.getHostName(), targetHost.getPort());

				// Obtain credentials matching the target host

				Credentials creds = credsProvider.getCredentials(authScope);

				// If found, generate BasicScheme preemptively

				if (creds != null) {

					authState.setAuthScheme(new BasicScheme());

					authState.setCredentials(creds);

				}

			}

		}

	}

}
