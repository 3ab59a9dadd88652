/*
 * Builds the "joinGroup" request by which the user joins a group, sending the numeric group id,
 * the display name and mid set to true.
 */
package unique.packagename.messages.groupchat.action;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;

public class GcJoinGroupAction extends GroupChatBaseAction {
    private final String gcId;

    public GcJoinGroupAction(String gcId) {
        this.gcId = gcId;
    }

    @Override
    public String getMethod() {
        return "joinGroup";
    }

    @Override
    public JSONObject getRequestParams() {
        JSONObject params=null;
        try{
            params=new JSONObject();
            // gcId must parse as a long, or NumberFormatException leaves this method uncaught.
            params.put("id", Long.parseLong(gcId));
            params.put("dn", VippieApplication.getSettings().getDisplayName());
            params.put("mid", true);
        }
        catch (JSONException e){
            params=null;
        }
        return params;
    }


}
