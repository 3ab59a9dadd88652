package unique.packagename.events.data.parser;

/**
 * Audio attachment: header type 2, subtype 4, length in data4.
 */
public class AudioAttachmentDataParser extends ImageAttachmentDataParser {

	@Override
	protected int getWebApiType() {
		return 2;
	}

	@Override
	protected int getSubtype() {
		return 4;
	}
}
