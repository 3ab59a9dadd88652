package unique.packagename.http;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * A DELETE request authorised as the signed-in user; it carries no body.
 */
public class FastPostHttpUserAuthDelete extends FastPostHttpUserAuth {

	@Override
	protected HttpRequestBase getHttpMethod(String url) {
		return new HttpDelete(url);
	}
}
