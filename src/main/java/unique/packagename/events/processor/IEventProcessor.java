package unique.packagename.events.processor;

import android.content.Context;

import unique.packagename.events.data.EventData;
import unique.packagename.events.sync.EventDataMap;

/**
 * A step run on events before they are stored: on one event received by SIP, or on a downloaded
 * history page.
 */
public interface IEventProcessor {

    void process(Context context, EventData eventData);

    void process(Context context, EventDataMap eventDataMap);
}
