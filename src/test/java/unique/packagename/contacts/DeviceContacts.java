/*
 * The static helpers act on the Contacts authority through the app's ContentResolver, which
 * reaches the instance that register() sets up. That instance serves query, insert, update and
 * delete on one in-memory SQLite database. query picks a table, view or subquery from the URI's
 * first path segment and narrows it through a Where built from the caller's selection. Every write
 * ends in changed(), which removes orphans, recomputes each contact's lookup key and name, and
 * notifies observers. Because a contact is created together with its raw contact, add() reads the
 * contact id back from the raw contact.
 */
package unique.packagename.contacts;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays the device's Contacts provider (com.android.contacts), which Robolectric does not have: raw
 * contacts of accounts with their data rows, each raw contact its own contact unless an aggregation
 * exception keeps it together with another, groups, and the views the app reads (contacts, data,
 * phones, e-mails, phone lookup, raw contact entities). Backed by SQLite; each test registers one.
 */
public class DeviceContacts extends ContentProvider {

    /**
     * The data table's columns, with d._id renamed to _id so view_data cursors carry the _id
     * column that cursor adapters require.
     */
    private static final String DATA_COLUMNS = "d._id AS _id, d.raw_contact_id, d.mimetype, d.is_primary, d.data1, d.data2, d.data3,"
            + " d.data4, d.data5, d.data6, d.data7, d.data8, d.data9, d.data10, d.data11, d.data12, d.data13, d.data14, d.data15,"
            + " d.data_sync1, d.data_sync2, d.data_sync3, d.data_sync4";
    /**
     * Contact columns shared by the contacts subquery, view_data and view_lookup, all of which
     * must alias the contact as c. sort_key repeats display_name. contact_presence is the highest
     * status mode over all the contact's data rows, and contact_status is the text of its newest
     * status_ts.
     */
    private static final String CONTACT_COLUMNS = "c.display_name, c.display_name AS sort_key, c.lookup, c.starred,"
            + " c.photo_uri, c.photo_thumb_uri, (SELECT MAX(s.mode) FROM status_updates s JOIN data sd ON sd._id = s.presence_data_id"
            + " JOIN raw_contacts sr ON sr._id = sd.raw_contact_id WHERE sr.contact_id = c._id) AS contact_presence,"
            + " (SELECT s.status FROM status_updates s JOIN data sd ON sd._id = s.presence_data_id JOIN raw_contacts sr"
            + " ON sr._id = sd.raw_contact_id WHERE sr.contact_id = c._id ORDER BY s.status_ts DESC LIMIT 1) AS contact_status";

    /**
     * Created in onCreate and used by every provider method of this instance.
     */
    private SQLiteDatabase mDb;

    /** Registers a fresh Contacts provider for the running test. */
    public static void register() {
        // Each call attaches a new instance with its own in-memory database, so the test starts
        // with no contacts.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    /** Saves a contact as the Contacts app does on the phone (no account); returns its contact id. */
    public static long add(String name, String... numbers) {
        // A null account name and type mark the contact as a phone-only one.
        return add(null, null, name, numbers);
    }

    public static long add(String accountName, String accountType, String name, String... numbers) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_NAME, accountName)
                .withValue(RawContacts.ACCOUNT_TYPE, accountType).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build());
        for (String number : numbers) {
            boolean email = number.contains("@");
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, email ? Email.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE)
                    .withValue(Data.DATA1, number).withValue(Data.DATA2, email ? Email.TYPE_HOME : Phone.TYPE_MOBILE).build());
        }
        try {
            Uri raw = RuntimeEnvironment.getApplication().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops)[0].uri;
            return contactOf(ContentUris.parseId(raw));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Rows of a query, each as its columns' text, for checking what the provider holds. */
    public static List<List<String>> rows(Uri uri, String selection, String... args) {
        // A query with no matches returns an empty list. A NULL column shows as, for example,
        // data3=null.
        List<List<String>> rows = new ArrayList<List<String>>();
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null);
        while (c.moveToNext()) {
            List<String> row = new ArrayList<String>();
            for (int i = 0; i < c.getColumnCount(); i++) {
                row.add(c.getColumnName(i) + "=" + c.getString(i));
            }
            rows.add(row);
        }
        c.close();
        return rows;
    }

    /**
     * Goes through this provider's raw_contacts/<id> branch. The raw contact must exist, because
     * the first row is read directly.
     */
    private static long contactOf(long rawId) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId), new String[]{RawContacts.CONTACT_ID}, null, null, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    @Override
    public boolean onCreate() {
        // A null database name makes the database in-memory, so it lives only as long as this
        // provider instance.
        mDb = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, display_name TEXT,"
                        + " starred INTEGER DEFAULT 0, photo_uri TEXT, photo_thumb_uri TEXT)");
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT,"
                        + " account_type TEXT, sourceid TEXT, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT, deleted INTEGER DEFAULT 0,"
                        + " starred INTEGER DEFAULT 0)");
                // Data columns are left untyped, so each value is stored with whatever type it was
                // given.
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
                        + " is_primary INTEGER DEFAULT 0, data1, data2, data3, data4, data5, data6, data7, data8, data9, data10, data11,"
                        + " data12, data13, data14, data15, data_sync1, data_sync2, data_sync3, data_sync4)");
                db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                        + " title TEXT, auto_add INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
                // Keyed by data row, so each data row holds at most one status. insert replaces
                // the old status on conflict.
                db.execSQL("CREATE TABLE status_updates (presence_data_id INTEGER PRIMARY KEY, mode INTEGER, status TEXT, status_ts INTEGER)");
                // The inner joins drop data rows whose raw contact or contact is missing. The left
                // join keeps data rows that have no status, with null mode and status.
                db.execSQL("CREATE VIEW view_data AS SELECT " + DATA_COLUMNS + ", r.contact_id, r.account_name, r.account_type,"
                        + " r.sourceid, u.mode, u.status, u.status_ts, " + CONTACT_COLUMNS + " FROM data d"
                        + " JOIN raw_contacts r ON r._id = d.raw_contact_id JOIN contacts c ON c._id = r.contact_id"
                        + " LEFT JOIN status_updates u ON u.presence_data_id = d._id");
                // One row per data row of each raw contact. A raw contact with no data still
                // appears once, with null data columns.
                db.execSQL("CREATE VIEW view_entities AS SELECT r._id AS _id, r.contact_id, r.account_name, r.account_type, r.deleted,"
                        + " r.sourceid, d._id AS data_id, d.mimetype, d.data1, d.data2, d.data3, d.data4, d.data5, d.data10, d.data11,"
                        + " d.data14, d.data15 FROM raw_contacts r LEFT JOIN data d ON d.raw_contact_id = r._id");
                // Phone rows only, with data1, data2 and data3 renamed to the number, type and
                // label names that lookups read.
                db.execSQL("CREATE VIEW view_lookup AS SELECT c._id AS _id, " + CONTACT_COLUMNS + ", d.data1 AS number, d.data2 AS type,"
                        + " d.data3 AS label, d._id AS data_id FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id"
                        + " JOIN contacts c ON c._id = r.contact_id WHERE d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        String first = segments.get(0);
        Where where = new Where(selection, selectionArgs);
        String table;
        if ("contacts".equals(first)) {
            // A subquery gives the c alias that CONTACT_COLUMNS needs, plus an _id column.
            table = "(SELECT c._id AS _id, " + CONTACT_COLUMNS + " FROM contacts c)";
            // Three forms are served: contacts/filter/<text> matches names containing the text,
            // contacts/lookup/<key> matches by lookup key, and contacts/<id> matches by id. For
            // example, filter/an matches both Anna and Jan.
            if (segments.size() > 2 && "filter".equals(segments.get(1))) {
                where.and("display_name LIKE ?", "%" + segments.get(2) + "%");
            } else if (segments.size() > 2 && "lookup".equals(segments.get(1))) {
                where.and("lookup = ?", segments.get(2));
            } else if (segments.size() > 1) {
                where.and("_id = ?", segments.get(1));
            }
            // The account name and type parameters narrow the contacts to those having a raw
            // contact of that account. Only the type parameter's presence switches the filter on.
            if (uri.getQueryParameter(RawContacts.ACCOUNT_TYPE) != null) {
                where.and("_id IN (SELECT contact_id FROM raw_contacts WHERE account_name = ? AND account_type = ?)",
                        uri.getQueryParameter(RawContacts.ACCOUNT_NAME), uri.getQueryParameter(RawContacts.ACCOUNT_TYPE));
            }
        } else if ("data".equals(first)) {
            table = "view_data";
            // The filter text of data/phones/filter/<text> is at segment 3 and matches the
            // contact's name or the number.
            if (segments.size() > 1 && "phones".equals(segments.get(1))) {
                where.and("mimetype = ?", Phone.CONTENT_ITEM_TYPE);
                if (segments.size() > 3) {
                    where.and("(display_name LIKE ? OR data1 LIKE ?)", "%" + segments.get(3) + "%", "%" + segments.get(3) + "%");
                }
            } else if (segments.size() > 1 && "emails".equals(segments.get(1))) {
                where.and("mimetype = ?", Email.CONTENT_ITEM_TYPE);
            } else if (segments.size() > 1) {
                where.and("_id = ?", segments.get(1));
            }
            // Account parameters filter data rows by their own raw contact's account.
            if (uri.getQueryParameter(RawContacts.ACCOUNT_TYPE) != null) {
                where.and("account_name = ? AND account_type = ?", uri.getQueryParameter(RawContacts.ACCOUNT_NAME),
                        uri.getQueryParameter(RawContacts.ACCOUNT_TYPE));
            }
        } else if ("phone_lookup".equals(first)) {
            table = "view_lookup";
            // Keeps only digits, then compares the last 9 with the last 9 of each stored number
            // after +, spaces, dashes and slashes are removed. +48 600-111-222 becomes
            // 48600111222, then 600111222, which matches a stored 600 111 222. Shorter numbers
            // compare in full.
            String digits = segments.get(1).replaceAll("\\D", "");
            where.and("substr(replace(replace(replace(replace(number, '+', ''), ' ', ''), '-', ''), '/', ''), -9) = ?",
                    digits.substring(Math.max(0, digits.length() - 9)));
        } else if ("raw_contact_entities".equals(first)) {
            table = "view_entities";
        } else if ("raw_contacts".equals(first)) {
            table = "raw_contacts";
            if (segments.size() > 1) {
                where.and("_id = ?", segments.get(1));
            }
        } else if ("groups".equals(first)) {
            table = "groups";
        } else {
            // Any other root is refused with an exception.
            throw new IllegalArgumentException("not served here: " + uri);
        }
        // Arguments are bound in the order they were added: the caller's first, then each branch
        // condition's.
        Cursor cursor = mDb.query(table, projection, where.selection, where.args(), null, null, sortOrder);
        // The cursor is registered on the authority root, so changed()'s notifications for any of
        // its tables reach every cursor this provider returns.
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String first = uri.getPathSegments().get(0);
        long id;
        if ("raw_contacts".equals(first)) {
            // Each new raw contact first gets a contact of its own, with a null lookup that
            // changed() fills in. The values are copied so the caller's object is left untouched.
            ContentValues contact = new ContentValues();
            contact.putNull("lookup");
            long contactId = mDb.insert("contacts", null, contact);
            values = new ContentValues(values);
            values.put(RawContacts.CONTACT_ID, contactId);
            id = mDb.insert("raw_contacts", null, values);
        } else if ("data".equals(first)) {
            id = mDb.insert("data", null, values);
        } else if ("groups".equals(first)) {
            id = mDb.insert("groups", null, values);
        } else if ("status_updates".equals(first)) {
            // Replaces any earlier status of the same data row.
            id = mDb.insertWithOnConflict("status_updates", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            throw new IllegalArgumentException("not served here: " + uri);
        }
        changed();
        // Query parameters are dropped from the returned URI, so .../raw_contacts?x=1 with id 5
        // gives .../raw_contacts/5.
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        Where where = new Where(selection, selectionArgs);
        String first = segments.get(0);
        int count;
        if ("aggregation_exceptions".equals(first)) {
            // Only keep-together is acted on. Any other type returns 0 without changing anything
            // or notifying.
            if (values.getAsInteger(ContactsContract.AggregationExceptions.TYPE) != ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER) {
                return 0;
            }
            // Moves raw contact 1 into raw contact 2's contact. changed() then drops the contact
            // that raw contact 1 left empty.
            mDb.execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?) WHERE _id = ?",
                    new Object[]{values.getAsLong(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2),
                            values.getAsLong(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1)});
            count = 1;
        } else {
            // Any root other than contacts, raw_contacts or data updates groups.
            String table = "contacts".equals(first) ? "contacts" : "raw_contacts".equals(first) ? "raw_contacts" : "data".equals(first) ? "data" : "groups";
            if (segments.size() > 1) {
                where.and("_id = ?", segments.get(1));
            }
            count = mDb.update(table, values, where.selection, where.args());
        }
        changed();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        Where where = new Where(selection, selectionArgs);
        String first = segments.get(0);
        if (segments.size() > 1) {
            where.and("_id = ?", segments.get(1));
        }
        int count;
        if ("contacts".equals(first)) {
            // Deleting contacts means deleting their raw contacts, selected through the caller's
            // selection on the contacts table. For contacts/4 that is contact_id IN (SELECT _id
            // FROM contacts WHERE _id = ?). changed() then removes the data rows and the contact.
            count = mDb.delete("raw_contacts", "contact_id IN (SELECT _id FROM contacts"
                    + (where.selection == null ? ")" : " WHERE " + where.selection + ")"), where.args());
        } else if ("raw_contacts".equals(first)) {
            count = mDb.delete("raw_contacts", where.selection, where.args());
        } else if ("data".equals(first)) {
            count = mDb.delete("data", where.selection, where.args());
        } else {
            // Any other root deletes from groups.
            count = mDb.delete("groups", where.selection, where.args());
        }
        changed();
        return count;
    }

    /** Aggregates: drops what lost its raw contacts, names each contact, and tells the observers. */
    private void changed() {
        // Orphaned data rows go first, then contacts left without raw contacts, so the names below
        // are computed only from what remains.
        mDb.execSQL("DELETE FROM data WHERE raw_contact_id NOT IN (SELECT _id FROM raw_contacts)");
        mDb.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)");
        // The lookup key becomes '0r' plus the id, such as 0r7. The name comes from the first
        // structured name, with raw contacts lacking an account type first (false sorts before
        // true), then the lowest raw id. If no name row exists, the name falls back to the first
        // phone or e-mail.
        mDb.execSQL("UPDATE contacts SET lookup = '0r' || _id, display_name = COALESCE("
                + "(SELECT d.data1 FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id WHERE r.contact_id = contacts._id"
                + " AND d.mimetype = ? ORDER BY r.account_type IS NOT NULL, r._id LIMIT 1),"
                + "(SELECT d.data1 FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id WHERE r.contact_id = contacts._id"
                + " AND d.mimetype IN (?, ?) ORDER BY r._id LIMIT 1))",
                new Object[]{StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE});
        // Four URIs are notified, without asking for a network sync.
        for (Uri uri : Arrays.asList(ContactsContract.Contacts.CONTENT_URI, RawContacts.CONTENT_URI, Data.CONTENT_URI,
                ContactsContract.Groups.CONTENT_URI)) {
            getContext().getContentResolver().notifyChange(uri, null, false);
        }
    }

    /** A selection with its arguments, to which the provider adds its own conditions. */
    private static class Where {
        String selection;
        final List<String> args = new ArrayList<String>();

        Where(String selection, String[] selectionArgs) {
            // The caller's selection is wrapped in parentheses so an OR inside it cannot swallow
            // the terms added later. "a=1 OR b=2" followed by and("_id = ?") gives "(a=1 OR b=2)
            // AND _id = ?". A null or empty selection becomes null.
            this.selection = selection == null || selection.isEmpty() ? null : "(" + selection + ")";
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }

        /**
         * The first condition added to an empty selection stands alone. The values are appended
         * after all earlier arguments.
         */
        void and(String condition, String... values) {
            selection = selection == null ? condition : selection + " AND " + condition;
            args.addAll(Arrays.asList(values));
        }

        String[] args() {
            return args.toArray(new String[args.size()]);
        }
    }
}
