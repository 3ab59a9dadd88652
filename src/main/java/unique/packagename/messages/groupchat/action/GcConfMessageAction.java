/*
 * Sends the "confMessage" request for one message of a group, then reads the server's plain-text
 * reply as a status.
 */
package unique.packagename.messages.groupchat.action;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;

public class GcConfMessageAction extends GroupChatBaseAction {
    private final String gcId;
    private String messageId;

    public GcConfMessageAction(String gcId, String messageId) {
        this.gcId = gcId;
        this.messageId = messageId;
    }

    @Override
    public String getMethod() {
        return "confMessage";
    }

    @Override
    public JSONObject getRequestParams() {
        JSONObject params=null;
        try{
            params=new JSONObject();
            params.put("id", Long.parseLong(gcId));
            params.put("dn", VippieApplication.getSettings().getDisplayName());
            // Here mid carries the numeric id of the message rather than true, so messageId must
            // parse as a long.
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
        // Only the exact body "200" counts as success. Any other text, including an empty body,
        // yields FAIL with that text as its payload.
        if ("200".equals(inputString)){
            response = new HttpActionResponse(HttpActionResponse.Status.OK, null);
        }
        else{
            response = new HttpActionResponse(HttpActionResponse.Status.FAIL, inputString);
        }
        return response;
    }
}
