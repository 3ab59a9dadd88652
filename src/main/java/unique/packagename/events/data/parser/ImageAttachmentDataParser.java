package unique.packagename.events.data.parser;

import android.text.TextUtils;

import com.jalvatra.sip.SipUri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unique.packagename.events.data.EventData;
import unique.packagename.events.json.MetadataJson;

/**
 * Reads the attachment header "~[ATT RID:'<id>' type:'<t>' ext:'<ext>' or:'<n>'[ caption:'<c>']]"
 * and the metadata JSON after it. This class handles images (type 0); the other attachment parsers
 * change the type, the subtype and the slots they fill.
 */
public class ImageAttachmentDataParser extends EventDataParser implements ISipMessageEventParser {

	/**
	 * Groups: 1 attachment id, 2 type, 3 extension, 4 caption, 5 metadata JSON, 6 the rest.
	 */
	private static final Pattern ATT_PATTERN = Pattern.compile(
			"~\\[ATT RID:'([^']*)' type:'(\\d+)' ext:'([^']*)' or:'\\d+'(?: caption:'(.*?)')?\\](\\{.*\\})?(.*)", Pattern.DOTALL);

	/**
	 * The type field of the header, as written by the event's getWebApiType.
	 */
	protected int getWebApiType() {
		return 0;
	}

	protected int getSubtype() {
		return 2;
	}

	@Override
	public boolean matchTo(JSONObject json, boolean firstSync) {
		Matcher matcher = ATT_PATTERN.matcher(json.optString(KEY_MESSAGE_BODY));
		return matcher.find() && isOwnType(matcher);
	}

	@Override
	public boolean matchBodyTo(String body, boolean firstSync) {
		Matcher matcher = ATT_PATTERN.matcher(body);
		return matcher.lookingAt() && isOwnType(matcher);
	}

	private boolean isOwnType(Matcher matcher) {
		return Integer.toString(getWebApiType()).equals(matcher.group(2));
	}

	@Override
	public String parseBody(EventData eventData, String body, SipUri from, boolean firstSync) {
		Matcher matcher = ATT_PATTERN.matcher(body);
		if (!matcher.find()) {
			return body;
		}
		MetadataJson metadata = parseMetadataJson(matcher.group(5));
		if (metadata != null && metadata.getMetadataReplay() != null
				&& !TextUtils.isEmpty(metadata.getMetadataReplay().getId())) {
			eventData.setConfIdReplay(metadata.getMetadataReplay().getId());
		}
		eventData.setSubtype(getSubtype());
		parseAttachment(eventData, matcher, metadata);
		return matcher.group(6);
	}

	/**
	 * data1 attachment id, data5 caption (the metadata's, else the header's), data4 the length in
	 * milliseconds when the metadata has one.
	 */
	protected void parseAttachment(EventData eventData, Matcher matcher, MetadataJson metadata) {
		eventData.setData("data1", matcher.group(1));
		String caption = matcher.group(4);
		if (metadata != null && !TextUtils.isEmpty(metadata.getCaption())) {
			caption = metadata.getCaption();
		}
		if (!TextUtils.isEmpty(caption)) {
			eventData.setData("data5", caption);
		}
		if (metadata != null && metadata.getDuration() != null) {
			eventData.setData("data4", metadata.getDuration().intValue());
		}
	}
}
