/*
 * Invites a group's members to a conference by POSTing to /groupchat/{gcId}/conference/invite,
 * with HTTP Basic credentials and the group id as headers. The body lists the login of every
 * member except the current user. The JSON reply updates the call state of each returned member
 * and guest in the same GroupChatThreadData, which is then the success payload.
 * GcJoinConferenceCancelRequestAction extends this class, reading the package-visible thread data
 * field and keeping this URL and these headers.
 */
package unique.packagename.messages.groupchat.action;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.jalvatra.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.http.ResellerHttpAuthorizationHelper;

public class GcJoinToConferenceRequestAction implements IHttpAction {
    /**
     * Package-visible so the cancel subclass can return it; getActionResponse changes it in place.
     */
    GroupChatThreadData mData;

    public GcJoinToConferenceRequestAction(GroupChatThreadData data) {
        mData = data;
    }

    @Override
    public String getUrl() {
        return VippieApplication.getWAServersProvider()
                .createUri("/groupchat/" + mData.getGcId() + "/conference/invite");
    }

    @Override
    public IHttpAction.HttpMethod getHttpMethod() {
        return IHttpAction.HttpMethod.POST;
    }

    @Override
    public HttpEntity getRequestBody() {
        StringEntity entity = null;
        try {
            JSONArray arrayForEntity = new JSONArray();
            String login = VippieApplication.getSettings().getUserName();
            // invite every member except the current user
            for (GroupChatMemberData memberData : mData.getMembers()) {
                // Each member's login must be non-null, since equals is called on it; the current
                // user is skipped by exact string match.
                if(!memberData.getLogin().equals(login)) {
                    JSONObject object = new JSONObject();
                    object.put("l", memberData.getLogin());
                    arrayForEntity.put(object);
                }
            }
            JSONObject objectForEntity = new JSONObject();
            // With members "u1", "u2" and "u3", where the current user is "u3", the body is
            // {"gm":[{"l":"u1"},{"l":"u2"}]}.
            objectForEntity.put("gm", arrayForEntity);
            entity = new StringEntity(objectForEntity.toString());
        } catch (UnsupportedEncodingException | JSONException e) {
            // On an encoding or JSON error the failure is logged and the body is null.
            Log.e("GcJoinToConferenceR", "", e);
        }
        return entity;
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        Settings si = VippieApplication.getSettings();
        String auth = String.format("%s:%s", si.getUserName(), si.getPassword());
        // NO_WRAP keeps the Base64 value on one line; user "a" and password "b" give "Basic YTpi".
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
               // Members from gm and guests from gg go through the same updateCallMember, with no
               // type passed. Both arrays are required, and entries applied before a parse error
               // stay applied.
               mData.updateCallMember(item);
            }
            JSONArray gg = obj.getJSONArray("gg");
            for(int i = 0; i < gg.length(); i++){
                JSONObject item = gg.getJSONObject(i);
                mData.updateCallMember(item);
            }
            response = new HttpActionResponse(HttpActionResponse.Status.OK, mData);
        } catch (JSONException e) {
            try {
                // A non-JSON body is read as an integer error code, or as UNKNOWN_EXCEPTION when
                // it is not a number.
                response = new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(inputString));
            } catch (NumberFormatException nfe){
                response = new HttpActionResponse(HttpActionResponse.Status.FAIL, HttpActionResponse.Code.UNKNOWN_EXCEPTION);
            }
        }
        return response;
    }
}
