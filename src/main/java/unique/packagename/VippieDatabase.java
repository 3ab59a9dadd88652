/*
 * Holds one process-wide SQLiteOpenHelper for the policies table behind static synchronized
 * methods. open creates the helper once, getDatabase hands out its writable database, release
 * closes it and clearData empties the table. The file and table are created on the first
 * getDatabase, not by open.
 */
package unique.packagename;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The application's own database (the events are in DataProvider's): the policies table of
 * features.policies.PoliciesRepository. open runs in VippieApplication.onCreate.
 */
public final class VippieDatabase {

	private static final String DATABASE_NAME = "vippie.db";
	private static final int DATABASE_VERSION = 1;

	private static final String CREATE_POLICIES = "CREATE TABLE policies ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "identify TEXT, "
			+ "type INTEGER, "
			+ "enable_customNotification INTEGER, "
			+ "message_ringtone TEXT, "
			+ "message_vibrate INTEGER, "
			+ "message_popup_notification INTEGER, "
			+ "message_light_hex_text TEXT, "
			+ "call_ringtone TEXT, "
			+ "call_vibrate INTEGER, "
			+ "save_incoming_media INTEGER, "
			// ms since the epoch
			+ "mute INTEGER, "
			+ "mute_period INTEGER, "
			+ "show_notifications INTEGER, "
			+ "background_image TEXT)";

	private static Helper sHelper;

	private VippieDatabase() {
	}

	private static class Helper extends SQLiteOpenHelper {

		Helper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_POLICIES);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * A second open does nothing. The application context keeps the helper from holding on to an
	 * activity.
	 */
	public static synchronized void open(Context context) {
		if (sHelper == null) {
			sHelper = new Helper(context.getApplicationContext());
		}
	}

	/**
	 * Throws IllegalStateException before open or after release.
	 */
	public static synchronized SQLiteDatabase getDatabase() {
		if (sHelper == null) {
			throw new IllegalStateException("VippieDatabase not open");
		}
		// The first call opens the file, and runs onCreate to build the policies table if the
		// database is new.
		return sHelper.getWritableDatabase();
	}

	public static synchronized void release() {
		if (sHelper != null) {
			sHelper.close();
			// Cleared so that a later open builds a fresh helper; getDatabase throws until then.
			sHelper = null;
		}
	}

	/**
	 * Deletes every stored policy.
	 */
	public static synchronized void clearData() {
		// Removes the rows but keeps the table.
		getDatabase().delete("policies", null, null);
	}
}
