/*
 * Holds a plain text chat message, with its body in data1 and its status in the state column. New
 * messages get type 3 from both the default constructor, which getNewData uses, and the full
 * constructor. newOutgoingMessage adds a short random conf id and attaches a thread built from the
 * contact, or from the display name when no contact is given.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipFormattedUri;

import java.util.Date;
import java.util.UUID;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.thread.ThreadData;

/**
 * Used for storing Message data.
 *
 * @see EventData
 */
public class MessageEventData extends EventData {

    public MessageEventData() {
        // Type 3 is set here too, so instances created through getNewData match those made by the
        // full constructor.
        setType(3);
    }

    public MessageEventData(EventData ed) {
        super(ed);
    }

    public MessageEventData(Cursor cursor) {
        super(cursor);
    }

    public MessageEventData(SipFormattedUri formattedUri, long dateOfCreation, int status, String messageBody) {
        super(formattedUri, dateOfCreation, status);
        setType(3);
        setMessageBody(messageBody);
    }

    @Override
    public EventData getNewData() {
        return new MessageEventData();
    }

    /**
     * Creates new <code>MessageEventData</code> with specified number
     * and message body.
     */
    public static MessageEventData newOutgoingMessage(SipFormattedUri number, String messageBody, @Nullable Contact contact) {
        MessageEventData messageEventData = new MessageEventData(number, new Date().getTime(), 0, messageBody);
        // Six characters of a random UUID serve as the conf id.
        messageEventData.setConfId(UUID.randomUUID().toString().substring(2, 8));

        // Without a contact, the thread is named after the event's own display name.
        if (contact != null) {
            messageEventData.setThread(ThreadData.newInstanceFromContact(messageEventData, contact));
        } else {
            messageEventData.setThread(new ThreadData(messageEventData, messageEventData.getDisplayName()));
        }

        return messageEventData;
    }

    @Override
    protected Uri getContentUri() {
        return EventsContract.Message.CONTENT_URI;
    }

    @Override
    public String getMessageBody() {
        return getData("data1");
    }

    @Override
    public String getEmailString() {
        return getMessageBody();
    }

    public void setMessageBody(String text) {
        setData("data1", text);
    }

    /**
     * Status reads and writes the state column rather than a dataN slot.
     */
    public int getStatus() {
        return getDataInt("state");
    }

    public void setStatus(int status) {
        setData("state", status);
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares only getNumber, so two messages to the same number count as equal
        // whatever their bodies, dates or conf ids.
        if (o instanceof MessageEventData) {
            MessageEventData md = (MessageEventData) o;

            if (getNumber().equals(md.getNumber())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected MessageEventData(Parcel in) {
        super(in);
    }

    /**
     * Unparcelling through this creator yields a MessageEventData holding the fields the base
     * class writes.
     */
    public static final Parcelable.Creator<MessageEventData> CREATOR = new Parcelable.Creator<MessageEventData>() {
        public MessageEventData createFromParcel(Parcel source) {
            return new MessageEventData(source);
        }

        public MessageEventData[] newArray(int size) {
            return new MessageEventData[size];
        }
    };
}
