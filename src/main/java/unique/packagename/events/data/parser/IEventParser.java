package unique.packagename.events.data.parser;

import org.json.JSONObject;

import unique.packagename.events.data.EventData;

/**
 * Turns one item of the server's history list into an event. The flag is set on the first sync.
 */
public interface IEventParser {

	boolean matchTo(JSONObject json, boolean firstSync);

	EventData parse(JSONObject json, boolean firstSync);
}
