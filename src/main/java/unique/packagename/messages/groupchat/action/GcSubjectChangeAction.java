/*
 * Builds the "setGroupSubject" request that renames a group, using the same gs key that
 * GcCreateAction uses for the name at creation.
 */
package unique.packagename.messages.groupchat.action;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;

public class GcSubjectChangeAction extends GroupChatBaseAction {
    private final String gcId;
    private final String subject;

    public GcSubjectChangeAction(String gcId, String subject) {
        this.gcId = gcId;
        this.subject = subject;
    }

    @Override
    public String getMethod() {
        return "setGroupSubject";
    }

    @Override
    public JSONObject getRequestParams() {
        JSONObject params=null;
        try{
            params=new JSONObject();
            // The id must be numeric text, so "42" becomes 42L. Other text throws
            // NumberFormatException from this method.
            params.put("id", Long.parseLong(gcId));
            params.put("dn", VippieApplication.getSettings().getDisplayName());
            params.put("gs", subject);
            params.put("mid", true);
        }
        catch (JSONException e){
            params=null;
        }
        return params;
    }


}
