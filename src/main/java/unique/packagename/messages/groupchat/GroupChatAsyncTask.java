/*
 * Base task for group chat server requests: doInBackground posts the parameters a subclass
 * supplies, with user authentication, to the group chat path on a URI from the application's
 * server provider, and onPostExecute passes the returned body to handleResponse or handleError.
 */
package unique.packagename.messages.groupchat;

import android.os.AsyncTask;

import java.util.List;

import org.apache.http.NameValuePair;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttpUserAuth;
import unique.packagename.util.StringUtils;

public abstract class GroupChatAsyncTask extends AsyncTask<Void, Void, String> {

    private static final String GROUP_CHAT_WA_LINK = "/gch.ashx";

    @Override
    protected String doInBackground(Void... params) {
        return new FastPostHttpUserAuth().request(providedParams(),
                VippieApplication.getWAServersProvider().createUri(GROUP_CHAT_WA_LINK));
    }

    /**
     * Runs the same pre, request and post steps directly on the calling thread instead of through
     * execute, so the caller waits for the whole HTTP request.
     */
    public void runInSyncMode(Void... params) {
        onPreExecute();
        onPostExecute(doInBackground(params));
    }

    @Override
    protected void onPostExecute(String s) {
        // A null or empty body counts as failure, so handleError can receive null.
        if (!StringUtils.isNullOrEmpty(s)) {
            handleResponse(s);
        } else {
            handleError(s);
        }
    }

    abstract void handleResponse(String response);

    abstract void handleError(String error);

    abstract List<NameValuePair> providedParams();

}
