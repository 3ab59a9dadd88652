/*
 * Tells the server that the messages with the given ids have been read. It sends a form-encoded
 * POST to /ch.ashx on the host chosen by the app's server provider, with Basic credentials from
 * settings. The ids list is held by reference from construction, and the body is rebuilt from it
 * each time getRequestBody is called.
 */
package unique.packagename.http;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.jalvatra.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse.Status;

public class MarkAsReadHttpAction implements IHttpAction {
	private static final String TAG = "MarkAsReadHttpAction";
	/**
	 * Stored as passed in, so changes the caller makes to the list before the request is sent show
	 * up in the body.
	 */
	private List<String> mIds;

	private static final String URL = "/ch.ashx";
	private static final String CM_PARAM = "cm";
	private static final String PM_PARAM = "pm";
	private static final String ID_PARAM = "id";
	private static final String SET_READ = "setRead";

	public MarkAsReadHttpAction(List<String> ids) {
		mIds = ids;
	}

	@Override
	public String getUrl() {
		return VippieApplication.getWAServersProvider().createUri(URL);
	}

	@Override
	public HttpActionResponse getActionResponse(String responseBody, Map<String, String> headers) {
		HttpActionResponse response;

		// The server answers with a bare status code as text. Exactly 200 means OK; any other
		// three-character number, for example 404 or -12, becomes FAIL carrying the parsed int;
		// anything else becomes FAIL carrying the raw text.
		if ("200".equals(responseBody)) {
			response = new HttpActionResponse(Status.OK, null);
		} else if (responseBody.length() == 3 && responseBody.matches("[-+]?\\d+")) {
			response = new HttpActionResponse(Status.FAIL, Integer.parseInt(responseBody));
		} else {
			response = new HttpActionResponse(Status.FAIL, responseBody);
		}

		return response;
	}

	/**
	 * Produces cm=setRead&pm={"id":["a","b"]} with the values URL-encoded; UrlEncodedFormEntity is
	 * a StringEntity, so it fits the interface. Returns null after logging if building the JSON or
	 * the encoding fails.
	 */
	@Override
	public StringEntity getRequestBody() {
		JSONObject json = new JSONObject();

		UrlEncodedFormEntity body = null;
		try {
			JSONArray ids = new JSONArray();
			for (String mId : mIds) {
				ids.put(mId);
			}

			json.put(ID_PARAM, ids);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

			nameValuePairs.add(new BasicNameValuePair(CM_PARAM, SET_READ));
			nameValuePairs.add(new BasicNameValuePair(PM_PARAM, json.toString()));
			body = new UrlEncodedFormEntity(nameValuePairs);
		} catch (JSONException | UnsupportedEncodingException e) {
			Log.e(TAG, "", e);
		}

		return body;
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		Map<String, String> headers = new HashMap<String, String>();
		Settings settings = VippieApplication.getSettings();
		headers.put("Authorization", "Basic " + Base64.encodeToString(String.format("%s:%s", settings.getUserName(), settings.getPassword()).getBytes(), Base64.NO_WRAP));

		return headers;
	}
}
