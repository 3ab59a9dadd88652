/*
 * Finalizes an in-app payment by POSTing a JSON object with the plain and encrypted purchase data
 * to a fixed endpoint. getActionResponse expects a JSON array in reply and turns it into a string
 * array inside an OK result. A reply that cannot be parsed becomes a FAIL result carrying the
 * parse error.
 */
package unique.packagename.http;

import android.content.Context;

import com.jalvatra.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePaymentFinalize implements IHttpAction {

    private static final String URL = "https://api.example/osand/";

    private static final String LINK = "android.finalize";

    String encryptedData;

    String plainData;

    public GooglePaymentFinalize(String inPlainData, String inEncryptedData) {
        plainData = inPlainData;
        encryptedData = inEncryptedData;
    }

    @Override
    public String getUrl() {
        return String.format("%s%s", URL, LINK);
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public HttpActionResponse getActionResponse(String response, Map<String, String> headers) {
        HttpActionResponse ret;
        try {
            // The reply must be a JSON array. For example, ["a","b"] gives OK with {"a","b"},
            // while "{}" or "" throws and is turned into a FAIL result.
            JSONArray jsonArray = new JSONArray(response);
            final String[] pairs = new String[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                pairs[i] = jsonArray.getString(i);
            }
            ret = new HttpActionResponse(HttpActionResponse.Status.OK, pairs);
        } catch (JSONException e) {
            ret = getErrorResponse(e);
        }
        return ret;
    }

    @Override
    public StringEntity getRequestBody() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("plainData", plainData);
            jsonObject.put("encryptedData", encryptedData);
            // The body is the JSON text, e.g. {"plainData":"p","encryptedData":"e"}, wrapped with
            // StringEntity's default charset and content type. Either exception is logged, and
            // null is returned.
            return new StringEntity(jsonObject.toString());
        } catch (JSONException e) {
            Log.e("HttpAction.FinalizeTranaction: Problems with creating JSON object", e);
        } catch (UnsupportedEncodingException e) {
            Log.e(e);
        }
        return null;
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        // Returns null rather than an empty map.
        return null;
    }

    private static HttpActionResponse getErrorResponse(final JSONException e) {
        Log.e("HTTP: Problem with parsing json reqest", e);
        return new HttpActionResponse(HttpActionResponse.Status.FAIL, "HTTP: Problem with parsing json reqest", e);
    }

}
