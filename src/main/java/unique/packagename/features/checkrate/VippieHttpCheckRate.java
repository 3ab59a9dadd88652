/*
 * Asks a rate service for the call rate, SMS rate and destination of a number by POSTing a form,
 * then tells every registered listener what the JSON reply holds. check builds an
 * HttpRequestAsyncTask whose buildHttpRequest sends a fixed Basic authorization header, a user
 * agent, and form fields for the number plus the login and password from settings. Its
 * onResponseResult reads the call rate and destination from the cr object and the SMS rate from
 * the sr object. onCheckRate then packs them with the checked number into a RateInfo for each
 * listener in mListeners.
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

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.IHttpAction;
import unique.packagename.http.ResellerHttpAuthorizationHelper;
import unique.packagename.util.StringUtils;

public class VippieHttpCheckRate implements ICheckRateHandler {

    /**
     * Reply keys: cr and sr hold objects; inside them, r is the rate and d is the destination.
     */
    private static final String JSON_CALL_RATE_TAG = "cr";
    private static final String JSON_SMS_RATE_TAG  = "sr";
    private static final String JSON_RATE_TAG      = "r";
    private static final String JSON_DESTINATION   = "d";

    /**
     * Copy-on-write: delivery walks a snapshot, so listeners may unregister during a callback, and
     * duplicates are stored once.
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
        Log.d("VippieHttpCheckRate: check for number=" + numberToCheck);

        final HttpRequestAsyncTask mRequestTask = new HttpRequestAsyncTask(context) {

            @Override
            public void onResponseResult(HttpActionResponse result) {
                if (HttpActionResponse.Status.OK.equals(result.getStatus())) {
                    if (result != null) {
                        try {
                            Log.d("VippieHttpCheckRate: ws response: " + result.getResults()[0]);
                            // The first result must be JSON object text; a parse failure is caught
                            // below, and no listener is notified.
                            JSONObject json = new JSONObject(result.getResults()[0]);

                            // Missing keys leave empty strings. For example,
                            // {"cr":{"r":"0.02","d":"ABC"},"sr":{"r":"0.01"}} gives callRate
                            // "0.02", destination "ABC" and smsRate "0.01".
                            String callRate = "";
                            String smsRate = "";
                            String destination = "";

                            if (json.has(JSON_CALL_RATE_TAG)) {
                                JSONObject crObject = (JSONObject) json.getJSONObject(JSON_CALL_RATE_TAG);

                                if (crObject.has(JSON_RATE_TAG)) {
                                    callRate = crObject.getString(JSON_RATE_TAG);
                                }
                                // The destination is read only from the cr object; sr never
                                // supplies one.
                                if (crObject.has(JSON_DESTINATION)) {
                                    destination = crObject.getString(JSON_DESTINATION);
                                }
                            }

                            if (json.has(JSON_SMS_RATE_TAG)) {
                                JSONObject crObject = (JSONObject) json.getJSONObject(JSON_SMS_RATE_TAG);

                                if (crObject.has(JSON_RATE_TAG))
                                    smsRate = crObject.getString(JSON_RATE_TAG);
                            }

                            // The checked number goes third and the parsed destination fourth;
                            // onCheckRate moves the destination into the first RateInfo slot.
                            onCheckRate(callRate, smsRate, numberToCheck, destination);
                        } catch (JSONException ex) {
                            Log.e("VippieHttpCheckRate: error parsing json from response", ex);
                        } catch (Exception ex) {
                            Log.e("VippieHttpCheckRate: error parsing response", ex);
                        }
                    }
                }
            }

            @Override
            public HttpRequestBase buildHttpRequest(IHttpAction actionRequest) {
                final HttpPost request = new HttpPost(StringUtils.urlEscapingIllegalCharacters(actionRequest.getUrl()) );
                String userAgent = ResellerHttpAuthorizationHelper.getDialerUserAgent();
                // Authorization is a fixed literal credential pair, Base64-encoded on one line,
                // rather than the helper's reseller string.
                request.setHeader("Authorization", "Basic " + Base64.encodeToString("API_USER:API_SECRET".getBytes(), Base64.NO_WRAP));
                request.setHeader("User-Agent", userAgent);

                List<NameValuePair> params = new ArrayList<NameValuePair>(1);
                params.add(new BasicNameValuePair("n", numberToCheck));
                // Login and password come from the app settings and travel URL-encoded in the form
                // body next to the number.
                params.add(new BasicNameValuePair("l", VippieApplication.getSettings().getUserName()));
                params.add(new BasicNameValuePair("p", VippieApplication.getSettings().getPassword()));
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

    private void onCheckRate(String cr, String sr, String dest, String destination) {
        // Parameter dest holds the checked number and goes in the last slot; the parsed
        // destination goes first, and the fourth slot stays null.
        ICheckRateHandler.RateInfo rateInfo = new ICheckRateHandler.RateInfo(destination, cr, sr, null, dest);
        for (ICheckRateListener listener : mListeners) {
            listener.onCheckRate(rateInfo);
        }
    }
}
