/*
 * Builds the authenticated POST that looks up top-up options for a phone number and classifies the
 * JSON reply. setRequestBody must run first to fill mRequestBody. getActionResponse then turns the
 * response into an OK or FAIL result carrying the JSON text.
 */
package unique.packagename.http;

import android.content.Context;
import android.util.Base64;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse.Status;

public class HttpTransferLookup implements IHttpAction {
	
	private final String METHOD = "MobileTopUp.Lookup";
	
	private StringEntity mRequestBody;
	
	@Override
	public String getUrl() {
		return "";
	}

	@Override
	public StringEntity getRequestBody() {
		return mRequestBody;
	}
	
	@Override
	public Map<String, String> getHeaders(Context context) {
		 Map<String, String> headers = new HashMap<String, String>();
		 
		 Settings settings = VippieApplication.getSettings();

		 headers.put("Authorization", "Basic " + Base64.encodeToString(String.format("%s:%s", settings.getUserName(), settings.getPassword()).getBytes(), Base64.NO_WRAP));
		 
		 return headers;
	}
	
	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	
	/**
	 * Only params[0], the number, is read; an empty array throws inside the try, is logged and
	 * leaves the body as it was. The body is
	 * {"id":1,"method":"MobileTopUp.Lookup","params":{"number":...}}.
	 */
	public void setRequestBody(String[] params) {
		
		try {
			String value1 = params[0];
			
	        JSONObject json = new JSONObject();
	        JSONObject jsonParams = new JSONObject();
	        
	        // prepare params
	        json.put("id", 1);
	        json.put("method",  METHOD);
	        jsonParams.put("number", value1);
	        json.put("params", jsonParams);
	        
	        mRequestBody = new StringEntity(json.toString());
		} catch (Exception e) {
			Log.e(e);
		}
	}
	
	/**
	 * The body must be a JSON object, or the JSONException path returns FAIL with the exception.
	 * Success is decided by a plain substring test on the raw text, so the word error anywhere,
	 * even inside a value such as a product name, makes the result FAIL. Both branches return a
	 * one-element array holding the re-serialised JSON.
	 */
	@Override
	public HttpActionResponse getActionResponse(String responseBody, Map<String, String> headers) {
		HttpActionResponse result = null;

		try {
			JSONObject jsonObject = new JSONObject(responseBody);
			
			if (!responseBody.contains("error")) {
				String[] resultArray = new String[]{jsonObject.toString()};
				result = new HttpActionResponse(Status.OK, resultArray);
			} else {
				String[] value = new String[]{jsonObject.toString()};
				result = new HttpActionResponse(Status.FAIL, value);
			}
		} catch(JSONException je) {
			result = getErrorResponse(je);
		}

		return result;
	}

	/**
	 * Logs the parse failure and wraps it, with a fixed message, into a FAIL response.
	 */
	private static HttpActionResponse getErrorResponse(JSONException je) {
		Log.e("HTTP: Problem with parsing json reqest", je);
		return new HttpActionResponse(Status.FAIL, "HTTP: Problem with parsing json reqest", je);
	}
}
