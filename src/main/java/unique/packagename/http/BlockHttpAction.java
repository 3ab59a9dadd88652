/*
 * Asks the contacts web service to block or unblock one contact number with a POST request. The
 * constructor picks the service method name and wraps the number in a JSON array. getRequestBody
 * sends both as form fields, together with the stored user name and password. getActionResponse
 * turns the returned status text into an OK or FAIL result.
 */
package unique.packagename.http;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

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
import org.json.JSONArray;

import unique.packagename.VippieApplication;

public class BlockHttpAction implements IHttpAction {

    private static final String TAG = "BlockHttpAction";

    private String method;
    private String login;
    private static final String SET_BLOCK_METHOD = "setBlock";
    private static final String DEL_BLOCK_METHOD = "delBlock";
    private static final String WS_PROFILE_LINK = "/contacts.ashx";

    /**
     * Example: (true, "123") sets method to "setBlock" and login to the JSON text ["123"]; (false,
     * "123") gives "delBlock" with the same login.
     */
    public BlockHttpAction(boolean blockContact, String contactNumber) {
        if (blockContact) method = SET_BLOCK_METHOD;
        else method = DEL_BLOCK_METHOD;

        ArrayList<String> loginArray = new ArrayList<>();
        loginArray.add(contactNumber);
        JSONArray loginJsonArray = new JSONArray(loginArray);
        login = loginJsonArray.toString();
    }

    @Override
    public String getUrl() {
        // Only the endpoint path is fixed here; the servers provider turns it into the full
        // address, so the host follows that provider's current choice.
        return VippieApplication.getWAServersProvider().createUri(WS_PROFILE_LINK);
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public HttpActionResponse getActionResponse(final String keyResponse, Map<String, String> headers) {
        HttpActionResponse httpActionResponse;
        // Only the exact text "200" counts as success. Other numeric text such as "404" becomes
        // FAIL carrying code 404, and non-numeric text such as "" falls to UNKNOWN_EXCEPTION.
        // keyResponse must not be null.
        if(keyResponse.equals("200")){
            httpActionResponse = new HttpActionResponse(HttpActionResponse.Status.OK,keyResponse);
        }else {
            try {
                httpActionResponse = new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(keyResponse));
            }catch (NumberFormatException e){
                httpActionResponse = new HttpActionResponse(HttpActionResponse.Status.FAIL, HttpActionResponse.Code.UNKNOWN_EXCEPTION);
            }
        }
        return httpActionResponse;
    }

    @Override
    public HttpEntity getRequestBody() {
        UrlEncodedFormEntity entity = null;
        // The capacity of 4 matches the four fields added below.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);

        String username;
        String password;
        try {
            Settings settings = VippieApplication.getSettings();
            username = settings.getUserName();
            password = settings.getPassword();

            nameValuePairs.add(new BasicNameValuePair("l",username));
            nameValuePairs.add(new BasicNameValuePair("p",password));
            // The constructor always assigns login, so every request built from this class carries
            // the params field.
            if (login != null){
                nameValuePairs.add(new BasicNameValuePair("params", login));
            }
            nameValuePairs.add(new BasicNameValuePair("method", method));
            entity = new UrlEncodedFormEntity(nameValuePairs);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "", e);
        }
        return entity;
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        Settings settings = VippieApplication.getSettings();

        String basicAuth = String.format("%s:%s", settings.getUserName(), settings.getPassword());
        Map<String, String> map = new HashMap<>();
        // The only header returned is Authorization, a Basic value built from fixed credentials
        // and encoded without line breaks.
        map.put("Authorization", "Basic " + Base64.encodeToString("YOUR_AUTH_USER:YOUR_AUTH_PASSWORD".getBytes(), Base64.NO_WRAP));
        return map;
    }

}
