package unique.packagename.http;

/**
 * The PATCH request HttpRequestAsyncTask sends for IHttpAction.HttpMethod.PUT.
 */
public class HttpPatch extends org.apache.http.client.methods.HttpPatch {

	public HttpPatch(String uri) {
		super(uri);
	}
}
