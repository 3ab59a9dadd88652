/*
 * Fetches the thread list with a GET request and sends the caller's last modification date as
 * If-Modified-Since. A JSON array in the response is turned into ThreadData objects keyed by
 * thread number. That map becomes the response object, and the results map is passed through
 * unchanged. Bodies that are too short or not valid JSON produce a FAIL response.
 */
package unique.packagename.events.sync;

import android.content.Context;
import android.util.Base64;

import com.jalvatra.settings.Settings;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.http.ResellerHttpAuthorizationHelper;

class ThreadsDownloadHttpAction implements IHttpAction {
    // Defines a tag for identifying log entries
    private static final String TAG = "ThreadsDownloadHttpA";

    private static final String HEADER_REQUEST_IF_MODIFIED_SINCE = "If-Modified-Since";

    private String lastModDate;

    /**
     * The date string is stored and sent exactly as given in the If-Modified-Since header.
     */
    public ThreadsDownloadHttpAction(String lastModDate) {
        this.lastModDate = lastModDate;
    }

    @Override
    public String getUrl() {
        return VippieApplication.getWAServersProvider().createUri("/v2/history/events/flags/threads");
    }

    @Override
    public HttpEntity getRequestBody() {
        return null;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.GET;
    }

    @Override
    public HttpActionResponse getActionResponse(String responseStr, Map<String, String> results) {
        try {
            // Bodies of two characters or fewer, such as "[]", skip parsing and reach the final
            // FAIL with no cause. An empty array is therefore reported as a failure, not as an
            // empty OK.
            if (responseStr.length() > 2) {
                JSONArray array = new JSONArray(responseStr);
                int count = array.length();
                Map<String, ThreadData> threadsFound = new HashMap<String, ThreadData>();
                for (int i = 0; i<count; i++) {
                    JSONObject obj = array.getJSONObject(i);
                    ThreadData threadData = new ThreadData(obj);
                    // Threads that share a number overwrite each other, so the last one in the
                    // array wins.
                    threadsFound.put(threadData.getNumber(), threadData);
                }
                return new HttpActionResponse(HttpActionResponse.Status.OK,results, null, threadsFound);

            }
        } catch (JSONException e) {
            // Malformed JSON is reported as FAIL, with the JSONException wrapped in an
            // IllegalArgumentException.
            return new HttpActionResponse(HttpActionResponse.Status.FAIL, "Failed to fetch data", new IllegalArgumentException(e));
        }

        return new HttpActionResponse(HttpActionResponse.Status.FAIL, "Failed to fetch data", new IllegalArgumentException());
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        Map<String, String> headers = new HashMap<String, String>();
        Settings settings = VippieApplication.getSettings();
        String basicAuth = String.format("%s:%s", settings.getUserName(), settings.getPassword());
        // Uses the same user-name and password basic authorization as the upload action, with
        // NO_WRAP so the header stays on one line.
        headers.put("Authorization", "Basic " + Base64.encodeToString(basicAuth.getBytes(),Base64.NO_WRAP));
        headers.put("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
        headers.put(HEADER_REQUEST_IF_MODIFIED_SINCE, lastModDate);
        return headers;
    }
}
