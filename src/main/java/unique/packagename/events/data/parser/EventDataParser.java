/*
 * Base for the JSON event parsers, mapping the short server keys onto an EventData and turning
 * box, network and date strings into direction, pay flag and timestamp. Subclasses override
 * matchTo to claim a record and parse to add type-specific fields. It also maps message status
 * letters to delivery states, and it reads reply or metadata JSON out of message bodies with Gson.
 */
package unique.packagename.events.data.parser;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.text.ParseException;

import org.json.JSONObject;

import unique.packagename.events.data.EventData;
import unique.packagename.events.json.MetadataJson;
import unique.packagename.events.json.MetadataReplay;
import unique.packagename.util.VersionManager;

public abstract class EventDataParser implements IEventParser {

	private static final String TAG = "EventDataParser";
	protected static final String KEY_RESOURCE = "rs";
	protected static final String KEY_DELETED = "fd";
	protected static final String KEY_ID = "id";
	protected static final String KEY_DISPLAYNAME = "dn";
	protected static final String KEY_STARRED = "fs";
	protected static final String KEY_SOURCE = "s";
	protected static final String KEY_SOURCE_BOX = "sb";
	public static final String KEY_SOURCE_BOX_IN = "in";
	public static final String KEY_SOURCE_BOX_OUT = "out";

	protected static final String KEY_SOURCE_NETWORK = "sn";
	public static final String KEY_SOURCE_NETWORK_ON = "on";
	public static final String KEY_SOURCE_NETWORK_OFF = "off";

	
	protected static final String KEY_MESSAGE_BODY = "mb";
	protected static final String KEY_MESSAGE_STATUS = "ms";
	protected static final String KEY_NEW = "new";
	protected static final String KEY_DATE = "sdt";
	protected static final String KEY_CONF_ID = "mid";

	public boolean matchTo(JSONObject json, boolean offlineMode) {
		return false;
	};

	public EventData parse(JSONObject json, boolean offlineMode) {
		EventData eventData = parse(new EventData(), json);
		return eventData;
	}

	protected EventData parse(EventData eventData, JSONObject json) {
		// optInt and optString give 0 and "" for absent keys, so a missing field yields source id
		// 0, direction 0, pay true and timestamp 0 instead of an exception.
		eventData.setSourceId(json.optInt(KEY_ID)).setAndFormatNumber(json.optString(KEY_RESOURCE))
				.setDirection(translateDirection(json.optString(KEY_SOURCE_BOX)))
				.setPay(translateNetwork(json.optString(KEY_SOURCE_NETWORK)))
				.setTimestamp(getTimeFromResponse(json.optString(KEY_DATE))).setStar(json.optInt(KEY_STARRED))
				.setDeleted(json.optInt(KEY_DELETED));
		if (eventData.isIncoming()) {
			eventData.setAndFormatDisplayName(json.optString(KEY_DISPLAYNAME));
		}
		return eventData;
	}

	static long getTimeFromResponse(String timestring) {
		long time = 0;
		// An empty or malformed date string throws ParseException, which is swallowed, so the
		// timestamp falls back to 0.
		try {
			time = VersionManager.SDF_UTC.parse(timestring).getTime();
		} catch (ParseException e) {
		}
		return time;
	}

	protected int translateDirection(String boxName) {
		// Only the exact string "in" gives 1; "out", an empty string or any other value gives 0.
		if (KEY_SOURCE_BOX_IN.equals(boxName)) {
			return 1;
		} else {
			return 0;
		}
	}

	private boolean translateNetwork(String sourceNetwork) {
		// The mapping is inverted: "on" means not pay, and anything else, including an absent key,
		// means pay.
		if (KEY_SOURCE_NETWORK_ON.equals(sourceNetwork)) {
			return false;
		} else {
			return true;
		}
	}

	protected void determineMessageState(EventData eventData, String messageStatus, String conferenceId) {
		// Without a conference id, only incoming events look at the status: "s" gives state 0 and
		// new, and any other letter gives state 2. Outgoing events always become 3.
		if (TextUtils.isEmpty(conferenceId)) {
			if (eventData.getDirection() == 1) {
				if (messageStatus.equals("s")) {
					eventData.setState(0);
					eventData.setIsNew(true);
				} else {
					eventData.setState(2);
				}
			} else if (eventData.getDirection() == 0) {
				eventData.setState(3);
			}
		} else {
			if (eventData.getDirection() == 1) {
				byte action;
				// With a conference id, s, d and r become actions 0, 1 and 2, and an unknown
				// letter becomes -1, which leaves state and flags as they were. For incoming
				// events, s gives state 0, new and dirty; d gives 1 and new; r gives 2 and not
				// new.
				switch (messageStatus) {
				case "s":
					action = 0;
					break;
				case "d":
					action = 1;
					break;
				case "r":
					action = 2;
					break;
				default:
					action = -1;
				}
				switch(action) {
				case 0:
					eventData.setState(0);
					eventData.setIsNew(true);
					eventData.setDirty(true);
					break;
				case 1:
					eventData.setState(1);
					eventData.setIsNew(true);
					break;
				case 2:
					eventData.setState(2);
					eventData.setIsNew(false);
					break;
				}
			} else if (eventData.getDirection() == 0) {
				byte action;
				switch (messageStatus) {
				case "s":
					action = 0;
					break;
				case "d":
					action = 1;
					break;
				case "r":
					action = 2;
					break;
				default:
					action = -1;
				}
				// Outgoing states run one step ahead of incoming ones: s gives 1, d gives 2 and r
				// gives 3.
				switch(action) {
				case 0:
					eventData.setState(1);
					break;
				case 1:
					eventData.setState(2);
					break;
				case 2:
					eventData.setState(3);
					break;
				}
			}
		}
	}

	/**
	 * Returns the reply id from the body's metadata. It returns "" when the body is null, is not
	 * valid JSON, maps to no object, or has no replay section.
	 */
	protected String parseConfirmtionReplayJsonInBody(String json) {
		if (json == null) {
			return "";
		}

		MetadataJson sipObj = null;
		try {
			sipObj = new GsonBuilder().create().fromJson(json, MetadataJson.class);
		} catch (JsonSyntaxException ex) {
			sipObj = null;
		}
		if (sipObj != null) {
			MetadataReplay metadataJson = sipObj.getMetadataReplay();
			if (metadataJson == null) {
				return "";
			}
			return metadataJson.getId();
		} else {
			return "";
		}
	}

	/**
	 * Like the method above, but returns the whole object; a syntax error is logged with the raw
	 * text and gives null.
	 */
	protected MetadataJson parseMetadataJson(String json) {
		if (json == null) {
			return null;
		} else {
			MetadataJson result = null;
			try {
				result = new GsonBuilder().create().fromJson(json, MetadataJson.class);
			} catch (JsonSyntaxException ex) {
				Log.e(TAG, "parseMetadataJson cannot parse json from:" + json + " exception:" + ex.getMessage());
				result = null;
			}
			return result;
		}
	}
}
