/*
 * Handles voicemail events. Their only processing is to tell the server, once, that a received
 * voicemail has been read. An incoming event in state 0 triggers a synchronous mark-as-read
 * request. On success it moves to state 1 and is finished; on failure it is saved with the status
 * code. Lookups, the parser and the tiny entry return null, and outgoing and confirmation
 * dispatches do nothing.
 */
package unique.packagename.events.factory;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.VoicemailEventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.VoicemailEventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.MarkAsReadHttpAction;

class VoiceMailEventFactory implements IEventFactory {

	@Override
	public EventData newData() {
		return new VoicemailEventData();
	}

	@Override
	public EventData newData(Cursor cursor) {
		return new VoicemailEventData(cursor);
	}

	@Override
	public EventData newData(EventData eventData) {
		return new VoicemailEventData(eventData);
	}

	@Override
	public List<EventData> findMatched(ContentResolver contentResolver, EventData eventData) {
		// Returns null rather than an empty list, so callers receive no matches for voicemail.
		return null;
	}

	@Override
	public EventData findReplayByConfirmationId(ContentResolver contentResolver, EventData eventData) {
		return null;
	}

	@Override
	public void dispatchIncomingEvent(Context context, EventData eventData) {
		VoicemailEventData voiceEventData = (VoicemailEventData) eventData;
		// State 0 triggers the mark-as-read request; any other state is saved and finished without
		// network access.
		if( voiceEventData.getState() == 0){
			uploadAsRead(voiceEventData, context);
		} else {
			voiceEventData.saveAndFinishProcessing(context);
		}
	}

	@Override
	public void dispatchOutgoingEvent(Context context, EventData eventData) {
	}

	@Override
	public void dispatchEventConf(Context context, EventData eventData, Status status, int statusCode) {
		//empty
	}

	@Override
	public ISipMessageEventParser getParser() {
		return null;
	}

	@Override
	public EventEntry getEntry() {
		return new VoicemailEventEntry();
	}

	private void uploadAsRead(EventData eventData, Context context) {
		final List<String> sourceIds = new ArrayList<String>();
		// The integer source id is sent as a one-element list of decimal strings, e.g. 42 becomes
		// ["42"].
		sourceIds.add(Integer.toString(eventData.getSourceId()));
		MarkAsReadHttpAction messagesReadAction = new MarkAsReadHttpAction(sourceIds); 
		// The request runs in sync mode and its response is read straight away, so this method
		// returns only after the request completes.
		HttpActionResponse response = new HttpRequestAsyncTask(context).runInSyncMode(messagesReadAction);
		if (response.getStatus() == HttpActionResponse.Status.OK) {
			// State 1 sends a later pass down the other branch of dispatchIncomingEvent, so the
			// request is not repeated.
			eventData.setState(1);
			eventData.saveAndFinishProcessing(context);
		} else {
			// On failure the state stays 0 and the numeric status code is stored as the error
			// text.
			eventData.saveWithError(context, Integer.toString(response.getStatusCode()));
		}
	}

	@Override
	public TinyEventEntry getTinyEventEntry() {
		return null;
	}

}
