/*
 * Asks the contacts endpoint for the outcome of an earlier upload identified by a token and turns
 * the reply into a list of PhoneDelta. The request is a form-encoded POST with the account login,
 * password, token and the "check" method, sent with a Basic authorization header. A JSON reply
 * with "add" and "del" objects becomes an OK list. A reply of "{}" becomes an OK empty list. Any
 * other short body becomes a FAIL carrying its integer code, or 999 if it is not a number, and a
 * JSON parse error becomes 996. BuddyContactSyncProvider calls this repeatedly while it polls.
 */
package unique.packagename.contacts.sync.provider;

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
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.sync.provider.PhoneBookContact.PhoneDelta;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

class ContactCheckHttpAction implements IHttpAction {
    private static final String TAG = "ContactUploadHttpAction";

    private static final String METHOD_CHECK_TOKEN = "check";

    private static final String URL_SUFIX = "/contacts.ashx";

    private String token;

    ContactCheckHttpAction(String token) {
        this.token = token;
    }

    @Override
    public String getUrl() {
        // The endpoint is the server provider's base address plus the contacts suffix.
        return VippieApplication.getWAServersProvider().createUri(URL_SUFIX);
    }

    @Override
    public HttpActionResponse getActionResponse(String content, Map<String, String> responseHeaders) {
        HttpActionResponse response;

        // Bodies longer than three characters are treated as JSON; shorter ones are either "{}" or
        // a status code. For example, "454" has length 3, parses to 454 and yields FAIL 454, which
        // the caller treats as pending. A body of "ab" yields 999.
        if (content.length() > 3) {
            try {
                response = new HttpActionResponse(HttpActionResponse.Status.OK, parseJSonResponse(content));
            } catch (JSONException e) {
                Log.e(TAG, "", e);
                response = new HttpActionResponse(HttpActionResponse.Status.FAIL, 996);
            }
        } else if (content.equals("{}")) {
            // empty response: no contact changes
            response = new HttpActionResponse(HttpActionResponse.Status.OK, new ArrayList<PhoneDelta>());
        } else {
            try {
                response = new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(content));
            } catch (NumberFormatException ex) {
                response = new HttpActionResponse(HttpActionResponse.Status.FAIL, 999);
            }
        }

        return response;
    }

    /**
     * Deltas from "add" are placed before those from "del", so the caller applies all additions
     * first. A missing or non-object key is skipped.
     */
    private List<PhoneDelta> parseJSonResponse(String content) throws JSONException {
        List<PhoneDelta> phoneDeltas = new ArrayList<PhoneDelta>();

        JSONObject addObject = new JSONObject(content).optJSONObject("add");

        if (addObject != null) {
            phoneDeltas.addAll(PhoneBookContact.parseDeltaContacts(PhoneDelta.Type.ADD, addObject));
        }

        JSONObject delObject = new JSONObject(content).optJSONObject("del");

        if (delObject != null) {
            phoneDeltas.addAll(PhoneBookContact.parseDeltaContacts(PhoneDelta.Type.DEL, delObject));
        }

        return phoneDeltas;
    }

    @Override
    public StringEntity getRequestBody() {

        // Stays null only if UTF-8 encoding is rejected, in which case the method returns no body.
        UrlEncodedFormEntity result = null;

        try {
            Settings settings = VippieApplication.getSettings();

            List<NameValuePair> params = new ArrayList<NameValuePair>(4);

            // Form keys: l is the login, p the password, cl the upload token and sm the server
            // method.
            params.add(new BasicNameValuePair("l", settings.getUserName()));
            params.add(new BasicNameValuePair("p", settings.getPassword()));
            params.add(new BasicNameValuePair("cl", token));
            params.add(new BasicNameValuePair("sm", METHOD_CHECK_TOKEN));

            /* build request */
            result = new UrlEncodedFormEntity(params, HTTP.UTF_8);

        } catch (UnsupportedEncodingException e) {
            result = null;
        }

        return result;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        Map<String, String> headers = new HashMap<String, String>();
        // NO_WRAP keeps the Base64 value on one line; a line break inside a header value would
        // break the header.
        headers.put("Authorization", "Basic " + Base64.encodeToString("API_USER:API_PASSWORD".getBytes(), Base64.NO_WRAP));

        return headers;
    }
}
