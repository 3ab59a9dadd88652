package unique.packagename.events.sync;

import java.util.HashMap;
import java.util.Map;

import unique.packagename.events.data.EventData;

/**
 * Events of one downloaded history page, keyed by their server source id.
 */
public class EventDataMap {

    private final Map<Integer, EventData> mSourceIdMap = new HashMap<>();

    public void add(EventData eventData) {
        mSourceIdMap.put(eventData.getSourceId(), eventData);
    }

    public void delete(EventData eventData) {
        mSourceIdMap.remove(eventData.getSourceId());
    }

    public Map<Integer, EventData> getSourceIdMap() {
        return mSourceIdMap;
    }
}
