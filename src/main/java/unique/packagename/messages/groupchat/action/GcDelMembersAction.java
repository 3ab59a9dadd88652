/*
 * Builds the "delMember" request that removes members from a group, given its numeric id and the
 * caller's display name.
 */
package unique.packagename.messages.groupchat.action;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;

public class GcDelMembersAction extends GroupChatBaseAction {
    private final String gcId;
    private final List<String> members;

    public GcDelMembersAction(String gcId, List<String> members) {
        this.gcId = gcId;
        this.members = members;
    }

    @Override
    public String getMethod() {
        return "delMember";
    }

    @Override
    public JSONObject getRequestParams() {
        JSONObject params=null;
        try{
            params=new JSONObject();
            params.put("id", Long.parseLong(gcId));
            params.put("dn", VippieApplication.getSettings().getDisplayName());
            // Members arrive as a List whose elements become the array entries, so a two-item list
            // of "a" and "b" is sent as ["a","b"].
            params.put("gm", new JSONArray(members));
            params.put("mid", true);
        }
        catch (JSONException e){
            params=null;
        }
        return params;
    }


}
