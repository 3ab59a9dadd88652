/*
 * Describes one POST to the contacts endpoint for the HTTP layer behind IHttpAction. The URL comes
 * from the server provider, the form body is built from the current user's settings and the given
 * contacts, and the reply text is turned into an HttpActionResponse. The body is built only when
 * requested, so it uses the settings as they are at that moment.
 */
package unique.packagename.contacts.sync.provider;

import android.content.Context;
import android.util.Base64;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

/**
 * Sends phone-book numbers and addresses to the contacts endpoint for matching ("full", "update"
 * or "remove"). The form carries user name, password, the method under "sm" and the list under
 * "cl" as {"phones":[{"id":&lt;contact id&gt;,"n":"&lt;normalized number&gt;"}],"emails":[{"id":..,"e":".."}]}.
 * The server answers with a token to check for the result later; a short numeric body is an error
 * code.
 */
public class ContactUploadHttpAction implements IHttpAction {
    private static final String TAG = "ContactUploadHttpAction";

    private static final String URL_SUFIX = "/contacts.ashx";

    private final String method;
    private final List<PhoneBookContact> contacts;

    public ContactUploadHttpAction(String method, List<PhoneBookContact> contacts) {
        this.method = method;
        this.contacts = contacts;
    }

    @Override
    public String getUrl() {
        return VippieApplication.getWAServersProvider().createUri(URL_SUFIX);
    }

    /**
     * A body longer than three characters counts as success and is returned trimmed; a shorter one
     * is read as a numeric code. Example: "12" gives FAIL with 12, while "ok" cannot be parsed and
     * gives FAIL with 999.
     */
    @Override
    public HttpActionResponse getActionResponse(String content, Map<String, String> responseHeaders) {
        if (content.length() > 3) {
            return new HttpActionResponse(HttpActionResponse.Status.OK, content.trim());
        }
        try {
            return new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(content.trim()));
        } catch (NumberFormatException ex) {
            return new HttpActionResponse(HttpActionResponse.Status.FAIL, 999);
        }
    }

    private String buildContactList() throws JSONException {
        JSONArray phones = new JSONArray();
        JSONArray emails = new JSONArray();
        for (PhoneBookContact contact : contacts) {
            for (String number : contact.getPhonesMap().keySet()) {
                if (number.contains("@")) {
                    emails.put(new JSONObject().put("id", contact.getContactId()).put("e", number));
                } else {
                    phones.put(new JSONObject().put("id", contact.getContactId()).put("n", number));
                }
            }
        }
        return new JSONObject().put("phones", phones).put("emails", emails).toString();
    }

    @Override
    public StringEntity getRequestBody() {
        // Returns null when the list cannot be built as JSON or the form cannot be encoded; both
        // failures are only logged.
        try {
            Settings settings = VippieApplication.getSettings();
            List<NameValuePair> params = new ArrayList<NameValuePair>(4);
            params.add(new BasicNameValuePair("l", settings.getUserName()));
            params.add(new BasicNameValuePair("p", settings.getPassword()));
            params.add(new BasicNameValuePair("cl", buildContactList()));
            params.add(new BasicNameValuePair("sm", method));
            return new UrlEncodedFormEntity(params, HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e);
        } catch (JSONException e) {
            Log.e(TAG, e);
        }
        return null;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        Map<String, String> headers = new HashMap<String, String>();
        // NO_WRAP keeps the encoded value on one line, since the default Base64 flags append a
        // line break that would end up in the header.
        headers.put("Authorization", "Basic " + Base64.encodeToString("API_USER:API_PASSWORD".getBytes(), Base64.NO_WRAP));
        return headers;
    }
}
