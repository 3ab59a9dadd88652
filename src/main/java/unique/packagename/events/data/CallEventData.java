/*
 * Models a call record holding the peer, direction and duration (in data1), plus a row count taken
 * from a "count" column when the cursor has one. On save it can first copy the call into Android's
 * system call log, before the parent's own save, when the application settings ask for it.
 */
package unique.packagename.events.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CallLog;
import android.text.TextUtils;

import com.jalvatra.sip.SipFormattedUri;

import java.util.Date;

import unique.packagename.VippieApplication;
import unique.packagename.events.EventsContract;

public class CallEventData extends EventData {
    /**
     * The number of rows this entry stands for. It stays 0 unless the cursor carries a "count"
     * column.
     */
    private int rowCount;

    public CallEventData(SipFormattedUri sipPeer, int type, int duration, boolean isNew) {
        super(sipPeer, new Date().getTime(), type);
        setAndFormatDisplayName(sipPeer.getDisplayName());
        setIsNew(isNew);
        setCallDuration(duration);
    }

    public CallEventData(Cursor c) {
        super(c);
        // getColumnIndex returns -1 for a missing column, so rowCount keeps its default of 0.
        int index = c.getColumnIndex("count");
        if (index >= 0) {
            this.rowCount = c.getInt(index);
        }
    }

    public CallEventData() {
    }

    @Override
    public EventData getNewData() {
        return new CallEventData();
    }

    public CallEventData(EventData data) {
        super(data);
    }

    @Override
    protected Uri getContentUri() {
        return EventsContract.Call.CONTENT_URI;
    }

    public int getRowCount() {
        return rowCount;
    }

    @Override
    public int getType() {
        // Every call event reports type 1, whatever the parent stored.
        return 1;
    }

    public int getCallDuration() {
        return getDataInt("data1");
    }

    public void setCallDuration(int duration) {
        setData("data1", duration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // rowCount is written after the parent's fields, and the Parcel constructor reads it back
        // in the same order, so the two must change together.
        dest.writeInt(this.rowCount);
    }

    protected CallEventData(Parcel in) {
        super(in);
        this.rowCount = in.readInt();
    }

    public static final Parcelable.Creator<CallEventData> CREATOR = new Parcelable.Creator<CallEventData>() {
        @Override
        public CallEventData createFromParcel(Parcel source) {
            return new CallEventData(source);
        }

        @Override
        public CallEventData[] newArray(int size) {
            return new CallEventData[size];
        }
    };

    @Override
    protected void save(Context ctx, boolean notify) {
        // The copy happens only when both id and source id are still -1 and the setting is on. The
        // check runs before super.save, so it sees the ids as they were before this save.
        if (this.getId() == -1 && this.getSourceId() == -1 && VippieApplication.getSettings().useNativeCallLog()) {
            addToNativeCallLog(ctx);
        }
        super.save(ctx, notify);
    }

    private void addToNativeCallLog(Context ctx) {
        // An entry without a display name is not copied. The name fills both NUMBER and
        // CACHED_NAME.
        if (!TextUtils.isEmpty(getDisplayName())) {
            ContentValues callLogValues = new ContentValues();
            callLogValues.put(CallLog.Calls.NUMBER, getDisplayName());
            callLogValues.put(CallLog.Calls.DATE, getTimestamp());
            callLogValues.put(CallLog.Calls.DURATION, getDataInt("data1"));
            callLogValues.put(CallLog.Calls.TYPE, translateType(getDirection()));
            // NEW is always 1, so the copied entry appears unseen in the system log.
            callLogValues.put(CallLog.Calls.NEW, 1);
            callLogValues.put(CallLog.Calls.CACHED_NAME, getDisplayName());
            ctx.getContentResolver().insert(CallLog.Calls.CONTENT_URI, callLogValues);
        }
    }

    // Maps the event direction to a native call log type.
    private static int translateType(int type) {
        // Direction 0 or 3 gives 2 (CallLog.Calls.OUTGOING_TYPE), and 1 gives 1 (INCOMING_TYPE).
        // Any other direction, such as 2, falls back to 3 (MISSED_TYPE).
        int logType = 3;
        switch (type) {
        case 0:
        case 3:
            logType = 2;
            break;
        case 1:
            logType = 1;
            break;
        default:
            break;
        }

        return logType;
    }

}
