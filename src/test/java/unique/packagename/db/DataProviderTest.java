/*
 * Exercises the events provider through the application's ContentResolver, so each check goes
 * through URI routing. The exception is the upgrade test, which writes an old schema file itself
 * and opens it with the helper. Rows are added with a small insert helper and read back ordered by
 * _id as number:type strings. That makes each expected list follow insertion order. The features
 * singleton is cleared before each test.
 */
package unique.packagename.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import unique.packagename.events.EventsContract;
import unique.packagename.events.ThreadsContract;
import unique.packagename.util.StringUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The events database: the tables hold the columns the contracts name, in the positions their
 * cursor indexes read; the provider's URIs insert, query, update and delete their own type of
 * event and tell observers.
 */
@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

    private ContentResolver mResolver;

    @Before
    public void newProcess() {
        // Clears the cached features instance, so an object made for an earlier test's application
        // is not reused in this one.
        ReflectionHelpers.setStaticField(unique.packagename.features.FeaturesManager.class, "sInstance", null);
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Inserts one event with the four columns every test here sets. The returned URI ends in the
     * new row's id, which later steps read back with ContentUris.parseId.
     */
    private Uri event(Uri uri, String number, int type, long timestamp, int direction) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("type", type);
        values.put("timestamp", timestamp);
        values.put("direction", direction);
        return mResolver.insert(uri, values);
    }

    private List<String> numbers(Uri uri, String selection) {
        // The projection is an SQL expression, so a row with number bob and type 3 reads bob:3.
        return numbers(uri, selection, "number || ':' || type");
    }

    private List<String> numbers(Uri uri, String selection, String column) {
        // Ordering by _id makes the returned list follow insertion order.
        Cursor c = mResolver.query(uri, new String[] {column}, selection, null, "_id");
        List<String> numbers = new ArrayList<String>();
        while (c.moveToNext()) {
            numbers.add(c.getString(0));
        }
        c.close();
        return numbers;
    }

    @Test
    public void theTablesHoldTheContractsColumnsWhereTheirIndexesRead() throws Exception {
        event(EventsContract.Message.CONTENT_URI, "bob", 3, 1000L, 0);
        ContentValues thread = new ContentValues();
        thread.put(ThreadsContract.DataColumns.NUMBER, "bob");
        thread.put(ThreadsContract.DataColumns.TYPE, 3);
        thread.put(ThreadsContract.DataColumns.NAME, "Bob");
        mResolver.insert(ThreadsContract.DataColumns.CONTENT_URI, thread);

        Cursor c = mResolver.query(EventsContract.DataColumns.CONTENT_URI, EventsContract.DataColumns.PROJECTION, null, null, null);
        // For each public constant ending in _CURSOR_INDEX, the constant with the same name minus
        // that suffix gives the column it indexes.
        for (Field field : EventsContract.DataColumns.class.getFields()) {
            if (field.getName().endsWith("_CURSOR_INDEX")) {
                String column = (String) EventsContract.DataColumns.class.getField(field.getName().replace("_CURSOR_INDEX", "")).get(null);
                // Only the text after the first dot is compared, which drops a table qualifier.
                // For example, events.number becomes number. A name with no dot stays whole,
                // because indexOf returns -1 and the substring starts at 0.
                assertEquals(field.getName(), column.substring(column.indexOf('.') + 1), c.getColumnName(field.getInt(null)));
            }
        }
        c.close();
        // The joined query must carry the thread's name onto the event. This relies on the thread
        // row inserted above having the same number and type.
        c = mResolver.query(EventsContract.DataColumns.CONTENT_JOIN_URI, EventsContract.DataColumns.JOINED_PROJECTION, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Bob", c.getString(c.getColumnIndex(ThreadsContract.DataColumns.NAME)));
        c.close();
        // The single event inserted here must come back as one grouped row.
        c = mResolver.query(EventsContract.DataColumns.CONTENT_GROUP_BY_NAME_URI, EventsContract.DataColumns.AGGREGATE_PROJECTION, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void eachUriKeepsToItsTypeOfEvent() {
        // All events share this base time. The later ones step by a millisecond, so each has a
        // distinct timestamp.
        long t = 1457186829000L;
        Uri call = event(EventsContract.Call.CONTENT_URI, "ann", 1, t, 0);
        event(EventsContract.VoiceMail.CONTENT_URI, "ann", 2, t, 1);
        Uri message = event(EventsContract.Message.CONTENT_URI, "bob", 3, t + 1, 0);
        event(EventsContract.GroupChat.CONTENT_URI, "g1", 4, t + 2, 1);
        event(EventsContract.Call.CONTENT_URI, "cid", 1, t + 3, 0);
        event(EventsContract.Call.CONTENT_URI, "in", 1, t + 4, 1);
        // The unfiltered URI returns every type in insertion order. The narrower lists below are
        // subsets of it.
        assertEquals("[ann:1, ann:2, bob:3, g1:4, cid:1, in:1]", numbers(EventsContract.DataColumns.CONTENT_URI, null).toString());

        // calls and messages keep the day, a voicemail its moment
        assertEquals("[" + StringUtils.truncateToDate(t) + ", " + t + "]", numbers(EventsContract.DataColumns.CONTENT_URI, "type IN (1,2) AND number='ann'", "date").toString());

        assertEquals("[bob:3]", numbers(EventsContract.Message.CONTENT_URI, null).toString());
        // The calls-with-voicemails URI returns types 1 and 2 only, leaving out the message and
        // the group chat.
        assertEquals("[ann:1, ann:2, cid:1, in:1]", numbers(EventsContract.Call.CONTENT_CALLS_WITH_VOICEMAILS_URI, null).toString());
        // Only one of the three calls comes back. The incoming call is newer but has direction 1,
        // and the other outgoing call is older. This matches taking the newest call with direction
        // 0.
        assertEquals("[cid:1]", numbers(EventsContract.Call.CONTENT_LAST_CALLED_NUMBER_URI, null).toString());

        // a message's id under the calls URI touches nothing
        ContentValues read = new ContentValues();
        read.put("new", 1);
        // The id belongs to a message row, so routing it through the calls URI matches nothing and
        // returns 0. The same id under the message URI updates one row.
        assertEquals(0, mResolver.update(ContentUris.withAppendedId(EventsContract.Call.CONTENT_URI, ContentUris.parseId(message)), read, null, null));
        assertEquals(1, mResolver.update(ContentUris.withAppendedId(EventsContract.Message.CONTENT_URI, ContentUris.parseId(message)), read, null, null));

        // deleted events are left out unless asked for
        ContentValues deleted = new ContentValues();
        deleted.put("deleted", 1);
        // The flag is set through the untyped URI, which accepts the call's id.
        assertEquals(1, mResolver.update(ContentUris.withAppendedId(EventsContract.DataColumns.CONTENT_URI, ContentUris.parseId(call)), deleted, null, null));
        assertEquals("[ann:2, cid:1, in:1]", numbers(EventsContract.Call.CONTENT_CALLS_WITH_VOICEMAILS_URI, null).toString());
        // An explicit deleted=1 selection still returns the flagged call.
        assertEquals("[ann:1]", numbers(EventsContract.Call.CONTENT_URI, "deleted=1").toString());

        // Deleting through the calls URI removes all three call rows, the flagged one included,
        // and leaves the other types in place.
        assertEquals(3, mResolver.delete(EventsContract.Call.CONTENT_URI, null, null));
        assertEquals("[ann:2, bob:3, g1:4]", numbers(EventsContract.DataColumns.CONTENT_URI, null).toString());
    }

    @Test
    public void observersHearOfTheRecordTheListsAndGroupChanges() {
        ShadowContentResolver shadow = shadowOf(mResolver);
        ContentValues subject = new ContentValues();
        subject.put("number", "g1");
        subject.put("type", 4);
        subject.put("timestamp", 5000L);
        subject.put("subtype", EventsContract.GroupChatNotification.SubType.SUBJECT_CHANGE.getSubtype());
        subject.put("data2", "Trip");
        // The URI returned by the insert points at the new record and is expected among the
        // notifications.
        Uri record = mResolver.insert(EventsContract.GroupChat.CONTENT_URI, subject);

        List<Uri> notified = new ArrayList<Uri>();
        for (ShadowContentResolver.NotifiedUri uri : shadow.getNotifiedUris()) {
            notified.add(uri.uri);
        }
        assertTrue(notified.toString(), notified.contains(record));
        assertTrue(notified.contains(EventsContract.DataColumns.CONTENT_GROUP_BY_NAME_URI));
        // Uri equality compares the whole string, so the path segment and query parameters must be
        // built in this exact order to match the notified URI.
        assertTrue(notified.toString(), notified.contains(EventsContract.GroupChatNotification.CONTENT_URI.buildUpon()
                .appendPath("g1").appendQueryParameter("subtype", "SUBJECT_CHANGE").appendQueryParameter("data2", "Trip").build()));

        // Clearing the recorded notifications first means the last entry after the update belongs
        // to the update.
        shadow.getNotifiedUris().clear();
        ContentValues added = new ContentValues();
        added.put("number", "g1");
        added.put("gc_from", "ann");
        added.put("direction", 1);
        added.put("subtype", EventsContract.GroupChatNotification.SubType.ADD_MEMBER.getSubtype());
        added.put("data1", "[bob]");
        // Updating through the record's URI changes exactly one row. The notification then carries
        // the new subtype plus the sender and data1 values instead of the subject.
        assertEquals(1, mResolver.update(record, added, null, null));
        assertEquals(EventsContract.GroupChatNotification.CONTENT_URI.buildUpon().appendPath("g1")
                .appendQueryParameter("subtype", "ADD_MEMBER").appendQueryParameter("gc_from", "ann").appendQueryParameter("data1", "[bob]").build(),
                shadow.getNotifiedUris().get(shadow.getNotifiedUris().size() - 1).uri);
    }

    @Test
    public void anOlderDatabaseIsRebuiltWithTheCurrentColumns() {
        // Writes a database file by hand at the path the provider uses, before the helper opens
        // it.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath(EventsContract.DATABASE_NAME), null);
        old.execSQL("DROP TABLE IF EXISTS events");
        // The old table has only two columns and is marked version 3. Reading the full projection
        // afterwards therefore works only if opening through the helper rebuilds the table.
        old.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, number TEXT)");
        old.setVersion(3);
        old.close();

        DataProviderHelper helper = new DataProviderHelper(RuntimeEnvironment.getApplication());
        Cursor c = helper.getReadableDatabase().query("events", EventsContract.DataColumns.PROJECTION, null, null, null, null, null);
        assertEquals(EventsContract.DataColumns.PROJECTION.length, c.getColumnCount());
        c.close();
        helper.close();
    }
}
