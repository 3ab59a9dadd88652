/*
 * Looks up the rate for a number with a GET request and tells every registered listener the
 * destination and rate parsed from a plain-text reply. check starts an HttpRequestAsyncTask with a
 * CheckRateAction, which supplies the URL and turns the reply body into a two-element result. When
 * the task reports OK, onCheckRate wraps those two values in a RateInfo and hands it to each
 * listener in mListeners. Only listeners registered by the time the reply is handled receive it.
 */
package unique.packagename.features.checkrate;

import android.content.Context;

import com.jalvatra.util.Log;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.http.entity.StringEntity;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.IHttpAction;
import unique.packagename.settings.AndroidSettings;

public class HttpCheckRate implements ICheckRateHandler {

    /**
     * Copy-on-write set: each listener is stored once, and the loop in onCheckRate walks a
     * snapshot, so a listener may unregister itself during its callback.
     */
    private CopyOnWriteArraySet<ICheckRateListener> mListeners = new CopyOnWriteArraySet<ICheckRateHandler.ICheckRateListener>();

    @Override
    public void registerListener(ICheckRateListener checkRateListener) {
        if (checkRateListener != null) {
            mListeners.add(checkRateListener);
        }
    }

    @Override
    public void unregisterListener(ICheckRateListener checkRateListener) {
        if (checkRateListener != null) {
            mListeners.remove(checkRateListener);
        }
    }

    @Override
    public void check(final Context context, final String locale, final String app, final String numberToCheck) {
        Log.d("HttpCheckRate: check for number=" + numberToCheck);

        final HttpRequestAsyncTask mRequestTask = new HttpRequestAsyncTask(context) {
            @Override
            public void onResponseResult(HttpActionResponse result) {
                // Only an OK status reaches listeners; any other status is dropped without
                // notifying anyone.
                if (HttpActionResponse.Status.OK.equals(result.getStatus())) {
                    onCheckRate(result.getResults());
                }
            }
        };
        mRequestTask.execute(new CheckRateAction(numberToCheck));
    }

    private void onCheckRate(String[] crValues) {
        // Either value may be null when getValue found no matching tag, and that null is passed
        // into RateInfo as it is.
        String dest = crValues[0]; // first result is Destination
        String rate = crValues[1]; // second result is rate

        ICheckRateHandler.RateInfo rateInfo = new ICheckRateHandler.RateInfo(dest, rate, null, null);
        for (ICheckRateListener listener : mListeners) {
            listener.onCheckRate(rateInfo);
        }
    }

    /**
     * Describes the request for one number: a fixed URL, GET, no headers, no body, and a parser
     * for the reply.
     */
    private class CheckRateAction implements IHttpAction {

        private String mNumber;

        public CheckRateAction(String numberToCheck) {
            mNumber = numberToCheck;
        }

        @Override
        public String getUrl() {
            AndroidSettings settings = VippieApplication.getSettings();
            String url = "https://sapi.provider.example";
            // Each replace swaps a token for a settings value only where that token appears in
            // url; otherwise url is left unchanged.
            url = url.replace("@user@", settings.getUserName());
            url = url.replace("@password@", settings.getPassword());
            url = url.replace("@prefix@", mNumber);
            return url;
        }

        @Override
        public HttpMethod getHttpMethod() {
            return HttpMethod.GET;
        }

        @Override
        public Map<String, String> getHeaders(Context context) {
            return null;
        }

        @Override
        public StringEntity getRequestBody() {
            return null;
        }

        @Override
        public HttpActionResponse getActionResponse(String responseBody, Map<String, String> headers) {
            // The status is OK whenever a body arrives, even if neither tag is found, so listeners
            // can receive a null destination and rate.
            String destination = getValue(responseBody, "destination=", ";");
            String rate = getValue(responseBody, "rate=", ";");
            return new HttpActionResponse(HttpActionResponse.Status.OK, new String[] { destination, rate });
        }

        /**
         * Returns the text between startTag and the first endTag after it, or null. For
         * "destination=ABC;rate=5;" and "destination=", the tag starts at 0, the first ";" is at
         * 15, and 15 >= 0 + 12, so substring(12, 15) gives "ABC". "rate=;" yields an empty string,
         * and a missing tag or endTag yields null.
         */
        private String getValue(String responseBody, String startTag, String endTag) {
            String value = null;
            int valueStartIndex = responseBody.indexOf(startTag);
            if (valueStartIndex >= 0) {
                // Searching from the tag start rather than from 0 skips any endTag that appears
                // earlier in the body.
                int valueEndIndex = responseBody.indexOf(endTag, valueStartIndex);
                if (valueEndIndex >= valueStartIndex + startTag.length()) {
                    value = responseBody.substring(valueStartIndex + startTag.length(), valueEndIndex);
                }
            }

            return value;
        }

    }
}
