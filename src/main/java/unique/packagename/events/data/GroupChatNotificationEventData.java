/*
 * Builds the group-chat notification events that record changes to a chat's subject, avatar,
 * video, members or admins, and the creation, joining or leaving of a chat. Each static factory
 * calls the private constructor with the chat URI, the current time in milliseconds and flags 0,
 * and that constructor sets the subtype. The factory then stores the details in the data1 and
 * data2 slots, whose meaning depends on the subtype. Member lists are stored as JSON array text
 * built by buildJSonMembers.
 */
package unique.packagename.events.data;

import android.util.Log;

import java.util.Collection;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;

public class GroupChatNotificationEventData extends GroupChatEventData {

    private static final String TAG = "GroupChatNotifEventD";
    //*****************  GroupChat Notifications Creators methods. ********************
    public static GroupChatNotificationEventData newSubjectChange(String chatUri, String newSubject, String senderLogin) {
        // For a subject change, the thread is named after the new subject, data1 holds the login
        // of whoever made the change and data2 holds the subject itself.
        GroupChatNotificationEventData gc = new GroupChatNotificationEventData(chatUri, new Date().getTime(), 0, EventsContract.GroupChatNotification.SubType.SUBJECT_CHANGE);
        gc.setThread(new ThreadData(gc, newSubject));
        gc.setData("data1", senderLogin);
        gc.setData("data2", newSubject);
        return gc;
    }

    public static GroupChatNotificationEventData newAvatarChange(String chatUri, boolean isSet) {
        GroupChatNotificationEventData gc = new GroupChatNotificationEventData(chatUri, new Date().getTime(), 0, EventsContract.GroupChatNotification.SubType.PHOTO_CHANGE);
        // A set photo puts the current millisecond count, as decimal text, into data1. A removed
        // photo leaves data1 unset, and that is the only difference between the two cases.
        if (isSet) {
            gc.setData("data1", Long.toString((new Date()).getTime()));
        }
        return gc;
    }

    public static GroupChatNotificationEventData newVideoChange(String chatUri, boolean isSet) {
        GroupChatNotificationEventData gc = new GroupChatNotificationEventData(chatUri, new Date().getTime(), 0, EventsContract.GroupChatNotification.SubType.VIDEO_CHANGE);
        // Same scheme as the avatar factory: data1 gets a timestamp only when a video is set.
        if (isSet) {
            gc.setData("data1", Long.toString((new Date()).getTime()));
        }
        return gc;
    }

    public static GroupChatNotificationEventData newCreateGroupChat(String chatUri, String subject, Collection<GroupChatMemberData> members) {
        // For a new group, the thread is named after the subject, data2 keeps the subject and
        // data1 holds the JSON text of the initial members.
        GroupChatNotificationEventData gc = new GroupChatNotificationEventData(chatUri, new Date().getTime(), 0, EventsContract.GroupChatNotification.SubType.NEW_GROUP);
        gc.setThread(new ThreadData(gc, subject));
        gc.setData("data2", subject);
        gc.setData("data1", buildJSonMembers(members).toString());
        return gc;
    }

    /**
     * Joining and leaving carry nothing beyond the subtype, chat URI and time.
     */
    public static GroupChatNotificationEventData newJoinGroupChat(String chatUri) {
        return new GroupChatNotificationEventData(chatUri, new Date().getTime(), 0, EventsContract.GroupChatNotification.SubType.JOIN_GROUP);
    }

    public static GroupChatNotificationEventData newAddMember(String chatUri, Collection<GroupChatMemberData> newMembers) {
        GroupChatNotificationEventData gc = new GroupChatNotificationEventData(chatUri, new Date().getTime(), 0, EventsContract.GroupChatNotification.SubType.ADD_MEMBER);
        gc.setData("data1", buildJSonMembers(newMembers).toString());
        return gc;
    }

    /**
     * data1 is the removed member and data2 is the member who removed them.
     */
    public static GroupChatNotificationEventData newDelMember(String chatUri, String memberId, String creatorId) {
        GroupChatNotificationEventData gc = new GroupChatNotificationEventData(chatUri, new Date().getTime(), 0, EventsContract.GroupChatNotification.SubType.DEL_MEMBER);
        gc.setData("data1", memberId);
        gc.setData("data2", creatorId);
        return gc;
    }

    public static GroupChatNotificationEventData newLeaveGroup(String chatUri) {
        return new GroupChatNotificationEventData(chatUri, new Date().getTime(), 0, EventsContract.GroupChatNotification.SubType.LEAVE_GROUP);
    }

    /**
     * data1 names the new admin and data2 the previous one.
     */
    public static GroupChatNotificationEventData newAddAdmin(String chatUri, String newAdminLogin, String oldAdminLogin) {
        GroupChatNotificationEventData gc = new GroupChatNotificationEventData(chatUri, new Date().getTime(), 0, EventsContract.GroupChatNotification.SubType.ADD_ADMINS);
        gc.setData("data1", newAdminLogin);
        gc.setData("data2", oldAdminLogin);
        return gc;
    }

    /**
     * data1 is the admin being demoted and data2 is the member who did it.
     */
    public static GroupChatNotificationEventData newDelAdmin(String chatUri, String degradeAdmin, String actorId) {
        GroupChatNotificationEventData gc = new GroupChatNotificationEventData(chatUri, new Date().getTime(), 0, EventsContract.GroupChatNotification.SubType.DEL_ADMINS);
        gc.setData("data1", degradeAdmin);
        gc.setData("data2", actorId);
        return gc;
    }

    /**
     * Only this factory sets a state when the event is created, fixing it at 2; every other
     * factory keeps the base class's initial state.
     */
    public static GroupChatNotificationEventData newFake(String chatUri) {
        GroupChatNotificationEventData ge = new GroupChatNotificationEventData(chatUri, new Date().getTime(), 0, EventsContract.GroupChatNotification.SubType.FAKE);
        ge.setState(2);
        return ge;
    }

    /**
     * Being private, this constructor lets outside code get instances only through the factories
     * or the copy constructor. The numeric subtype comes from the SubType constant.
     */
    private GroupChatNotificationEventData(String uri, long date, int flags, EventsContract.GroupChatNotification.SubType subType) {
        super(uri, date, flags);
        setSubtype(subType.getSubtype());
    }

    /**
     * Wraps an existing event, for example one read back from storage, and keeps its subtype.
     */
    public GroupChatNotificationEventData(EventData ed) {
        super(ed);
    }

    /**
     * Each member becomes an object with key "l" for the login and "dn" for the display name, in
     * the collection's iteration order. Two members give [{"l":..,"dn":..},{"l":..,"dn":..}], and
     * an empty collection gives []. A JSONException is logged and the method then returns null
     * instead of an array.
     */
    public static JSONArray buildJSonMembers(Collection<GroupChatMemberData> members) {
        try {
            final JSONArray jsonObjectList = new JSONArray();

            for (GroupChatMemberData member : members) {
                JSONObject json = new JSONObject();
                json.put("l", member.getLogin());
                json.put("dn", member.getDisplayName());

                jsonObjectList.put(json);
            }
            return jsonObjectList;
        } catch (JSONException e) {
            Log.e(TAG, "Cannot create json members", e);
        }

        return null;
    }
}
