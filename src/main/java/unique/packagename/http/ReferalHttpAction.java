/*
 * Posts a referral request and reads the reply as a JSON array of strings. setRequestBody must be
 * called before the body is taken, and no extra headers are supplied.
 */
package unique.packagename.http;

import android.content.Context;

import com.jalvatra.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;

import unique.packagename.http.HttpActionResponse.Status;

public class ReferalHttpAction implements IHttpAction {

	private StringEntity mRequestBody;
	
	@Override
	public String getUrl() {
		return "";
	}

	/**
	 * Each array element is read with getString into a same-length String array, so an empty JSON
	 * array gives an empty result. A reply that is not a JSON array yields FAIL via
	 * getErrorResponse.
	 */
	@Override
	public HttpActionResponse getActionResponse(String responseBody, Map<String, String> headers) {
		HttpActionResponse result = null;

		try {
			JSONArray jsonArray = new JSONArray(responseBody);
			String[] resultArray = new String[jsonArray.length()];
	        for (int i = 0; i < jsonArray.length();++i){
	            resultArray[i] = jsonArray.getString(i);
	        }
	        result = new HttpActionResponse(Status.OK, resultArray);
		} catch(JSONException je) {
			result = getErrorResponse(je);
		}

		return result;
	}

	private static HttpActionResponse getErrorResponse(JSONException je) {
		Log.e("HTTP: Problem with parsing json reqest", je);
		return new HttpActionResponse(Status.FAIL, "HTTP: Problem with parsing json reqest", je);
	}

	@Override
	public StringEntity getRequestBody() {
		return mRequestBody;
	}
	
	@Override
	public Map<String, String> getHeaders(Context context) {
		 return null;
	}
	
	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}
	
	/**
	 * Only params[0] is used; it is placed verbatim after pm= in the form-style body
	 * sm=referral&pm=.... A failure to create the entity is logged and leaves the previous body.
	 */
	public void setRequestBody(String[] params) {
		String body = String.format("sm=referral&pm=%s", params[0]);
		try {
			mRequestBody = new StringEntity(body);
		} catch (UnsupportedEncodingException e) {
			Log.e(e);
		}
	}
	
}
