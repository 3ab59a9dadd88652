/*
 * Builds the "sendMessage" request that posts a text message to a group, with the user's display
 * name as sender.
 */
package unique.packagename.messages.groupchat.action;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;

public class GcSendMessageAction extends GroupChatBaseAction {
    private final String gcId;
    private String message;

    public GcSendMessageAction(String gcId, String message) {
        this.gcId = gcId;
        this.message = message;
    }

    @Override
    public String getMethod() {
        return "sendMessage";
    }

    @Override
    public JSONObject getRequestParams() {
        JSONObject params=null;
        try{
            params=new JSONObject();
            params.put("id", Long.parseLong(gcId));
            params.put("dn", VippieApplication.getSettings().getDisplayName());
            // mb carries the message text as given, alongside mid set to true. gcId must parse as
            // a long, or NumberFormatException escapes this method.
            params.put("mb", message);
            params.put("mid", true);
        }
        catch (JSONException e){
            params=null;
        }
        return params;
    }


}
