/*
 * Default event factory that creates plain EventData and EventEntry objects and otherwise does
 * nothing. Tiny entries, matching, reply lookup and the parser all return null, and the three
 * dispatch methods have empty bodies, so this factory neither saves nor sends an event handed to
 * it.
 */
package unique.packagename.events.factory;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.List;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;

public class EventFactory implements IEventFactory {
    @Override
    public EventData newData() {
        return new EventData();
    }

    @Override
    public EventData newData(Cursor c) {
        return new EventData(c);
    }

    @Override
    public EventData newData(EventData proto) {
        return new EventData(proto);
    }

    @Override
    public EventEntry getEntry() {
        return new EventEntry();
    }

    /**
     * Callers must handle null here, as with the lookups below.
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

    /**
     * Empty: incoming events get no state change and no save here.
     */
    @Override
    public void dispatchIncomingEvent(Context context, EventData data) {

    }

    @Override
    public void dispatchOutgoingEvent(Context context, EventData data) {

    }

    @Override public void dispatchEventConf(Context context, EventData data, Status status,
            int responseCode) {

    }
}
