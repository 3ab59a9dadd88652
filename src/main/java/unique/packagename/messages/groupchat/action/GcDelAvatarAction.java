/*
 * Builds the "delAvatar" request that removes a group's avatar, sending the numeric group id, the
 * display name and mid set to true.
 */
package unique.packagename.messages.groupchat.action;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;

public class GcDelAvatarAction extends GroupChatBaseAction {
    private final String gcId;

    public GcDelAvatarAction(String gcId) {
        this.gcId = gcId;
    }

    @Override
    public String getMethod() {
        return "delAvatar";
    }

    @Override
    public JSONObject getRequestParams() {
        JSONObject params=null;
        try{
            params=new JSONObject();
            // A gcId that is not a decimal number makes Long.parseLong throw NumberFormatException
            // out of this method.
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
