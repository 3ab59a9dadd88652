package unique.packagename.events.data.parser;

import java.util.regex.Matcher;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.FileEventData;
import unique.packagename.events.json.MetadataJson;

/**
 * File attachment: header type 6, subtype 6. The extension goes to data3; name, size and content
 * type come from the metadata.
 */
public class FileDataParser extends ImageAttachmentDataParser {

	@Override
	protected int getWebApiType() {
		return 6;
	}

	@Override
	protected int getSubtype() {
		return 6;
	}

	@Override
	protected void parseAttachment(EventData eventData, Matcher matcher, MetadataJson metadata) {
		super.parseAttachment(eventData, matcher, metadata);
		eventData.setData("data3", matcher.group(3));
		if (metadata != null) {
			((FileEventData) eventData).setFileMetadata(metadata);
		}
	}
}
