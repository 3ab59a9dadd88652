/*
 * Models one stored message or conversation event: it can be built from a provider cursor row, a
 * Parcel, a SIP address, or a copy of another event, and it is written back through ContentValues.
 * Fixed columns become typed fields, and the rest travel in the string map `data`, which
 * subclasses fill in `parse` and send back through `createContentValues`. The save methods tie a
 * `dirty` counter to `processTimestamp` to schedule retries with the delay table. The SIP and HTTP
 * bodies are built from the state, the direction, the conf id, an optional replied-to event
 * serialized with Gson, and the body hooks that subclasses override.
 */
package unique.packagename.events.data;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.json.MetadataJson;
import unique.packagename.events.json.MetadataReplay;
import unique.packagename.util.SafeSimpleDateFormat;
import unique.packagename.util.SipNumberConverter;

public class EventData implements Parcelable {

    private static final String TAG = "EventData";

    // Retry delays in seconds, picked by the current dirty count
    private static final List<Integer> ERROR_PROCESS_TIME_DELAY_SEC = new ArrayList<>();
    /**
     * Tag words put inside the "~[TAG:confId]" prefix built by getSipFormatedBody: ID for outgoing
     * messages, CONF and READ for incoming state 0 and 1.
     */
    public static final String TYPE_MSG = "ID";
    public static final String TYPE_CONF = "CONF";
    public static final String TYPE_READ = "READ";

    /**
     * Rebuilds events through the Parcel constructor, so the read order there must match
     * writeToParcel.
     */
    public static final Parcelable.Creator<EventData> CREATOR = new Parcelable.Creator<EventData>() {
        public EventData createFromParcel(Parcel in) {
            return new EventData(in);
        }

        public EventData[] newArray(int size) {
            return new EventData[size];
        }
    };

    static {
        ERROR_PROCESS_TIME_DELAY_SEC.add(0);
        ERROR_PROCESS_TIME_DELAY_SEC.add(10);
        ERROR_PROCESS_TIME_DELAY_SEC.add(60);
        ERROR_PROCESS_TIME_DELAY_SEC.add(300);
        ERROR_PROCESS_TIME_DELAY_SEC.add(3600);
    }

    @SerializedName("id")
    private long id = -1;

    @SerializedName("sourceId")
    private int sourceId = -1;

    @SerializedName("confId")
    private String confId = "";

    @SerializedName("number")
    private String number;

    @SerializedName("displayName")
    private String displayName;

    @SerializedName("gcFrom")
    private String gcFrom;

    @SerializedName("timestamp")
    private long timestamp;

    @SerializedName("timestampDate")
    private long timestampDate;

    @SerializedName("modifyTimestamp")
    private long modifyTimestamp;

    @SerializedName("processTimestamp")
    private long processTimestamp;

    @SerializedName("direction")
    private int direction;

    @SerializedName("state")
    private int state;

    @SerializedName("dirty")
    private int dirty;

    @SerializedName("pay")
    private boolean pay;

    @SerializedName("sync")
    private boolean sync;

    @SerializedName("isNew")
    private int isNew;

    @SerializedName("isStar")
    private int isStar;

    @SerializedName("isDeleted")
    private int isDeleted;

    @SerializedName("error")
    private String error;

    @SerializedName("flags")
    private int flags;

    @SerializedName("type")
    private int type;

    @SerializedName("subType")
    private int subType;

    @SerializedName("size")
    private long size;

    @SerializedName("transferredBytes")
    private long transferredBytes;

    private ThreadData thread;

    private String confIdReplay;

    protected EventData eventDataReplay;

    @SerializedName("data")
    private Map<String, String> data = new HashMap<>();

    public EventData() {

    }

    /**
     * Factory used by cloneDataToForward, so a subclass that overrides it gets forwarded copies of
     * its own type.
     */
    public EventData getNewData() {
        return new EventData();
    }

    /**
     * Copies every scalar field and makes a new HashMap of the data entries. The thread and the
     * replied-to event are the same objects as in the source, not copies.
     */
    public EventData(EventData event) {
        setId(event.getId())
                .setSourceId(event.getSourceId())
                .setConfId(event.getConfId())
                .setNumber(event.getNumber())
                .setDisplayName(event.getDisplayName())
                .setGcFrom(event.getGcFrom())
                .setType(event.getType())
                .setSubtype(event.getSubtype())
                .setTimestamp(event.getTimestamp())
                .setTimestampDate(event.getTimestampDate())
                .setModifyTimestamp(event.getModifyTimestamp())
                .setProcessTimestamp(event.getProcessTimestamp())
                .setDirection(event.getDirection())
                .setState(event.getState())
                .setPay(event.isPay())
                .setSync(event.isSync())
                .setDirty(event.getDirty())
                .setNew(event.getNewInt())
                .setStar(event.getStarInt())
                .setDeleted(event.getDeletedInt())
                .setError(event.getError())
                .setFlags(event.getFlags())
                .setSize(event.getSize())
                .setTransferredBytes(event.getTransferredBytes())
                .setConfIdReplay(event.getConfIdReplay())
                .setEventDataReplay(event.getEventDataReplay())
                .setThread(event.getThread());

        // A new map, so later setData calls on either event leave the other unchanged, though the
        // String values are shared.
        data = new HashMap<>(event.getAllData());
    }

    /**
     * Takes the user part and display name from the SIP address as given, with no prefix trimming,
     * and marks the event as paid when the address is external.
     */
    public EventData(SipUri sipUri, long timeInMillis, int direction) {
        setNumber(sipUri.getUser());
        setDisplayName(sipUri.getDisplayName());
        setPay(sipUri.isExternal());
        setTimestamp(timeInMillis);
        setDirection(direction);
    }

    public EventData(String number, long timeInMillis, int direction) {
        setNumber(number);
        setTimestamp(timeInMillis);
        setDirection(direction);
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them. The data map arrives as a
     * count followed by that many key/value string pairs.
     */
    protected EventData(Parcel in) {
        id = in.readLong();
        sourceId = in.readInt();
        confId = in.readString();
        number = in.readString();
        displayName = in.readString();
        gcFrom = in.readString();
        timestamp = in.readLong();
        timestampDate = in.readLong();
        modifyTimestamp = in.readLong();
        processTimestamp = in.readLong();
        direction = in.readInt();
        state = in.readInt();
        dirty = in.readInt();
        pay = in.readByte() != 0;
        sync = in.readByte() != 0;
        isNew = in.readInt();
        isStar = in.readInt();
        isDeleted = in.readInt();
        error = in.readString();
        flags = in.readInt();
        type = in.readInt();
        subType = in.readInt();
        int dataSize = in.readInt();
        data = new HashMap<>(dataSize);
        for (int i = 0; i < dataSize; i++) {
            String key = in.readString();
            String value = in.readString();
            data.put(key, value);
        }
        size = in.readLong();
        transferredBytes = in.readLong();
        thread = in.readParcelable(ThreadData.class.getClassLoader());
        confIdReplay = in.readString();
        eventDataReplay = in.readParcelable(EventData.class.getClassLoader());
    }

    /**
     * Reads columns by fixed position, so the cursor's projection must keep this layout. Positions
     * 17 and 21 are not read here, 26 holds the replied-to event as JSON, and 27 to 33 are left to
     * parse.
     */
    public EventData(Cursor cursor) {
        setId(cursor.getLong(0))
                .setSourceId(cursor.getInt(1))
                .setConfId(cursor.getString(2))
                .setNumber(cursor.getString(3))
                .setDisplayName(cursor.getString(4))
                .setGcFrom(cursor.getString(5))
                .setType(cursor.getInt(6))
                .setSubtype(cursor.getInt(7))
                .setTimestamp(cursor.getLong(8))
                .setTimestampDate(cursor.getLong(9))
                .setModifyTimestamp(cursor.getLong(10))
                .setProcessTimestamp(cursor.getLong(11))
                .setDirection(cursor.getInt(12))
                .setState(cursor.getInt(13))
                .setPay(cursor.getInt(14))
                .setSync(cursor.getInt(15))
                .setDirty(cursor.getInt(16))
                .setNew(cursor.getInt(18))
                .setStar(cursor.getInt(19))
                .setDeleted(cursor.getInt(20))
                .setError(cursor.getString(22))
                .setFlags(cursor.getInt(23))
                .setSize(cursor.getLong(24));

        setTransferredBytes(cursor.getLong(25));
        parseJsonAndSetEventDataReplay(cursor.getString(26));

        // parse runs while this constructor is still executing, so a subclass override runs before
        // that subclass's own field initializers.
        parse(cursor);

        try {
            // Parse thread from cursor when it carries thread columns.
            // Group chats without a thread number get an empty thread name.
            int threadIndex = cursor.getColumnIndex("th_number");
            // getColumnIndex gives -1 when the column is absent, and the test also skips index 0.
            // A non-empty th_number builds the thread from the cursor starting at the column just
            // before it. An empty one makes a local thread named after the display name, or with
            // an empty name for group chats (type 4).
            if (threadIndex > 0) {
                if (TextUtils.isEmpty(cursor.getString(threadIndex))) {
                    if (isGroupChatType()) {
                        setThread(new ThreadData(this, ""));
                    } else {
                        setThread(new ThreadData(this, this.getDisplayName()));
                    }
                } else {
                    setThread(new ThreadData(cursor, threadIndex - 1));
                }
            }
        } catch (IllegalArgumentException e) {
            // no thread data in this cursor
        }
    }

    /**
     * Override this method if subclasses have more data in cursor and need to parse it.
     */
    protected void parse(Cursor cursor) {
        // Empty or null column values leave their key out of the map, so getData later returns ""
        // and the numeric getters return 0 for them.
        setDataNoEmpty("data1", cursor.getString(27))
                .setDataNoEmpty("data2", cursor.getString(28))
                .setDataNoEmpty("data3", cursor.getString(29))
                .setDataNoEmpty("data4", cursor.getString(30))
                .setDataNoEmpty("data5", cursor.getString(31))
                .setDataNoEmpty("data6", cursor.getString(32))
                .setDataNoEmpty("data7", cursor.getString(33));
    }

    /**
     * Both save and getContentProviderOperation go through this URI, so a subclass can send its
     * rows to another table by overriding it.
     */
    protected Uri getContentUri() {
        return EventsContract.DataColumns.CONTENT_URI;
    }

    public int getType() {
        return type;
    }

    public EventData setType(int type) {
        this.type = type;
        return this;
    }

    public EventData setSubtype(int subType) {
        this.subType = subType;
        return this;
    }

    public int getSubtype() {
        return subType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getGcFrom() {
        return gcFrom;
    }

    public EventData setId(long id) {
        this.id = id;
        return this;
    }

    public EventData setSourceId(int sourceId) {
        this.sourceId = sourceId;
        return this;
    }

    EventData setNumber(String number) {
        this.number = number;
        return this;
    }

    /**
     * Same as setNumber: for chats, the number field holds the chat id.
     */
    public EventData setChatId(String number) {
        return setNumber(number);
    }

    /**
     * Stores the number after SipNumberConverter strips its prefixes. The plain setNumber stores
     * the value unchanged.
     */
    public EventData setAndFormatNumber(String number) {
        setNumber(SipNumberConverter.truncatePrefixesFromNumber(number));
        return this;
    }

    public EventData setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    private EventData setTimestampDate(long timestampDate) {
        this.timestampDate = timestampDate;
        return this;
    }

    private EventData setModifyTimestamp(long modifyTimestamp) {
        this.modifyTimestamp = modifyTimestamp;
        return this;
    }

    public EventData setProcessTimestamp(long processTimestamp) {
        this.processTimestamp = processTimestamp;
        return this;
    }

    public EventData setDirection(int direction) {
        this.direction = direction;
        return this;
    }

    public int getDirection() {
        return direction;
    }

    public boolean isIncoming() {
        // 1 means incoming. cloneDataToForward sets 0, so forwarded copies count as outgoing.
        return direction == 1;
    }

    public EventData setState(int state) {
        this.state = state;
        return this;
    }

    public long getId() {
        return id;
    }

    public int getSourceId() {
        return sourceId;
    }

    public String getConfId() {
        return confId;
    }

    public EventData setConfId(String confId) {
        this.confId = confId;
        return this;
    }

    public String getNumber() {
        return number;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getTimestampDate() {
        return timestampDate;
    }

    public long getModifyTimestamp() {
        return modifyTimestamp;
    }

    public long getProcessTimestamp() {
        return processTimestamp;
    }

    public int getState() {
        return state;
    }

    /**
     * All the overloads store the value as a string (for example setData("n", 5) stores "5"), and
     * the typed getters parse it back.
     */
    public EventData setData(String key, String value) {
        data.put(key, value);
        return this;
    }

    public EventData setData(String key, int value) {
        data.put(key, Integer.toString(value));
        return this;
    }

    public EventData setData(String key, long value) {
        data.put(key, Long.toString(value));
        return this;
    }

    public EventData setData(String key, double value) {
        data.put(key, Double.toString(value));
        return this;
    }

    public EventData setData(String key, boolean value) {
        data.put(key, Boolean.toString(value));
        return this;
    }

    /**
     * Skips null and empty values, so an existing entry under the key is kept rather than
     * overwritten with blank.
     */
    public EventData setDataNoEmpty(String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            data.put(key, value);
        }
        return this;
    }

    public Map<String, String> getAllData() {
        return data;
    }

    /**
     * Keeps the caller's map object itself, so later changes to that map show up in this event.
     */
    public void setAllData(Map<String, String> allData) {
        data = allData;
    }

    public int getDataInt(String key) {
        // Missing keys give 0. A present but non-numeric value makes Integer.parseInt throw
        // NumberFormatException, and the long, double and float getters behave the same way.
        return data.get(key) != null ? Integer.parseInt(data.get(key)) : 0;
    }

    public long getDataLong(String key) {
        return data.get(key) != null ? Long.parseLong(data.get(key)) : 0;
    }

    public double getDataDouble(String key) {
        return data.get(key) != null ? Double.parseDouble(data.get(key)) : 0;
    }

    public float getDataFloat(String key) {
        return data.get(key) != null ? Float.parseFloat(data.get(key)) : 0;
    }

    public boolean getDataBoolean(String key) {
        // Only the text "true" (in any case) gives true; any other stored value, like a missing
        // key, gives false.
        return data.get(key) != null ? Boolean.parseBoolean(data.get(key)) : false;
    }

    public String getData(String key) {
        // Returns "" instead of null for a missing key, so callers can concatenate the result
        // directly.
        return data.get(key) != null ? data.get(key) : "";
    }

    EventData setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public EventData setAndFormatDisplayName(String displayName) {
        setDisplayName(SipNumberConverter.truncatePrefixesFromDisplayName(displayName));
        return this;
    }

    /**
     * Applies the prefix-trimming setters to both the user part and the display name of the
     * address.
     */
    public EventData setAndFormatUri(SipUri sipUri) {
        setAndFormatNumber(sipUri.getUser());
        setAndFormatDisplayName(sipUri.getDisplayName());
        return this;
    }

    public EventData setGcFrom(String from) {
        gcFrom = from;
        return this;
    }

    public EventData setAndFormatGcFrom(String gcFrom) {
        this.gcFrom = SipNumberConverter.truncatePrefixesFromNumber(gcFrom);
        return this;
    }

    public EventData setNew(int num) {
        isNew = num;
        return this;
    }

    public EventData setIsNew(boolean isNew) {
        this.isNew = isNew ? 1 : 0;
        return this;
    }

    /**
     * The boolean form also sets sync to true. The int form below, used by the cursor constructor
     * and updateSync, leaves sync untouched.
     */
    public EventData setStar(boolean star) {
        isStar = star ? 1 : 0;
        setSync(true);
        return this;
    }

    public EventData setStar(int num) {
        isStar = num;
        return this;
    }

    public EventData setDeleted(int num) {
        isDeleted = num;
        return this;
    }

    public EventData setDeleted(boolean deleted) {
        isDeleted = deleted ? 1 : 0;
        return this;
    }

    public EventData setError(String error) {
        this.error = error;
        return this;
    }

    public EventData setFlags(int flags) {
        this.flags = flags;
        return this;
    }

    public int getDirty() {
        return dirty;
    }

    public boolean isPendingTransaction() {
        // True while the stored retry counter is positive; every save(context, false) writes a
        // higher count and save(context, true) writes 0.
        return dirty > 0;
    }

    public EventData setDirty(int num) {
        dirty = num;
        return this;
    }

    public EventData setDirty(boolean dirty) {
        this.dirty = dirty ? 1 : 0;
        return this;
    }

    public void resetProcessAndSave(Context context) {
        // save(false) writes getDirty() + 1, so after this reset the row holds dirty 1, not 0,
        // with an empty error and process timestamp 0.
        setDirty(0);
        setProcessTimestamp(0);
        setError("");
        save(context, false);
    }

    public boolean isNew() {
        return isNew > 0;
    }

    public int getNewInt() {
        return isNew;
    }

    public boolean isStar() {
        return isStar > 0;
    }

    public int getStarInt() {
        return isStar;
    }

    public boolean isDeleted() {
        return isDeleted > 0;
    }

    public int getDeletedInt() {
        return isDeleted;
    }

    public String getError() {
        return error;
    }

    public boolean isError() {
        return !TextUtils.isEmpty(error);
    }

    public int getFlags() {
        return flags;
    }

    public void addFlag(int flag) {
        // OR sets the bits, and removeFlag below clears them with AND NOT. For example flags
        // 0b0101 with addFlag(0b0010) becomes 0b0111.
        flags = flags | flag;
    }

    public void removeFlag(int flag) {
        flags = flags & ~flag;
    }

    public boolean hasFlag(int flag) {
        // Every bit of the argument must be set: with flags 0b0101, hasFlag(0b0100) is true and
        // hasFlag(0b0110) is false. hasFlag(0) is always true.
        return (flags & flag) == flag;
    }

    /**
     * Replaces the dirty value put by the base builder: 0 when processing is finished, otherwise
     * the current count plus one (dirty 2 is stored as 3).
     */
    public ContentValues createContentValues(boolean setDirtyZero) {
        ContentValues cv = createContentValues();
        if (setDirtyZero) {
            cv.put("dirty", 0);
        } else {
            cv.put("dirty", getDirty() + 1);
        }
        return cv;
    }

    public ContentValues createContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("source_id", getSourceId());
        cv.put("conf_id", getConfId());
        cv.put("number", getNumber());
        cv.put("display_name", getDisplayName());
        cv.put("gc_from", getGcFrom());
        cv.put("type", getType());
        cv.put("subtype", getSubtype());
        cv.put("timestamp", getTimestamp());
        // mod_timestamp always gets the current clock time; the modifyTimestamp field read from
        // the cursor is never written back.
        cv.put("mod_timestamp", new Date().getTime());
        cv.put("process_timestamp", getProcessTimestamp());
        cv.put("direction", getDirection());
        cv.put("state", getState());
        cv.put("pay", isPay());
        cv.put("sync", isSync());
        cv.put("dirty", getDirty());
        cv.put("new", getNewInt());
        cv.put("star", getStarInt());
        cv.put("deleted", getDeletedInt());
        cv.put("error", getError());
        cv.put("flags", getFlags());
        cv.put("size", getSize());
        cv.put("transferredBytes", getTransferredBytes());
        cv.put("data_replay", getEventDataReplayJsonString());

        // Data entries are put last, so a data key that matches a column name above replaces that
        // column's value.
        for (Map.Entry<String, String> entry : getAllData().entrySet()) {
            cv.put(entry.getKey(), entry.getValue());
        }

        return cv;
    }

    public ContentProviderOperation getContentProviderOperation() {
        ContentProviderOperation operation;
        // Decides by id and deleted flag: a new, non-deleted event becomes an insert, a deleted
        // one becomes a delete of its row by id, and everything else becomes an update. Insert and
        // update write the current dirty unchanged.
        if (getId() == -1 && !isDeleted()) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(getContentUri());
            builder.withValues(createContentValues());
            operation = builder.build();
        } else if (isDeleted()) {
            operation = ContentProviderOperation.newDelete(
                    Uri.withAppendedPath(getContentUri(), Long.toString(getId()))).build();
        } else {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(
                    Uri.withAppendedPath(getContentUri(), Long.toString(getId())));
            builder.withValues(createContentValues());
            operation = builder.build();
        }

        return operation;
    }

    /**
     * Saves the thread first, then updates the row by id or inserts a new one. After an insert the
     * id is parsed from the last path segment of the returned URI, so later saves update that row.
     * finished chooses between dirty 0 and dirty + 1.
     */
    protected void save(Context context, boolean finished) {
        if (thread != null) {
            thread.save(context, getNumber(), getType(), false);
        }
        if (getId() >= 0) {
            context.getContentResolver().update(
                    Uri.withAppendedPath(getContentUri(), Long.toString(getId())),
                    createContentValues(finished), null, null);
        } else {
            String lastSegment = context.getContentResolver().insert(getContentUri(),
                    createContentValues(finished)).getLastPathSegment();
            setId(Long.parseLong(lastSegment));
        }
    }

    public void saveForProcessing(Context context) {
        // Clears the error and the process timestamp, then stores dirty + 1 to queue the event for
        // another processing pass.
        setError("");
        setProcessTimestamp(0);
        save(context, false);
    }

    public void saveAndFinishProcessing(Context context) {
        // Same clearing as saveForProcessing, but stores dirty 0 so the event is no longer
        // pending.
        setError("");
        setProcessTimestamp(0);
        save(context, true);
    }

    public void saveWithError(Context context, String errorMessage) {

        // The error text "404" ends processing at once, with no retry. Any other error is kept and
        // either scheduled for retry or finished, depending on how many attempts the counter
        // shows.
        if ("404".equals(errorMessage)) {
            saveWithErrorAndFinishProcessing(context, errorMessage);
        } else {
            setError(errorMessage);
            // With the five-entry table, dirty 0 to 5 gets a retry time and dirty 6 or more is
            // saved with dirty 0. At dirty 0 calculateNextTimeProcess leaves the timestamp
            // unchanged.
            if (getDirty() <= ERROR_PROCESS_TIME_DELAY_SEC.size()) {
                calculateNextTimeProcess();
                save(context, false);
            } else {
                save(context, true);
            }
        }
    }

    public void saveWithErrorAndFinishProcessing(Context context, String errorMessage) {
        setError(errorMessage);
        setProcessTimestamp(0);
        save(context, true);
    }

    /**
     * Sets processTimestamp to now plus the table delay for the current dirty count. For example
     * dirty 3 gives index 2, so the time is now + 60 000 ms, and dirty 9 is capped to index 4, now
     * + 3 600 000 ms.
     */
    private void calculateNextTimeProcess() {
        if (getDirty() > 0) {
            int saveDirty = Math.min(getDirty(), ERROR_PROCESS_TIME_DELAY_SEC.size());

            long nextProcessTime = new Date().getTime()
                    + ERROR_PROCESS_TIME_DELAY_SEC.get(saveDirty - 1) * 1000;

            setProcessTimestamp(nextProcessTime);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        EventData eventData = (EventData) o;

        // Equality and hashCode use only number, so two different events from the same number
        // compare equal and collide in hash-based collections.
        return number != null ? number.equals(eventData.number) : eventData.number == null;

    }

    @Override
    public int hashCode() {
        return number != null ? number.hashCode() : 0;
    }

    /**
     * Merges a server copy into this event: the source id only if unset, the timestamp always, the
     * state only upward, the new flag only while still new locally, and star and deleted always.
     * The int setters used here leave sync unchanged.
     */
    public void updateSync(EventData eventFromServer) {
        if (this.getSourceId() == -1) {
            this.setSourceId(eventFromServer.getSourceId());
        }
        this.setTimestamp(eventFromServer.getTimestamp());
        // State cannot be lowered.
        if (eventFromServer.getState() > this.getState()) {
            this.setState(eventFromServer.getState());
        }
        // Only an event that is still new takes the server's new flag.
        if (this.isNew()) {
            // A locally read event (isNew 0) stays read even if the server still reports it as
            // new.
            this.setNew(eventFromServer.getNewInt());
        }
        this.setStar(eventFromServer.getStarInt());
        this.setDeleted(eventFromServer.getDeletedInt());
    }

    /**
     * Like updateSync, but takes over only the state and the new flag.
     */
    public void update(EventData event) {
        if (event.getState() > getState()) {
            setState(event.getState());
        }
        if (isNew()) {
            setNew(event.getNewInt());
        }
    }

    public boolean isSync() {
        return sync;
    }

    /**
     * Only reachable from inside the class; outside code changes sync only through
     * setStar(boolean), which sets it to true.
     */
    private EventData setSync(boolean sync) {
        this.sync = sync;
        return this;
    }

    private EventData setSync(int sync) {
        // Only the value 1 means true; a cursor value of 2 gives false.
        this.sync = sync == 1;
        return this;
    }

    public boolean isPay() {
        return pay;
    }

    public EventData setPay(boolean pay) {
        this.pay = pay;
        return this;
    }

    public EventData setPay(int pay) {
        this.pay = pay == 1;
        return this;
    }

    public EventData setThread(ThreadData threadData) {
        thread = threadData;
        return this;
    }

    public ThreadData getThread() {
        return thread;
    }

    public EventData setSize(long size) {
        this.size = size;
        return this;
    }

    public EventData setTransferredBytes(long size) {
        transferredBytes = size;
        return this;
    }

    public long getTransferredBytes() {
        return transferredBytes;
    }

    public long getSize() {
        return size;
    }

    /**
     * Serializes only the replied-to event's conf id into MetadataJson. Without a replied-to event
     * it returns "", so no metadata is added to message bodies.
     */
    protected String getMetadataJsonString() {
        String metadata = "";

        if (eventDataReplay != null) {
            MetadataJson metadataJson = new MetadataJson();

            MetadataReplay metadataReplay = new MetadataReplay();
            metadataReplay.setId(eventDataReplay.getConfId());
            metadataJson.setMetadataReplay(metadataReplay);

            metadata = new Gson().toJson(metadataJson);
        }

        return metadata;
    }

    /**
     * The base event has no body, properties or email text; subclasses override these three hooks,
     * and both body formatters combine them.
     */
    public String getMessageBody() {
        return "";
    }

    public String getPropertiesSection() {
        return "";
    }

    public String getEmailString() {
        return "";
    }

    /**
     * Properties, then metadata JSON, then body, with no "~[...]" prefix, unlike the SIP body.
     */
    public String getHttpFormatedBody() {
        return getPropertiesSection() + getMetadataJsonString() + getMessageBody();
    }

    /**
     * Incoming events produce a receipt: state 0 gives "~[CONF:id]" and state 1 on a read event
     * gives "~[READ:id]". Outgoing non-paid events give "~[ID:id]" followed by properties,
     * metadata and body; confId "abc123" gives "~[ID:abc123]" plus that text.
     */
    public String getSipFormatedBody() {
        String body;

        if (isIncoming()) {
            switch (getState()) {
                case 0:
                    body = String.format("~[%s:%s]",
                            EventData.TYPE_CONF, getConfId());
                    break;
                case 1:
                    // State 1 on an event still marked new is logged and produces an empty body
                    // instead of a READ receipt.
                    if (isNew()) {
                        Log.w(TAG, "Unknow state for event:" + this.toString());
                        body = "";
                        break;
                    }

                    body = String.format("~[%s:%s]",
                            EventData.TYPE_READ, getConfId());
                    break;
                default:
                    Log.w(TAG, "Unknow state for event:" + this.toString());
                    body = "";
            }
        } else {
            if (isPay()) { // pay events are sent without properties section
                body = getMessageBody();
            } else {
                body = String.format("~[%s:%s]%s",
                        EventData.TYPE_MSG, getConfId(),
                        getPropertiesSection() + getMetadataJsonString() + getMessageBody());
            }
        }

        return body;
    }

    public boolean isEligibleToSave() {
        // A subtype of -1 marks an event that callers should not store.
        return getSubtype() != -1;
    }

    public boolean isCommand() {
        // Negative types mark commands rather than stored chat events.
        return getType() < 0;
    }

    /**
     * Builds an outgoing copy for the given number with the current time, this event's subtype and
     * data entries copied into a new map, the type passed in, and state -1. Only type 3 gets a new
     * conf id, six characters from a random UUID (positions 2 to 7). Other types keep the default
     * "".
     */
    public EventData cloneDataToForward(String number, String ownerId, int type) {
        EventData eventData = getNewData();
        eventData.setNumber(number);
        eventData.setTimestamp(new Date().getTime());
        eventData.setDirection(0);
        if (type == 3) {
            eventData.setConfId(UUID.randomUUID().toString().substring(2, 8));
        }
        eventData.setAllData(new HashMap<>(getAllData()));
        eventData.setType(type);
        eventData.setSubtype(getSubtype());
        eventData.setState(-1);
        return eventData;
    }

    public EventData setConfIdReplay(String confId) {
        confIdReplay = confId;
        return this;
    }

    public String getConfIdReplay() {
        return confIdReplay;
    }

    public EventData parseJsonAndSetEventDataReplay(String eventDataReplayJson) {
        // Gson returns null for a null or empty string, which clears the replied-to event.
        // Malformed JSON throws JsonSyntaxException, which is caught, so the previous value stays.
        try {
            eventDataReplay = new GsonBuilder().create()
                    .fromJson(eventDataReplayJson, EventData.class);
        } catch (JsonSyntaxException e) {
            // ignore, JSON is empty or incorrect
        }
        return this;
    }

    public EventData setEventDataReplay(EventData eventDataReplay) {
        this.eventDataReplay = eventDataReplay;
        return this;
    }

    public boolean hasReplay() {
        return eventDataReplay != null;
    }

    public EventData getEventDataReplay() {
        return eventDataReplay;
    }

    public String getEventDataReplayJsonString() {
        // Writes the whole replied-to event as Gson JSON into the data_replay column. The cursor
        // constructor reads that column back with parseJsonAndSetEventDataReplay.
        return this.eventDataReplay != null ? new Gson().toJson(eventDataReplay) : "";
    }

    @SuppressWarnings("StringBufferReplaceableByString")
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(getClass().getSimpleName() + "{");
        sb.append("id=").append(id);
        sb.append(", sourceId=").append(sourceId);
        sb.append(", confId='").append(confId).append('\'');
        sb.append(", number='").append(number).append('\'');
        sb.append(", displayName='").append(displayName).append('\'');
        sb.append(", gcFrom='").append(gcFrom).append('\'');
        sb.append(", type=").append(type);
        sb.append(", subType=").append(subType);
        sb.append(", timestamp=").append(timestamp);
        sb.append(", timestampDate=").append(timestampDate);
        sb.append(", modTimestamp=").append(modifyTimestamp);
        sb.append(", processTimestamp=").append(processTimestamp);
        sb.append(", direction=").append(direction);
        sb.append(", state=").append(state);
        sb.append(", dirty=").append(dirty);
        sb.append(", pay=").append(pay);
        sb.append(", sync=").append(sync);
        sb.append(", isNew=").append(isNew);
        sb.append(", isStar=").append(isStar);
        sb.append(", isDeleted=").append(isDeleted);
        sb.append(", error=").append(error);
        sb.append(", flags=").append(flags);
        sb.append(", thread=").append(thread);
        sb.append(", size=").append(size);
        sb.append(", transferredBytes=").append(transferredBytes);
        sb.append(", data=").append(data);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Formats the current time with the pattern shown, so calls within the same formatted instant
     * return the same string.
     */
    public static String generateLocalAttId() {
        Calendar c = Calendar.getInstance();
        SafeSimpleDateFormat df =
                new SafeSimpleDateFormat("yyyyddMMHHmmssSS");
        return df.format(c.getTime());
    }

    public SipFormattedUri getRemoteSipUri() {
        // The paid flag is passed both to the SipUri as its external mark and to SipFormattedUri,
        // matching the SipUri constructor of this class, which reads isExternal into pay.
        SipUri sipUri = new SipUri(getNumber(), null, getDisplayName(), null);
        sipUri.setExternal(isPay());
        return new SipFormattedUri(sipUri, isPay());
    }

    public boolean isGroupChatType() {
        // Type 4 is the group-chat type; for it the cursor constructor gives threads without a
        // number an empty name.
        return type == 4;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order of the Parcel constructor; adding a field means
        // adding it at the same position in both.
        dest.writeLong(id);
        dest.writeInt(sourceId);
        dest.writeString(confId);
        dest.writeString(number);
        dest.writeString(displayName);
        dest.writeString(gcFrom);
        dest.writeLong(timestamp);
        dest.writeLong(timestampDate);
        dest.writeLong(modifyTimestamp);
        dest.writeLong(processTimestamp);
        dest.writeInt(direction);
        dest.writeInt(state);
        dest.writeInt(dirty);
        dest.writeByte(pay ? (byte) 1 : (byte) 0);
        dest.writeByte(sync ? (byte) 1 : (byte) 0);
        dest.writeInt(isNew);
        dest.writeInt(isStar);
        dest.writeInt(isDeleted);
        dest.writeString(error);
        // this.flags is the event's bit field; the plain name flags here refers to the Parcel
        // flags parameter, which is passed on to the nested parcelables below.
        dest.writeInt(this.flags);
        dest.writeInt(type);
        dest.writeInt(subType);
        dest.writeInt(data.size());
        for (Map.Entry<String, String> pair : data.entrySet()) {
            dest.writeString(pair.getKey());
            dest.writeString(pair.getValue());
        }
        dest.writeLong(size);
        dest.writeLong(transferredBytes);
        dest.writeParcelable(thread, flags);
        dest.writeString(confIdReplay);
        dest.writeParcelable(eventDataReplay, flags);
    }
}
