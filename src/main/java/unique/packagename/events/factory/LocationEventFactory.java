package unique.packagename.events.factory;

import android.database.Cursor;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.LocationEventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.data.parser.LocationDataParser;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.LocationEventEntry;

/**
 * Sub-factory for location events. There is no file to move, so sending and confirming go to the
 * base factory of the event's type.
 */
class LocationEventFactory extends SubEventFactory {

    private static final LocationDataParser NEW_INSTANCE_PARSER = new LocationDataParser();

    @Override
    public EventData newData() {
        return new LocationEventData();
    }

    @Override
    public EventData newData(Cursor c) {
        return new LocationEventData(c);
    }

    @Override
    public EventData newData(EventData data) {
        return new LocationEventData(data);
    }

    @Override
    public EventEntry getEntry() {
        return new LocationEventEntry();
    }

    @Override
    public ISipMessageEventParser getParser() {
        return NEW_INSTANCE_PARSER;
    }
}
