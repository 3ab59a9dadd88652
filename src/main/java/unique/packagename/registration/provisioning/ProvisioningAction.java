/*
 * Builds the GET request that trades a provisioning code for account credentials, and applies the
 * server's reply. getUrl puts the code into the path under the provisioning host, or under the web
 * API host when none is configured. getHeaders describes the device. getActionResponse reads the
 * "account" object and stores the username, password and server in settings and in the user's
 * profile. It then resets the servers provider and returns OK with the credentials, or AUTH_FAIL
 * when the reply cannot be parsed.
 */
package unique.packagename.registration.provisioning;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.features.profile.UserProfileProvider;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.registration.DeviceId;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.util.VersionManager;

public class ProvisioningAction implements IHttpAction {

    private static final String TAG = "ProvisioningAction";
    /**
     * Code entered by the user or read from an SMS, used unchanged as the last path segment of the
     * URL.
     */
    private String provisioning;

    public ProvisioningAction(String provisioning) {
        this.provisioning = provisioning;
    }

    @Override
    public String getUrl() {
        // The code is placed into the path as typed, so the text entered by the user decides the
        // path. The host is the provisioning server when one is set, otherwise the web API's.
        String server = VippieApplication.getSettings().getProvisioningUrl();
        return (TextUtils.isEmpty(server) ? VippieApplication.getWAServersProvider().getServer() : server)
                + String.format("/ps/get/p1/%s.xml", provisioning);
    }

    @Override
    public HttpActionResponse getActionResponse(String content, Map<String, String> headers) {
        HttpActionResponse result;
        try {
            JSONObject jsonObject = new JSONObject(content).getJSONObject("account");
            // optString gives an empty string when "emcd" is absent, so web_server_url is then
            // stored empty; username and password have no such default and throw instead.
            String server = jsonObject.optString("emcd");
            String username = jsonObject.getString("username");
            String password = jsonObject.getString("password");
            SettingsEditor editor = VippieApplication.getSettings().getEditor();
            editor.setSetting("settings_key_user_name", username);
            editor.setSetting("settings_key_password", password);
            editor.setSetting("web_server_url", server);
            // All three settings are committed together before the profile and servers provider
            // are touched.
            editor.commit();
            UserProfileProvider.getMyProfile().edit().setLogin(username).commit();
            // Runs only after the new web_server_url has been committed above.
            VippieApplication.getWAServersProvider().reset();
            // Result order matters: index 0 is the username and index 1 the password, and the
            // fragment reads them by position.
            result = new HttpActionResponse(HttpActionResponse.Status.OK, new String[]{username, password});
        } catch (JSONException e) {
            Log.e(TAG, "", e);
            result = new HttpActionResponse(HttpActionResponse.Status.AUTH_FAIL, "Provisioning failed", e);
        }
        return result;
    }

    @Override
    public StringEntity getRequestBody() {
        // A GET request carries no body.
        return null;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.GET;
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        Map<String, String> headersMap = new HashMap<String, String>();
        headersMap.put("Vs-Device-Uuid", DeviceId.getDeviceIdSipInstanceLikeFormat());
        headersMap.put("Vs-Device-Model", VersionManager.getModel());
        headersMap.put("Vs-Device-Name", VersionManager.getManufacturer());
        headersMap.put("Vs-Os-Family", "Android");
        headersMap.put("Vs-Os-Version", VersionManager.getPlatformVersion());
        // The locale header is always sent with an empty value.
        headersMap.put("Vs-Os-Locale", "");
        return headersMap;
    }
}
