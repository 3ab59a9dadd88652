/*
 * Base HTTP action for event sync. Each request is a POST to the "/ch.ashx" URI built by the
 * application's server provider, with Basic authorization from the stored user name and password.
 * The form body holds the command under "cm" and, when given, JSON params under "pm". Subclasses
 * override the body, headers and response parsing; the default response handling only classifies
 * the raw reply text.
 */
package unique.packagename.events.sync;

import android.content.Context;
import android.util.Base64;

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
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

/**
 * Base implementation for all http action related with events sync logic
 */
public class EventsHttpAction implements IHttpAction {
    public static final String TAG = "EventsHttpAction";
    /**
     * Form field names for the command and its JSON params, shared with subclasses.
     */
    protected static final String METHOD = "cm";
    protected static final String PARAMS = "pm";
    /**
     * Also used as a JSON key by the per-thread download body.
     */
    public static final String P_RESOURCE = "rs";
    public static final String P_ID = "id";
    public static final String P_FIRSTID = "fid";

    public static final String METHOD_MARK_AS_DOWNLOADED = "setDownloaded";
    public static final String METHOD_SETREAD = "setRead";
    public static final String METHOD_DELETE = "delRecord";

    protected final String mMethod;
    protected final JSONObject mParams;

    /**
     * params may be null; the "pm" field is then left out of the body.
     */
    public EventsHttpAction(String method, JSONObject params) {
        mMethod = method;
        mParams = params;
    }

    @Override
    public String getUrl() {
        return VippieApplication.getWAServersProvider().createUri("/ch.ashx");
    }

    @Override
    public HttpActionResponse getActionResponse(String response, Map<String, String> headers) {
        // A literal "200" is OK with no values. Any reply longer than three characters is OK and
        // carries the raw text. Anything else fails, so "ok" fails while "[1,2]" passes.
        if ("200".equals(response)) {
            return new HttpActionResponse(HttpActionResponse.Status.OK, new String[0]);
        } else if (response.length() > 3) {
            return new HttpActionResponse(HttpActionResponse.Status.OK, new String[]{response});
        } else {
            return new HttpActionResponse(HttpActionResponse.Status.FAIL, new String[]{response});
        }
    }

    @Override
    public StringEntity getRequestBody() {
        StringEntity result = null;

        try {
            final List<NameValuePair> offerParams = new ArrayList<>(2);
            offerParams.add(new BasicNameValuePair(METHOD, mMethod));
            if (mParams != null) {
                offerParams.add(new BasicNameValuePair(PARAMS, mParams.toString()));
            }
            // Returns null if UTF-8 form encoding throws.
            result = new UrlEncodedFormEntity(offerParams, HTTP.UTF_8);
        } catch (final UnsupportedEncodingException e) {
            //ignore
        }

        return result;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        Map<String, String> headers = new HashMap<>();

        final Settings settings = VippieApplication.getSettings();
        // The credentials are joined as user:password and encoded with NO_WRAP, so no line break
        // ends the header value; getBytes uses the platform default charset.
        headers.put("Authorization", "Basic " + android.util.Base64.encodeToString(
                String.format("%s:%s", settings.getUserName(), settings.getPassword()).getBytes(), Base64.NO_WRAP));

        return headers;
    }


}
