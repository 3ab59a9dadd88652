/*
 * Parses group-chat events both from server JSON records with source "g" and from message bodies
 * that start with "~[GC". GC_PATTERN splits a body into a code, group id, message id, optional
 * member list, optional JSON object and trailing text. The code selects a GcType, and parseBody
 * hands off to a helper that sets the subtype, data1, data2 and sometimes a thread. For JSON
 * records, parse builds a GroupChatEventData, runs parseBody without a sender, sets the delivery
 * state and attaches a GroupChatThreadData.
 */
package unique.packagename.events.data.parser;

import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.IContactsDAO;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.util.VersionManager;

public class GroupChatEventDataParser extends EventDataParser implements ISipMessageEventParser {

	private static final String TAG = "GroupChatEventDataP";

	private static final String GC_START_WITH = "~[GC";
	/**
	 * Every part is optional and the JSON group is greedy up to the last closing brace. For
	 * example, "~[GC M:'DM' GID:12 MID:34 MB:['555']]" gives group 1 "DM", 2 "12", 3 "34" and 4
	 * "'555'", with group 5 null and group 6 empty.
	 */
	private static final String GC_REGEX = "(?:~\\[GC M:\\'(\\w*)\\' GID:(\\d+) MID:(\\d+)(?: MB:\\[?([^\\]]*)\\]?)?])?(?:(\\{.*\\}))?(.*)";
	private static final Pattern GC_PATTERN = Pattern.compile(GC_REGEX, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	protected static final String KEY_GROUP_CHAT_ID = "gid";
	protected static final String JSON_TYPE = "g";

	/**
	 * Each constant pairs a header code with the subtype stored on the event. The constructor
	 * keeps only the subtype in the field named type and registers the code in stringToSubtype, so
	 * fromString returns null for any unlisted code.
	 */
	private static enum GcType {
		READ_MESSAGE("RM", 0), CONFIRM_MESSAGE("CM", 0), MESSAGE("MG", 0), NOTIFICATION_NEW_GROUP("NG",
				EventsContract.GroupChatNotification.SubType.NEW_GROUP.getSubtype()), NOTIFICATION_LEAVE_GROUP("LG",
				EventsContract.GroupChatNotification.SubType.LEAVE_GROUP.getSubtype()), NOTIFICATION_DELETE_MEMBER(
				"DM", EventsContract.GroupChatNotification.SubType.DEL_MEMBER.getSubtype()), NOTIFICATION_GROUP_CHANGE(
				"EG", 0), NOTIFICATION_NEW_MEMBER("NM",
				EventsContract.GroupChatNotification.SubType.ADD_MEMBER.getSubtype()), NOTIFICATION_DELETE_GROUP("DG",
				EventsContract.GroupChatNotification.SubType.DEL_GROUP.getSubtype()),
		NOTIFICATION_JOIN_GROUP("JG", EventsContract.GroupChatNotification.SubType.JOIN_GROUP.getSubtype()), DATE(
				"DATE", -1), EMPTY_FAKE("empty_fake", EventsContract.GroupChatNotification.SubType.FAKE.getSubtype());

		private int type;

		GcType(String type, int subtype) {
			this.type = subtype;
			stringToSubtype.put(type, this);
		}

		public final int getType() {
			return type;
		}

		public static GcType fromString(String character) {
			return stringToSubtype.get(character);
		}
	}

	private static final HashMap<String, GcType> stringToSubtype = new HashMap<String, GroupChatEventDataParser.GcType>();

	@Override
	public EventData parse(JSONObject json, boolean offlineMode) {
		EventData eventData = new GroupChatEventData()
				.setSourceId(json.optInt(KEY_ID)).setChatId(json.optString(KEY_GROUP_CHAT_ID))
				.setConfId(json.optString(KEY_CONF_ID)).setGcFrom(json.optString(KEY_RESOURCE))
				.setType(4).setDirection(translateDirection(json.optString(KEY_SOURCE_BOX)))
				.setTimestamp(getTimeFromResponse(json.optString(KEY_DATE))).setStar(json.optInt(KEY_STARRED))
				.setDeleted(json.optInt(KEY_DELETED));
		if (eventData.isIncoming()) {
			eventData.setAndFormatDisplayName(json.optString(KEY_DISPLAYNAME));
		}
		// With no sender, CM and RM codes only set subtype -1. This call must come before
		// determineMessageState, which reads the subtype that parseBody sets.
		parseBody(eventData, json.optString(KEY_MESSAGE_BODY), null, offlineMode);
		determineMessageState(eventData, json.optString(KEY_MESSAGE_STATUS), json.optString(KEY_CONF_ID));
		try {
			// A JSONException here is printed and the event is returned keeping any thread
			// parseBody already set.
			eventData.setThread(GroupChatThreadData.newInstance(json.optString(KEY_GROUP_CHAT_ID), json, eventData));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return eventData;
	}

	@Override
	protected void determineMessageState(EventData eventData, String messageStatus, String conferenceId) {
		// Unlike the base version, an incoming event without a conference id is state 2 whatever
		// its status letter.
		if (TextUtils.isEmpty(conferenceId)) {
			if (eventData.getDirection() == 1) {
				eventData.setState(2);
			} else if (eventData.getDirection() == 0) {
				eventData.setState(3);
			}
		} else {
			if (eventData.getDirection() == 1) {
				// Any subtype that GroupChatNotification.SubType recognises puts the event in
				// state 2, skipping the s/d/r mapping.
				if (EventsContract.GroupChatNotification.SubType.fromSubtype(eventData.getSubtype()) != null) {
					eventData.setState(2);
				} else {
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
				}
			} else if (eventData.getDirection() == 0) {
				// Only outgoing events still at state 0 take a new state from the status letter;
				// any other state is left as it is.
				if (eventData.getState() == 0) {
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
	}

	@Override
	public boolean matchTo(JSONObject json, boolean offlineMode) {
		return JSON_TYPE.equals(json.optString(KEY_SOURCE));
	}

	@Override
	public boolean matchBodyTo(String body, boolean offlineMode) {
		// Only the prefix is checked, and case-sensitively, although GC_PATTERN itself ignores
		// case.
		return body.startsWith(GC_START_WITH);
	}

	@Override
	public String parseBody(EventData data, String body, SipUri from, boolean offlineMode) {
		Matcher matcher = GC_PATTERN.matcher(body);
		if (matcher.find()) {
			// With a SIP sender, its user part becomes the group-chat sender, and a non-empty
			// display name replaces the current one.
			if (from != null) {
				data.setAndFormatGcFrom(from.getUser());
				if (!TextUtils.isEmpty(from.getDisplayName())) {
					data.setAndFormatDisplayName(from.getDisplayName());
				}
			}
			if (matcher.group(2) != null) {
				data.setChatId(matcher.group(2).trim());
			}
			if (matcher.group(3) != null) {
				data.setConfId(matcher.group(3));
			}
			// A body with no code, or an unknown one, in the header is treated as a plain message.
			GcType gcType = GcType.MESSAGE;
			if (matcher.group(1) != null && GcType.fromString(matcher.group(1)) != null) {
				gcType = GcType.fromString(matcher.group(1));
			}
			switch (gcType) {
			// With a sender, CM and RM mark the event outgoing with subtype 0 and state 2 or 3.
			// Every branch that sets body to null makes the method return null instead of text.
			case CONFIRM_MESSAGE:
				if (from == null) {
					data.setSubtype(-1);
				} else {
					data.setDirection(0);
					data.setState(2);
					data.setSubtype(0);
				}
				body = null;
				break;
			case READ_MESSAGE:
				if (from == null) {
					data.setSubtype(-1);
				} else {
					data.setDirection(0);
					data.setState(3);
					data.setSubtype(0);
				}
				body = null;
				break;
			case NOTIFICATION_NEW_GROUP:
				prepareNewGroupData(data, matcher);
				body = null;
				break;
			case NOTIFICATION_GROUP_CHANGE:
				prepareGroupChangeData(data, matcher);
				body = null;
				break;
			case NOTIFICATION_NEW_MEMBER:
				prepareNewMemberData(data, matcher.group(4));
				body = null;
				break;
			case NOTIFICATION_DELETE_MEMBER:
				prepareDelMemberData(data, matcher.group(4));
				body = null;
				break;
			default:
				// A plain message stores only the trailing text in data1, while the returned body
				// puts the JSON part back in front. For example, "~[GC M:'MG' GID:7
				// MID:9]{"a":1}hi" stores "hi" and returns "{"a":1}hi".
				data.setSubtype(gcType.getType());
				data.setData("data1", matcher.group(6));
				String metadata = "";
				if (!TextUtils.isEmpty(matcher.group(5))) {
					metadata = matcher.group(5);
					String replayId = parseConfirmtionReplayJsonInBody(metadata);
					if (!TextUtils.isEmpty(replayId)) {
						data.setConfIdReplay(replayId);
					}
				}
				body = metadata + matcher.group(6);
			}
		} else {
			data.setData("data1", body);
		}
		return body;
	}

	private void prepareNewGroupData(EventData data, Matcher matcher) {
		data.setSubtype(EventsContract.GroupChatNotification.SubType.NEW_GROUP.getSubtype());
		// Without JSON only the subtype is set; otherwise the "gs" value goes to a new ThreadData
		// and to data2, and unparsable JSON is logged without them.
		if (!TextUtils.isEmpty(matcher.group(5))) {
			try {
				JSONObject json = new JSONObject(matcher.group(5));
				data.setThread(new ThreadData(data, json.optString("gs")));
				data.setData("data2", json.optString("gs"));
			} catch (JSONException e) {
				Log.w(TAG, "Cannot parse json:" + matcher.group(5));
			}
		}
	}

	/**
	 * Empty JSON gives subtype -1. Keys are checked in the order gs, ae, ve, gm, and the first one
	 * present wins. A JSONException is logged, and fields already set are kept.
	 */
	private void prepareGroupChangeData(EventData data, Matcher matcher) {
		if (TextUtils.isEmpty(matcher.group(5))) {
			data.setSubtype(-1);
		} else {
			try {
				JSONObject json = new JSONObject(matcher.group(5));
				if (json.has("gs")) {
					// For a subject change, the new subject goes to the thread and data2, and the
					// old one goes to data1.
					JSONObject gs = json.getJSONObject("gs");
					data.setThread(new ThreadData(data, gs.getString("new")));
					data.setData("data2", gs.getString("new"));
					data.setData("data1", gs.getString("old"));
					data.setSubtype(EventsContract.GroupChatNotification.SubType.SUBJECT_CHANGE.getSubtype());
				} else if (json.has("ae")) {
					data.setSubtype(EventsContract.GroupChatNotification.SubType.PHOTO_CHANGE.getSubtype());
					String value = json.getJSONObject("ae").getString("new");
					// The time is stored only when the flag's new value is "1". It is parsed with
					// VersionManager.SDF and kept in data1 as epoch milliseconds, and a bad date
					// is logged and leaves data1 unset.
					if ("1".equals(value)) {
						try {
							Date date = VersionManager.SDF.parse(json.getJSONObject("at").getString("new"));
							data.setData("data1", Long.toString(date.getTime()));
						} catch (ParseException e) {
							Log.e(TAG, "Cannot parse date", e);
						}
					}
				} else if (json.has("ve")) {
					data.setSubtype(EventsContract.GroupChatNotification.SubType.VIDEO_CHANGE.getSubtype());
					String value = json.getJSONObject("ve").getString("new");
					if ("1".equals(value)) {
						try {
							Date date = VersionManager.SDF.parse(json.getJSONObject("vt").getString("new"));
							data.setData("data1", Long.toString(date.getTime()));
						} catch (ParseException e) {
							Log.e(TAG, "Cannot parse date", e);
						}
					}
				} else if (json.has("gm")) {
					JSONArray members = json.getJSONArray("gm");
					// Each member overwrites subtype and data1, so only the last entry survives
					// and only it gets a name lookup; an admin followed by a non-admin ends as
					// DEL_ADMINS for the second member.
					for (int i = 0, length = members.length(); i < length; i++) {
						JSONObject memberData = members.getJSONObject(i);
						String member = memberData.getString("l");
						boolean isAdmin = memberData.getJSONObject("a").getBoolean("new");
						if (isAdmin) {
							data.setSubtype(EventsContract.GroupChatNotification.SubType.ADD_ADMINS.getSubtype());
							data.setData("data1", member);
							if (i == length - 1) {
								setDisplayNameIfAny(member, data);
							}
						} else {
							data.setSubtype(EventsContract.GroupChatNotification.SubType.DEL_ADMINS.getSubtype());
							data.setData("data1", member);
							if (i == length - 1) {
								setDisplayNameIfAny(member, data);
							}
						}
					}
				}
			} catch (JSONException e) {
				Log.w(TAG, "Cannot parse json:" + matcher.group(5));
			}
		}
	}

	private void prepareNewMemberData(EventData data, String members) {
		data.setSubtype(EventsContract.GroupChatNotification.SubType.ADD_MEMBER.getSubtype());
		if (!TextUtils.isEmpty(members)) {
			List<GroupChatMemberData> list = new ArrayList<GroupChatMemberData>();
			String member;
			IContactsDAO contactsProvider = ContactsDAOProvider.getProvider();
			// MB holds comma-separated quoted numbers: "'111','222'" becomes 111 and 222. Each is
			// paired with its contact's name, or with itself when no contact exists, and the list
			// is stored as JSON in data1.
			String[] membersArray = members.split(",");
			for (int i = 0; i < membersArray.length; i++) {
				member = membersArray[i].replace("'", "");
				Contact contact = contactsProvider.fetchByPhoneNumber(member, false);
				if (contact != null) {
					list.add(GroupChatMemberData.newInstance(member, contact.getDisplayName(), null));
				} else {
					list.add(GroupChatMemberData.newInstance(member, member, null));
				}
			}
			data.setData("data1", GroupChatNotificationEventData.buildJSonMembers(list).toString());
		}
	}

	private void prepareDelMemberData(EventData data, String member) {
		// the MB part of the message is optional
		member = member == null ? null : member.replace("'", "");
		// A member equal to the user name in the app settings gives DEL_YOU and stores nothing. A
		// null member never matches, so it ends as DEL_MEMBER with no data.
		if (VippieApplication.getSettings().getUserName().equals(member)) {
			data.setSubtype(EventsContract.GroupChatNotification.SubType.DEL_YOU.getSubtype());
		} else {
			data.setSubtype(EventsContract.GroupChatNotification.SubType.DEL_MEMBER.getSubtype());
			if (!TextUtils.isEmpty(member)) {
				data.setData("data1", member);
				setDisplayNameIfAny(member, data);
			}
		}
	}

	/**
	 * Overwrites data2 with the contact's display name; with no contact, data2 is left as it was.
	 */
	private void setDisplayNameIfAny(String phoneNumber, EventData data) {
		IContactsDAO contactsProvider = ContactsDAOProvider.getProvider();
		Contact contact = contactsProvider.fetchByPhoneNumber(phoneNumber, false);
		if (contact != null) {
			data.setData("data2", contact.getDisplayName());
		}
	}
}
