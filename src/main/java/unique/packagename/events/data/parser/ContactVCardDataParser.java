/*
 * Parses contact-card attachments. The base class still reads the header and the reply metadata
 * and sets the subtype; this class only changes the type numbers and how the attachment is stored.
 */
package unique.packagename.events.data.parser;

import java.util.regex.Matcher;

import unique.packagename.events.data.ContactVCardEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.json.MetadataJson;

/**
 * Contact card: header type 5, subtype 5, followed by the vCard text.
 */
public class ContactVCardDataParser extends ImageAttachmentDataParser {

	@Override
	protected int getWebApiType() {
		return 5;
	}

	@Override
	protected int getSubtype() {
		return 5;
	}

	/**
	 * The base parseAttachment is not called, so no attachment id or caption is stored. Group 6 is
	 * all text after the header and the optional JSON, and the cast assumes a
	 * ContactVCardEventData.
	 */
	@Override
	protected void parseAttachment(EventData eventData, Matcher matcher, MetadataJson metadata) {
		((ContactVCardEventData) eventData).parseVCard(matcher.group(6));
	}
}
