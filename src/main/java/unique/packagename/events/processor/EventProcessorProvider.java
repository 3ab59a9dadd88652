package unique.packagename.events.processor;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.events.sync.EventDataMap;

/**
 * The processors every received or downloaded event goes through before it is stored.
 */
public class EventProcessorProvider {

    private static final List<IEventProcessor> sProcessorList =
            Collections.<IEventProcessor>singletonList(new ReplayEventProcessor());

    public static List<IEventProcessor> getProcessorList() {
        return sProcessorList;
    }

    /**
     * Turns the confirmation id a reply names (confIdReplay) into the replied event itself
     * (eventDataReplay), which is stored with the reply and shown above it. In a history page the
     * replied event may come in the same page, so the page is searched before the database.
     */
    private static class ReplayEventProcessor implements IEventProcessor {

        @Override
        public void process(Context context, EventData eventData) {
            process(context, eventData, new ArrayList<EventData>());
        }

        @Override
        public void process(Context context, EventDataMap eventDataMap) {
            List<EventData> page = new ArrayList<>(eventDataMap.getSourceIdMap().values());
            for (EventData eventData : page) {
                process(context, eventData, page);
            }
        }

        private void process(Context context, EventData eventData, List<EventData> page) {
            String replayId = eventData.getConfIdReplay();
            if (TextUtils.isEmpty(replayId) || eventData.hasReplay()) {
                return;
            }
            for (EventData candidate : page) {
                if (candidate != eventData && replayId.equals(candidate.getConfId())
                        && candidate.getType() == eventData.getType()) {
                    // stored as JSON with the reply, so without its thread
                    eventData.setEventDataReplay(new EventData(candidate).setThread(null));
                    return;
                }
            }
            IEventFactory factory = EventFactoryProvider.getFactoryByType(eventData.getType(), eventData.getSubtype());
            if (factory != null) {
                eventData.setEventDataReplay(factory.findReplayByConfirmationId(context.getContentResolver(), eventData));
            }
        }
    }
}
