/*
 * Builds the authenticated POST requests for group-chat server actions and reads their replies.
 * Each subclass supplies a method name and a JSON parameter object. getRequestBody packs these
 * into a UTF-8 form body with two fields, "gm" and "pm". getActionResponse treats a JSON reply as
 * success and reads the message id from it. A bare number is taken as an error code, and any other
 * text counts as an unknown failure. Every request carries Basic authorization built from the
 * stored user name and password.
 */
package unique.packagename.messages.groupchat.action;

import android.content.Context;
import android.util.Base64;

import com.jalvatra.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

public abstract class GroupChatBaseAction implements IHttpAction {
    protected static final String TAG = "GroupChatAction";

    private static final String GROUP_CHAT_WA_LINK = "/gch.ashx";

    public static final String GM_PARAM = "gm";
    public static final String PM_PARAM = "pm";
    public static final String MSG_ID_PARAM = "mid";
    public static final String ID_PARAM = "id";

    public static final String MSG_PARAM = "mb";
    public static final String SUBJECT_PARAM = "gs";

    @Override
    public String getUrl() {
        return VippieApplication.getWAServersProvider().createUri(GROUP_CHAT_WA_LINK);
    }

    @Override
    public HttpEntity getRequestBody() {
        // The entity stays null, and is returned as null, when the form entity cannot be built for
        // the UTF-8 encoding.
        UrlEncodedFormEntity entity = null;
        try {
            List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
            nvps.add(new BasicNameValuePair(GM_PARAM, getMethod()));
            // The whole JSON parameter object is sent as one string value in the "pm" field, next
            // to the method name in "gm".
            nvps.add(new BasicNameValuePair(PM_PARAM, getRequestParams().toString()));
            entity = new UrlEncodedFormEntity(nvps, HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
        }
        return entity;
    }

    @Override
    public HttpActionResponse getActionResponse(String responseBody, Map<String, String> headers) {
        HttpActionResponse response;
        try {
            JSONObject obj = new JSONObject(responseBody);
            // A reply such as {"mid":"42"} gives OK with the one-element array ["42"]. A JSON
            // object without "mid" also throws JSONException, so it falls through to the integer
            // parse below.
            response = new HttpActionResponse(HttpActionResponse.Status.OK, new String[]{obj.getString(MSG_ID_PARAM)});
        } catch (JSONException e) {
            try {
                // A non-JSON reply such as "403" gives FAIL with code 403. Text that is not an
                // integer gives FAIL with UNKNOWN_EXCEPTION.
                int responseErrorCode = Integer.parseInt(responseBody);
                response = new HttpActionResponse(HttpActionResponse.Status.FAIL, responseErrorCode);
            } catch (NumberFormatException excception) {
                response = new HttpActionResponse(HttpActionResponse.Status.FAIL, HttpActionResponse.Code.UNKNOWN_EXCEPTION);
            }
        }
        return response;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        Settings settings = VippieApplication.getSettings();
        // User name and password are joined with a colon and Base64-encoded without line breaks.
        // The bytes come from the platform default charset.
        String loginPasswordPair = String.format("%s:%s", settings.getUserName(), settings.getPassword());
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Basic " + Base64.encodeToString(loginPasswordPair.getBytes(), Base64.NO_WRAP));
        return headers;
    }

    /**
     * Value of the gm parameter.
     */
    public abstract String getMethod();

    /**
     * Read fresh on every getRequestBody call; its toString output becomes the "pm" form value.
     */
    public abstract JSONObject getRequestParams();

}
