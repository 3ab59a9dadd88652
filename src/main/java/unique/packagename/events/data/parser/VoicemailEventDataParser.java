/*
 * Turns a voicemail history JSON item into a VoicemailEventData attached to a thread. The base
 * parse fills the common fields, then the new flag, length and voicemail id are read. State and
 * dirty are set from the new flag, and the thread is built from the matching contact when one is
 * found, else from the display name.
 */
package unique.packagename.events.data.parser;

import com.jalvatra.contacts.Contact;

import org.json.JSONObject;

import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.VoicemailEventData;
import unique.packagename.events.data.thread.ThreadData;

/**
 * Voicemail history item ("s" = "v"): type 2, data1 length in seconds ("cd"), data2 voicemail id
 * ("vid"). A new voicemail gets state 0 and is left to process, so VoiceMailEventFactory
 * acknowledges it to the server.
 */
public class VoicemailEventDataParser extends EventDataParser {

	protected static final String KEY_CALL_DURATION = "cd";
	protected static final String KEY_VOICEMAIL_ID = "vid";

	protected static final String VALUE_SOURCE_VOICEMAIL = "v";

	@Override
	public boolean matchTo(JSONObject json, boolean firstSync) {
		// optString gives "" for a missing source, so such an item never matches.
		return VALUE_SOURCE_VOICEMAIL.equals(json.optString(KEY_SOURCE));
	}

	@Override
	public EventData parse(JSONObject json, boolean firstSync) {
		VoicemailEventData eventData = (VoicemailEventData) parse(new VoicemailEventData(), json);
		// optInt yields 0 for a missing key, here and for length and id below.
		eventData.setType(2).setNew(json.optInt(KEY_NEW));
		eventData.setCallDuration(json.optInt(KEY_CALL_DURATION));
		eventData.setVoiceMailId(json.optInt(KEY_VOICEMAIL_ID));
		if (eventData.isNew()) {
			// Dirty marks the new voicemail for the later pass that processes it.
			eventData.setState(0).setDirty(true);
		} else {
			eventData.setState(1);
		}
		// The contact is looked up from the event; a null result falls through to the display
		// name.
		Contact contact = ContactsDAOProvider.getProvider().fetchByEvent(eventData, false);
		ThreadData thread;
		if (contact != null) {
			thread = ThreadData.newInstanceFromContactwithJson(eventData, contact, json);
		} else {
			thread = new ThreadData(eventData, eventData.getDisplayName());
		}
		// The thread may only be inserted, not changed.
		thread.setAllowedOperation(ThreadData.Operation.ONLY_INSERT);
		eventData.setThread(thread);
		return eventData;
	}
}
