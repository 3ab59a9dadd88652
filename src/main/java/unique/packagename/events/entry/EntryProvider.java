/*
 * Static registry that maps an event type and subtype to the single EventEntry instance that
 * renders it, and gives each pair a position among all entries. Type 3 looks up message subtypes,
 * type 4 group chat subtypes, and any other type the call and voicemail entries. The static blocks
 * run top to bottom, so every map is filled before allEventsList and sIndexMap read it.
 * LinkedHashMap keeps insertion order, which fixes both the list order and the computed indexes.
 */
package unique.packagename.events.entry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.events.EventsContract;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;

public class EntryProvider {

	public enum Type {
		ALL, MESSAGE, GROUP_CHAT
	}
	

	private final static LinkedHashMap<Integer, EventEntry> sMessagesEntryMap = new LinkedHashMap<Integer, EventEntry>();
	private final static List<Integer> sMessagesEntryList;
	static
	{
		for (Map.Entry<Integer, IEventFactory> entry : EventFactoryProvider.getMessageSubEventTypeMap().entrySet())
		{
			sMessagesEntryMap.put(entry.getKey(), entry.getValue().getEntry());
		}
		sMessagesEntryList = new ArrayList<Integer>(sMessagesEntryMap.keySet());
	}
	private final static LinkedHashMap<Integer, EventEntry> sGroupChatEntryMap = new LinkedHashMap<Integer, EventEntry>();
	static final List<Integer> sGroupChatEntryList;
	static
	{
		for (Map.Entry<Integer, IEventFactory> entry : EventFactoryProvider.getGroupChatSubEventTypeMap().entrySet())
		{
			sGroupChatEntryMap.put(entry.getKey(), entry.getValue().getEntry());
		}
		// Notification subtypes are added after the factory entries. A subtype already present
		// gets the notification entry but keeps its first place in the order.
		for (EventsContract.GroupChatNotification.SubType subType : EventsContract.GroupChatNotification.SubType.values()) 
		{
			sGroupChatEntryMap.put(subType.getSubtype(), new GroupChatNotificationEventEntry());
		}
		sGroupChatEntryList = new ArrayList<Integer>(sGroupChatEntryMap.keySet());
	}
	
	// event types: 1 call, 2 voicemail, 3 message, 4 group chat
	private final static LinkedHashMap<Integer, EventEntry> sEntryMap = new LinkedHashMap<Integer, EventEntry>();
	static 
	{
		sEntryMap.put(1, new CallEventEntry());
		sEntryMap.put(2, new VoicemailEventEntry());
	}
	
	private final static List<Integer> oneElementList;
	static 
	{
		// Types 1 and 2 have no subtypes, so each takes a single slot at subtype 0.
		oneElementList = new ArrayList<Integer>();
		oneElementList.add(0);
	}

	private final static LinkedHashMap<Integer, List<Integer>> sIndexMap = new LinkedHashMap<Integer, List<Integer>>();
	static 
	{
		// The insertion order here sets the block order used by getIndexOfType: messages, then
		// group chat, then types 1 and 2.
		sIndexMap.put(3, sMessagesEntryList);
		sIndexMap.put(4, sGroupChatEntryList);
		sIndexMap.put(1, oneElementList);
		sIndexMap.put(2, oneElementList);
	}


	private static final List<EventEntry> allEventsList;			
	
	static {
		allEventsList = new ArrayList<EventEntry>();
		allEventsList.addAll(sEntryMap.values());
		allEventsList.addAll(sMessagesEntryMap.values());
		allEventsList.addAll(sGroupChatEntryMap.values());
	}

	/**
	 * Returns null when no entry is registered for the pair.
	 */
	public static EventEntry getEntryByType(int eventType, int messageSubType) {
		EventEntry result;
		switch (eventType) {
		case 3:
			result = sMessagesEntryMap.get(messageSubType);
			break;
		case 4:
			result = sGroupChatEntryMap.get(messageSubType);
			break;
		default:
			result = sEntryMap.get(eventType);
			break;
		}

		return result;
	}
	

	public static Collection<EventEntry> getEventMap(Type type) {
		Collection<EventEntry> result;
		switch (type) {
		case MESSAGE:
			result = sMessagesEntryMap.values();
			break;

		case GROUP_CHAT:
			result = sGroupChatEntryMap.values();
			break;

		default:
			result = allEventsList;
			break;
		}
		return result;
	}
	
	public static int getIndexOfType(Integer eventType, Integer messageSubType, Type type){
		int result = 0;
		switch (type) {
		case MESSAGE:
			// Within a single list, the index is the subtype's place in it, or -1 if the subtype
			// is absent.
			result = sMessagesEntryList.indexOf(messageSubType);
			break;

		case GROUP_CHAT:
			result = sGroupChatEntryList.indexOf(messageSubType);
			break;

		default:
			result = 0;
			// Adds the sizes of all blocks before the matching type, then the subtype's place
			// within that block. With 5 message and 4 group chat subtypes, type 2 with subtype 0
			// gives 5 + 4 + 1 + 0 = 10. A subtype missing from its block subtracts 1, and an
			// unknown event type yields the total size of all blocks.
			for (Map.Entry<Integer, List<Integer>> entry : sIndexMap.entrySet())
			{
				if (entry.getKey().equals(eventType))
				{
					result += entry.getValue().indexOf(messageSubType);
					break;
				}
				else
				{
					result += entry.getValue().size();
				}
			}
			break;
		}
		return result;
	}


}
