/*
 * Turns a stored group chat notification event into one localized line of text.
 * getNotificationDescription resolves the event's subtype to a GroupChatNotification.SubType,
 * picks a string resource, and fills its placeholders from the sender name and the event's data1
 * and data2 fields. Incoming events name the sender, while outgoing ones use the "_you" resources.
 * For some kinds, an outgoing event flagged as an error switches to an error resource.
 */
package unique.packagename.events;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import unique.packagename.R;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.util.StringUtils;

public class GroupChatUtils {

	/**
	 * The event's subtype must map to a SubType. For any other value fromSubtype returns null, and
	 * the switch on null throws NullPointerException. senderName is used only by incoming branches
	 * and by DEL_YOU.
	 */
	public static String getNotificationDescription(Context context, EventData event, String senderName) {
		String message = null;
		EventsContract.GroupChatNotification.SubType subtype = EventsContract.GroupChatNotification.SubType.fromSubtype(event.getSubtype());
		switch (subtype) {
		case ADD_ADMINS:
			message = event.isIncoming() ? context.getString(R.string.gc_notification_add_admin, senderName, 
					event.getData(EventsContract.GroupChatNotification.MEMBER_DISPLAY_NAME)) : context.getString(R.string.gc_notification_add_admin_you,
							event.getData(EventsContract.GroupChatNotification.MEMBER_DISPLAY_NAME)
					);
			break;
		case DEL_ADMINS:
			message = event.isIncoming() ? context.getString(R.string.gc_notification_del_admin, senderName,
					event.getData(EventsContract.GroupChatNotification.MEMBER_DISPLAY_NAME)
					) : context.getString(R.string.gc_notification_del_admin_you,
							event.getData(EventsContract.GroupChatNotification.MEMBER_DISPLAY_NAME)
					);
			break;
		case FAKE:
			// Returns an empty string, not null, so callers always get a non-null text for this
			// kind.
			message="";
			break;
		case JOIN_GROUP:
			message = event.isIncoming() ? context.getString(R.string.gc_notification_join, senderName)
					: context.getString(R.string.gc_notification_join_you);
			break;
		case ADD_MEMBER:
			// data1 holds a JSON array of member objects. Each one is parsed as a MEMBER, and its
			// display name is collected for joining with a comma separator.
			String memberJson = event.getData(EventsContract.GroupChatNotification.MEMBER_LIST_JSON);
			String[] memberDescriptions;
			String members = "";
			// If the JSON is null or empty, parsing is skipped and members stays "". A
			// JSONException leaves it "" too, because the join runs only after every entry parses,
			// so the message is still built with an empty member list.
			if (!TextUtils.isEmpty(memberJson)) {
				try {
					JSONArray array = new JSONArray(memberJson);
					memberDescriptions = new String[array.length()];
					GroupChatMemberData data;
					for (int i = 0; i < array.length(); i++) {
						data = GroupChatMemberData.newInstance(array.getJSONObject(i), GroupChatMemberData.Type.MEMBER);
						memberDescriptions[i] = data.getDisplayName();
					}

					members = StringUtils.join(",", memberDescriptions);
				} catch (JSONException e) {
					Log.e("GroupChatBaseEventE", "", e);
				}
			}
			message = event.isIncoming() ? context.getString(R.string.gc_notification_added, senderName, members)
					: context.getString(R.string.gc_notification_added_you, members);

			break;
		case DEL_MEMBER:
			message = event.isIncoming() ? context.getString(R.string.gc_notification_deleted, senderName,
					event.getData(EventsContract.GroupChatNotification.MEMBER_DISPLAY_NAME)) : context
							.getString(R.string.gc_notification_deleted_you, event.getData(EventsContract.GroupChatNotification.MEMBER_DISPLAY_NAME));

			break;
		case DEL_YOU:
			// Ignores direction and always names the sender.
			message = context.getString(R.string.gc_notification_deleted_local, senderName);
			break;
		case LEAVE_GROUP:
			message = event.isIncoming() ? context.getString(R.string.gc_notification_left, senderName) : context.getString(R.string.gc_notification_left_you);
			break;
		case NEW_GROUP:
			// A missing conf id takes precedence over direction: even an incoming event gets the
			// creation-error text. Otherwise the subject comes from data2.
			message = TextUtils.isEmpty(event.getConfId()) ? context.getString(R.string.gc_notification_group_create_err) : event.isIncoming() ? context.getString(
					R.string.gc_notification_group_create, senderName, event.getData(EventsContract.GroupChatNotification.NEW_SUBJECT)) : context.getString(
							R.string.gc_notification_group_create_you, event.getData(EventsContract.GroupChatNotification.NEW_SUBJECT));
			break;
		case DEL_GROUP:
			message = context.getString(R.string.gc_notification_group_del);
			break;
		case PHOTO_CHANGE:
			// Trace: incoming with an empty data1 gives avatar_deleted(sender), and incoming with
			// a timestamp gives avatar(sender). Outgoing with the error flag gives avatar_err,
			// outgoing with an empty data1 gives avatar_deleted_you, and otherwise avatar_you. The
			// error flag is checked only for outgoing events.
			message = event.isIncoming() ? TextUtils.isEmpty(event.getData(EventsContract.GroupChatNotification.PHOTO_CHANGE_TIMESTAMP)) ? context.getString(
					R.string.gc_notification_avatar_deleted, senderName) : context.getString(R.string.gc_notification_avatar, senderName) : event.isError() ? context
							.getString(R.string.gc_notification_avatar_err) : TextUtils.isEmpty(event.getData(EventsContract.GroupChatNotification.PHOTO_CHANGE_TIMESTAMP)) ? context
									.getString(R.string.gc_notification_avatar_deleted_you) : context.getString(R.string.gc_notification_avatar_you);
			break;
		case VIDEO_CHANGE:
			// Follows the same decision chain as PHOTO_CHANGE, using data1 as the video timestamp
			// and the video resources.
			message = event.isIncoming() ? TextUtils.isEmpty(event.getData(EventsContract.GroupChatNotification.VIDEO_CHANGE_TIMESTAMP)) ? context.getString(
					R.string.gc_notification_video_deleted, senderName) : context.getString(R.string.gc_notification_video, senderName) : event.isError() ? context
							.getString(R.string.gc_notification_video_err) : TextUtils.isEmpty(event.getData(EventsContract.GroupChatNotification.VIDEO_CHANGE_TIMESTAMP)) ? context
									.getString(R.string.gc_notification_video_deleted_you) : context.getString(R.string.gc_notification_video_you);
			break;
		case SUBJECT_CHANGE:
			// The old subject is in data1 and the new one in data2. The incoming resource takes
			// the sender plus both subjects, while both outgoing resources, error and normal, take
			// only the two subjects.
			message = event.isIncoming() ? context.getString(R.string.gc_notification_subject, senderName, event.getData(EventsContract.GroupChatNotification.OLD_SUBJECT), event
					.getData(EventsContract.GroupChatNotification.NEW_SUBJECT)) : event.isError() ? context.getString(R.string.gc_notification_subject_err,
							event.getData(EventsContract.GroupChatNotification.OLD_SUBJECT), event.getData(EventsContract.GroupChatNotification.NEW_SUBJECT)) : context.getString(
									R.string.gc_notification_subject_you, event.getData(EventsContract.GroupChatNotification.OLD_SUBJECT), event
									.getData(EventsContract.GroupChatNotification.NEW_SUBJECT));
			break;
		default:
			message = context.getString(R.string.gc_notification_is_not_implemented);
			break;
		}

		return message;
	}
}
