/*
 * Models a group chat as a ThreadData of type 4 whose number is the group id. Subject, owner
 * login, timestamps and the photo and video flags live in th_data slots, and members and guests
 * sit in a map keyed by login. The object can be built from cursor rows (thread columns followed
 * by member columns), from a parcel, or from server JSON through updateData, which merges the
 * listed members and guests and drops any login no longer listed. save writes the thread and then
 * either deletes its member rows or reconciles them against the group already stored. Live
 * conference changes arrive as SIP info JSON or through asynchronous HTTP status actions that
 * report back via OnRefreshResponse, and all of these paths mutate the same member map in place.
 */
package unique.packagename.events.data.thread;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.events.data.thread.params.ThreadParamData;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.messages.groupchat.GroupEntityImpl;
import unique.packagename.messages.groupchat.GroupVideoSeenHashSet;
import unique.packagename.messages.groupchat.action.GcGetConferenceStatusAction;
import unique.packagename.messages.groupchat.action.GcGetStatusAction;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.StringUtils;
import unique.packagename.util.VersionManager;

public class GroupChatThreadData extends ThreadData {

    private static final String GROUP_CHAT_MEMBER = "gm";
    private static final String GROUP_CHAT_GUEST = "gg";

    private static final String TIME_STAMP_PARAM = "ts";
    private static final String SUBJECT_PARAM = "gs";
    private static final String OWNER_PARAM = "go";
    private static final String PHOTO_TIME_STAMP_PARAM = "at";
    private static final String PHOTO_EXIST_PARAM = "ae";
    private static final String VIDEO_TIMESTAMP_PARAM = "vt";

    private static final String CONFERENCE_SPEAKING_INFO_PARAM = "conference-speaking-info";
    public static final String CONFERENCE_STATUS_PARAM = "conference-status";

    /**
     * Keyed by login; holds members and guests together, and is shared and mutated by the JSON,
     * cursor, SIP and HTTP update paths.
     */
    private HashMap<String, GroupChatMemberData> mMembersMap;
    /**
     * Set only by SIP speaking info, and empty when nobody is speaking. writeToParcel writes only
     * the map after the parent state, so these two values are not carried across a parcel.
     */
    private String currentSpeakingLogin = "";
    private String currentSpeakingDN = "";

    public static final String TAG = "GroupChatThreadData";

    public GroupChatThreadData(final Cursor cursor, final int startingIndex) {
        super(cursor, startingIndex);
    }

    /**
     * Reads a count and then that many login and member pairs, in the same order writeToParcel
     * writes them.
     */
    protected GroupChatThreadData(final Parcel theParcel) {
        super(theParcel);
        final int size = theParcel.readInt();
        mMembersMap = new HashMap<String, GroupChatMemberData>(size);
        for (int i = 0; i < size; i++) {
            final String key = theParcel.readString();
            final GroupChatMemberData value = theParcel.readParcelable(GroupChatMemberData.class.getClassLoader());

            mMembersMap.put(key, value);
        }
    }

    public GroupChatThreadData(String gcId) {
        setNumber(gcId);
        setType(4);

        if (mMembersMap == null) {
            mMembersMap = new HashMap<String, GroupChatMemberData>();
        }
    }

    /**
     * Keeps the caller's map itself as the member map, so later changes on either side are seen by
     * both.
     */
    private GroupChatThreadData(String gcId, String owner, String timeStamp, long photoTimeStamp,
            HashMap<String, GroupChatMemberData> members) {
        setNumber(gcId);
        setData("th_data1", owner);
        setData("th_data2", timeStamp);
        setPhotoTimeStamp(photoTimeStamp);

        mMembersMap = members;
        setType(4);
    }

    private GroupChatThreadData(String gcId, JSONObject json) throws JSONException {
        setNumber(gcId);
        setType(4);
        updateData(json);
    }

    /**
     * Sync is marked unfinished. The last modify date comes from "sdt", or, when that is empty,
     * from the event's timestamp formatted as a date and time in the default time zone.
     */
    private GroupChatThreadData(String gcId, final JSONObject json, final EventData eventData) throws JSONException {
        setNumber(gcId);
        updateData(json);
        setType(4);
        setSyncFinished(false);

        String lastModifyTime = json.optString("sdt");

        if (TextUtils.isEmpty(lastModifyTime)) {
            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(eventData.getTimestamp());
            final SimpleDateFormat format = new SimpleDateFormat("yyy-MM-dd'T'HH:mm:ss");
            setLastModifyDate(format.format(calendar.getTime()));
        } else {
            setLastModifyDate(lastModifyTime);
        }
    }

    public static GroupChatThreadData newInstance(String number) {
        return new GroupChatThreadData(number);
    }

    public static GroupChatThreadData newInstance(String gcId, String owner, HashMap<String, GroupChatMemberData> members) {
        return new GroupChatThreadData(gcId, owner, "", 0, members);
    }

    public static GroupChatThreadData newInstance(String gcId, JSONObject json) throws JSONException {
        return new GroupChatThreadData(gcId, json);
    }

    public static GroupChatThreadData newInstance(String gcId, JSONObject json, EventData data) throws JSONException {

        return new GroupChatThreadData(gcId, json, data);
    }

    public GroupChatThreadData(final Cursor cursor) {
        this(cursor, 0);
    }

    /**
     * Every call overwrites subject, owner and timestamp, and optString turns a missing key into
     * an empty string.
     */
    public GroupChatThreadData updateData(JSONObject json) throws JSONException {

        setName(json.optString(SUBJECT_PARAM));
        setData("th_data1", json.optString(OWNER_PARAM));
        setData("th_data2", json.optString(TIME_STAMP_PARAM));
        String dateStr = json.optString(PHOTO_TIME_STAMP_PARAM);
        // An empty photo time stores "0", while a parse failure only logs and leaves the previous
        // th_data3 value in place.
        if (TextUtils.isEmpty(dateStr)) {
            setData("th_data3", "0");
        } else {
            try {
                setPhotoTimeStamp(VersionManager.SDF.parse(dateStr).getTime());
            } catch (ParseException e) {
                Log.e("GroupChatData", "cannot parse date", e);
            }
        }
        // The photo counts as present only when "ae" is the number 1, since optInt returns 0 for a
        // missing key.
        setData("th_data4", json.optInt(PHOTO_EXIST_PARAM) == 1);

        String videoTimestamp = json.optString(VIDEO_TIMESTAMP_PARAM, "-1");
        // A missing or empty "vt" becomes "-1". Any other value sets the video file id to the
        // group id, so video paths are named after the group and not after the timestamp.
        if (StringUtils.isNullOrEmpty(videoTimestamp)) {
            videoTimestamp = "-1";
        }

        boolean videoExist = !videoTimestamp.equals("-1");
        if (videoExist) {
            setVideoFileId(getGcId());
        } else {
            setVideoFileId("");
        }

        if (mMembersMap == null) {
            mMembersMap = new HashMap<String, GroupChatMemberData>();
        }

        // Starts with every known login; updateMembers removes each login it sees, and whatever is
        // left is then dropped. For example, with map {a, b}, "gm" [a] and "gg" [c], a is updated,
        // c is added as a guest and b is removed.
        Set<String> outdatedLogins = new HashSet<String>(mMembersMap.keySet());

        // A missing array is skipped, so JSON with neither "gm" nor "gg" empties the map. An array
        // element that is not an object throws a JSONException before any outdated login is
        // removed.
        updateMembers(json.optJSONArray(GROUP_CHAT_MEMBER), GroupChatMemberData.Type.MEMBER, outdatedLogins);
        updateMembers(json.optJSONArray(GROUP_CHAT_GUEST), GroupChatMemberData.Type.GUEST, outdatedLogins);

        for (String login : outdatedLogins) {
            mMembersMap.remove(login);
        }
        return this;
    }

    private void updateMembers(JSONArray jsonArray, GroupChatMemberData.Type type, Set<String> outdatedLogins)
            throws JSONException {
        if (jsonArray != null) {

            JSONObject jsonObject = null;
            String login = "";

            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                login = jsonObject.optString("l");

                // A known login is updated in place through the member's own updateData; only a
                // new login is created with this array's type. Entries lacking "l" all share the
                // empty-string key.
                if (mMembersMap.containsKey(login)) {
                    mMembersMap.get(login).updateData(jsonObject);
                } else {
                    final GroupChatMemberData member = GroupChatMemberData.newInstance(jsonObject, type);
                    mMembersMap.put(login, member);
                }

                outdatedLogins.remove(login);
            }
        }
    }

    @Override
    protected void parse(Cursor c, int startingIndex) {
        super.parse(c, startingIndex);

        // member columns follow the thread columns
        final int idx = startingIndex + 13 + 1;
        final int count = c.getColumnCount();

        if (mMembersMap == null) {
            mMembersMap = new HashMap<String, GroupChatMemberData>();
        }

        // Rewinds to the first row and walks every row, reading one member per row and skipping
        // rows whose member data is empty; the cursor ends past the last row.
        if (count > idx && c.moveToFirst()) {
            GroupChatMemberData member = new GroupChatMemberData(c, idx);
            if (!member.getAllData().isEmpty() && !member.getAllData().isEmpty()) {
                mMembersMap.put(member.getLogin(), member);
            }

            while (c.moveToNext()) {

                member = new GroupChatMemberData(c, idx);

                if (member.getAllData().size() != 0) {
                    mMembersMap.put(member.getLogin(), member);
                }
            }
        }
    }

    public String getSubject() {
        return getName();
    }

    // OWNER LOGIN not OWNER DISPLAY NAME
    public String getOwnerLogin() {
        return getData("th_data1");
    }

    public GroupChatMemberData getOwnerData() {
        return mMembersMap.get(getOwnerLogin());
    }

    public String getOwnerDisplayName() {
        GroupChatMemberData data = getOwnerData();

        // Returns an empty string when the owner login has no entry in the member map.
        return (data != null) ? data.bindContact().getDisplayName() : "";
    }

    public String getTimeStamp() {
        return getData("th_data2");
    }

    public long getPhotoTimeStamp() {
        return getDataLong("th_data3");
    }

    public boolean isPhotoExist() {
        return getDataBoolean("th_data4");
    }

    public void setVideoFileId(String videoFileId) {
        setData("th_data6", videoFileId);
    }

    public String getVideoFileId() {
        return getData("th_data6");
    }

    public String getPhotoPath() {
        // The path is derived from the group id under the avatars folder, not from any stored
        // value.
        return (StorageUtils.getFolder("avatars/") + getGcId() + ".jpg");
    }

    public boolean hasVideo() {
        // True only when a video file id is stored, which updateData does only when "vt" carries a
        // value other than "-1".
        return !TextUtils.isEmpty(getVideoFileId());
    }

    public String getVideoUri() {

        final String videoFileId = getVideoFileId();
        if (TextUtils.isEmpty(videoFileId)) {
            return "";
        }

        return AvatarManager.getFileGroupVideoPath(videoFileId);
    }

    public String getVideoThumbUri() {
        final String videoFileId = getVideoFileId();
        if (TextUtils.isEmpty(videoFileId)) {
            return "";
        }
        return AvatarManager.getFileGroupChatVideoThumbPath(videoFileId);
    }

    public void setPhotoTimeStamp(long timeStamp) {
        setData("th_data3", timeStamp);
    }

    public void setStatus(GroupChatMemberData.Status status) {
        // Acts on the entry for the signed-in user name from settings, and does nothing when that
        // user is not in the map.
        final GroupChatMemberData data = mMembersMap.get(VippieApplication.getSettings().getUserName());

        if (data != null) {
            data.setStatus(status);
        }
    }

    public GroupChatMemberData.Status getStatus() {
        final GroupChatMemberData data = mMembersMap.get(VippieApplication.getSettings().getUserName());

        // Returns null when the signed-in user has no entry in the map.
        return (data != null) ? data.getStatus() : null;
    }

    public Collection<GroupChatMemberData> getMembers() {
        // Returns the map's live values view, and getLoginMembersMap returns the map itself, so
        // callers' changes alter this thread.
        return mMembersMap.values();
    }

    public Map<String, GroupChatMemberData> getLoginMembersMap() {
        return mMembersMap;
    }

    public GroupChatMemberData getMember(String login) {
        return mMembersMap.get(login);
    }

    public GroupChatMemberData removeMember(String login) {
        return mMembersMap.remove(login);
    }

    public void addMembers(Map<String, GroupChatMemberData> members) {
        mMembersMap.putAll(members);
    }

    public void setSubject(String subject) {
        setName(subject);
    }

    public String getGcId() {
        return getNumber();
    }

    @Override
    public void save(Context context, String accountName, int accountType, boolean force) {
        // Member rows are written after the thread and tied to getId(). A null map skips member
        // work, and force deletes this thread's member rows (mime_type=1) instead of saving them.
        super.save(context, accountName, accountType, force);

        if (mMembersMap != null) {
            if (force) {
                deleteAllMembers(context);
            } else {
                saveMembers(context);
            }
        }
    }

    private void deleteAllMembers(Context context) {
        context.getContentResolver().delete(ThreadParamData.getContentUri(),
                "thread_id=" + getId() + " AND mime_type=1", null);
    }

    private void saveMembers(Context context) {
        // Starts as a copy of every in-memory member, and each stored member's login is removed
        // from it. After the loop it holds only members with no stored counterpart, and these are
        // saved with false.
        Map<String, GroupChatMemberData> membersOutdated = new HashMap<String, GroupChatMemberData>(mMembersMap);

        for (GroupChatMemberData fetchedMember : GroupEntityImpl.getInstance().fetchGroup(context, getGcId())
                .getLoginMembersMap().values()) {
            GroupChatMemberData theMember = mMembersMap.get(fetchedMember.getLogin());

            if (theMember != null) {
                if (!fetchedMember.equals(theMember)) {
                    // The stored row id is copied so the save targets the existing row; members
                    // equal to the stored ones are not written.
                    theMember.setId(fetchedMember.getId());
                    theMember.save(context, getId(), false);
                }
            } else {
                // A stored member that is no longer in the map is saved with true.
                fetchedMember.save(context, getId(), true);
            }

            membersOutdated.remove(fetchedMember.getLogin());
        }

        for (GroupChatMemberData member : membersOutdated.values()) {
            member.save(context, getId(), false);
        }

    }

    public boolean isVideoSeen() {
        String videoFileId = getVideoFileId();
        // Seen state is kept in the shared GroupVideoSeenHashSet and keyed by the video file id
        // (the group id), not on this object.
        return GroupVideoSeenHashSet.getInstance().isVideoSeen(videoFileId);

    }

    public void setVideoSeen(boolean seen) {
        // wykonywane jźż gdy zobaczyłem video na czacie grupowym
        String videoFileId = getVideoFileId();
        GroupVideoSeenHashSet.getInstance().setVideoSeenAndPublish(videoFileId, seen);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel theParcel, int flags) {
        super.writeToParcel(theParcel, flags);

        // Writes the count, then login and member pairs after the parent state; the Parcel
        // constructor reads them back in exactly this order.
        theParcel.writeInt(mMembersMap.size());
        for (Map.Entry<String, GroupChatMemberData> entry : mMembersMap.entrySet()) {
            theParcel.writeString(entry.getKey());
            theParcel.writeParcelable(entry.getValue(), flags);
        }
    }

    public static final Parcelable.Creator<GroupChatThreadData> CREATOR = new Parcelable.Creator<GroupChatThreadData>() {
        public GroupChatThreadData createFromParcel(Parcel in) {
            return new GroupChatThreadData(in);
        }

        public GroupChatThreadData[] newArray(int size) {
            return new GroupChatThreadData[size];
        }
    };

    @Override
    public String toString() {
        return "GroupChatThreadData{" + "mMembersMap=" + mMembersMap + '}';
    }

    /**
     * Method updating conference status for choosen member for GroupChat
     * 
     * @param jsonObject - json from JsonApi object
     */
    public void updateHttpConfStatus(JSONObject jsonObject, GroupChatMemberData.Type type) {
        // Only updates a member already in the map; an unknown login is just logged, unlike the
        // SIP status path, which adds one.
        String login = jsonObject.optString("l");
        GroupChatMemberData member = getMember(login);
        if (member != null) {
            member.updateConfStatus(jsonObject, type);
        } else {
            Log.w(TAG, "Cannot found member to conf status:" + jsonObject.toString());
        }
    }

    /**
     * Method updating call id status of the member named by "l" in the json
     * */

    public void updateCallMember(JSONObject jsonObject) {
        String login = jsonObject.optString("l");
        GroupChatMemberData member = getMember(login);
        if (member != null) {
            // As with the conf status, an unknown login leaves the map untouched.
            member.updateCallIdStatus(jsonObject);
        } else {
            Log.w(TAG, "Cannot found member for updateCallMember:" + jsonObject.toString());
        }
    }

    /**
     * Method responsible for updating conference status action and conference speaking
     * from Json API call and Conference status call
     * **/
    public void requestRefreshDataAsync(Context ctx, final boolean statusAction, final boolean confAction, final OnRefreshResponse listener) {
        // Both actions are built on every call, even when only one is executed.
        GcGetStatusAction gcGetStatusAction = new GcGetStatusAction(this);
        GcGetConferenceStatusAction gcGetConferenceStatusAction = new GcGetConferenceStatusAction(this);

        HttpRequestAsyncTask refreshTask = new HttpRequestAsyncTask(ctx) {
            @Override
            public void onResponseResult(HttpActionResponse response) {
                super.onResponseResult(response);

                if (listener != null) {
                    if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
                        // When both actions run, the responses come back in execution order: index
                        // 0 is the status result and index 1 the conference result. Each result
                        // object is cast to GroupChatThreadData.
                        if (statusAction && confAction) {
                            List<HttpActionResponse> responses = response.getResponses();
                            listener.onStatusResponse((GroupChatThreadData) responses.get(0).getObj());
                            listener.onConferenceStatusResponse((GroupChatThreadData) responses.get(1).getObj());
                        } else if (statusAction) {
                            listener.onStatusResponse((GroupChatThreadData) response.getObj());
                        } else {
                            listener.onConferenceStatusResponse((GroupChatThreadData) response.getObj());
                        }
                    } else {
                        // Any non-OK status reports the status code; with a null listener, nothing
                        // happens beyond the parent handling.
                        listener.onError(response.getStatusCode());
                    }
                }
            }
        };

        // When neither flag is set, the final branch runs the conference status action alone.
        if (statusAction && confAction) {
            refreshTask.execute(gcGetStatusAction, gcGetConferenceStatusAction);
        } else if (statusAction) {
            refreshTask.execute(gcGetStatusAction);
        } else {
            refreshTask.execute(gcGetConferenceStatusAction);
        }
    }

    public void updateViaSipInfo(JSONObject jsonObject) {

        try {
            // A missing "gid" or "action" throws a JSONException, which is caught and logged
            // below, so no state changes. A gid for another group is logged and ignored.
            Object gid = jsonObject.getString("gid");
            if (gid.equals(getGcId())) {

                switch (jsonObject.getString("action")) {
                    case CONFERENCE_STATUS_PARAM:
                        updateSipMemberStatus(jsonObject);
                        break;
                    case CONFERENCE_SPEAKING_INFO_PARAM:
                        updateSipSpeakingInfo(jsonObject);
                        break;
                    default:
                        Log.w(TAG, "Cannot recognize SipInfo action:" + jsonObject.getString("action"));
                        break;
                }

            } else {
                Log.w(TAG, "Wrong group chat status:" + jsonObject);
            }
        } catch (JSONException e) {
            Log.e(TAG, "", e);
        }
    }

    private void updateSipSpeakingInfo(JSONObject jsonObject) throws JSONException {
        // A "speaking" value of 1 sets both fields, and any other or missing value clears them.
        // The display name is assigned before the login lookup, so a message with neither "login"
        // nor "guest" throws after changing only currentSpeakingDN.
        if (jsonObject.optInt("speaking") == 1) {
            currentSpeakingDN = jsonObject.getString("display_name");
            if (jsonObject.has("login")) {
                currentSpeakingLogin = jsonObject.getString("login");
            } else {
                currentSpeakingLogin = jsonObject.getString("guest");
            }
        } else {
            currentSpeakingDN = "";
            currentSpeakingLogin = "";
        }
    }

    private void updateSipMemberStatus(JSONObject jsonObject) throws JSONException {
        String login = "";
        GroupChatMemberData.Type type = null;
        // A "login" key marks a member; otherwise the "guest" key is read as a guest. An unknown
        // login is added as a new entry built from the status JSON.
        if (jsonObject.has("login")) {
            type = GroupChatMemberData.Type.MEMBER;
            login = jsonObject.getString("login");
        } else {
            type = GroupChatMemberData.Type.GUEST;
            login = jsonObject.getString("guest");
        }

        GroupChatMemberData groupChatMemberData = mMembersMap.get(login);

        if (groupChatMemberData != null) {
            groupChatMemberData.updateConfStatus(jsonObject, type);
        } else {
            mMembersMap.put(login, GroupChatMemberData.newInstanceFromConfStatus(jsonObject, type));
        }

    }

    public String getCurrentSpeakingLogin() {
        return currentSpeakingLogin;
    }

    public String getCurrentSpeakingDN() {
        return currentSpeakingDN;
    }

    public GroupChatMemberData getMemberByNumber(String dn) {
        // Compares each display name with dn and returns the first match in the map's iteration
        // order, or null when none matches.
        for (Map.Entry<String, GroupChatMemberData> entry : mMembersMap.entrySet()) {
            GroupChatMemberData data = entry.getValue();
            if (data.getDisplayName().equals(dn))
                return data;
        }
        return null;
    }

    /**
     * Callbacks for requestRefreshDataAsync. When both actions ran, onStatusResponse is called
     * before onConferenceStatusResponse, and a non-OK response calls only onError.
     */
    public interface OnRefreshResponse {
        public void onStatusResponse(GroupChatThreadData groupChatThreadData);

        public void onConferenceStatusResponse(GroupChatThreadData groupChatThreadData);

        public void onError(int status);
    }
}
