/*
 * Implements the base event factory interface for messages: it creates message data and entries,
 * looks up related events in the events content provider, and drives message state through
 * sending, delivery confirmation and read marking. The dispatch methods decide from the
 * confirmation id and the state whether to send, mark as read, or just save and finish.
 * dispatchEventConf then advances the state when a send is confirmed. Sending runs on the service
 * executor and marking as read runs on an HTTP async task, so both return before the outcome is
 * known and report failures through saveWithError. The upload helpers also add their transferred
 * sizes to the event.
 */
package unique.packagename.events.factory;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.attachement.AttachmentUploader;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.data.parser.MessageEventDataParser;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.MessageEventEntry;
import unique.packagename.events.sync.EventsHttpAction;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.service.ServiceExecutorProvider;
import unique.packagename.service.ServiceRunnable;
import unique.packagename.service.SipService;

public class MessageEventFactory implements IBaseEventFactory {
    
    private static final String TAG = "MessageEventFactory";
    /**
     * Being static, this one parser instance is shared by every call to getParser on every
     * instance of this factory.
     */
    private static final MessageEventDataParser NEW_INSTANCE_PARSER = new MessageEventDataParser();
    
    @Override
    public EventData newData() {
        return new MessageEventData();
    }

    @Override
    public EventData newData(Cursor c) {
        return new MessageEventData(c);
    }

    @Override
    public EventData newData(EventData data) {
        return new MessageEventData(data);
    }

    @Override
    public EventEntry getEntry() {
        return new MessageEventEntry();
    }

    @Override
    public TinyEventEntry getTinyEventEntry() {
        return new TinyEventEntry();
    }

    @Override
    public List<EventData> findMatched(ContentResolver resolver, EventData data) {
        // Returns null when the event has no confirmation id, otherwise a list that may be empty.
        List<EventData> interestedEvents = null;
        if(!TextUtils.isEmpty(data.getConfId())) {

            Cursor cursor;
            // A source id of -1 matches only on type, confirmation id and direction. Any other
            // source id also requires source_id to equal it or be -1; for example, source 42
            // matches rows with 42 or -1 but not 7.
            if(data.getSourceId() == -1) {
                cursor = resolver.query(EventsContract.Message.CONTENT_URI, EventsContract.DataColumns.PROJECTION, "type=3 AND conf_id=? AND direction=?", 
                        new String[] {data.getConfId(), Integer.toString(data.getDirection())}, null);
            } else {
                cursor = resolver.query(EventsContract.Message.CONTENT_URI, EventsContract.DataColumns.PROJECTION, "type=3 AND conf_id=? AND direction=? AND (source_id=? OR source_id=-1)", 
                        new String[] {data.getConfId(), Integer.toString(data.getDirection()), Integer.toString(data.getSourceId())}, null);
            }

            interestedEvents = new ArrayList<EventData>();
            if(cursor != null) {
                while(cursor.moveToNext()) {
                    // columns 6 and 7 hold the event type and subtype
                    IEventFactory factory = EventFactoryProvider.getFactoryByType(cursor.getInt(6), cursor.getInt(7));
                    // Rows whose type pair maps to no factory are skipped, and each kept row
                    // becomes data of its own subtype.
                    if(factory != null) {
                        interestedEvents.add(factory.newData(cursor));
                    }
                }
                cursor.close();
            }            
        }
        return interestedEvents;
    }

    @Override
    public EventData findReplayByConfirmationId(ContentResolver resolver, EventData data) {
        EventData replayEvent = null;
        // Looks up events by the replied-to confirmation id. When several rows match, the last one
        // read is returned; null comes back when none match or the id is empty.
        String confirmationId = data.getConfIdReplay();

        if(!TextUtils.isEmpty(confirmationId)) {
            Cursor cursor = resolver.query(EventsContract.Message.CONTENT_URI, EventsContract.DataColumns.PROJECTION, "conf_id=?", new String[] {confirmationId}, null);
            if(cursor != null) {
                while(cursor.moveToNext()) {
                    IEventFactory factory = EventFactoryProvider.getFactoryByType(cursor.getInt(6), cursor.getInt(7));
                    if(factory != null) {
                        replayEvent = factory.newData(cursor);
                    }
                }
                cursor.close();
            }
        }
        return replayEvent;
    }

    @Override
    public void dispatchIncomingEvent(Context context, EventData data) {
        new StringBuilder("dispatchIncomingEvent:").append(data);
        // Plain messages get their byte count set before any state handling.
        saveTransferredBytes(data);

        // Without a confirmation id, only state 0 does anything, marking the message read on the
        // server; other states are neither sent nor saved here.
        if(TextUtils.isEmpty(data.getConfId())) {
            if(data.getState() == 0) {
                markAsRead(data, context);
            }
        } else {
            // With a confirmation id, state 0 is sent, state 1 is sent only when the event is not
            // new, and every other state is saved and its processing finished.
            switch(data.getState()) {
            case 0:
                sendMessage(data, context);
                break;
            case 1:
                if(!data.isNew()) {
                    sendMessage(data, context);
                } else {
                    data.saveAndFinishProcessing(context);
                }
                break;
            default:
                data.saveAndFinishProcessing(context);
                break;
            } 
        }

    }

    @Override
    public void dispatchOutgoingEvent(Context context, EventData data) {
        new StringBuilder("dispatchOutgoingEvent:").append(data);
        saveTransferredBytes(data);
        // Outgoing events without a confirmation id are left untouched. With one, states -1 and 0
        // are sent and all others, including -2, are saved and finished.
        if(!TextUtils.isEmpty(data.getConfId())) {
            switch(data.getState()) {
            case -2:
                data.saveAndFinishProcessing(context);
                break;
            case -1:
            case 0:
                sendMessage(data, context);
                break;
            default:
                data.saveAndFinishProcessing(context);
                break;
            } 
        }
    }

    /**
     * For subtype 0, the count is replaced, not added to, with the body's length in bytes in the
     * platform default charset; for example, "héllo" gives 6 bytes in UTF-8.
     */
    private void saveTransferredBytes(EventData data) {
        if(data.getSubtype() == 0) {
            data.setTransferredBytes(data.getMessageBody().getBytes().length);
        }
    }

    @Override
    public void dispatchEventConf(Context context, EventData data, IEventFactory.Status status, int statusCode) {
        new StringBuilder("dispatchEventConf:").append(data);

        // A confirmation for an incoming event moves state 0 to 1, and 1 to 2 only when the event
        // is not new; other states are saved unchanged. A failed confirmation saves the status
        // code as the error, and events without a confirmation id are ignored.
        if(data.isIncoming()) {
            if(!TextUtils.isEmpty(data.getConfId())) {
                if(IEventFactory.Status.OK.equals(status)) {
                    switch(data.getState()) {
                    case 0:
                        data.setState(1);
                        break;
                    case 1:
                        if(!data.isNew()) {
                            data.setState(2);
                        }
                        break;
                    }
                    data.saveAndFinishProcessing(context);
                    
                } else {
                    data.saveWithError(context, Integer.toString(statusCode));
                }
            }
        } else {
            // A confirmed outgoing event moves to state 1 whatever its previous state, provided it
            // has a confirmation id.
            if(!TextUtils.isEmpty(data.getConfId())) {
                if(IEventFactory.Status.OK.equals(status)) {
                    data.setState(1);
                    data.saveAndFinishProcessing(context);
                } else {
                    data.saveWithError(context, Integer.toString(statusCode));
                }
            }
        }

    }

    @Override
    public void sendMessage(final EventData data, final Context context) {
        // The send is queued on the service executor, so this method returns at once. A non-zero
        // result from the service is saved as the error, while zero saves nothing here.
        ServiceExecutorProvider.getServiceExecutor().execute(new ServiceRunnable() {

            @Override
            public void run(SipService service) {
                int statusCode = service.sendMessage(data);
                if(statusCode != 0) {
                    data.saveWithError(context, Integer.toString(statusCode));
                }
            }
        });
    }

    public void markAsRead(final EventData data, final Context context) {
        try {
            JSONObject parameter = new JSONObject();
            // The request body is {"id":[sourceId]}, for example {"id":[42]} for source id 42,
            // sent as the setRead action.
            JSONArray idList = new JSONArray("[" + data.getSourceId() + "]");
            parameter.put("id", idList);
            EventsHttpAction action = new EventsHttpAction("setRead", parameter);
            new HttpRequestAsyncTask(context) {

                @Override
                public void onResponseResult(HttpActionResponse result) {
                    // On an OK response the event moves to state 2 and is saved; any other status
                    // saves the response's status code as the error.
                    switch(result.getStatus()) {
                    case OK:
                        data.setState(2);
                        data.saveAndFinishProcessing(context);
                        break;
                    default:
                        data.saveWithError(context, Integer.toString(result.getStatusCode()));
                        break;
                    }
                }

            }.execute(action);
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ISipMessageEventParser getParser() {
        return NEW_INSTANCE_PARSER;
    }

    @Override
    public String uploadToServer(Context context, String sendTo, String path, String contentType, String body, EventData data) {
        // The recipient field joins the user name from the application settings and sendTo with a
        // semicolon, for example "me;123". The uploaded size is added to the transferred bytes.
        // Callers treat a returned string longer than three characters as the new attachment
        // source id and anything shorter as a status code.
        AttachmentUploader.Result result = AttachmentUploader.uploadToServerSync(path, VippieApplication.getSettings().getUserName() + ";" + sendTo, contentType, body, data);
        data.setTransferredBytes(data.getTransferredBytes() + result.size);
        return result.statusCode;
    }

    @Override
    public int uploadParticipantsToServer(Context context, String confid, String sendTo) {
        // Returns the uploader's status code unchanged; callers treat 200 as success.
        int statusCode = AttachmentUploader.uploadParticipantsToServer(sendTo, confid);
        return statusCode;
    }
}
