/*
 * Exposes the events, threads and thread_params SQLite tables through a content provider, routing
 * each query, insert, delete and update by the UriMatcher code of the incoming URI. The public
 * entry points divide that code by 100 to pick a table family. A per-table method then switches on
 * the exact code to choose tables, joins, fixed filters such as type=1, and grouping. Event
 * inserts, updates and deletes derive a date column from timestamp and, after a successful change,
 * send change notifications on the written URI, on a fixed set of contract URIs and, for group
 * chat events, on extra URIs built from the row's subtype. All database access goes through the
 * one helper created in onCreate; applyBatch and bulkInsert run their writes inside a single
 * transaction on that helper's writable database.
 */
package unique.packagename.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.events.EventsContract;
import unique.packagename.util.StringUtils;

public class DataProvider extends ContentProvider {

    private static final String TAG = "DataProvider";
    /**
     * Created in onCreate and shared by every query and write; each method asks it for a readable
     * or writable database on each call.
     */
    private DataProviderHelper mHelper;

    /**
     * Match codes below 100 select events-table URIs, 100 to 199 select threads, and 200 and up
     * select thread_params. query, insert, delete and update divide the code by 100 to pick the
     * table family, so a new code must stay inside its family's hundred.
     */
    private static final int EVENT_LIST = 1;
    private static final int EVENT_JOINED_LIST = 2;
    private static final int EVENT_ID = 3;
    private static final int EVENT_GROUP_BY_DATE = 4;
    private static final int EVENT_GROUP_BY_NAME = 5;

    private static final int CALL_LIST = 6;
    private static final int CALL_ID = 7;

    private static final int MSG_LIST = 8;
    private static final int MSG_ID = 9;

    private static final int GC_LIST = 10;
    private static final int GC_JOINED_LIST = 11;
    private static final int GC_ID = 12;

    private static final int IMAGE_LIST = 13;
    private static final int IMAGE_ID = 14;

    private static final int AUDIO_LIST = 15;
    private static final int AUDIO_ID = 16;

    private static final int VIDEO_LIST = 17;
    private static final int VIDEO_ID = 18;

    private static final int LOCATION_LIST = 19;
    private static final int LOCATION_ID = 20;

    private static final int CONTACTS_VCARD_LIST = 21;
    private static final int CONTACTS_VCARD_ID = 22;

    private static final int VOICEMAIL_LIST = 23;
    private static final int VOICEMAIL_ID = 24;

    private static final int CALL_WITH_VOICEMAIL = 25;

    private static final int CALL_LAST_CALLED_NUMBER = 26;

    private static final int THREAD_LIST = 100;
    private static final int THREAD_ID = 101;
    private static final int THREAD_GROUP_CHAT_LIST = 102;

    private static final int THREAD_PARAMS_LIST = 200;
    private static final int THREAD_PARAMS_ID = 201;

    /**
     * These are the possible results of match code / 100. UriMatcher.NO_MATCH is -1, and -1 / 100
     * is 0 in Java integer division. An unknown URI therefore lands in the events family, where
     * the default branch rejects it with IllegalArgumentException.
     */
    private static final int TABLE_INDEX_START_EVENTS = 0;

    private static final int TABLE_INDEX_START_THREADS = 1;

    private static final int TABLE_INDEX_START_THREAD_PARAMS = 2;

    /**
     * Maps content URIs under the provider authority to the integer codes above; an unmatched URI
     * gives NO_MATCH.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    /**
     * Selection with two placeholders, bound in order to a thread number and a thread type.
     */
    private static final String SELECTION_THREADS = "th_number=? AND th_type=?";

    /**
     * The left outer join keeps every event row even when no thread has the same number and type;
     * the thread columns then come back null.
     */
    private static final String JOINED_EVENTS_WITH_THREAD =
            "events LEFT OUTER JOIN threads ON (number = th_number AND type = th_type)";

    /**
     * The left outer join keeps threads that have no thread_params row, with null parameter
     * columns.
     */
    private static final String JOINED_THREAD_WITH_PARAMS =
            "threads LEFT OUTER JOIN thread_params ON (threads._id = thread_id)";

    static {
        // table events
        sURIMatcher.addURI("com.ccphone.pbx.db.provider", "events",
                EVENT_LIST);
        // events_thread is a sibling path of events and selects the events/threads join rather
        // than the plain table.
        sURIMatcher.addURI("com.ccphone.pbx.db.provider", "events_thread",
                EVENT_JOINED_LIST);
        // The # wildcard matches only numeric segments, so events/events_group_by_date and the
        // other named sub-paths are never taken for an event id.
        sURIMatcher.addURI("com.ccphone.pbx.db.provider", "events/#", EVENT_ID);
        sURIMatcher.addURI("com.ccphone.pbx.db.provider", "events/events_group_by_date", EVENT_GROUP_BY_DATE);
        sURIMatcher.addURI("com.ccphone.pbx.db.provider", "events/events_group_by_name", EVENT_GROUP_BY_NAME);

        // Typed sub-paths of events all read or write the events table; each has a list form and a
        // numeric id form.
        sURIMatcher.addURI("com.ccphone.pbx.db.provider", "events/calls",
                CALL_LIST);
        sURIMatcher.addURI("com.ccphone.pbx.db.provider", "events/calls/#",
                CALL_ID);

        sURIMatcher.addURI("com.ccphone.pbx.db.provider", "events/messages",
                MSG_LIST);
        sURIMatcher.addURI("com.ccphone.pbx.db.provider", "events/messages/#",
                MSG_ID);

        sURIMatcher.addURI("com.ccphone.pbx.db.provider", "events/groupchat",
                GC_LIST);
        sURIMatcher.addURI("com.ccphone.pbx.db.provider", "events/groupchat_thread",
                GC_JOINED_LIST);
        sURIMatcher.addURI("com.ccphone.pbx.db.provider", "events/groupchat/#",
                GC_ID);

        sURIMatcher.addURI("com.ccphone.pbx.db.provider", "events/image",
                IMAGE_LIST);
        sURIMatcher.addURI("com.ccphone.pbx.db.provider", "events/image/#",
                IMAGE_ID);

        sURIMatcher.addURI("com.ccphone.pbx.db.provider", "events/audio",
                AUDIO_LIST);
        sURIMatcher.addURI("com.ccphone.pbx.db.provider", "events/audio/#",
                AUDIO_ID);

        sURIMatcher.addURI("com.ccphone.pbx.db.provider", "events/video",
                VIDEO_LIST);
        sURIMatcher.addURI("com.ccphone.pbx.db.provider", "events/video/#",
                VIDEO_ID);

        sURIMatcher.addURI("com.ccphone.pbx.db.provider", "events/location",
                LOCATION_LIST);
        sURIMatcher.addURI("com.ccphone.pbx.db.provider", "events/location/#",
                LOCATION_ID);

        sURIMatcher.addURI("com.ccphone.pbx.db.provider", "events/contact_vcard",
                CONTACTS_VCARD_LIST);
        sURIMatcher.addURI("com.ccphone.pbx.db.provider", "events/contact_vcard/#",
                CONTACTS_VCARD_ID);

        sURIMatcher.addURI("com.ccphone.pbx.db.provider", "events/voicemails",
                VOICEMAIL_LIST);
        sURIMatcher.addURI("com.ccphone.pbx.db.provider", "events/voicemails/#",
                VOICEMAIL_ID);
        // callWithVoicemails and lastCalledNumber have no id form; they only narrow which events
        // rows are read, and for callWithVoicemails also updated.
        sURIMatcher.addURI("com.ccphone.pbx.db.provider", "events/callWithVoicemails",
                CALL_WITH_VOICEMAIL);
        sURIMatcher.addURI("com.ccphone.pbx.db.provider", "events/lastCalledNumber",
                CALL_LAST_CALLED_NUMBER);

        // table threads
        sURIMatcher.addURI("com.ccphone.pbx.db.provider", "threads",
                THREAD_LIST);
        sURIMatcher.addURI("com.ccphone.pbx.db.provider", "threads/#", THREAD_ID);
        // group_chat is matched as literal text, so threads/group_chat reaches the thread/params
        // join rather than THREAD_ID.
        sURIMatcher.addURI("com.ccphone.pbx.db.provider", "threads/group_chat",
                THREAD_GROUP_CHAT_LIST);

        // table thread_params
        sURIMatcher.addURI("com.ccphone.pbx.db.provider", "thread_params",
                THREAD_PARAMS_LIST);
        sURIMatcher.addURI("com.ccphone.pbx.db.provider", "thread_params/#", THREAD_PARAMS_ID);
    }

    @Override
    public boolean onCreate() {
        // Only the helper object is built here; database handles are requested later by each
        // operation.
        mHelper = new DataProviderHelper(getContext());
        return true;
    }

    /**
     * Not a ContentProvider callback; it runs only when code holding this instance calls it
     * explicitly.
     */
    public void close(){
        mHelper.close();
    }

    @Override
    public String getType(Uri uri) {
        // Stays null for any code not listed below. That includes every thread and thread_params
        // URI and the joined, media, vCard, voicemail, callWithVoicemails and lastCalledNumber
        // URIs.
        String res = null;
        switch (sURIMatcher.match(uri)) {
            case EVENT_LIST:
            case EVENT_GROUP_BY_DATE:
            case EVENT_GROUP_BY_NAME:
                res = "vnd.android.cursor.dir/events";
                break;
            case EVENT_ID:
                res = "vnd.android.cursor.item/events";
                break;
            case CALL_LIST:
                res = "vnd.android.cursor.dir/calls";
                break;
            case CALL_ID:
                res = "vnd.android.cursor.item/calls";
                break;
            case MSG_LIST:
                res = "vnd.android.cursor.dir/messages";
                break;
            case MSG_ID:
                res = "vnd.android.cursor.item/messages";
                break;
            // Group chat URIs report the same MIME types as plain messages, so callers cannot tell
            // them apart by type alone.
            case GC_LIST:
                res = "vnd.android.cursor.dir/messages";
                break;
            case GC_ID:
                res = "vnd.android.cursor.item/messages";
                break;
        }
        return res;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        // Stays null only if the family index is not 0, 1 or 2; with the codes defined here that
        // does not happen, since NO_MATCH also divides to 0.
        Cursor cursor = null;
        switch (sURIMatcher.match(uri) / 100)
        {
            case TABLE_INDEX_START_EVENTS:
                cursor = queryEventTable(uri, projection, selection,
                        selectionArgs, sortOrder);
                break;
            case TABLE_INDEX_START_THREADS:
                cursor = queryThreadTable(uri, projection, selection,
                        selectionArgs, sortOrder);
                break;
            case TABLE_INDEX_START_THREAD_PARAMS:
                cursor = queryThreadParamsTable(uri, projection, selection,
                        selectionArgs, sortOrder);
                break;
        }
        return cursor;
    }

    /**
     * Builds an events query in three steps. The switch picks the table or join, a fixed type or
     * id filter and an optional GROUP BY. appendWhere then adds the soft-delete filter, and the
     * caller's selection is applied on top.
     */
    public Cursor queryEventTable(Uri uri, String[] projection,
                                  String selection,
                                  String[] selectionArgs,
                                  String sortOrder)
    {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String groupBy = null;
        String where = null;
        switch (sURIMatcher.match(uri)) {
            case EVENT_LIST:
                qb.setTables("events");
                break;
            case EVENT_JOINED_LIST:
                qb.setTables(JOINED_EVENTS_WITH_THREAD);
                break;
            // The id is taken from the last path segment, so events/42 gives _id=42.
            case EVENT_ID:
                qb.setTables("events");
                where = "_id=" + uri.getLastPathSegment();
                break;
            // The call, message and group chat lists are the events table narrowed to types 1, 3
            // and 4, the same values insertIntoEvent forces for these URIs.
            case CALL_LIST:
                qb.setTables("events");
                where = "type=1";
                break;
            case MSG_LIST:
                qb.setTables("events");
                where = "type=3";
                break;
            case GC_LIST:
                qb.setTables("events");
                where = "type=4";
                break;
            // Same type filter as GC_LIST but over the thread join, so each row also carries its
            // thread columns.
            case GC_JOINED_LIST:
                qb.setTables(JOINED_EVENTS_WITH_THREAD);
                where = "type=4";
                break;
            // Rows sharing type, number, date and pay collapse into one group. Because date holds
            // the value handleTimestamp derived, non-voicemail rows whose timestamps
            // StringUtils.truncateToDate maps to the same value fall together.
            case EVENT_GROUP_BY_DATE:
                qb.setTables(JOINED_EVENTS_WITH_THREAD);
                groupBy = TextUtils.join(",", new String[] {
                        "type", "number",
                        "date", "pay" });
                break;
            // The CASE gives types 1 and 3 the same group key '3', so calls and messages with the
            // same number and pay share one group, while type 4 stays separate and other types
            // group under NULL. HAVING MAX(timestamp) is appended to the group-by text because the
            // builder's having argument is passed as null below.
            case EVENT_GROUP_BY_NAME:
                qb.setTables(JOINED_EVENTS_WITH_THREAD);
                groupBy = TextUtils
                        .join(",", new String[] {
                                "CASE type WHEN '1' THEN '3' WHEN '3' THEN '3' WHEN '4' THEN '4' END",
                                "number",
                                "pay" }) + " HAVING MAX(timestamp)";
                break;
            // Voicemail rows are type 2; CALL_WITH_VOICEMAIL reads types 1 and 2 together.
            case VOICEMAIL_LIST:
                qb.setTables("events");
                where = "type=2";
                break;
            case CALL_WITH_VOICEMAIL:
                qb.setTables("events");
                where = "type in (1,2)";
                break;
            // Selects the single row with the highest _id among type 1 rows whose direction is 0.
            case CALL_LAST_CALLED_NUMBER:
                qb.setTables("events");
                where = "_id= (select max(_id) from events where type=1 AND direction=0)";
                break;
            // Thread and thread_params codes never reach this switch. It therefore rejects
            // NO_MATCH and codes with no query branch here, such as image or voicemail ids.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Must run before qb.query so that the fixed filter and deleted=0 become the builder's own
        // WHERE text, which the builder ANDs with the caller's selection.
        appendWhere(qb, where, selection);

        // The URI's encoded query string is passed as the LIMIT argument. For example, events?10
        // returns at most 10 rows, and a URI without a query string has no limit. groupBy is
        // non-null only for the two grouped codes.
        Cursor cursor = qb.query(db, projection, selection, selectionArgs,
                groupBy, null, sortOrder, uri.getEncodedQuery());

        // Lets cursor loaders re-query when a change is notified on this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Adds the soft-delete rule: unless the caller's selection mentions deleted, only rows with
     * deleted=0 are returned. For example, where type=1 with a null selection gives type=1 AND
     * deleted=0, while selection deleted=1 keeps only type=1 and leaves the caller's own deleted
     * test in force. The check is a substring test, so any selection containing that text turns
     * the filter off.
     */
    private void appendWhere(SQLiteQueryBuilder qb, String where, String selection)
    {
        // Exclude deleted records from results. If some select will need to get
        // them we can handle this case in code analyzing selection.
        if (selection == null || selection.contains("deleted") == false)
        {
            // An empty where, as for EVENT_LIST and the grouped URIs, gives just deleted=0.
            if (TextUtils.isEmpty(where)) {
                qb.appendWhere("deleted=0");
            } else {
                qb.appendWhere(where + " AND deleted=0");
            }
        }
        else if (!TextUtils.isEmpty(where))
        {
            qb.appendWhere(where);
        }
    }

    /**
     * Thread queries apply no deleted filter, grouping or limit, and set no notification URI on
     * the cursor.
     */
    private Cursor queryThreadTable(Uri uri, String[] projection,
                                    String selection,
                                    String[] selectionArgs,
                                    String sortOrder)
    {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (sURIMatcher.match(uri)) {
            case THREAD_LIST:
                qb.setTables("threads");
                break;
            case THREAD_ID:
                qb.setTables("threads");
                // The id is added as builder WHERE text, so a caller selection is ANDed with it.
                // For example, threads/7 with selection th_type=? reads row 7 only if its type
                // matches.
                qb.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case THREAD_GROUP_CHAT_LIST:
                // No filter is added for the join; any restriction to group chats has to come from
                // the caller's selection.
                qb.setTables(JOINED_THREAD_WITH_PARAMS);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        Cursor cursor = qb.query(db, projection, selection, selectionArgs,
                null, null, sortOrder, null);
        return cursor;
    }

    private Cursor queryThreadParamsTable(Uri uri, String[] projection,
                                          String selection,
                                          String[] selectionArgs,
                                          String sortOrder)
    {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Both accepted codes read only thread_params, so the table is set before the switch.
        qb.setTables("thread_params");
        switch (sURIMatcher.match(uri)) {
            case THREAD_PARAMS_ID:
                qb.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case THREAD_PARAMS_LIST:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        Cursor cursor = qb.query(db, projection, selection, selectionArgs,
                null, null, sortOrder, null);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        // Stays null for a family index outside 0 to 2; unknown URIs instead throw inside
        // insertIntoEvent.
        Uri res = null;
        switch (sURIMatcher.match(uri) / 100)
        {
            case TABLE_INDEX_START_EVENTS:
                res = insertIntoEvent(uri, values);
                break;
            case TABLE_INDEX_START_THREADS:
                res = insertIntoThread(uri, values);
                break;
            case TABLE_INDEX_START_THREAD_PARAMS:
                res = insertIntoThreadParams(uri, values);
                break;
        }
        return res;
    }

    /**
     * Inserts one events row. handleTimestamp runs before the switch forces a type, so the date it
     * derives sees only the type the caller supplied. Call, message, group chat and voicemail URIs
     * overwrite any caller type with 1, 3, 4 and 2. The result is the request URI plus the new id;
     * for example, events/calls with id 42 gives events/calls/42, which matches CALL_ID.
     */
    public Uri insertIntoEvent(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        handleTimestamp(values);
        long id = -1;
        // Filled only on the group chat path and sent with the other notifications after the row
        // is stored.
        List<Uri> extraNotifications = new ArrayList<Uri>();
        switch (sURIMatcher.match(uri)) {
            case EVENT_LIST:
                id = db.insert("events", null, values);
                break;
            case IMAGE_LIST:
                id = db.insert("events", null, values);
                break;
            case AUDIO_LIST:
                id = db.insert("events", null, values);
                break;
            case VIDEO_LIST:
                id = db.insert("events", null, values);
                break;
            case LOCATION_LIST:
                id = db.insert("events", null, values);
                break;
            case CALL_LIST:
                values.put("type", 1);
                id = db.insert("events", null, values);
                break;
            case MSG_LIST:
                values.put("type", 3);
                id = db.insert("events", null, values);
                break;
            case GC_LIST:
                values.put("type", 4);
                id = db.insert("events", null, values);
                // Runs after the insert but before the failure check. A URI queued for a row that
                // was not stored is never sent, because the exception below skips notifyChange.
                dispatchOnInsertExtraNotificationBasedOnType(extraNotifications, values);
                break;
            case VOICEMAIL_LIST:
                values.put("type", 2);
                // Repeated after type is set to 2, so the stored date becomes the raw timestamp,
                // replacing the StringUtils.truncateToDate value from the first call.
                handleTimestamp(values);
                id = db.insert("events", null, values);
                break;
            case CONTACTS_VCARD_LIST:
                id = db.insert("events", null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // SQLiteDatabase.insert returns -1 on failure instead of throwing, so the failure is
        // turned into an exception here and no notification is sent.
        if (-1  == id)
        {
            throw new SQLiteException("Insert error:" + uri);
        }
        Uri newRecord = Uri.withAppendedPath(uri, Long.toString(id));

        // Notifies the new row's URI, the fixed contract URIs and any queued group chat URIs.
        notifyChange(newRecord, extraNotifications);

        return newRecord;
    }

    /**
     * Only the plain threads URI accepts inserts; threads/#, threads/group_chat and other codes
     * throw. No change notification is sent after a thread insert.
     */
    private Uri insertIntoThread(Uri uri, ContentValues values)
    {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        switch (sURIMatcher.match(uri))
        {
            case THREAD_LIST:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        long id = db.insert("threads", null, values);
        if (-1  == id)
        {
            throw new SQLiteException("insertIntoThread error:" + uri);
        }
        Uri newRecord = Uri.withAppendedPath(uri, Long.toString(id));
        return newRecord;
    }

    /**
     * Accepts only the thread_params list URI and notifies the new row URI together with the fixed
     * contract URIs.
     */
    private Uri insertIntoThreadParams(Uri uri, ContentValues values)
    {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        switch (sURIMatcher.match(uri))
        {
            case THREAD_PARAMS_LIST:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        long id = db.insert("thread_params", null, values);
        if (-1  == id)
        {
            throw new SQLiteException("insertIntoThreadParams error:" + uri);
        }
        Uri newRecord = Uri.withAppendedPath(uri, Long.toString(id));
        notifyChange(newRecord);
        return newRecord;
    }

    /**
     * Queues a notification for a group chat insert. The URI is built from the group chat
     * notification URI, the row's number as a path segment and the subtype name as a query
     * parameter. For example, number g1 with SUBJECT_CHANGE and data2 News gives
     * .../g1?subtype=SUBJECT_CHANGE&data2=News. A subtype that fromSubtype maps to null queues
     * nothing.
     */
    protected void dispatchOnInsertExtraNotificationBasedOnType(final List<Uri> extraNotifications, final ContentValues values) {
        EventsContract.GroupChatNotification.SubType subtype = EventsContract.GroupChatNotification.SubType.fromSubtype(values.getAsInteger("subtype"));
        if (subtype == null)
            return;

        Uri.Builder ub = EventsContract.GroupChatNotification.CONTENT_URI.buildUpon();
        ub.appendPath(values.getAsString("number"));
        ub.appendQueryParameter("subtype", subtype.name());
        switch (subtype) {
            case PHOTO_CHANGE:
                // no additional params
                break;
            case SUBJECT_CHANGE:
                ub.appendQueryParameter("data2", values.getAsString("data2"));
                break;
            // Any other subtype returns before the URI is added, so no extra notification is sent
            // for it on insert.
            default:
                return;
        }

        extraNotifications.add(ub.build());
    }

    /**
     * Builds the update-time notification from the values passed to update, not from the stored
     * row, so number, gc_from, direction and the data fields appear only if the caller supplied
     * them. Every URI carries the subtype name and gc_from. The switch then either queues the URI
     * at once, returns without one, or falls through to the initiator step below.
     */
    protected void dispatchOnUpdateExtraNotificationBasedOnType(final List<Uri> extraNotifications, final ContentValues values) {
        EventsContract.GroupChatNotification.SubType subtype = EventsContract.GroupChatNotification.SubType.fromSubtype(values.getAsInteger("subtype"));
        if (subtype == null)
            return;

        Uri.Builder ub = EventsContract.GroupChatNotification.CONTENT_URI.buildUpon();
        ub.appendPath(values.getAsString("number"));
        ub.appendQueryParameter("subtype", subtype.name());
        ub.appendQueryParameter("gc_from", values.getAsString("gc_from"));
        switch (subtype) {
            // A photo change is queued only when direction is 1; any other direction sends no
            // extra URI.
            case PHOTO_CHANGE:
                if(values.getAsInteger("direction") == 1) {
                    // signal to refresh the icon
                    extraNotifications.add(ub.build());
                }
                return;
            // Join and leave add nothing here and go on to the shared step that sets data1 to the
            // initiator.
            case LEAVE_GROUP:
            case JOIN_GROUP:
                break;
            // Admin and member changes carry data1 from the values and are queued at once,
            // skipping the initiator step.
            case ADD_ADMINS:
            case DEL_ADMINS:
            case ADD_MEMBER:
            case DEL_MEMBER:
                ub.appendQueryParameter("data1", values.getAsString("data1"));
                extraNotifications.add(ub.build());
                return;
            // A new group adds data2 and error, then goes on to the initiator step.
            case NEW_GROUP:
                ub.appendQueryParameter("data2", values.getAsString("data2"));
                ub.appendQueryParameter("error", values.getAsString("error"));
                break;
            // Queued with only number, subtype and gc_from.
            case DEL_YOU:
                extraNotifications.add(ub.build());
                return;
            default:
                return;
        }

        // the initiator is the sender for incoming events, otherwise the local user
        if (values.getAsInteger("direction") == 1)
            ub.appendQueryParameter("data1", values.getAsString("gc_from"));
        else
            ub.appendQueryParameter("data1", "me");

        // Reached only for LEAVE_GROUP, JOIN_GROUP and NEW_GROUP. For example, JOIN_GROUP with
        // direction 1 and gc_from u1 ends with gc_from=u1&data1=u1, while any other direction
        // gives data1=me.
        extraNotifications.add(ub.build());

    }


    /**
     * Convenience form with no extra URIs.
     */
    protected void notifyChange(Uri newRecord)
    {
        notifyChange(newRecord, null);
    }

    /**
     * Notifies the given URI, then seven fixed contract URIs covering messages, group chats, the
     * date and name groupings and calls with voicemails, and finally each extra URI. Observers of
     * all these lists therefore refresh after every write that calls this, even if their rows did
     * not change. A null list skips the extras.
     */
    protected void notifyChange(Uri newRecord, final List<Uri> extraNotificationRecords) {
        getContext().getContentResolver().notifyChange(newRecord, null);
        getContext().getContentResolver().notifyChange(EventsContract.Message.CONTENT_URI,
                null);
        getContext().getContentResolver().notifyChange(EventsContract.Message.CONTENT_JOIN_URI,
                null);
        getContext().getContentResolver().notifyChange(EventsContract.GroupChat.CONTENT_URI,
                null);
        getContext().getContentResolver().notifyChange(EventsContract.GroupChat.CONTENT_JOIN_URI,
                null);
        getContext().getContentResolver().notifyChange(EventsContract.DataColumns.CONTENT_GROUP_BY_DATE_URI,
                null);
        getContext().getContentResolver().notifyChange(EventsContract.DataColumns.CONTENT_GROUP_BY_NAME_URI,
                null);
        getContext().getContentResolver().notifyChange(EventsContract.Call.CONTENT_CALLS_WITH_VOICEMAILS_URI,
                null);

        if (extraNotificationRecords != null)
        {
            for (Uri uri : extraNotificationRecords)
                getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * Derives date from timestamp only when timestamp is present and positive: type 2 keeps the
     * timestamp unchanged, and every other or missing type gets
     * StringUtils.truncateToDate(timestamp). A missing, zero or negative timestamp leaves date
     * untouched. The values object is changed in place, so the caller's insert sees the added
     * date.
     */
    private void handleTimestamp(ContentValues values)
    {
        Long timestamp = values.getAsLong("timestamp");
        if (timestamp != null && timestamp > 0)
        {
            final Integer type = values.getAsInteger("type");
            if (type != null && type == 2)
                values.put("date", timestamp);
            else
                values.put("date", StringUtils.truncateToDate(timestamp));
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        // Stays 0 when no family matches; unknown URIs throw inside deleteEvents.
        int res = 0;
        switch (sURIMatcher.match(uri) / 100)
        {
            case TABLE_INDEX_START_EVENTS:
                res = deleteEvents(uri, selection, selectionArgs);
                break;
            case TABLE_INDEX_START_THREADS:
                res = deleteThreads(uri, selection, selectionArgs);
                break;
            case TABLE_INDEX_START_THREAD_PARAMS:
                res = deleteThreadsParams(uri, selection, selectionArgs);
                break;
        }
        return res;
    }

    /**
     * Physically removes events rows rather than setting the deleted flag that queries filter on.
     * Id URIs restrict to that _id, typed list URIs to their type, and EVENT_LIST adds no filter.
     */
    public int deleteEvents(Uri uri, String selection, String[] selectionArgs)
    {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String where = null;
        switch (sURIMatcher.match(uri)) {
            case EVENT_ID:
            case IMAGE_ID:
            case AUDIO_ID:
            case VIDEO_ID:
            case LOCATION_ID:
            case CONTACTS_VCARD_ID:
            case CALL_ID:
            case MSG_ID:
            case VOICEMAIL_ID:
            // For every id URI the filter is the id alone; the type named in the path, such as
            // calls in events/calls/5, is not checked.
            case GC_ID:
                where = "events._id="
                        + uri.getLastPathSegment();
                break;
            case EVENT_LIST:
                break;
            case CALL_LIST:
                where = "type=1";
                break;
            case MSG_LIST:
                where = "type=3";
                break;
            case GC_LIST:
                where = "type=4";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        int res;
        // Uses the caller selection alone, the fixed filter alone, or both joined with AND; for
        // example, type=1 and number=? give type=1 AND number=?. With neither, the where clause is
        // null and SQLiteDatabase.delete removes every row of the table.
        if (TextUtils.isEmpty(selection))
            res = db.delete("events", where, selectionArgs);
        else if (TextUtils.isEmpty(where))
            res = db.delete("events", selection, selectionArgs);
        else {
            res = db.delete("events",
                    TextUtils.join(" AND ", new String[] { where, selection }),
                    selectionArgs);
        }

        // Notifies only when a row was removed, on the request URI plus the fixed contract URIs.
        if (res > 0)
        {
            notifyChange(uri);
        }
        return res;
    }

    /**
     * Combines filter and selection the same way as deleteEvents, for the threads table; no change
     * notification is sent.
     */
    public int deleteThreads(Uri uri, String selection, String[] selectionArgs)
    {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String where = null;
        switch (sURIMatcher.match(uri)) {
            case THREAD_ID:
                where = "threads._id="
                        + uri.getLastPathSegment();
                break;
            case THREAD_LIST:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        int res;
        if (TextUtils.isEmpty(selection))
            res = db.delete("threads", where, selectionArgs);
        else if (TextUtils.isEmpty(where))
            res = db.delete("threads", selection, selectionArgs);
        else {
            res = db.delete("threads",
                    TextUtils.join(" AND ", new String[] { where, selection }),
                    selectionArgs);
        }

        return res;
    }

    /**
     * Combines filter and selection the same way for thread_params, notifying on the request URI
     * when rows were removed.
     */
    public int deleteThreadsParams(Uri uri, String selection, String[] selectionArgs)
    {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String where = null;
        switch (sURIMatcher.match(uri)) {
            case THREAD_PARAMS_ID:
                where = "thread_params._id="
                        + uri.getLastPathSegment();
                break;
            case THREAD_PARAMS_LIST:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        int res;
        if (TextUtils.isEmpty(selection))
            res = db.delete("thread_params", where, selectionArgs);
        else if (TextUtils.isEmpty(where))
            res = db.delete("thread_params", selection, selectionArgs);
        else {
            res = db.delete("thread_params",
                    TextUtils.join(" AND ", new String[] { where, selection }),
                    selectionArgs);
        }

        if (res > 0)
        {
            notifyChange(uri);
        }
        return res;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs)
    {
        // Stays 0 when no family matches; unknown URIs throw inside updateEvent.
        int res = 0;
        switch (sURIMatcher.match(uri) / 100)
        {
            case TABLE_INDEX_START_EVENTS:
                res = updateEvent(uri, values, selection, selectionArgs);
                break;
            case TABLE_INDEX_START_THREADS:
                res = updateThread(uri, values, selection, selectionArgs);
                break;
            case TABLE_INDEX_START_THREAD_PARAMS:
                res = updateThreadParams(uri, values, selection, selectionArgs);
                break;
        }
        return res;
    }

    /**
     * Updates events rows: id URIs restrict to that _id, typed URIs also to their type, and the
     * caller's selection is ANDed on. Without a selection, type and id go in as bound arguments.
     * With one, they are written into the SQL text and the caller's selectionArgs bind only the
     * caller's placeholders.
     */
    public int updateEvent(Uri uri, ContentValues values, String selection,
                           String[] selectionArgs) {
        // TODO add notification for setting unread count for
        // cursor loaders(fragments)
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int affectedRows = 0;
        List<Uri> extraNotifications = new ArrayList<Uri>();
        switch (sURIMatcher.match(uri)) {
            case CALL_ID:
                // id is declared in this case and reused by later cases, which share the switch's
                // scope, so moving or removing CALL_ID means moving the declaration too.
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    affectedRows = db.update(
                            "events",
                            values,
                            "events._id=? AND type=?",
                            new String[] { id,
                                    Integer.toString(1) });
                } else {
                    affectedRows = db.update(
                            "events",
                            values,
                            "events._id=" + id + " and type=1 and "
                                    + selection, selectionArgs);
                }
                break;
            // The caller's selection is passed through unchanged; a null selection updates every
            // events row.
            case EVENT_LIST:
                affectedRows = db.update("events", values, selection,
                        selectionArgs);
                break;
            // Media, location and vCard ids are matched by _id only, with no type test.
            case EVENT_ID:
            case IMAGE_ID:
            case AUDIO_ID:
            case VIDEO_ID:
            case LOCATION_ID:
            case CONTACTS_VCARD_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    affectedRows = db.update("events", values,
                            "events._id=" + id, null);
                } else {
                    affectedRows = db
                            .update("events",
                                    values,
                                    "events._id=" + id + " and "
                                            + selection, selectionArgs);
                }
                break;
            case CALL_LIST:
                if (TextUtils.isEmpty(selection)) {
                    affectedRows = db.update(
                            "events",
                            values,
                            "type=?",
                            new String[] { Integer
                                    .toString(1) });
                } else {
                    affectedRows = db.update(
                            "events",
                            values,
                            "type=1 and "
                                    + selection, selectionArgs);
                }
                break;
            case MSG_LIST:
                if (TextUtils.isEmpty(selection)) {
                    affectedRows = db
                            .update("events",
                                    values,
                                    "type=?",
                                    new String[] { Integer
                                            .toString(3) });
                } else {
                    affectedRows = db.update("events", values,
                            "type=3 and "
                                    + selection, selectionArgs);
                }
                break;
            case MSG_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    affectedRows = db.update(
                            "events",
                            values,
                            "events._id=? AND type=?",
                            new String[] { id,
                                    Integer.toString(3) });
                } else {
                    affectedRows = db.update(
                            "events",
                            values,
                            "events._id=" + id + " and type=3 and "
                                    + selection, selectionArgs);
                }
                break;
            case GC_LIST:
                if (TextUtils.isEmpty(selection)) {
                    affectedRows = db
                            .update("events",
                                    values,
                                    "type=?",
                                    new String[] { Integer
                                            .toString(4) });
                } else {
                    affectedRows = db.update("events", values,
                            "type=4 and "
                                    + selection, selectionArgs);
                }
                break;
            case GC_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    affectedRows = db.update(
                            "events",
                            values,
                            "events._id=? AND type=?",
                            new String[] { id,
                                    Integer.toString(4) });
                } else {
                    affectedRows = db.update(
                            "events",
                            values,
                            "events._id=" + id + " and type=4 and "
                                    + selection, selectionArgs);
                }
                // Runs after the update whatever the row count, but the queued URIs are sent only
                // if a row changed.
                dispatchOnUpdateExtraNotificationBasedOnType(extraNotifications, values);
                break;
            case VOICEMAIL_LIST:
                if (TextUtils.isEmpty(selection)) {
                    affectedRows = db
                            .update("events",
                                    values,
                                    "type=?",
                                    new String[] { Integer
                                            .toString(2) });
                } else {
                    affectedRows = db.update("events", values,
                            "type=2 and "
                                    + selection, selectionArgs);
                }
                break;
            case VOICEMAIL_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    affectedRows = db.update(
                            "events",
                            values,
                            "events._id=? AND type=?",
                            new String[] { id,
                                    Integer.toString(2) });
                } else {
                    affectedRows = db.update(
                            "events",
                            values,
                            "events._id=" + id + " and type=2 and "
                                    + selection, selectionArgs);
                }
                break;
            // Covers both type 1 and type 2 rows.
            case CALL_WITH_VOICEMAIL:
                if (TextUtils.isEmpty(selection)) {
                    affectedRows = db
                            .update("events",
                                    values,
                                    "type in (?,?)",
                                    new String[] {
                                            Integer.toString(1),
                                            Integer.toString(2) });
                } else {
                    affectedRows = db
                            .update("events",
                                    values,
                                    "type in (1,2) and " + selection, selectionArgs);
                }
                break;
            // Joined and grouped URIs, the image, audio, video, location and vCard list URIs, and
            // lastCalledNumber all throw here.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Notifies the request URI, the fixed contract URIs and, for group chat ids, the queued
        // extras.
        if (affectedRows > 0) {
            notifyChange(uri, extraNotifications);
        }
        return affectedRows;
    }

    /**
     * Thread ids are written into the SQL text and ANDed with any caller selection, while the list
     * URI passes the selection through. Notifies on the request URI when a row changed.
     */
    private int updateThread(Uri uri, ContentValues values, String selection,
                             String[] selectionArgs)
    {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int affectedRows = 0;
        switch (sURIMatcher.match(uri)) {
            case THREAD_ID:
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    affectedRows = db.update(
                            "threads",
                            values,
                            "threads._id=" + id,
                            null);
                } else {
                    affectedRows = db.update(
                            "threads",
                            values,
                            "threads._id=" + id
                                    + " and "
                                    + selection, selectionArgs);
                }
                break;
            case THREAD_LIST:
                affectedRows = db.update("threads", values, selection,
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        if (affectedRows > 0)
        {
            notifyChange(uri);
        }
        return affectedRows;
    }

    /**
     * Mirrors updateThread for thread_params, keyed by thread_params._id.
     */
    private int updateThreadParams(Uri uri, ContentValues values, String selection,
                                   String[] selectionArgs)
    {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int affectedRows = 0;
        switch (sURIMatcher.match(uri)) {
            case THREAD_PARAMS_ID:
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    affectedRows = db.update(
                            "thread_params",
                            values,
                            "thread_params._id=" + id,
                            null);
                } else {
                    affectedRows = db.update(
                            "thread_params",
                            values,
                            "thread_params._id=" + id
                                    + " and "
                                    + selection, selectionArgs);
                }
                break;
            case THREAD_PARAMS_LIST:
                affectedRows = db.update("thread_params", values, selection,
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        if (affectedRows > 0)
        {
            notifyChange(uri);
        }
        return affectedRows;
    }

    /**
     * Inserts many events rows inside one transaction, each after handleTimestamp. A row that
     * insert rejects returns -1 and is left out of the count without stopping the batch; a thrown
     * exception rolls all rows back. For example, 5 values with 1 rejected return 4.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values)
    {
        switch (sURIMatcher.match(uri))
        {
            case EVENT_LIST:
                SQLiteDatabase db = mHelper.getWritableDatabase();
                db.beginTransaction();

                List<Long> ids = new ArrayList<Long>(values.length);
                int inserted = 0;

                try {
                    for (ContentValues val: values)
                    {
                        handleTimestamp(val);
                        long id = db.insert("events", null, val);
                        ids.add(id);
                        if (id != -1)
                            inserted++;
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                // Only the request URI is notified, not the fixed contract URIs that single
                // inserts notify. It is notified even when no row was stored.
                getContext().getContentResolver().notifyChange(uri, null);

                return inserted;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * Runs every operation inside one transaction on the helper's writable database. Each
     * operation calls back into this provider's insert, update or delete, which take their
     * database from the same helper. If any operation throws, setTransactionSuccessful is skipped
     * and endTransaction ends the transaction without committing.
     */
    @Override
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        int ops = operations.size();
        // One result slot per operation, filled in operation order.
        ContentProviderResult[] result = new ContentProviderResult[ops];
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            int i = 0;
            for (ContentProviderOperation operation : operations) {
                // The results array is passed in so an operation can back-reference values from
                // earlier results.
                result[i++] = operation.apply(this, result, i);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return result;
    }

}
