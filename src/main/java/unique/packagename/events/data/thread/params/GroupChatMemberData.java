package unique.packagename.events.data.thread.params;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;

import java.util.Map;

import org.json.JSONObject;

import unique.packagename.contacts.ContactsDAOProvider;

/**
 * A member (or guest) of a group chat, stored in thread_params with mime_type 1: data1 login,
 * data2 display name, data3 admin flag, data4 status, data5 type. Group JSON keys: "l" login,
 * "dn" display name, "a" admin, "s" status. The conference state (connection status, media, call
 * process id) is kept in memory only.
 */
public class GroupChatMemberData extends ThreadParamData implements Parcelable {

	public enum Type {
		MEMBER, GUEST
	}

	public enum Status {
		JOINED, WAITING, LEFT, DELETED
	}

	/**
	 * Media of a member in the group conference; NONE when connected without media.
	 */
	public enum MediaType {
		NONE, AUDIO, VIDEO
	}

	private int connectionStatus;
	private MediaType mediaType;
	private String processId = "";
	private Contact contact;

	private GroupChatMemberData() {
		super(1);
	}

	public GroupChatMemberData(Cursor cursor, int startColumn) {
		super(cursor, startColumn);
	}

	public static GroupChatMemberData newInstance(JSONObject json, Type type) {
		GroupChatMemberData member = new GroupChatMemberData();
		member.setData("data1", json.optString("l"));
		member.setData("data5", type.name());
		member.updateData(json);
		return member;
	}

	/**
	 * @param status status name, JOINED when null or empty.
	 */
	public static GroupChatMemberData newInstance(String login, String displayName, String status) {
		GroupChatMemberData member = new GroupChatMemberData();
		member.setData("data1", login);
		member.setData("data2", displayName);
		member.setData("data5", Type.MEMBER.name());
		member.setStatus(parseStatus(status, Status.JOINED));
		return member;
	}

	/**
	 * A member known only from a conference status ("login" for members, "guest" for guests).
	 */
	public static GroupChatMemberData newInstanceFromConfStatus(JSONObject json, Type type) {
		GroupChatMemberData member = new GroupChatMemberData();
		member.setData("data1", json.has("login") ? json.optString("login") : json.optString("guest", json.optString("l")));
		member.setData("data2", json.optString("display_name", json.optString("dn")));
		member.setStatus(Status.JOINED);
		member.updateConfStatus(json, type);
		return member;
	}

	/**
	 * Takes the display name, admin flag and status the group JSON carries.
	 */
	public void updateData(JSONObject json) {
		if (json.has("dn")) {
			setData("data2", json.optString("dn"));
		}
		if (json.has("a")) {
			setAdmin(json.optBoolean("a") || json.optInt("a") == 1);
		}
		setStatus(parseStatus(json.optString("s"), getStatus()));
	}

	/**
	 * Conference state: "status" connection status (100 calling, 400 disconnected), "media"
	 * (audio or video), "pid" call process id.
	 */
	public void updateConfStatus(JSONObject json, Type type) {
		setData("data5", type.name());
		updateCallIdStatus(json);
		if (json.has("media")) {
			String media = json.optString("media");
			mediaType = "audio".equalsIgnoreCase(media) ? MediaType.AUDIO
					: "video".equalsIgnoreCase(media) ? MediaType.VIDEO : MediaType.NONE;
		}
	}

	public void updateCallIdStatus(JSONObject json) {
		connectionStatus = json.optInt("status", connectionStatus);
		processId = json.optString("pid", processId);
	}

	private static Status parseStatus(String status, Status defaultStatus) {
		for (Status it : Status.values()) {
			if (it.name().equalsIgnoreCase(status)) {
				return it;
			}
		}
		return defaultStatus;
	}

	/**
	 * Looks up the contact of this login in the address book.
	 */
	public GroupChatMemberData bindContact() {
		contact = ContactsDAOProvider.getProvider().fetchByPhoneNumber(getLogin(), false);
		return this;
	}

	public Contact getContact() {
		return contact;
	}

	public String getLogin() {
		return getData("data1");
	}

	/**
	 * The contact's name once bound, else the name the group gave.
	 */
	public String getDisplayName() {
		if (contact != null && !TextUtils.isEmpty(contact.getDisplayName())) {
			return contact.getDisplayName();
		}
		String displayName = getData("data2");
		return TextUtils.isEmpty(displayName) ? getLogin() : displayName;
	}

	public boolean isAdmin() {
		return "1".equals(getData("data3"));
	}

	public void setAdmin(boolean admin) {
		setData("data3", admin ? "1" : "0");
	}

	public Status getStatus() {
		return parseStatus(getData("data4"), Status.JOINED);
	}

	public void setStatus(Status status) {
		setData("data4", status.name());
	}

	public int getConnectionStatus() {
		return connectionStatus;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	public String getProcessId() {
		return processId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(getId());
		dest.writeInt(getAllData().size());
		for (Map.Entry<String, String> entry : getAllData().entrySet()) {
			dest.writeString(entry.getKey());
			dest.writeString(entry.getValue());
		}
		dest.writeInt(connectionStatus);
		dest.writeInt(mediaType == null ? -1 : mediaType.ordinal());
		dest.writeString(processId);
	}

	private GroupChatMemberData(Parcel in) {
		super(1);
		setId(in.readLong());
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			setData(in.readString(), in.readString());
		}
		connectionStatus = in.readInt();
		int media = in.readInt();
		mediaType = media < 0 ? null : MediaType.values()[media];
		processId = in.readString();
	}

	public static final Parcelable.Creator<GroupChatMemberData> CREATOR = new Parcelable.Creator<GroupChatMemberData>() {
		public GroupChatMemberData createFromParcel(Parcel in) {
			return new GroupChatMemberData(in);
		}

		public GroupChatMemberData[] newArray(int size) {
			return new GroupChatMemberData[size];
		}
	};

	@Override
	public String toString() {
		return "GroupChatMemberData{" + "id=" + getId() + ", data=" + getAllData() + ", connectionStatus=" + connectionStatus
				+ ", mediaType=" + mediaType + ", processId='" + processId + '\'' + '}';
	}
}
