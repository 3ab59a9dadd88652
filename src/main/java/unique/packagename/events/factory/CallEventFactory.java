/*
 * Handles call events. It builds call data and entries, saves incoming calls as finished, and
 * reports outgoing calls that have no confirmation id as read through an asynchronous "setRead"
 * request. Tiny entries, matching, reply lookup and parsing return null, and confirmation dispatch
 * does nothing.
 */
package unique.packagename.events.factory;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.data.CallEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.entry.CallEventEntry;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.sync.EventsHttpAction;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.IHttpAction;

public class CallEventFactory implements IEventFactory {

    @Override
    public EventData newData() {
        return new CallEventData();
    }

    @Override
    public EventData newData(Cursor c) {
        return new CallEventData(c);
    }

    @Override
    public EventData newData(EventData proto) {
        return new CallEventData(proto);
    }

    @Override
    public EventEntry getEntry() {
        return new CallEventEntry();
    }

    /**
     * Returns null, so callers get no tiny entry for calls.
     */
    @Override
    public TinyEventEntry getTinyEventEntry() {
        return null;
    }

    @Override
    public List<EventData> findMatched(ContentResolver contentResolver, EventData data) {
        return null;
    }

    @Override
    public EventData findReplayByConfirmationId(ContentResolver contentResolver,
                                                EventData data) {
        return null;
    }

    @Override
    public ISipMessageEventParser getParser() {
        return null;
    }

    @Override
    public void dispatchIncomingEvent(Context context, EventData data) {
        data.saveAndFinishProcessing(context);
    }

    @Override
    public void dispatchOutgoingEvent(Context context, EventData data) {
        // Only events with an empty confirmation id are marked read; any other event is left
        // untouched here.
        if(TextUtils.isEmpty(data.getConfId())){
            markAsRead(data, context);
        }
    }

    @Override
    public void dispatchEventConf(Context context, EventData eventData, Status confStatus,
            int mText) {
        //nothing
    }

    /**
     * Sends the source id as {"id":[...]}. The result arrives later in onResponseResult, and this
     * method returns without waiting for it.
     */
    public void markAsRead(final EventData data, final Context context){
        try {
            JSONObject params = new JSONObject();
            // The array is parsed from text, so a source id of 42 gives [42]. A value that is not
            // valid JSON throws JSONException, and then no request is sent.
            params.put("id",new JSONArray("["+data.getSourceId()+"]"));
            IHttpAction action = new EventsHttpAction("setRead",params);
            new HttpRequestAsyncTask(context){
                @Override
                public void onResponseResult(HttpActionResponse result) {
                    // On OK the event is set to state 2 and saved as finished; otherwise the
                    // response status code is saved as the error.
                    if(result.getStatus()== HttpActionResponse.Status.OK){
                        data.setState(2);
                        data.saveAndFinishProcessing(context);
                    }else{
                        data.saveWithError(context,Integer.toString(result.getStatusCode()));
                    }
                }
            }.execute(action);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
