/*
 * Builds the authenticated POST for a mobile top-up order. setRequestBody packs four caller values
 * into a JSON-RPC style envelope kept in mRequestBody, which getRequestBody later returns, and
 * getHeaders adds Basic credentials from the app settings. setRequestBody must run before the body
 * is read, otherwise the body is null.
 */
package unique.packagename.http;

import android.content.Context;
import android.util.Base64;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import unique.packagename.VippieApplication;

public class HttpTransferDo implements IHttpAction {

	private final String METHOD = "MobileTopUp.Do";
	
	private StringEntity mRequestBody;
	
	@Override
	public String getUrl() {
		return "";
	}

	@Override
	public HttpActionResponse getActionResponse(String responseBody, Map<String, String> headers) {
		return null;
	}

	@Override
	public StringEntity getRequestBody() {
		return mRequestBody;
	}
	
	/**
	 * Credentials are formatted as user:password and encoded as Base64 with NO_WRAP, so no line
	 * breaks end up inside the header value.
	 */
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
	 * params must hold at least four entries, in the order number, country code, operator id,
	 * product id; a shorter array throws inside the try, is logged, and leaves any earlier body
	 * unchanged. The result looks like {"id":1,"method":"MobileTopUp.Do","params":{...}}.
	 */
	public void setRequestBody(String[] params) {
		
		try {
			String value1 = params[0];
			String value2 = params[1]; 
			String value3 = params[2];
			String value4 = params[3];
			
	        JSONObject jsonParams = new JSONObject();
	        JSONObject json = new JSONObject();
	        
	        // prepare params
	        json.put("id", 1);
	        json.put("method", METHOD);
	        jsonParams.put("number", value1);
	        jsonParams.put("countryCode", value2);
	        jsonParams.put("operatorId", value3);
	        jsonParams.put("productId", value4);
	        jsonParams.put("recipientSmsText", "");
	        json.put("params", jsonParams);
	        
	        json.toString();
	        mRequestBody = new StringEntity(json.toString());
		} catch (Exception e) {
			Log.e(e);
		}
	}
}
