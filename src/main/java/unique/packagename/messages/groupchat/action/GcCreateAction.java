/*
 * Builds the "addGroup" request that creates a group chat with a subject and its first members,
 * and parses the server's JSON reply.
 */
package unique.packagename.messages.groupchat.action;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;

public class GcCreateAction extends GroupChatBaseAction {
    private final String groupName;
    private final String members;

    public GcCreateAction(String groupName, String members) {
        this.groupName = groupName;
        this.members = members;
    }

    @Override
    public String getMethod() {
        return "addGroup";
    }

    @Override
    public JSONObject getRequestParams() {
        JSONObject params=null;
        try{
            params=new JSONObject();
            params.put("gs", groupName);
            params.put("dn", VippieApplication.getSettings().getDisplayName());
            // members must be JSON array text; otherwise JSONArray throws and getRequestParams
            // returns null.
            params.put("gm", new JSONArray(members));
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
            JSONObject obj=new JSONObject(inputString);
            // On success the payload is a two-element array, mid first and id second, both read as
            // strings. A reply missing either key falls to the failure branch.
            response = new HttpActionResponse(HttpActionResponse.Status.OK, new String[]{(obj.getString("mid")),(obj.getString("id"))});
        }
        catch (JSONException e){
            // A non-JSON reply is read as a numeric error code, so "403" becomes FAIL with 403.
            // Text that is not an integer maps to UNKNOWN_EXCEPTION.
            try {
                response = new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(inputString));
            }catch (NumberFormatException nfe){
                response = new HttpActionResponse(HttpActionResponse.Status.FAIL, HttpActionResponse.Code.UNKNOWN_EXCEPTION);
            }
        }
        return response;
    }


}
