/*
 * Requests a group's full state with "getGroup", sending only its numeric id, and turns the JSON
 * reply into GroupChatThreadData.
 */
package unique.packagename.messages.groupchat.action;

import android.support.annotation.NonNull;
import android.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.http.HttpActionResponse;

public class GcGetStatusAction extends GroupChatBaseAction {
    private String mGcId;
	/**
	 * Set only by the second constructor; when it is null, the response builds new thread data
	 * instead of updating existing data.
	 */
	private GroupChatThreadData mData;

	public GcGetStatusAction(@NonNull String gcId) {
        mGcId = gcId;
    }

	public GcGetStatusAction(@NonNull GroupChatThreadData data) {
		mGcId = data.getGcId();
		mData = data;
	}

    @Override
    public String getMethod() {
        return "getGroup";
    }

    @Override
    public JSONObject getRequestParams() {
        JSONObject params=null;
        try{
            params=new JSONObject();
            params.put("id", Long.parseLong(mGcId));
        }
        catch (JSONException e){
            params=null;
        }
        return params;
    }

    @Override
    public HttpActionResponse getActionResponse(String inputString, Map<String, String> headerMap) {
        HttpActionResponse response = null;
        try {
			if (mData != null) {
				// With held data the reply is merged through updateData and that call's result is
				// returned. Otherwise GroupChatThreadData.newInstance builds new data from mGcId
				// and the reply.
				response = new HttpActionResponse(HttpActionResponse.Status.OK, mData.updateData(new JSONObject(inputString)));
			} else {
				response = new HttpActionResponse(HttpActionResponse.Status.OK, GroupChatThreadData
						.newInstance(mGcId, new JSONObject(inputString)));
			}
        } catch (JSONException e) {
			// The parse failure is logged before falling back to reading the body as an integer
			// error code, or UNKNOWN_EXCEPTION if it is not one.
			Log.e("GroupChatAction", "", e);
			try {
				response = new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(inputString));
			} catch (NumberFormatException nfe){
				response = new HttpActionResponse(HttpActionResponse.Status.FAIL, HttpActionResponse.Code.UNKNOWN_EXCEPTION);
			}
        }
        return response;
    }

}
