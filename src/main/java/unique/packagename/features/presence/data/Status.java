package unique.packagename.features.presence.data;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.util.DateAndTimeFormater;

/**
 * One entry of the buddy list from the presence API: LastActive's fields plus {"l": login,
 * "ts": status text, "ac": avatar change time, "vc": profile video change time, "hv": has a
 * profile video}. Times are UTC; a missing one stays 0.
 */
public class Status extends LastActive {

	public final String login;
	public final long avatarLastChange;
	public final boolean hasVideoProfile;

	public Status(JSONObject json) throws JSONException, ParseException {
		super(json);
		login = json.getString("l");
		setPresenceText(json.optString("ts", null));
		avatarLastChange = json.has("ac") ? DateAndTimeFormater.parseToDateFromUTC(json.getString("ac")).getTime() : 0L;
		setAvatarLastChange(avatarLastChange);
		if (json.has("vc")) {
			setVideoProfileLastChange(DateAndTimeFormater.parseToDateFromUTC(json.getString("vc")).getTime());
		}
		hasVideoProfile = json.optBoolean("hv");
	}
}
