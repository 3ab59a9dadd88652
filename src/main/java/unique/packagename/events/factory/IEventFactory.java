package unique.packagename.events.factory;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.List;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;

/**
 * Everything one event type (and subtype) needs: its data class, its list entries, its parser,
 * and how a pending event of it is sent, confirmed or downloaded.
 */
public interface IEventFactory {

	/**
	 * Result of a SIP message sent for an event.
	 */
	enum Status {
		OK, FAILED
	}

	EventData newData();

	EventData newData(Cursor cursor);

	EventData newData(EventData eventData);

	EventEntry getEntry();

	TinyEventEntry getTinyEventEntry();

	List<EventData> findMatched(ContentResolver contentResolver, EventData eventData);

	EventData findReplayByConfirmationId(ContentResolver contentResolver, EventData eventData);

	ISipMessageEventParser getParser();

	void dispatchIncomingEvent(Context context, EventData eventData);

	void dispatchOutgoingEvent(Context context, EventData eventData);

	void dispatchEventConf(Context context, EventData eventData, Status status, int statusCode);
}
