/*
 * Fetches a group's conference status with an authenticated GET to
 * /groupchat/{gcId}/conference/status. It then merges each listed member and guest into the
 * GroupChatThreadData the caller supplied. That same object, updated in place, is returned as the
 * success payload. The headers carry HTTP Basic credentials from the settings, the dialer user
 * agent and the group id.
 */
package unique.packagename.messages.groupchat.action;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.jalvatra.settings.Settings;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.http.ResellerHttpAuthorizationHelper;

public class GcGetConferenceStatusAction implements IHttpAction {
    /**
     * Updated in place by getActionResponse, so the caller's object sees the merged statuses.
     */
    private GroupChatThreadData mData;

    public GcGetConferenceStatusAction(@NonNull GroupChatThreadData data) {
        mData = data;
    }

    @Override
    public String getUrl() {
        return VippieApplication.getWAServersProvider()
                .createUri("/groupchat/" + mData.getGcId() + "/conference/status");
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.GET;
    }

    @Override
    public HttpEntity getRequestBody() {
        // A GET carries no body.
        return null;
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        Settings si = VippieApplication.getSettings();
        String auth = String.format("%s:%s", si.getUserName(), si.getPassword());
        // Credentials are "user:password" encoded in Base64 with NO_WRAP, so the header holds no
        // line break; user "a" and password "b" give "Basic YTpi".
        String authHeader = "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", authHeader);
        headers.put("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
        headers.put("groupId", mData.getGcId());
        return headers;
    }

    @Override
    public HttpActionResponse getActionResponse(String inputString, Map<String, String> headerMap) {
        HttpActionResponse response = null;
        try {
            JSONObject obj = new JSONObject(inputString);
            JSONArray gm = obj.getJSONArray("gm");
            for(int i = 0; i < gm.length(); i++){
                JSONObject item = gm.getJSONObject(i);
                // Entries of gm are merged as MEMBER and entries of gg as GUEST. Both keys must be
                // present; if gg is missing, the JSONException goes to the failure path after the
                // gm entries have already been applied.
                mData.updateHttpConfStatus(item, GroupChatMemberData.Type.MEMBER);
            }
            JSONArray gg = obj.getJSONArray("gg");
            for(int i = 0; i < gg.length(); i++){
                JSONObject item = gg.getJSONObject(i);
                mData.updateHttpConfStatus(item, GroupChatMemberData.Type.GUEST);
            }
            response = new HttpActionResponse(HttpActionResponse.Status.OK, mData);
        } catch (JSONException e) {
            try {
				// A non-JSON reply is read as an integer error code, or as UNKNOWN_EXCEPTION when
				// it is not a number.
				response = new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(inputString));
			} catch (NumberFormatException nfe){
				response = new HttpActionResponse(HttpActionResponse.Status.FAIL, HttpActionResponse.Code.UNKNOWN_EXCEPTION);
			}
        }
        return response;
    }
}
