package unique.packagename.events.data.parser;

import com.jalvatra.sip.SipUri;

import unique.packagename.events.data.EventData;

/**
 * Parser that also reads the body of a SIP MESSAGE (or the stored body of a history item).
 */
public interface ISipMessageEventParser extends IEventParser {

	boolean matchBodyTo(String body, boolean firstSync);

	/**
	 * Fills the event from the body and returns the part of the body left for a sub-parser. The
	 * sender is null when the body does not come from SIP.
	 */
	String parseBody(EventData eventData, String body, SipUri from, boolean firstSync);
}
