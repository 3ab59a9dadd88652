/*
 * Fetches rates for a country from a web service and reports them to an IRatesProvider listener.
 * provideCountryRates and checkAvailableIso each start a new thread that posts form parameters
 * through handleRateCheck and then parse the reply. Rates become a RateEntries holding call and
 * SMS lists, and the ISO list becomes a set of strings. The listener must be set with
 * setRatesProvider before any request, and its callbacks run on the worker thread, so it has to
 * switch threads itself before touching views. When no response arrives, a toast is posted through
 * mHandler instead.
 */
package unique.packagename.features.rates;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.balance.Money;
import unique.packagename.http.FastPostHttp;

public class RatesProvider {

    /**
     * Resolved against the server base by createUri in handleRateCheck; the JSON keys below are
     * the short field names used in the reply.
     */
    private static final String RATES_WS_LINK = "/rates.ashx";
    private static final String JSON_CALL_RATES = "cr";
    private static final String JSON_SMS_RATES = "sr";
    private static final String JSON_DESCRIPTION = "d";
    private static final String JSON_RATE = "r";
    private static final String JSON_GET_LIST = "getList";

    private static final int MESSAGE_CHECK_RATE = 0;

    private IRatesProvider mProvider;
    private Context mContext;
    private boolean isoListInited = false;
    /**
     * Created on the thread that constructs this object, where toasts posted from worker threads
     * then run; the activity creates it on the main thread.
     */
    private Handler mHandler = new Handler() {

    };


    public RatesProvider(Context context) {
        mContext = context;
    }


    public void setRatesProvider(IRatesProvider provider) {
        mProvider = provider;
    }

    public void provideCountryRates(final String cc) {
        new Thread() {
            @Override
            public void run() {
                String response = handleRateCheck(cc);
                handleResponse(response);
            }
        }.start();
    }

    /**
     * Sends the country code as cc together with the stored user name and password as l and p; cc
     * may also be the getList command. Returns null when the request throws, which both response
     * handlers treat as a connection problem.
     */
    private String handleRateCheck(final String cc) {
        String response = null;


        List<NameValuePair> params = new ArrayList<NameValuePair>(1);

        VippieApplication.getSettings();
        params.add(new BasicNameValuePair("cc", cc));
        params.add(new BasicNameValuePair("l", VippieApplication.getSettings().getUserName()));
        params.add(new BasicNameValuePair("p", VippieApplication.getSettings().getPassword()));


        FastPostHttp http = new FastPostHttp();
        try {
            response = http.request(params, VippieApplication.getWAServersProvider().createUri(RATES_WS_LINK));
        } catch (Exception e) {
            Log.e("Error getting rates info ", e);
        }

        return response;

    }

    private void handleResponse(final String response) {
        Log.d("RatesActivity: ws response: " + response);
        // The expected reply looks like {"cr":[{"d":"Mobile","r":"0.05"}],"sr":[...]}, and each r
        // is formatted as money before it is stored. A missing cr or sr adds no entries to that
        // list.
        RateEntries entries = new RateEntries();
        if (response != null) {
            try {
                JSONObject jObject = new JSONObject(response);
                if (jObject.has(JSON_CALL_RATES)) {
                    JSONArray callRatesArray = jObject.getJSONArray(JSON_CALL_RATES);
                    for (int i = 0; i < callRatesArray.length(); i++) {
                        JSONObject rate = callRatesArray.getJSONObject(i);
                        entries.addCallRateEntry(new RateEntry(rate.getString(JSON_DESCRIPTION),  Money.getFormatedValueCurrency(rate.getString(JSON_RATE))));
                    }
                }

                if (jObject.has(JSON_SMS_RATES)) {
                    JSONArray smsRatesArray = jObject.getJSONArray(JSON_SMS_RATES);
                    for (int i = 0; i < smsRatesArray.length(); i++) {
                        JSONObject rate = smsRatesArray.getJSONObject(i);
                        entries.addSmsRateEntry(new RateEntry(rate.getString(JSON_DESCRIPTION),  Money.getFormatedValueCurrency(rate.getString(JSON_RATE))));
                    }
                }



            } catch (JSONException e) {
                Log.e("RatesActivity: error parsing json from response" + e);
            }
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, mContext.getText(R.string.registration_problem_with_internet_connection), Toast.LENGTH_LONG).show();
                }
            });
        }
        // Called on the worker thread, with no entries when the response was null or could not be
        // parsed.
        mProvider.onRates(entries);
    }

    public void checkAvailableIso() {
        new Thread() {
            @Override
            public void run() {
                String response = handleRateCheck(JSON_GET_LIST);
                handleIsoResponse(response);
            }
        }.start();
    }

    private void handleIsoResponse(String response) {
        if (response != null) {
            HashSet<String> allAvailableISO = new HashSet<String>();
            try {
                // The list reply is a plain JSON array of strings; on a parse error the set filled
                // so far is still passed on.
                JSONArray jArray = new JSONArray(response);
                int length = jArray.length();
                allAvailableISO = new HashSet<String>(length);
                for (int i = 0; i < length; i++) {
                    String s = jArray.getString(i);
                    allAvailableISO.add(s);
                }
            } catch (JSONException e) {
                Log.e("RatesActivity: error parsing json iso list from response" + e);
            }
            mProvider.onIsoListReady(allAvailableISO);
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, mContext.getText(R.string.registration_problem_with_internet_connection), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

}
