package unique.packagename.events.data.parser;

import org.json.JSONObject;

import unique.packagename.command.SiplinkCommand;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;

/**
 * A history message whose body is a "SIPLINK_COMMAND: <command> : <json>" becomes a command
 * (type -1, never stored). data1 keeps "<command> : <json>", the form the sync adapters and
 * SiplinkCommand read.
 */
public class SiplinkEventDataParser extends EventDataParser {

	protected static final String JSON_TYPE = "m";

	@Override
	public boolean matchTo(JSONObject json, boolean firstSync) {
		return JSON_TYPE.equals(json.optString(KEY_SOURCE))
				&& json.optString(KEY_MESSAGE_BODY).startsWith(SiplinkCommand.SIPLINK_COMMAND_PREFIX);
	}

	@Override
	public EventData parse(JSONObject json, boolean firstSync) {
		String body = json.optString(KEY_MESSAGE_BODY);
		return parse(new EventData(), json).setType(EventsContract.Commands.SIPLINK_CONTENT_ITEM_TYPE).setSubtype(0)
				.setData("data1", body.substring(body.indexOf(":") + 1).trim());
	}
}
