/*
 * Posts a scanned QR code string to a fixed server endpoint as JSON and logs the server's answer.
 * sendQRCode starts a new thread that runs send, parses the response text with convertToJson and
 * passes the result to handleResponse. Nothing is returned to the caller, so the outcome shows up
 * only in the log.
 */
package unique.packagename.features.qrCode;

import com.jalvatra.util.Log;

import java.util.ArrayList;

import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.http.FastPostHttp;
import unique.packagename.http.FastPostHttpHeader;
import unique.packagename.http.FastPostHttpUserAuth;

class QrLoginConnector {
    private static final String METHOD = "/send";
    private static final String ADDRESS = "https://vup.example/VUP" + METHOD;

    /**
     * Builds a body such as {"data":"<code>"} with a JSON content-type header and posts it. Any
     * exception is logged and the response from getEmptyResponse is returned instead, so the
     * caller gets that empty response rather than an exception.
     */
    private FastPostHttp.FullResponse send(String qrCodeString) {
        final FastPostHttpUserAuth http = new FastPostHttpUserAuth();
        FastPostHttp.FullResponse r = FastPostHttp.FullResponse.getEmptyResponse();
        try {
            final ArrayList<FastPostHttpHeader> header = new ArrayList<>(1);
            header.add(new FastPostHttpHeader("content-type", "application/json"));

            JSONObject body = new JSONObject();
            body.put("data", qrCodeString);

            final StringEntity se = new StringEntity(body.toString(), HTTP.UTF_8);
            r = http.requestFullResponse(se, ADDRESS, header);
        } catch (final Exception e) {
            Log.d("Vup connector send exception ", e);
        }
        return r;
    }

    void sendQRCode(final String qrCodeString) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                FastPostHttp.FullResponse r = send(qrCodeString);
                Log.d("Vup connector qr send method response: "+r.toString());
                JSONObject json = convertToJson(r.response);

                handleResponse(json);

            }
        }).start();

    }

    private void handleResponse(JSONObject json) {
        if (json != null) {
            // A missing or non-boolean result field counts as false; the message falls back to
            // Unknown when error is absent or has no message.
            boolean result = json.optBoolean("result", false);
            if (result) {
                Log.d("Vup connector qr passed: true");
            } else {
                JSONObject error = json.optJSONObject("error");
                String errorMsg = "Unknown";
               if (error != null) {
                   errorMsg = error.optString("message", "Unknown");
               }
                Log.d("Vup connector qr error: " + errorMsg);
            }
        }

    }

    private JSONObject convertToJson(final String response)  {
        JSONObject json = null;
        // Response text of three characters or fewer is not parsed and yields null, as does text
        // that fails to parse; handleResponse then logs nothing.
        if (response.length() > 3) {
            try {
                json = new JSONObject(response);
            } catch (final JSONException e) {
                e.printStackTrace();
                } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        return json;
    }
}
