package unique.packagename.http;

import android.content.Context;

import org.apache.http.HttpEntity;

import java.util.Map;

/**
 * One request to the web API: where, how, with what body and headers, and how its 200 reply
 * becomes an HttpActionResponse. HttpRequestAsyncTask and HttpRequestTask run it.
 */
public interface IHttpAction {

	enum HttpMethod {
		GET, POST, PUT
	}

	String getUrl();

	HttpMethod getHttpMethod();

	/**
	 * The body of a POST or PUT, or null for none.
	 */
	HttpEntity getRequestBody();

	HttpActionResponse getActionResponse(String body, Map<String, String> headers);

	/**
	 * Extra request headers, or null.
	 */
	Map<String, String> getHeaders(Context context);
}
