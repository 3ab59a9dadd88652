/*
 * Each enum constant describes one HTTP call: its URL, method, request body, extra headers, and
 * how a response body becomes an HttpActionResponse. HttpRequestAsyncTask reads getHttpMethod and
 * getUrl to build the request, takes getRequestBody for POST and PUT, and merges getHeaders into
 * its own headers. It then passes a 200-status body and a few response headers to
 * getActionResponse. JSON and XML parse errors come back as FAIL responses instead of being
 * thrown, using the static helpers at the end. Balance keeps state in fields that only getUrl
 * writes, which its later calls then read.
 */
package unique.packagename.http;

import android.content.Context;
import android.net.Uri;

import com.jalvatra.util.Log;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse.Status;
import unique.packagename.settings.AndroidSettings;

/*
 * Here you can find a list of http url needed in application.
 */
public enum HttpAction implements IHttpAction {

	GooglePaymentId {

		@Override
		public String getUrl() {
			return String
					.format("%s%s", "https://api.payments.example/osand/", "android.start");
		}

		@Override
		public HttpMethod getHttpMethod() {
			return HttpMethod.GET;
		}

		@Override
		public HttpActionResponse getActionResponse(String body, Map<String, String> headers) {
			HttpActionResponse response;
			try {
				JSONObject js = new JSONObject(body);

				// getStatusFromResponse returns OK only when "status" is "0". The nonce is read
				// only in that case, so any other status keeps that helper's FAIL response with
				// null results.
				response = getStatusFromResponse(name(), js, R.string.billing_missing_transaction_id);
				if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
					// optString returns an empty string rather than null when "nonce" is absent.
					String internalTransactionId = js.optString("nonce");
					// An empty nonce gives FAIL, and a non-empty one becomes the single result.
					// For example, {"status":"0","nonce":"abc"} yields results ["abc"].
					if (internalTransactionId != null && !(internalTransactionId.equals("") & internalTransactionId != null)) {
						response = new HttpActionResponse(Status.OK, new String[] { internalTransactionId });
					} else {
						// A null argument here resolves to the String[] constructor, the most
						// specific overload, so results is null.
						response = new HttpActionResponse(Status.FAIL, null);
					}
				}
			} catch (JSONException e) {
				response = getErrorResponse(e);
			}
			return response;
		}

		@Override
		public StringEntity getRequestBody() {
			
			// HttpRequestAsyncTask reads a body only for POST and PUT, so it does not send this
			// entity for a GET action.
			try {
				StringEntity stringEntity = new StringEntity("");
				return stringEntity;

			} catch (UnsupportedEncodingException e) {
				Log.e(e);
			}
			return null;
		}

		@Override
		public Map<String, String> getHeaders(Context context) {
			return null;
		}
	},
	AmazonPayment {
		@Override
		public String getUrl() {
			return String
					.format("%s%s", "https://api.payments.example/osand/", "Amazon.finalize");
		}

		@Override
		public HttpMethod getHttpMethod() {
			return HttpMethod.POST;
		}

		@Override
		public HttpActionResponse getActionResponse(String body, Map<String, String> headers) {
			JSONObject js;
			HttpActionResponse response;
			try {
				js = new JSONObject(body);
				// getString throws when "status" or "message" is missing. Either case reaches the
				// catch and returns getErrorResponse's FAIL.
				String status = js.getString("status");
				String message = js.getString("message");
				// Status "0" returns the message as the only result. Any other value gives
				// AUTH_FAIL with the message stored as the fail reason.
				if ("0".equals(status)) {
					response = new HttpActionResponse(Status.OK,
							new String[] { message });
				} else {
					response = new HttpActionResponse(Status.AUTH_FAIL,
							message, null);
				}
			} catch (JSONException e) {
				response = getErrorResponse(e);
			}
			return response;
		}

		@Override
		public StringEntity getRequestBody() {
			// The body is a JSON object with purchaseToken and userId keys, wrapped in a
			// StringEntity using that class's default content type and charset.
			JSONObject productDetail = new JSONObject();
			final String purchaseToken = "";
			final String userId = "";
			try {
				productDetail.put("purchaseToken", purchaseToken);
				productDetail.put("userId", userId);
				StringEntity stringEntity = new StringEntity(
						productDetail.toString());
				return stringEntity;
			} catch (JSONException e) {
				Log.e("HttpAction.FinalizeTranaction: Problems with creating JSON object", e);
			} catch (UnsupportedEncodingException e) {
				Log.e(e);
			}
			return null;
		}

		@Override
		public Map<String, String> getHeaders(Context context) {
			return null;
		}
	},
	Balance {
		// Enum constants are single shared instances, so these fields are shared by every caller
		// and thread that uses Balance.
		private String balanceUrl;
		// isGet is written only in getUrl, so getHttpMethod and getRequestBody report the most
		// recent getUrl call, and false before the first one.
		private boolean isGet = false;
		@Override
		public String getUrl() {
			AndroidSettings settings = VippieApplication.getSettings();
			String user = settings.getUserName();
			String pass = settings.getPassword();
			// The URL template comes from the settings editor and may contain @user@ and
			// @password@ placeholders.
			this.balanceUrl = settings.getEditor().get("settings_key_balance_url").getValue();
			
			// The method is chosen from the raw template: a '?' selects GET with parameters in the
			// URL, and otherwise POST is used.
			this.isGet = this.balanceUrl.contains("?");
			this.balanceUrl = balanceUrl.replace("@user@", Uri.encode(user)).replace("@password@", Uri.encode(pass));
			return balanceUrl;
		}

		@Override
		public HttpActionResponse getActionResponse(String body, Map<String, String> headers) {
			// The raw body is returned unchanged as the single result, and parsing is left to the
			// caller.
			return new HttpActionResponse(Status.OK, new String[] { body });
		}

		@Override
		public StringEntity getRequestBody() {
			// In GET mode the parameters are already in the URL, so no body is built.
			if ( isGet ) {
				return null;
			}
			// The POST form is pin=<user name>&f=getClientBalance, url-encoded.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("pin", VippieApplication.getSettings().getUserName()));
			nameValuePairs.add(new BasicNameValuePair("f", "getClientBalance"));
			
			try {
				return new UrlEncodedFormEntity(nameValuePairs);
			} catch (UnsupportedEncodingException e) {
				Log.e("Cannot create Entity", e);
			}
			return null;
		}
		
		@Override
		public Map<String, String> getHeaders(Context context) {
			return null;
		}

		@Override
		public HttpMethod getHttpMethod() {
			return isGet
				? HttpMethod.GET
				: HttpMethod.POST;
		}
	},
	ResellerBalance {

		@Override
		public String getUrl() {
			// The servers provider builds the full URL from this path. With a null body, the POST
			// is sent without an entity.
			return VippieApplication.getWAServersProvider().createUri("/balance.ashx");
		}

		@Override
		public HttpActionResponse getActionResponse(String body, Map<String, String> headers) {
			return new HttpActionResponse(Status.OK, new String[] { body });
		}

		@Override
		public StringEntity getRequestBody() {
			return null;
		}

		@Override
		public HttpMethod getHttpMethod() {
			return HttpMethod.POST;
		}

		@Override
		public Map<String, String> getHeaders(Context context) {
			return null;
		}
	},
	
	ResellerCheckRate {
		@Override
		public String getUrl() {
			// Same pattern as ResellerBalance: the servers provider builds the URL, a POST is sent
			// with no body, and the body is returned as is.
			return VippieApplication.getWAServersProvider().createUri("/rates.ashx");
		}

		@Override
		public HttpActionResponse getActionResponse(String body, Map<String, String> headers) {
			return new HttpActionResponse(Status.OK, new String[] { body });
		}

		@Override
		public StringEntity getRequestBody() {
			return null;
		}

		@Override
		public HttpMethod getHttpMethod() {
			return HttpMethod.POST;
		}

		@Override
		public Map<String, String> getHeaders(Context context) {
			return null;
		}		
	},
	
	Login {
		@Override
		public String getUrl() {
			return "";
		}

		@Override
		public HttpActionResponse getActionResponse(String body, Map<String, String> headers) {
			HttpActionResponse response = null;
			try {
				DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
				// Refuse DTDs so the server response cannot pull in external entities
				try {
					builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException unsupported) {
					// If the parser does not support that feature, it falls back to turning off
					// entity reference expansion.
					builderFactory.setExpandEntityReferences(false);
				}
				DocumentBuilder builder;

				builder = builderFactory.newDocumentBuilder();
				InputSource inputSource = new InputSource();
				// Parsing from a character stream means the text is already decoded, so an
				// encoding declared in the XML prolog does not change how the body is read.
				inputSource.setCharacterStream(new StringReader(body));
				Document document = builder.parse(inputSource);
				String serverIp = null;
				String serverPort = null;
				String sipTunnelPort = null;
				String sipTunnelRemote = null;
				// For each tag, the first matching element anywhere in the document is used. A
				// missing tag leaves its value null.
				NodeList addressNodes = document.getElementsByTagName("address");
				if (addressNodes.getLength() > 0) {
					serverIp = addressNodes.item(0).getTextContent();
				}
				NodeList portNodes = document.getElementsByTagName("port");
				if (portNodes.getLength() > 0) {
					serverPort = portNodes.item(0).getTextContent();
				}
				NodeList sipTunnelPortNodes = document.getElementsByTagName("new_tunnel_port");
				if (sipTunnelPortNodes.getLength() > 0) {
					sipTunnelPort = sipTunnelPortNodes.item(0).getTextContent();
				}
				NodeList sipTunnelRemoteNodes = document.getElementsByTagName("sip_new_tunnel_remote_port");
				if (sipTunnelRemoteNodes.getLength() > 0) {
					sipTunnelRemote = sipTunnelRemoteNodes.item(0).getTextContent();
				}
				if (serverIp != null && serverPort != null) {
					Log.d(String.format("HttpResponseBodyFromXmlParser: Server address corectly parsed from http response: %s:%s", serverIp, serverPort));
					response = new HttpActionResponse(Status.OK, new String[] { serverIp, serverPort, sipTunnelPort, sipTunnelRemote });
				} else {
					Log.d("HttpResponseBodyFromXmlParser: Parsed Xml from server doesnt contains server address");
					String logMessage = "HttpResponseBodyFromXmlParser: Parsed Xml from server doesnt contains server address";
					response = new HttpActionResponse(Status.FAIL, logMessage, new IllegalArgumentException(logMessage));
				}
			} catch (Exception e) {
				Log.e("HttpResponseBodyFromXmlParser: Problems with parsing Xml from http response", e);
				String logMessage = "HttpResponseBodyFromXmlParser: Problems with parsing Xml from http response";
				response = new HttpActionResponse(Status.FAIL, logMessage, e);
			}
			return response;
		}

		@Override
		public StringEntity getRequestBody() {
			return null;
		}
		
		@Override
		public HttpMethod getHttpMethod() {
			return HttpMethod.GET;
		}
		
		@Override
		public Map<String, String> getHeaders(Context context) {
			return null;
		}
	}, CallThru {
		@Override
		public Map<String, String> getHeaders(Context context) {
			return null;
		}
		
		@Override
		public String getUrl() { 
			// A fixed URL is fetched with GET, and the body is returned unparsed as the single
			// result.
			return "http://account.provider.example/access_ani.xml";
		}

		@Override
		public HttpActionResponse getActionResponse(String body, Map<String, String> headers) {
			return new HttpActionResponse(Status.OK, new String[] { body });
		}

		@Override
		public StringEntity getRequestBody() {
			return null;
		}

		@Override
		public HttpMethod getHttpMethod() {
			return HttpMethod.GET;
		}
	};

	/**
	 * Returns the text between the first occurrence of before and the next occurrence of after.
	 * For "a<x>42</x>" with "<x>" and "</x>", index is 1, end is 6, and 6 >= 4, so the result is
	 * "42".
	 */
	private static String getValue(String body, String before, String after) {
		int index = body.indexOf(before);
		if (index >= 0) {
			// The search for after starts at index, not at the end of before. A match that
			// overlaps before fails the length check and gives null, as does a missing before or
			// after.
			int end = body.indexOf(after, index);
			if (end >= index + before.length()) {
				return body.substring(index + before.length(), end);
			}
		}
		return null;
	}

	/**
	 * Reads the status of a billing JSON response; the result is OK only
	 * when the status is "0", otherwise FAIL.
	 */
	private static HttpActionResponse getStatusFromResponse(String action, JSONObject js, int failMessageResId) {
		HttpActionResponse response;
		// optString gives an empty string for missing keys, so a body without "status" goes to
		// FAIL.
		String status = js.optString("status");
		String message = js.optString("message");
		if ("0".equals(status)) {
			Log.d((String.format("HttpAction.%s Status: %s, Message: %s", action, status, message)));
			// OK carries an empty results array, and callers replace the response with their own
			// results.
			response = new HttpActionResponse(Status.OK, new String[0]);
		} else {
			Log.w((String.format("HttpAction.%s Status: %s, Message: %s", action, status, message)));
			response = new HttpActionResponse(Status.FAIL, null);
		}
		return response;
	}

	/**
	 * This is the shared FAIL response for JSON errors: a fixed reason plus the exception, with
	 * statusCode left at 0.
	 */
	private static HttpActionResponse getErrorResponse(JSONException e) {
		Log.e("HTTP: Problem with parsing json reqest", e);
		String logMessage = "HTTP: Problem with parsing json reqest";
		return new HttpActionResponse(Status.FAIL, logMessage, e);
	}
}
