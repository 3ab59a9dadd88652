/*
 * Asks a rate service for the call and SMS rates of a number by POSTing it as a form, then tells
 * every registered listener the rates parsed from a JSON reply. check builds an
 * HttpRequestAsyncTask that overrides buildHttpRequest to add Basic authorization, a user agent
 * and the form field n. It also overrides onResponseResult to read rate values nested under two
 * keys. onCheckRate wraps the call rate, the SMS rate and the checked number in a RateInfo and
 * passes it to each listener in mListeners, a copy-on-write set shared by registration and
 * delivery.
 */
package unique.packagename.features.checkrate;

import android.content.Context;
import android.util.Base64;

import com.jalvatra.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.http.HttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.IHttpAction;
import unique.packagename.http.ResellerHttpAuthorizationHelper;
import unique.packagename.util.StringUtils;

public class ResellerHttpCheckRate implements ICheckRateHandler {

    /**
     * Keys in the reply JSON: cr and sr each hold an object, and the rate inside either one sits
     * under r.
     */
    private static final String JSON_CALL_RATE_TAG = "cr";
    private static final String JSON_SMS_RATE_TAG  = "sr";
    private static final String JSON_RATE_TAG      = "r";

    /**
     * Copy-on-write: each delivery loop walks a snapshot, so listeners can be added or removed
     * during a callback, and a duplicate is kept only once.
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
        Log.d("ResellerHttpCheckRate: check for number=" + numberToCheck);

        final HttpRequestAsyncTask mRequestTask = new HttpRequestAsyncTask(context) {

            @Override
            public void onResponseResult(HttpActionResponse result) {
                if (HttpActionResponse.Status.OK.equals(result.getStatus())) {
                    if (result != null) {
                        try {
                            Log.e("ResellerHttpCheckRate: ws response: " + result.getResults()[0]);
                            // Only the first result is parsed, and it must be JSON object text;
                            // otherwise JSONException is caught below and no listener is told.
                            JSONObject json = new JSONObject(result.getResults()[0]);

                            // Missing keys leave empty strings, not null. For example,
                            // {"cr":{"r":"0.02"}} gives callRate "0.02" and smsRate "".
                            String callRate = "";
                            String smsRate = "";

                            if (json.has(JSON_CALL_RATE_TAG)) {
                                // getJSONObject throws JSONException when cr is not an object,
                                // which skips notification entirely.
                                JSONObject crObject = (JSONObject) json.getJSONObject(JSON_CALL_RATE_TAG);

                                if (crObject.has(JSON_RATE_TAG))
                                    callRate = crObject.getString(JSON_RATE_TAG);
                            }

                            if (json.has(JSON_SMS_RATE_TAG)) {
                                JSONObject crObject = (JSONObject) json.getJSONObject(JSON_SMS_RATE_TAG);

                                if (crObject.has(JSON_RATE_TAG))
                                    smsRate = crObject.getString(JSON_RATE_TAG);
                            }

                            // numberToCheck is passed as the third argument, and onCheckRate
                            // places it in the last RateInfo slot.
                            onCheckRate(callRate, smsRate, numberToCheck);
                        } catch (JSONException ex) {
                            Log.e("ResellerHttpBalance: error parsing json from response" + ex);
                        } catch (Exception ex) {
                            Log.e("ResellerHttpBalance: error parsing response" + ex);
                        }
                    }
                }
            }

            @Override
            public HttpRequestBase buildHttpRequest(IHttpAction actionRequest) {
                // The URL comes from the HttpAction.ResellerCheckRate action passed to execute,
                // with illegal characters escaped first.
                final HttpPost request = new HttpPost(StringUtils.urlEscapingIllegalCharacters(actionRequest.getUrl()) );
                String logAndPass = ResellerHttpAuthorizationHelper.getResellerAuthorizationString();
                String userAgent = ResellerHttpAuthorizationHelper.getDialerUserAgent();
                // NO_WRAP keeps the Base64 text on one line, since a header value cannot contain
                // line breaks; getBytes uses the platform default charset.
                request.setHeader("Authorization", "Basic " + Base64.encodeToString(logAndPass.getBytes(), Base64.NO_WRAP));
                request.setHeader("User-Agent", userAgent);

                // One form field, n, carries the number, and it is sent URL-encoded as UTF-8.
                List<NameValuePair> params = new ArrayList<NameValuePair>(1);
                params.add(new BasicNameValuePair("n", numberToCheck));

                try {
                    request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                return request;
            }
        };
        mRequestTask.execute(HttpAction.ResellerCheckRate);
    }

    private void onCheckRate(String cr, String sr, String dest) {
        // Call rate and SMS rate fill the second and third slots; the first and fourth stay null,
        // and the checked number goes last.
        ICheckRateHandler.RateInfo rateInfo = new ICheckRateHandler.RateInfo(null, cr, sr, null, dest);
        for (ICheckRateListener listener : mListeners) {
            listener.onCheckRate(rateInfo);
        }
    }
}
