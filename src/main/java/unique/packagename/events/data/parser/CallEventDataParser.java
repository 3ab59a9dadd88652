/*
 * Turns a call-history JSON record with source "c" or "f" into a call event. The base parser fills
 * the shared fields first. This class then sets type 1, stores the raw duration string in data1
 * and recomputes the direction. Finally it attaches an insert-only thread built from a matching
 * contact or, failing that, from the display name.
 */
package unique.packagename.events.data.parser;

import com.jalvatra.contacts.Contact;

import org.json.JSONObject;

import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.IContactsDAO;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.ThreadData;

public class CallEventDataParser extends EventDataParser {

	protected static final String KEY_CALL_DURATION = "cd";

	protected static final String VALUE_SOURCE_CALL = "c";
	protected static final String VALUE_SOURCE_CALL_FAILED = "f";

	public EventData parse(JSONObject json, boolean offlineMode) {
		EventData eventData = super.parse(json, offlineMode).setNew(json.optInt(KEY_NEW))
				.setType(1).setData("data1", json.optString(KEY_CALL_DURATION))
				.setDirection(calculateCallType(json));
		String resource = json.optString(KEY_RESOURCE);
		if (resource.startsWith("88881"))
			eventData.setSubtype(-1);
		// For paid events the display name becomes the formatted resource number, replacing any
		// name the base parser took from "dn".
		if (eventData.isPay()) {
			eventData.setAndFormatDisplayName(json.optString(KEY_RESOURCE));
		}
		IContactsDAO contactsProvider = ContactsDAOProvider.getProvider();
		// The lookup runs after number, pay flag and name are set, since the contact is fetched
		// from the event itself.
		Contact contact = contactsProvider.fetchByEvent(eventData, false);
		ThreadData thread;
		if (contact != null) {
			thread = ThreadData.newInstanceFromContactwithJson(eventData, contact, json);
		} else {
			thread = new ThreadData(eventData, eventData.getDisplayName());
		}
		thread.setAllowedOperation(ThreadData.Operation.ONLY_INSERT);
		eventData.setThread(thread);
		return eventData;
	}

	public boolean matchTo(JSONObject json, boolean offlineMode) {
		return VALUE_SOURCE_CALL.equals(json.optString(KEY_SOURCE)) || VALUE_SOURCE_CALL_FAILED.equals(json.optString(KEY_SOURCE));
	}

	/**
	 * An incoming call with zero duration is reported as type 2.
	 */
	public int calculateCallType(JSONObject json) {
		// A missing "cd" reads as 0, so an incoming record with no duration also becomes 2; for
		// example sb "in" with cd 45 gives 1, and sb "out" gives 0 whatever the duration.
		int duration = json.optInt(KEY_CALL_DURATION);
		int type = translateDirection(json.optString(KEY_SOURCE_BOX));
		if (type==1 && duration==0) {
			return 2;
		}
		return type;
	}

}
