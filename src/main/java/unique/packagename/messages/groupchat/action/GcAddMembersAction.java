/*
 * Builds the "addMember" group chat request, sending the numeric group id, the user's display name
 * and the members to add.
 */
package unique.packagename.messages.groupchat.action;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;

public class GcAddMembersAction extends GroupChatBaseAction {
    private final String gcId;
    private String members;

    public GcAddMembersAction(String gcId, String members) {
        this.gcId = gcId;
        this.members = members;
    }

    @Override
    public String getMethod() {
        return "addMember";
    }

    @Override
    public JSONObject getRequestParams() {
        JSONObject params=null;
        try{
            params=new JSONObject();
            // gcId must hold a decimal number, since Long.parseLong throws NumberFormatException,
            // which escapes this method.
            params.put("id", Long.parseLong(gcId));
            params.put("dn", VippieApplication.getSettings().getDisplayName());
            // members must be JSON array text such as ["a","b"]; any other text makes JSONArray
            // throw, and the method then returns null.
            params.put("gm", new JSONArray(members));
            params.put("mid", true);
        }
        catch (JSONException e){
            params=null;
        }
        return params;
    }

}
