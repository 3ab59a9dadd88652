package unique.packagename.messages.groupchat.action;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;

/**
 * Makes members admins of a group. Sends the group id, the display name, the logins
 * under "gm" as a JSON array and "mid" set to true.
 */
public class GcAddAdminsAction extends GroupChatBaseAction {
    private final String gcId;
    private final List<String> logins;

    /**
     * The second argument (callers pass "") is not sent: "dn" is the user's display name, as in
     * every group chat action.
     */
    public GcAddAdminsAction(String gcId, String displayName, List<String> logins) {
        this.gcId = gcId;
        this.logins = logins;
    }

    @Override
    public String getMethod() {
        return "addAdmin";
    }

    @Override
    public JSONObject getRequestParams() {
        JSONObject params=null;
        try{
            params=new JSONObject();
            // gcId must be a decimal long. A NumberFormatException is not caught here.
            params.put("id", Long.parseLong(gcId));
            params.put("dn", VippieApplication.getSettings().getDisplayName());
            params.put("gm", new JSONArray(logins));
            params.put("mid", true);
        }
        catch (JSONException e){
            params=null;
        }
        return params;
    }

}
