package unique.packagename.events.data.parser;

import android.text.TextUtils;

import com.jalvatra.sip.SipUri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.LinkEventData;
import unique.packagename.events.data.LocationEventData;
import unique.packagename.messages.MessageHtmlFormater;

/**
 * A text message holding a web address becomes a link event (subtype 7): data1 the text, data2
 * the address. Attachment and location bodies, commands and group notifications are left alone.
 */
public class LinkDataParser extends EventDataParser implements ISipMessageEventParser {

	private static final String ATT_HEADER = "~[ATT ";
	/**
	 * Group 1 the code of a group chat header.
	 */
	private static final Pattern GC_CODE_PATTERN = Pattern.compile("^~\\[GC M:'(\\w*)'", Pattern.CASE_INSENSITIVE);
	/**
	 * Groups: 1 optional metadata JSON, 2 the text.
	 */
	private static final Pattern TEXT_PATTERN = Pattern.compile("(\\{.*\\})?(.*)", Pattern.DOTALL);

	@Override
	public boolean matchTo(JSONObject json, boolean firstSync) {
		String body = json.optString(KEY_MESSAGE_BODY);
		Matcher gcMatcher = GC_CODE_PATTERN.matcher(body);
		if (body.startsWith("SIPLINK_COMMAND") || (gcMatcher.find() && !"MG".equalsIgnoreCase(gcMatcher.group(1)))) {
			return false;
		}
		return matchBodyTo(body, firstSync);
	}

	@Override
	public boolean matchBodyTo(String body, boolean firstSync) {
		return !body.contains(ATT_HEADER) && !body.contains(LocationEventData.LocationMessagePREFIX)
				&& MessageHtmlFormater.WEB_URL_PATTERN.matcher(body).find();
	}

	@Override
	public String parseBody(EventData eventData, String body, SipUri from, boolean firstSync) {
		Matcher matcher = TEXT_PATTERN.matcher(body);
		matcher.find();
		String replayId = parseConfirmtionReplayJsonInBody(matcher.group(1));
		if (!TextUtils.isEmpty(replayId)) {
			eventData.setConfIdReplay(replayId);
		}
		String text = matcher.group(2);
		LinkEventData link = (LinkEventData) eventData;
		link.setSubtype(7);
		link.setMessageBody(text);
		link.findAndSetLink(text);
		return text;
	}
}
