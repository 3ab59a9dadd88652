package unique.packagename.events.data.parser;

/**
 * Video attachment: header type 1, subtype 3, length in data4.
 */
public class VideoAttachmentDataParser extends ImageAttachmentDataParser {

	@Override
	protected int getWebApiType() {
		return 1;
	}

	@Override
	protected int getSubtype() {
		return 3;
	}
}
