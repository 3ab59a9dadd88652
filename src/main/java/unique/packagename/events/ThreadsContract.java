/*
 * Names the columns and content URIs of the thread tables. Every URI hangs under
 * EventsContract.AUTHORITY_URI, so a change notified on that authority also reaches thread
 * observers. The projection arrays fix column order for callers that read a cursor by position, so
 * entries must not be reordered without updating those readers.
 */
package unique.packagename.events;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names and URIs of the threads table (one row per contact or group, keyed by th_number
 * and th_type) and of its thread_params table (the members of a group, mime_type 1).
 */
public interface ThreadsContract {

	/**
	 * Thread columns carry a th_ prefix, while ThreadParams uses bare data1 to data5. This keeps
	 * column names distinct when the two tables are joined.
	 */
	interface DataColumns extends BaseColumns
	{
		public static final String TABLE_NAME = "threads";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(EventsContract.AUTHORITY_URI, TABLE_NAME);

		/**
		 * _id is qualified with the table name because both tables have an _id, and a bare _id
		 * would be ambiguous in the joined query.
		 */
		public static final String ID = TABLE_NAME + "._id";
		public static final String NUMBER = "th_number";
		public static final String TYPE = "th_type";
		public static final String NAME = "th_name";
		public static final String ARCHIVE = "th_archive";
		public static final String SYNC = "th_sync";
		public static final String SYNC_FINISHED = "th_sync_finished";
		public static final String LAST_MODIFY_DATE = "th_last_modify_date";
		public static final String DATA1 = "th_data1";
		public static final String DATA2 = "th_data2";
		public static final String DATA3 = "th_data3";
		public static final String DATA4 = "th_data4";
		public static final String DATA5 = "th_data5";
		public static final String DATA6 = "th_data6";

		/**
		 * The order is read by position in ThreadData(Cursor, int).
		 */
		public static final String[] PROJECTION = new String[] {
			ID,
			NUMBER,
			TYPE,
			NAME,
			ARCHIVE,
			SYNC,
			SYNC_FINISHED,
			LAST_MODIFY_DATE,
			DATA1,
			DATA2,
			DATA3,
			DATA4,
			DATA5,
			DATA6
		};
	}

	/**
	 * Threads joined with their thread_params rows.
	 */
	interface GroupChatThread extends DataColumns
	{
		/**
		 * The group_chat path sits under the threads URI, for example
		 * AUTHORITY_URI/threads/group_chat.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI, "group_chat");

		/**
		 * The same array object as DataColumns.PROJECTION, so the plain group-chat query returns
		 * the thread columns in the same positions.
		 */
		public static final String[] PROJECTION = DataColumns.PROJECTION;

		/**
		 * The thread columns, then the thread_params columns from index 14.
		 */
		public static final String[] PROJECTION_JOINED_WITH_MEMBER = new String[] {
			ID,
			NUMBER,
			TYPE,
			NAME,
			ARCHIVE,
			SYNC,
			SYNC_FINISHED,
			LAST_MODIFY_DATE,
			DATA1,
			DATA2,
			DATA3,
			DATA4,
			DATA5,
			DATA6,
			ThreadParams.ID,
			ThreadParams.THREAD_ID,
			ThreadParams.MIME_TYPE,
			ThreadParams.DATA1,
			ThreadParams.DATA2,
			ThreadParams.DATA3,
			ThreadParams.DATA4,
			ThreadParams.DATA5
		};
	}

	interface ThreadParams extends BaseColumns
	{
		public static final String TABLE_NAME = "thread_params";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(EventsContract.AUTHORITY_URI, TABLE_NAME);

		/**
		 * Qualified for the same reason as the threads ID, so it can be used in the joined
		 * projection.
		 */
		public static final String ID = TABLE_NAME + "._id";
		public static final String THREAD_ID = "thread_id";
		public static final String MIME_TYPE = "mime_type";
		public static final String DATA1 = "data1";
		public static final String DATA2 = "data2";
		public static final String DATA3 = "data3";
		public static final String DATA4 = "data4";
		public static final String DATA5 = "data5";

		public static final String[] PROJECTION = new String[] {
			ID,
			THREAD_ID,
			MIME_TYPE,
			DATA1,
			DATA2,
			DATA3,
			DATA4,
			DATA5
		};

		/**
		 * The only mime_type value named here; rows with it hold one group member each.
		 */
		public static final int MIME_TYPE_GROUP_CHAT_MEMBER = 1;
	}
}
