/*
 * Represents a group chat message event. The chat id is kept in the parent's number field and the
 * message text lives in data1. Constructors that build a fresh event set type 4, and outgoing
 * messages take the peer's user part as chat id, the current time and direction 0.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalvatra.sip.SipUri;

import java.util.Date;

import unique.packagename.events.EventsContract;

public class GroupChatEventData extends EventData {

    public static GroupChatEventData newOutgoingMessage(SipUri sipPeer, String messageBody) {
        return new GroupChatEventData(sipPeer.getUser(), new Date().getTime(), 0, messageBody);
    }

    public GroupChatEventData() {
        // The empty constructor also sets type 4, so instances from getNewData carry it.
        setType(4);
    }

    public GroupChatEventData(EventData data) {
        // Copy, cursor and Parcel construction do not set type 4 themselves and leave the type to
        // the parent.
        super(data);
    }

    public GroupChatEventData(Cursor c) {
        super(c);
    }

    @Override
    public EventData getNewData() {
        return new GroupChatEventData();
    }

    public GroupChatEventData(String id, long timestamp, int direction, String messageBody) {
        super(id, timestamp, direction);
        setType(4);
        setMessageBody(messageBody);
    }

    public GroupChatEventData(String id, long timestamp, int direction) {
        super(id, timestamp, direction);
        setType(4);
    }

    protected void setMessageBody(String messageBody) {
        setData("data1", messageBody);
    }

    @Override
    public
    String getEmailString() {
        // The mail text is the message body alone.
        return getMessageBody();
    }

    @Override
    protected Uri getContentUri() {
        return EventsContract.GroupChat.CONTENT_URI;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected GroupChatEventData(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<GroupChatEventData> CREATOR = new Parcelable.Creator<GroupChatEventData>() {
        @Override
        public GroupChatEventData createFromParcel(Parcel source) {
            return new GroupChatEventData(source);
        }

        @Override
        public GroupChatEventData[] newArray(int size) {
            return new GroupChatEventData[size];
        }
    };

    public String getChatId(){
        // The chat id is the id passed to the constructor; for outgoing messages this is the
        // peer's user part.
        return getNumber();
    }

    @Override
    public String getMessageBody() {
        return getData("data1");
    }
}
