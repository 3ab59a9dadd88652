package unique.packagename.features.presence.data;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.sip.PresenceInfo;
import unique.packagename.util.DateAndTimeFormater;

/**
 * A user's presence from the presence API: {"s": "online" | "busy" | "away" | "logged out",
 * "la": last active time in UTC}. The status words are the ones setStatus sends.
 */
public class LastActive extends PresenceInfo {

	public LastActive(JSONObject json) throws JSONException, ParseException {
		String status = json.getString("s");
		setPresenceStatus("online".equals(status) ? 2 : "away".equals(status) ? 4 : "busy".equals(status) ? 5 : 3);
		if (json.has("la")) {
			setPresenceTimestamp(DateAndTimeFormater.parseToDateFromUTC(json.getString("la")).getTime());
		}
	}
}
