/*
 * Builds a JSON body from the id lists and thread items of an EventsIdCollector and sends it as a
 * POST to the history events flags path. The constructor runs the event builder and then the
 * thread builder, and both write into one shared root object. A key appears only when its source
 * list has entries. Every request carries a basic authorization header built from the stored user
 * name and password, the dialer user agent and a JSON content type. Whatever the server answers is
 * reported as OK.
 */
package unique.packagename.events.sync;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.jalvatra.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.http.ResellerHttpAuthorizationHelper;

public class EventsUploadHttpAction implements IHttpAction {
	// Defines a tag for identifying log entries
	private static final String TAG = "EventsUploadHttpA";
	
	/**
	 * Assigned only after both builders return without a JSONException, and getRequestBody
	 * serialises it.
	 */
	private JSONObject objToSend;
	
	public EventsUploadHttpAction(EventsIdCollector idCollector) {
		JSONObject root = new JSONObject();
		try {
			prepareJSonForEvents(idCollector, root);
			
			prepareJSonForThreads(idCollector, root);
			
			objToSend = root;

		} catch (JSONException e) {
			Log.e(TAG, "", e);
		}
	}
	
	/**
	 * Each non-empty collector list becomes an object whose "ids" array holds that list's values:
	 * deletions go under "d", starred under "s" and unstarred under "us". For example, two ids to
	 * delete and nothing else give {"d":{"ids":[id1,id2]}}.
	 */
	private void prepareJSonForEvents(EventsIdCollector idCollector, JSONObject root) throws JSONException {
		if (!idCollector.idsToDelete.isEmpty()) {
			root.put("d", new JSONObject().put("ids", new JSONArray(idCollector.idsToDelete)));
		}
		
		if (!idCollector.idsToStarred.isEmpty()) {
			root.put("s", new JSONObject().put("ids", new JSONArray(idCollector.idsToStarred)));
		}
		
		if (!idCollector.idsToUnStarred.isEmpty()) {
			root.put("us", new JSONObject().put("ids", new JSONArray(idCollector.idsToUnStarred)));
		}
	}
	
	/**
	 * Sorts the thread items into four lists by type and action, then writes the added ones under
	 * "a" and the removed ones under "ua". Only items of type 4 go to the numeric "thg" lists.
	 */
	private void prepareJSonForThreads(EventsIdCollector idCollector, JSONObject root) throws JSONException {
		if (!idCollector.thItems.isEmpty()) {
			List<String> thlIdsAdded = new ArrayList<String>();
			List<String> thlIdsRemoved = new ArrayList<String>();
			List<Long> thgIdsAdded = new ArrayList<Long>();
			List<Long> thgIdsRemoved = new ArrayList<Long>();
			
			for (EventsIdCollector.Item thItem : idCollector.thItems) {
				// type 4 marks group threads, action 1 marks an add
				if (thItem.type == 4) {
					if (thItem.action == 1) {
						// Type 4 ids are parsed as long values, so a non-numeric idStr throws
						// NumberFormatException, which the constructor's JSONException catch does
						// not handle.
						thgIdsAdded.add(Long.parseLong(thItem.idStr));
					} else {
						// Any action other than 1 is counted as a removal, not only one particular
						// code.
						thgIdsRemoved.add(Long.parseLong(thItem.idStr));
					}
				} else {
					if (thItem.action == 1) {
						thlIdsAdded.add(thItem.idStr);
					} else {
						thlIdsRemoved.add(thItem.idStr);
					}
				}
			}
			
			// "a" is written only when at least one added list has entries. For example, a single
			// type 4 add with idStr "12" gives {"a":{"thg":[12]}}.
			if (!thlIdsAdded.isEmpty() || !thgIdsAdded.isEmpty()) {
				JSONObject jAdded = new JSONObject();
				if (!thlIdsAdded.isEmpty()) {
					jAdded.put("thl", new JSONArray(thlIdsAdded));
				}
				
				if (!thgIdsAdded.isEmpty()) {
					jAdded.put("thg", new JSONArray(thgIdsAdded));
				}
				root.put("a", jAdded);
			}
			
			// Builds the removal object the same way, under "ua".
			if (!thlIdsRemoved.isEmpty() || !thgIdsRemoved.isEmpty()) {
				JSONObject jAdded = new JSONObject();
				if (!thlIdsRemoved.isEmpty()) {
					jAdded.put("thl", new JSONArray(thlIdsRemoved));
				}
				
				if (!thgIdsRemoved.isEmpty()) {
					jAdded.put("thg", new JSONArray(thgIdsRemoved));
				}
				root.put("ua", jAdded);
			}
			
		}
	}
	
	@Override
	public String getUrl() {
		return VippieApplication.getWAServersProvider().createUri("/v2/history/events/flags");
	}

	@Override
	public StringEntity getRequestBody() {
		StringEntity entity = null;
		try {
			// The Content-Type header set in getHeaders is what marks this string as JSON.
			entity = new StringEntity(objToSend.toString());
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "", e);
		}
		return entity;
	}
	
	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	public HttpActionResponse getActionResponse(String responseStr,
			Map<String, String> results) {
		// The response string and results are not read, so any response that reaches this method
		// becomes OK with no message.
		return new HttpActionResponse(HttpActionResponse.Status.OK, null);
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		Map<String, String> headers = new HashMap<String, String>();
		
		Settings settings = VippieApplication.getSettings();
		// NO_WRAP keeps the Base64 text on one line, so no line break ends up inside the header
		// value.
		String basicAuth = String.format("%s:%s", settings.getUserName(), settings.getPassword());
        headers.put("Authorization", "Basic " + Base64.encodeToString(basicAuth.getBytes(), Base64.NO_WRAP));
        headers.put("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
        
        headers.put("Content-Type", "application/json");
        
		return headers;
	}

}
