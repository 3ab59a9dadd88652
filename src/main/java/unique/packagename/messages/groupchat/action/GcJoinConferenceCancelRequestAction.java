/*
 * Withdraws one member's conference invitation. It reuses the parent's URL and headers, sends PUT
 * instead of POST, and puts only that member's process id in the body.
 */
package unique.packagename.messages.groupchat.action;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

public class GcJoinConferenceCancelRequestAction extends GcJoinToConferenceRequestAction {
    private final GroupChatMemberData memberToCancel;

    public GcJoinConferenceCancelRequestAction(GroupChatThreadData mData, GroupChatMemberData memberToCancel) {
        super(mData);
        this.memberToCancel = memberToCancel;
    }

    @Override
    public HttpActionResponse getActionResponse(String inputString, Map<String, String> headerMap) {
        // The reply is not parsed; any body yields OK with the thread data unchanged.
        return new HttpActionResponse(HttpActionResponse.Status.OK, mData);
    }

    @Override
    public IHttpAction.HttpMethod getHttpMethod() {
        return IHttpAction.HttpMethod.PUT;
    }

    @Override
    public HttpEntity getRequestBody() {
        StringEntity entity = null;
        try {
            JSONArray arrayForEntity = new JSONArray();

            JSONObject object = new JSONObject();
            // The body is a one-element JSON array holding an object whose pid is the member's
            // process id, rather than the parent's object keyed by gm.
            object.put("pid", memberToCancel.getProcessId());
            arrayForEntity.put(object);

            entity = new StringEntity(arrayForEntity.toString());
        } catch (UnsupportedEncodingException | JSONException e) {
            // On an encoding or JSON error the failure is logged and null is returned as the body.
            Log.e("GcJoinConferenceCance", "", e);
        }
        return entity;
    }
}
