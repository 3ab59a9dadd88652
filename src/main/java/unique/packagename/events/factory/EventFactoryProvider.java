/*
 * Central registry mapping event type and subtype numbers to factory and parser instances. All of
 * them are built once in the static initializer and shared for the life of the process.
 * getFactoryByType picks a map by event type and then looks up the subtype or the type, while the
 * list getters return fixed orderings of factories and parsers. Every getter returns the live
 * static collection, so a change made by one caller is seen by all others.
 */
package unique.packagename.events.factory;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.parser.CallEventDataParser;
import unique.packagename.events.data.parser.GroupChatEventDataParser;
import unique.packagename.events.data.parser.IEventParser;
import unique.packagename.events.data.parser.MessageEventDataParser;
import unique.packagename.events.data.parser.SiplinkEventDataParser;
import unique.packagename.events.data.parser.VoicemailEventDataParser;

public class EventFactoryProvider {

    /**
     * Only types 3 and 4 have base factories, and these are separate instances from the ones in
     * sEventsFactoryMap.
     */
    private static final LinkedHashMap<Integer,IBaseEventFactory> sBaseFactoryMap = new LinkedHashMap<>();

    private static final LinkedHashMap<Integer,IEventFactory> sEventsFactoryMap;
    private static final LinkedHashMap<Integer,IEventFactory> sMessagesFactoryMap;
    private static final LinkedHashMap<Integer,IEventFactory> sGroupChatFactoryMap;
    private static final List<IEventFactory> sSipParsersFactoryList;
    private static final List<IEventFactory> sSipParsersSubFactoryList;
    private static final List<IEventParser> sEventsPreSyncParsers;
    private static final List<IEventParser> sEventsSyncParsers;

    static {
        sBaseFactoryMap.put(3, new MessageEventFactory());
        sBaseFactoryMap.put(4, new GroupChatEventFactory());

        sEventsFactoryMap = new LinkedHashMap<>();
        sEventsFactoryMap.put(1, new CallEventFactory());
        sEventsFactoryMap.put(3, new MessageEventFactory());
        sEventsFactoryMap.put(2, new VoiceMailEventFactory());
        sEventsFactoryMap.put(4, new GroupChatEventFactory());

        sMessagesFactoryMap = new LinkedHashMap<>();
        sMessagesFactoryMap.put(0,
                new MessageThreadEventFactory());
        sMessagesFactoryMap.put(1,
                new LocationEventFactory());
        sMessagesFactoryMap.put(7,
                new LinkEventFactory());
        sMessagesFactoryMap.put(2,
                new ImageAttachmentEventFactory());
        sMessagesFactoryMap.put(4,
                new AudioAttachmentEventFactory());
        sMessagesFactoryMap.put(3,
                new VideoAttachmentEventFactory());
        sMessagesFactoryMap.put(5,
                new ContactVCardEventFactory());
        sMessagesFactoryMap.put(6,
                new FileEventFactory());

        sGroupChatFactoryMap = new LinkedHashMap<>();

        // Every group chat notification subtype first gets its own GroupChatEventFactory. The
        // fixed keys 0 to 7 below are put afterwards and replace any subtype with the same number.
        // LinkedHashMap keeps a key's first insertion position when its value is replaced, so such
        // a key stays where the loop put it in iteration order.
        for(EventsContract.GroupChatNotification.SubType it :
                EventsContract.GroupChatNotification.SubType.values()){
            sGroupChatFactoryMap.put(it.getSubtype(),
                    new GroupChatEventFactory());
        }
        sGroupChatFactoryMap.put(0,
                new GroupChatEventFactory());
        sGroupChatFactoryMap.put(1,
                new LocationEventFactory());
        sGroupChatFactoryMap.put(2,
                new ImageAttachmentEventFactory());
        sGroupChatFactoryMap.put(4,
                new AudioAttachmentEventFactory());
        sGroupChatFactoryMap.put(7,
                new LinkEventFactory());
        sGroupChatFactoryMap.put(3,
                new VideoAttachmentEventFactory());
        sGroupChatFactoryMap.put(5,
                new ContactVCardEventFactory());
        sGroupChatFactoryMap.put(6,
                new FileEventFactory());

        // The order is the group chat factory, then the message factory; these are the same
        // instances held in sEventsFactoryMap under 4 and 3.
        sSipParsersFactoryList = new LinkedList<>();
        sSipParsersFactoryList.add(sEventsFactoryMap.get(4));
        sSipParsersFactoryList.add(sEventsFactoryMap.get(3));

        // Holds every message subtype factory except subtype 0, in the order 1, 2, 4, 7, 3, 5, 6,
        // sharing instances with sMessagesFactoryMap.
        sSipParsersSubFactoryList = new LinkedList<>();
        sSipParsersSubFactoryList.add(sMessagesFactoryMap.get(
                1));
        sSipParsersSubFactoryList.add(sMessagesFactoryMap.get(
                2));
        sSipParsersSubFactoryList.add(sMessagesFactoryMap.get(
                4));
        sSipParsersSubFactoryList.add(sMessagesFactoryMap.get(
                7));
        sSipParsersSubFactoryList.add(sMessagesFactoryMap.get(
                3));
        sSipParsersSubFactoryList.add(sMessagesFactoryMap.get(
                5));
        sSipParsersSubFactoryList.add(sMessagesFactoryMap.get(
                6));

        // These lists keep insertion order, so iteration sees the parsers in the order they are
        // added here.
        sEventsPreSyncParsers = new LinkedList<>();
        sEventsPreSyncParsers.add(new SiplinkEventDataParser());
        sEventsPreSyncParsers.add(new GroupChatEventDataParser());
        sEventsPreSyncParsers.add(new MessageEventDataParser());

        sEventsSyncParsers = new LinkedList<>();
        sEventsSyncParsers.add(new CallEventDataParser());
        sEventsSyncParsers.add(new VoicemailEventDataParser());
    }

    /**
     * Returns null for any type other than 3 or 4, including null.
     */
    public static IBaseEventFactory getBaseEventFactory(Integer type){
        return sBaseFactoryMap.get(type);
    }

    public static LinkedHashMap<Integer,IEventFactory> getMessageSubEventTypeMap(){
        return sMessagesFactoryMap;
    }

    public static LinkedHashMap<Integer,IEventFactory> getGroupChatSubEventTypeMap(){
        return sGroupChatFactoryMap;
    }

    /**
     * Types 3 and 4 look up the subtype in their own map, and any other type ignores subType. For
     * example, (3, 4) gives the AudioAttachmentEventFactory, (1, 9) gives the CallEventFactory,
     * and a key with no entry gives null.
     */
    public static IEventFactory getFactoryByType(int eventType, int subType){
        switch (eventType){
            case 3:
                return sMessagesFactoryMap.get(subType);

            case 4:
                return sGroupChatFactoryMap.get(subType);

            default:
                return sEventsFactoryMap.get(eventType);
        }
    }

    public static List<IEventFactory> getSipFactoryParsers(){
        return sSipParsersFactoryList;
    }

    public static List<IEventFactory> getSipFactorySubParsers(){
        return sSipParsersSubFactoryList;
    }

    public static List<IEventParser> getPreEventSyncParsers(){
        return sEventsPreSyncParsers;
    }

    public static List<IEventParser> getEventSyncParsers(){
        return sEventsSyncParsers;
    }
}
