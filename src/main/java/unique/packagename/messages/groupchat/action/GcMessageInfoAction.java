/*
 * Asks the server with "getMessageInfo" for details of one message in a group and hands back the
 * reply as a JSON array.
 */
package unique.packagename.messages.groupchat.action;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.http.HttpActionResponse;

public class GcMessageInfoAction extends GroupChatBaseAction {
    private String gcId;
    private String messageId;

    public GcMessageInfoAction(String gcId, String messageId) {
        this.gcId = gcId;
        this.messageId = messageId;
    }

    @Override
    public String getMethod() {
        return "getMessageInfo";
    }

    @Override
    public JSONObject getRequestParams() {
        JSONObject params=null;
        try{
            params=new JSONObject();
            params.put("id", Long.parseLong(gcId));
            // Both ids must be decimal numbers. Here mid is the message id, and no display name is
            // sent.
            params.put("mid", Long.parseLong(messageId));
        }
        catch (JSONException e){
            params=null;
        }
        return params;
    }

    @Override
    public HttpActionResponse getActionResponse(String inputString, Map<String, String> headerMap) {
        HttpActionResponse response=null;
        try{
            // A successful reply must be a top-level JSON array, which becomes the payload without
            // further parsing; a JSON object goes to the failure path.
            JSONArray array=new JSONArray(inputString);
            response = new HttpActionResponse(HttpActionResponse.Status.OK, array);
        }
        catch (JSONException e){
            try {
                // Fallback: the body is read as an integer error code, so "404" gives FAIL with
                // 404; anything else gives UNKNOWN_EXCEPTION.
                response = new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(inputString));
            }catch (NumberFormatException nfe){
                response = new HttpActionResponse(HttpActionResponse.Status.FAIL, HttpActionResponse.Code.UNKNOWN_EXCEPTION);
            }
        }
        return response;
    }
}
