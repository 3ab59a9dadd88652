/*
 * Creates the three tables and their lookup indexes the first time the database file is opened. On
 * any version change it drops all three tables and builds them again, so stored rows never survive
 * a schema change. clearAllData opens a helper of its own and empties every table listed in
 * TABLES. It then closes that helper, and only after that notifies observers of
 * EventsContract.AUTHORITY_URI so they read an empty store. TABLES is the single list used by both
 * upgrade and clearing, so a new table must go there as well as into onCreate.
 */
package unique.packagename.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import unique.packagename.events.EventsContract;
import unique.packagename.events.ThreadsContract;

/**
 * The events database served by DataProvider: the events table (EventsContract.DataColumns),
 * the threads table (ThreadsContract.DataColumns) and the members of group threads
 * (ThreadsContract.ThreadParams).
 */
public class DataProviderHelper extends SQLiteOpenHelper {

	/**
	 * Columns declared with DEFAULT 0 read as 0 when an insert leaves them out. Columns with no
	 * default read as null instead: conf id, number, display name, from, type, date, error and the
	 * text slots.
	 */
	private static final String CREATE_EVENTS = "CREATE TABLE " + EventsContract.DataColumns.TABLE_NAME + " ("
			+ EventsContract.DataColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			// -1: not (yet) known to the server
			+ EventsContract.DataColumns.SOURCE_ID + " INTEGER DEFAULT -1, "
			+ EventsContract.DataColumns.CONF_ID + " TEXT, "
			+ EventsContract.DataColumns.NUMBER + " TEXT, "
			+ EventsContract.DataColumns.DISPLAY_NAME + " TEXT, "
			+ EventsContract.DataColumns.GC_FROM + " TEXT, "
			+ EventsContract.DataColumns.TYPE + " INTEGER, "
			+ EventsContract.DataColumns.SUBTYPE + " INTEGER DEFAULT 0, "
			+ EventsContract.DataColumns.TIMESTAMP + " INTEGER DEFAULT 0, "
			+ EventsContract.DataColumns.DATE + " INTEGER, "
			+ EventsContract.DataColumns.MODIFY_TIMESTAMP + " INTEGER DEFAULT 0, "
			+ EventsContract.DataColumns.PROCESS_TIMESTAMP + " INTEGER DEFAULT 0, "
			+ EventsContract.DataColumns.DIRECTION + " INTEGER DEFAULT 0, "
			+ EventsContract.DataColumns.STATE + " INTEGER DEFAULT 0, "
			+ EventsContract.DataColumns.PAY + " INTEGER DEFAULT 0, "
			+ EventsContract.DataColumns.SYNC + " INTEGER DEFAULT 0, "
			+ EventsContract.DataColumns.DIRTY + " INTEGER DEFAULT 0, "
			+ EventsContract.DataColumns.PRIORITY + " INTEGER DEFAULT 0, "
			+ EventsContract.DataColumns.NEW + " INTEGER DEFAULT 0, "
			+ EventsContract.DataColumns.STAR + " INTEGER DEFAULT 0, "
			+ EventsContract.DataColumns.DELETED + " INTEGER DEFAULT 0, "
			+ EventsContract.DataColumns.ARCHIVED + " INTEGER DEFAULT 0, "
			+ EventsContract.DataColumns.ERROR + " TEXT, "
			+ EventsContract.DataColumns.FLAGS + " INTEGER DEFAULT 0, "
			+ EventsContract.DataColumns.SIZE + " INTEGER DEFAULT 0, "
			+ EventsContract.DataColumns.TRANSFERRED_BYTES + " INTEGER DEFAULT 0, "
			+ EventsContract.DataColumns.DATA_REPLAY + " TEXT, "
			+ EventsContract.DataColumns.DATA1 + " TEXT, "
			+ EventsContract.DataColumns.DATA2 + " TEXT, "
			+ EventsContract.DataColumns.DATA3 + " TEXT, "
			+ EventsContract.DataColumns.DATA4 + " TEXT, "
			+ EventsContract.DataColumns.DATA5 + " TEXT, "
			+ EventsContract.DataColumns.DATA6 + " TEXT, "
			+ EventsContract.DataColumns.DATA7 + " TEXT)";

	/**
	 * The last-modify date is stored as TEXT, unlike the INTEGER timestamps of the events table.
	 */
	private static final String CREATE_THREADS = "CREATE TABLE " + ThreadsContract.DataColumns.TABLE_NAME + " ("
			+ ThreadsContract.DataColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ ThreadsContract.DataColumns.NUMBER + " TEXT, "
			+ ThreadsContract.DataColumns.TYPE + " INTEGER, "
			+ ThreadsContract.DataColumns.NAME + " TEXT, "
			+ ThreadsContract.DataColumns.ARCHIVE + " INTEGER DEFAULT 0, "
			+ ThreadsContract.DataColumns.SYNC + " INTEGER DEFAULT 0, "
			+ ThreadsContract.DataColumns.SYNC_FINISHED + " INTEGER DEFAULT 0, "
			+ ThreadsContract.DataColumns.LAST_MODIFY_DATE + " TEXT, "
			+ ThreadsContract.DataColumns.DATA1 + " TEXT, "
			+ ThreadsContract.DataColumns.DATA2 + " TEXT, "
			+ ThreadsContract.DataColumns.DATA3 + " TEXT, "
			+ ThreadsContract.DataColumns.DATA4 + " TEXT, "
			+ ThreadsContract.DataColumns.DATA5 + " TEXT, "
			+ ThreadsContract.DataColumns.DATA6 + " TEXT)";

	/**
	 * thread_id is a plain INTEGER with no foreign key, so the database itself never removes these
	 * rows when their thread row is deleted.
	 */
	private static final String CREATE_THREAD_PARAMS = "CREATE TABLE " + ThreadsContract.ThreadParams.TABLE_NAME + " ("
			+ ThreadsContract.ThreadParams._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ ThreadsContract.ThreadParams.THREAD_ID + " INTEGER, "
			+ ThreadsContract.ThreadParams.MIME_TYPE + " INTEGER, "
			+ ThreadsContract.ThreadParams.DATA1 + " TEXT, "
			+ ThreadsContract.ThreadParams.DATA2 + " TEXT, "
			+ ThreadsContract.ThreadParams.DATA3 + " TEXT, "
			+ ThreadsContract.ThreadParams.DATA4 + " TEXT, "
			+ ThreadsContract.ThreadParams.DATA5 + " TEXT)";

	/**
	 * The one list that onUpgrade drops and clearAllData empties.
	 */
	private static final String[] TABLES = {
			EventsContract.DataColumns.TABLE_NAME,
			ThreadsContract.DataColumns.TABLE_NAME,
			ThreadsContract.ThreadParams.TABLE_NAME
	};

	public DataProviderHelper(Context context) {
		// The file name and version come from EventsContract. Raising DATABASE_VERSION makes the
		// next open run onUpgrade, which discards all stored events and threads.
		super(context, EventsContract.DATABASE_NAME, null, EventsContract.DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Tables come first because each CREATE INDEX below needs its table to exist already.
		db.execSQL(CREATE_EVENTS);
		db.execSQL(CREATE_THREADS);
		db.execSQL(CREATE_THREAD_PARAMS);
		// the lookups the provider and the sync make: by thread key, confirmation id and server id
		db.execSQL("CREATE INDEX events_number_type ON events (number, type)");
		// These index statements name tables and columns as literals, so they must stay equal to
		// the values in the contracts.
		db.execSQL("CREATE INDEX events_conf_id ON events (conf_id)");
		db.execSQL("CREATE INDEX events_source_id ON events (source_id)");
		// th_number, th_type and thread_id match ThreadsContract today. Renaming a contract column
		// means editing these strings too, or onCreate fails with an unknown column.
		db.execSQL("CREATE INDEX threads_number_type ON threads (th_number, th_type)");
		db.execSQL("CREATE INDEX thread_params_thread_id ON thread_params (thread_id)");
	}

	/**
	 * The tables only mirror the server's history, so an older schema is dropped and rebuilt;
	 * the next sync fills it again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (String table : TABLES) {
			// DROP TABLE also removes that table's indexes, so the onCreate call below can create
			// them again without a name clash.
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		// Any oldVersion and newVersion pair takes this same path; the version numbers themselves
		// are never read.
		onCreate(db);
	}

	/**
	 * Deletes every event, thread and thread member.
	 */
	public static void clearAllData(Context context) {
		// A separate helper on the same file, so clearing works whether or not the provider
		// already has its own helper open.
		DataProviderHelper helper = new DataProviderHelper(context);
		try {
			// Opening for writing may first create or upgrade the file through onCreate or
			// onUpgrade.
			SQLiteDatabase db = helper.getWritableDatabase();
			for (String table : TABLES) {
				// A null where clause deletes every row but keeps the table. Under AUTOINCREMENT,
				// new ids continue above the highest id handed out before.
				db.delete(table, null, null);
			}
		} finally {
			// Runs even when a delete throws, so the connection opened here is always closed.
			helper.close();
		}
		// Observers are told only after every delete has succeeded; an exception thrown above
		// skips this call.
		context.getContentResolver().notifyChange(EventsContract.AUTHORITY_URI, null);
	}
}
